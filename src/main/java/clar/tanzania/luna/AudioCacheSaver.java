/*
 * Saves a registered cache map on the IntentService worker thread. It looks the map up by filename
 * in AudioCacheService, writes it in the AudioCacheMap binary layout to private app storage, and
 * broadcasts SAVED or ERROR with the filename. The foreground notification it builds is shared
 * with the updater.
 */
package clar.tanzania.luna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater. The "audio_cache" channel already exists: only
     * AudioCacheService starts these services, and it creates the channel in onCreate.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated postings of this notification silent; each service
        // passes it to startForeground under its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground first.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        String filename = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
        String result = "clar.tanzania.luna.AudioCacheSaver.broadcast.ERROR";
        // A filename with no registered map is reported as ERROR, and the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            // MODE_PRIVATE truncates the file first, so a write that fails partway leaves a
            // shortened file while ERROR is broadcast.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                result = "clar.tanzania.luna.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("clar.tanzania.luna.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // true also removes the notification; each intent leaves the foreground on its own, and
        // the next intent enters it again.
        stopForeground(true);
    }
}
