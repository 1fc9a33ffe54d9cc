/*
 * Base class for Robolectric tests that starts MainActivity and reaches its plugins through the
 * Bridge's JavaScript interface, the same entry point the web page uses. Before each test it
 * registers a current WebView package. launch destroys any earlier activity, builds and resumes a
 * new one, and drains the main looper. call posts a JSON message to the "androidBridge" interface,
 * then polls the WebView's last evaluated JavaScript until a reply carrying that call's id
 * appears. webView and call read the controller, so subclasses must call launch before either.
 */
package ai.welmetra.minutex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the app's host: it launches MainActivity on a device that has a WebView, and
 * calls plugins the way the web app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ShadowServiceWorkerController.class)
public abstract class AppHarness {

    /**
     * Stays null until the first launch; close checks for null so it is harmless in tests that
     * never launch.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * Numbers callback ids per test instance, so the first call in a test gets "call1" and the
     * second "call2".
     */
    private int calls;

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // Registers a WebView package before any activity is built, so code that asks for the
        // current WebView package finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @After
    public void close() {
        // Runs the activity through pause, stop and destroy in lifecycle order. This happens after
        // every test and before each relaunch.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Launches MainActivity, ending the one before as the system would. */
    protected MainActivity launch() {
        // Only one activity is alive at a time, so a relaunch behaves like a fresh start of the
        // app.
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks that startup posted to the main looper, so the bridge is ready when the test
        // reads it.
        idle();
        return controller.get();
    }

    protected WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a call to the Bridge as the web app does and returns what comes back to it. */
    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "call" + ++calls;
        // The object registered under "androidBridge" is what the page calls postMessage on, so
        // going through it exercises the real message path.
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        // A reply may come from a background thread. The loop idles the main looper and sleeps 10
        // ms up to 1000 times, about ten seconds in all, before it gives up.
        for (int i = 0; i < 1000; i++) {
            idle();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            // Matching on this call's id skips any reply left over from an earlier call.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Keeps the text between the first '(' and the last ')', which is the JSON
                // argument of the evaluated callback; for example, fn({"a":1}) yields {"a":1}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    /** A device's WebView has a service-worker controller; Robolectric's has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Gives callers a stub controller that has no settings object and ignores any client
            // it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
