/*
 * Hosts the Capacitor web app and registers the keep-alive and bundle-updater plugins before
 * super.onCreate creates the bridge. Back steps through the WebView history, or sends the task to
 * the background when there is none.
 */
package ai.welmetra.minutex;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(RecordingKeepAlivePlugin.class);
		registerPlugin(WebBundleUpdaterPlugin.class);
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (getBridge() != null && getBridge().getWebView().canGoBack()) {
					getBridge().getWebView().goBack();
				} else {
					moveTaskToBack(true);
				}
			}
		});
	}
}
