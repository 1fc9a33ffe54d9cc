/*
 * Lets JavaScript start and stop the recording foreground service. start first asks for
 * notification permission on Android 13 and later, then starts the service with the start action.
 * stop sends the stop action through a plain startService.
 */
package ai.welmetra.minutex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RecordingKeepAlive")
public class RecordingKeepAlivePlugin extends Plugin {

    private static final int REQUEST_POST_NOTIFICATIONS = 9001;

    @PluginMethod
    public void start(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getActivity() != null
                && ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The permission result is not awaited and the service starts straight away, so on a
            // first run the notification may stay hidden until permission is granted.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    REQUEST_POST_NOTIFICATIONS
            );
        }

        try {
            Intent intent = new Intent(getContext(), RecordingForegroundService.class)
                    .setAction(RecordingForegroundService.ACTION_START);
            // Any exception from starting the service rejects the call with its cause.
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("start foreground service failed", e);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), RecordingForegroundService.class)
                .setAction(RecordingForegroundService.ACTION_STOP);
        // The stop action needs no foreground start, because the service stops itself on receiving
        // it.
        getContext().startService(intent);
        call.resolve();
    }
}
