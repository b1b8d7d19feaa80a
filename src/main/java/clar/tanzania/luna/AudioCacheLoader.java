/*
 * Loads a saved cache index on the IntentService worker thread. It reads the named private file
 * into a fresh AudioCacheMap, registers the map with AudioCacheService, and then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR locally. The filename and the merge flag are echoed back so the
 * receiver knows which file and what to do with it.
 */
package clar.tanzania.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads app file FILENAME into a new map and registers it under that name, so AudioCacheService
 * can pick it up when told LOADED. MERGE_AND_DELETE goes back as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", false);
        // ERROR is the default, so any failure that is not a missing file keeps it.
        String result = "clar.tanzania.luna.AudioCacheLoader.broadcast.ERROR";
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // Built without a delete callback; the map only carries the read entries to the
            // registry.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            // Registration happens before LOADED is sent, so a receiver handling LOADED finds the
            // map; a map partly read before an exception is never registered.
            AudioCacheService.registerCacheMap(filename, map);
            result = "clar.tanzania.luna.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "clar.tanzania.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable content: a short file or an unknown status name.
            e.printStackTrace();
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("clar.tanzania.luna.extra.FILENAME", filename);
        resultIntent.putExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Sent even on failure, so the receiver always gets an answer for the file it asked about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
