/*
 * Tests the RecordingKeepAlive plugin together with the RecordingForegroundService it starts.
 * callPlugin invokes a plugin method through the bridge, asserts success, and takes the intent the
 * app sent to the service. The tests then feed that intent to a Robolectric-built service, so the
 * service side runs as it would after the system delivers it. The tests cover the notification
 * permission request, the foreground notification and its channel, the single wake lock, and
 * stopping.
 */
package ai.welmetra.minutex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class RecordingKeepAliveTest extends AppHarness {

    /** Calls the plugin and returns the intent that it sent to the service. */
    private Intent callPlugin(String method) throws Exception {
        assertTrue(call("RecordingKeepAlive", method, new JSONObject()).getBoolean("success"));
        // Takes the next queued service start, so each plugin call uses up the intent it produced.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordingForegroundService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void startAsksForNotificationsAndRunsTheServiceInTheForegroundWithOneWakeLock() throws Exception {
        MainActivity activity = launch();
        Intent start = callPlugin("start");
        assertEquals(RecordingForegroundService.ACTION_START, start.getAction());
        // The application has not been granted POST_NOTIFICATIONS here, so start is expected to
        // request it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Flags 0 and start id 1 stand for the first delivery of the start intent.
        ServiceController<RecordingForegroundService> service =
                Robolectric.buildService(RecordingForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());
        assertEquals("recording", notification.getChannelId());
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("recording");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(activity.getString(R.string.recording_notification_channel), channel.getName().toString());
        assertEquals(activity.getString(R.string.recording_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.recording_notification_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The ongoing flag must be set on the foreground notification.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification should open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no public getter for its flags, so the private field is read by reflection.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        // A second start command with start id 2 must not create another lock. The latest lock
        // stays the same object, so repeated starts keep exactly one.
        service.startCommand(0, 2);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void startDoesNotAskWhenNotificationsAreAllowed() throws Exception {
        // Granting the permission before launch means the check passes and no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        assertEquals(RecordingForegroundService.ACTION_START, callPlugin("start").getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void stopEndsTheServiceAndTakesTheLockAndNotificationAway() throws Exception {
        launch();
        ServiceController<RecordingForegroundService> service =
                Robolectric.buildService(RecordingForegroundService.class, callPlugin("start")).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        Intent stop = callPlugin("stop");
        assertEquals(RecordingForegroundService.ACTION_STOP, stop.getAction());
        // withIntent gives the same running service the stop intent as start id 2, as the system
        // would when stop arrives while it runs.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        NotificationManager notifications = service.get().getSystemService(NotificationManager.class);
        // After the stop command the notification is still posted; it goes away only when the
        // service is destroyed.
        assertEquals(1, shadowOf(notifications).size());
        service.destroy();
        // Destroying the service must release the lock taken at start and clear the notification.
        assertFalse(lock.isHeld());
        assertEquals(0, shadowOf(notifications).size());
    }
}
