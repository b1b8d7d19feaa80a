/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, and copyTrack streams the track into shared storage and registers it
 * with MediaStore. Only a non-null MediaStore uri becomes the default sound. Any IOException or
 * RuntimeException along the way, or a null uri, ends in the ERROR broadcast. RINGTONE_SET is sent
 * only after setActualDefaultRingtoneUri returns.
 */
package clar.tanzania.luna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of the requested RingtoneManager type. The screen has already
 * refused live streams and checked storage and the settings permission. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE, and copyTrack treats any type other than
        // notification or alarm as a ringtone.
        int type = intent.getIntExtra("clar.tanzania.luna.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean success = false;
        try {
            Uri soundUri = copyTrack(item, folder, type);
            // Null when MediaStore returned no uri for the insert.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                success = true;
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when the settings permission was withdrawn.
            e.printStackTrace();
        }
        Intent result = new Intent(success ?
                "clar.tanzania.luna.SetRingtoneService.RINGTONE_SET" :
                "clar.tanzania.luna.SetRingtoneService.ERROR");
        // Every category on an intent must appear in a receiver's filter, so listeners have to add
        // CATEGORY_DEFAULT to theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Assets are opened relative to the playlist folder by the rule the screen uses; anything else
     * is read from its uri (http(s) through URLConnection, other schemes through the
     * ContentResolver). The copy keeps the uri's last segment as its name. Below API 29 it is a
     * file in the public folder, added to MediaStore by its path; from API 29 on MediaStore refuses
     * that path, so the track is added with the folder as its RELATIVE_PATH and written through the
     * uri that the insert returns.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        Uri source = Uri.parse(item.uri);
        String name = source.getLastPathSegment();
        // A uri with no path gives no last segment; the title then names the copy, and mimeType
        // works on that title.
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        InputStream in;
        if (item.isAsset()) {
            // Example: folder tracks and uri morning.mp3 open the asset tracks/morning.mp3; a null
            // or empty folder opens the uri as it stands.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if ("http".equals(source.getScheme()) || "https".equals(source.getScheme())) {
            // The 15 s timeouts apply to connecting and to each read.
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        } else {
            in = getContentResolver().openInputStream(source);
        }
        // IS_RINGTONE, IS_NOTIFICATION and IS_ALARM are exclusive: at most one is true, and none
        // is for a type outside the three.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri soundUri = null;
        File file = null;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Returning here still runs the outer finally, so the source stream is closed.
                if (soundUri == null) {
                    return null;
                }
                out = getContentResolver().openOutputStream(soundUri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder cannot be made,
                // FileOutputStream throws FileNotFoundException, which is an IOException.
                dir.mkdirs();
                file = new File(dir, name);
                // An existing file of the same name in that folder is truncated and overwritten.
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the input, and both are closed even when a read or a
                // write throws.
                out.close();
            }
        } finally {
            in.close();
        }
        // Below API 29 the row is inserted only after the copy is complete, with DATA pointing at
        // the file. From API 29 the row already exists, and soundUri is returned as it is.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return soundUri;
    }

    private static String mimeType(String name) {
        // Taken by hand: getFileExtensionFromUrl gives "" for a name with spaces.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : "audio/*";
    }
}
