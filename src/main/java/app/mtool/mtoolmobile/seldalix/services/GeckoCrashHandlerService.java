/*
 * Runs as a short-lived foreground service that turns the string extras of each start intent into
 * a key=value text record and writes it through a content provider URI. onStartCommand first posts
 * the foreground notification, then builds the record, then writes it to one fixed relative path,
 * so each start targets the same pending file. A failed write is only logged, after which the
 * service leaves the foreground and stops itself, and START_NOT_STICKY asks the system not to
 * restart it.
 */
package app.mtool.mtoolmobile.seldalix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Nullable;

import app.mtool.mtoolmobile.seldalix.R;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Foreground service that records Gecko crash details so they can be picked up on the next
 * launch.
 */
public class GeckoCrashHandlerService extends Service {
    private static final String TAG = "GeckoCrashHandler";
    private static final String CHANNEL_ID = "app.mtool.mtoolmobile.seldalix.gecko_crash_handler";
    private static final int NOTIFICATION_ID = 1002;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any I/O so the notification is up while the write is in progress.
        startAsForegroundService();

        try {
            persistCrash(intent);
            Log.e(TAG, "Saved pending Gecko crash details");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save Gecko crash details", e);
        }

        stopForeground(true);
        // stopSelf with this startId stops the service only if no newer start request has arrived,
        // so an overlapping later start still gets its own pass.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void startAsForegroundService() {
        createNotificationChannel();
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Handling Gecko crash")
            .setContentText("Saving crash details...")
            .setOngoing(true)
            .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Low importance with no sound, vibration or badge keeps the brief notification quiet;
        // creating a channel that already exists does not add a second one.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Gecko Crash Handler",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Used to save Gecko crash details for the next launch.");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void persistCrash(@Nullable Intent intent) throws Exception {
        // A null intent writes nothing, and the caller still stops the service.
        if (intent == null) return;

        StringBuilder builder = new StringBuilder();
        // Missing extras become empty values, so an absent processType yields the line
        // "processType=".
        appendLine(builder, "timestamp", Long.toString(System.currentTimeMillis()));
        appendLine(builder, "processType", intent.getStringExtra("processType"));
        appendLine(builder, "processVisibility", intent.getStringExtra("processVisibility"));
        appendLine(builder, "remoteType", intent.getStringExtra("remoteType"));
        appendLine(builder, "minidumpPath", intent.getStringExtra("minidumpPath"));
        appendLine(builder, "extrasPath", intent.getStringExtra("extrasPath"));

        writeFileToMTool("gecko/pending_crash.txt", builder.toString());
    }

    private void writeFileToMTool(String relPath, String content) throws Exception {
        // The relative path is appended to a fixed provider URI; where the file ends up is decided
        // by that provider.
        Uri fileUri = Uri.parse("content://app.mtool.fileprovider/file/" + relPath);
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileUri, "w")) {
            // Throwing here reaches the catch in onStartCommand, which logs the failure.
            if (pfd == null) {
                throw new IllegalStateException("openFileDescriptor returned null");
            }
            try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        }
    }

    private void appendLine(StringBuilder builder, String key, @Nullable String value) {
        builder.append(key).append("=").append(sanitize(value)).append("\n");
    }

    /**
     * Replacing CR and LF with spaces keeps each value on one line, so "a\nb" is stored as "a b"
     * and cannot start a new key line.
     */
    private String sanitize(@Nullable String value) {
        if (value == null) return "";
        return value.replace("\r", " ").replace("\n", " ");
    }
}
