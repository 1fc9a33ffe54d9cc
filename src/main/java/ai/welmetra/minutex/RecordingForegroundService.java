/*
 * Keeps recording alive while the app is in the background. A start intent posts an ongoing
 * low-importance notification, promotes the service to the foreground with the microphone type
 * where the platform has it, and takes a partial wake lock. A stop intent or destruction removes
 * the notification and releases the lock. The wake lock is the only state kept across calls, and
 * repeated starts reuse it while it is still held.
 */
package ai.welmetra.minutex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public class RecordingForegroundService extends Service {

    static final String ACTION_START = "ai.welmetra.minutex.recording.START";
    static final String ACTION_STOP = "ai.welmetra.minutex.recording.STOP";

    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms, after which the system releases the lock even
     * if stop never arrives.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 6 * 60 * 60 * 1000L;

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the start path; stopSelf leads to onDestroy, which does
        // the cleanup.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startAsForeground();
        acquireWakeLock();
        // Not sticky, so a service killed by the system is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void startAsForeground() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older releases the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.recording_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        PendingIntent pendingOpen = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.recording_notification_title))
                .setContentText(getString(R.string.recording_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingOpen)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();

        // The microphone type exists from API 29; 0 passes no type on older releases.
        int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType);
    }

    private void acquireWakeLock() {
        // A second start while the lock is held returns here instead of stacking acquisitions;
        // once the timeout has lapsed, a fresh lock is made.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "minutex:recording");
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared even when the lock had already timed out, so a later start creates a new one.
        wakeLock = null;
    }
}
