/*
 * Records a finished download in a cache file on the IntentService worker thread. It takes the
 * registered map for that file, or reads the file into a fresh map, then sets the key's path,
 * cached flag and DOWNLOADED status and rewrites the whole file. It broadcasts SAVED with all the
 * original extras, or ERROR with only the key. Any other action only enters and leaves the
 * foreground.
 */
package clar.tanzania.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY cached and
 * DOWNLOADED at PATH in that file's map and writes the file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground first.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        // Any other action sends no broadcast at all.
        if ("clar.tanzania.luna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("clar.tanzania.luna.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("clar.tanzania.luna.extra.KEY");
            String path = intent.getStringExtra("clar.tanzania.luna.extra.PATH");
            // The action stays unset until the outcome is known and is chosen in the try or the
            // catch.
            Intent resultIntent = new Intent();
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // The registered map is the one in use, so it is changed in place; otherwise the
                // file's map is read, and a file not written yet starts empty.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // A file holding an unknown status name throws IllegalArgumentException, which
                    // is caught below as ERROR, and the file is not rewritten.
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        map.read(in);
                    } catch (FileNotFoundException e) {
                    }
                }
                // Path and cached flag are set before the status, so a status callback reacting to
                // DOWNLOADED already sees them.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // MODE_PRIVATE truncates first; when the map is the registered one, this also
                // writes any other unsaved changes it holds.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    map.write(out);
                }
                // All extras go back, so the receiver can autoplay with AUTOPLAY_INTENT.
                resultIntent.setAction("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtras(intent);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                resultIntent.setAction("clar.tanzania.luna.AudioCacheUpdater.broadcast.ERROR");
                // Only the key goes back on error, so the receiver cannot autoplay from this
                // broadcast.
                resultIntent.putExtra("clar.tanzania.luna.extra.KEY", key);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        // Reached for every intent, including ones with another action, so the foreground state
        // never outlives its intent.
        stopForeground(true);
    }
}
