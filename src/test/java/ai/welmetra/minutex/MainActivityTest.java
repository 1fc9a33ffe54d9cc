/*
 * Checks that MainActivity starts a bridge with both plugins on the built-in "public" bundle and
 * loads its app URL. It also checks back handling: back steps through WebView history while there
 * is some, and otherwise moves the task to the back without finishing the activity.
 */
package ai.welmetra.minutex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

    @Test
    public void startBuildsTheBridgeWithBothPluginsOnTheBuiltInBundle() {
        Bridge bridge = launch().getBridge();
        assertNotNull(bridge.getPlugin("RecordingKeepAlive"));
        assertNotNull(bridge.getPlugin("WebBundleUpdater"));
        assertEquals("public", bridge.getServerBasePath());
        assertEquals(bridge.getAppUrl(), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewThenMovesTheTaskToTheBack() {
        MainActivity activity = launch();
        shadowOf(webView()).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView()).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The count stays at 1, so goBack is not called when there is no history.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The activity stays alive, so returning to it keeps the page.
        assertFalse(activity.isFinishing());
    }
}
