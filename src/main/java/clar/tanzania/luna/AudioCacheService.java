/*
 * Keeps the cache map of audio items for the current cache file and drives the work on it through
 * other services: FileDownloader fetches files, AudioCacheLoader reads a cache file,
 * AudioCacheSaver writes one, and AudioCacheUpdater records a download into a file that is not
 * current. Their results come back as local broadcasts to the four inner receivers. These update
 * item status in cacheMap and re-broadcast the outcome to the rest of the app. A download request
 * marks the item QUEUED, puts the service in the foreground, and is counted in activeDownloads and
 * pendingDownloads; when the count drains to zero the current file is saved and the foreground
 * notification is removed. A static filename-to-map registry is shared across the process, and
 * change and save timestamps decide whether a save is needed.
 */
package clar.tanzania.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener by forwarding each query or update to cacheMap, returning a
 * neutral default (empty string, false, or an empty item) while cacheMap is null.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFilename runs. It is
     * stamped on each download this service starts, so downloader broadcasts can be matched back
     * to it as current.
     */
    String currentFilename = "";

    /**
     * savingFilename and loadingFilename hold the file whose save or load is in flight, empty when
     * none; results naming any other file are ignored. queuedFilename, when set, is loaded as soon
     * as the running save ends, and is cleared once that load starts.
     */
    private String savingFilename, queuedFilename = "", loadingFilename;
    /**
     * Keys of downloads counted for the current map. It stays null while empty and is set back to
     * null when its last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by downloadFile that have not yet ended, never left below zero.
     * Example: two requests raise it to 2; the first DOWNLOADED lowers it to 1 and nothing else
     * happens; the second lowers it to 0, which saves the current file and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps: there is unsaved state while lastChangeTime is later than
     * lastSaveTime. lastSaveTime is set only when the saver reports SAVED for savingFilename, to
     * saveStartTime, the time that save was started, so changes made while it ran stay unsaved.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Attached to each map this service adopts, so a deletion the map performs itself is reported
     * as a DELETED broadcast, or as an error that names the path when it fails.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() { @Override public final void onDeleted(String key, String path, boolean success) {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    }};
    /**
     * Attached to each adopted map. Every status change is counted as unsaved (by moving
     * lastChangeTime forward), broadcast to the app, and passed on to statusListener if one is
     * set.
     */
    private StatusCallback statusCallback = new StatusCallback() { @Override public final void setStatus(String key, CacheItem.Status status) {
        lastChangeTime = System.currentTimeMillis();
        AudioCacheService.this.broadcastStatus(key, status);
        if (statusListener != null) {
            statusListener.setStatus(key, status);
        }
    }};
    /**
     * Map for currentFilename. It is replaced when another file becomes current or a merged load
     * is adopted, and it is null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheListener.StatusCallback statusListener;
    /**
     * Process-wide registry from cache filename to its map, shared by every instance of the
     * service. It is created on first registration; as a ConcurrentHashMap it allows reads from
     * other threads during updates.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry; otherwise the given map
     * replaces any earlier map for that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                 cacheMaps = new ConcurrentHashMap<>();
            } 
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into this class's private preferences.
     * An empty filename gives false. The filename must not be null, since its length is read
     * first.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean markNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                markNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return markNotFound;
    }

    /**
     * Starts a save only when something changed after the last completed save. It runs when the
     * download count drains and when the service is destroyed.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * A request for the file already being saved is dropped; changes made during that save stay
     * pending because lastSaveTime takes saveStartTime. The map is registered under the filename
     * before the saver starts, so getCacheMap can find it from the name passed in the intent.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("clar.tanzania.luna.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so any change stamped after this moment is still
            // newer than lastSaveTime once this save completes.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns null for a null or empty name, or while nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) map = cacheMaps.get(filename);
        return map;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply() writes in the background, but the
     * in-memory preferences hold the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a save starts at 1000, an item changes at 1500, and SAVED then sets lastSaveTime to
     * 1000; 1500 > 1000, so changes are still pending and the next saveCurrent saves again.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created lazily on the "audio_cache" channel that onCreate sets up, and it is
     * reused for both the foreground notification and progress updates. Each caller overwrites the
     * content text, so text from an earlier use does not carry over.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per key, so a key added by downloadFile and again by a DOWNLOADING
     * event is stored once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true once the key is cached and the cache is available, before any delete finishes;
     * a failed delete is reported only by an error broadcast. A present file is deleted in the
     * background and the map is updated only on success. A file that is already gone is unmarked
     * at once, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean submitted = false;
        if (cacheMap != null && key != null && key.length() > 0 && CacheAvailability.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String audioPath = cacheMap.getPath(key);
                if (audioPath != null && audioPath.length() > 0) {
                    final File audioFile = new File(audioPath);
                    if (audioFile.exists()) {
                        // The callback clears the cached flag and sets READY only after the file
                        // is really gone, so a failed delete leaves the entry marked cached.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override public void onResult(boolean succeeded) {
                                if (succeeded) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, audioPath);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, audioPath));
                                }
                            }
                        });
                        deleteTask.execute(audioPath);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                // Set even when the stored path is empty and nothing is deleted, because the key
                // was found cached.
                submitted = true;
            }
        }
        return submitted;
    }

    /**
     * Each broadcast method sends a local in-process broadcast carrying CATEGORY_DEFAULT; such an
     * intent matches only filters that also list that category.
     */
    void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", key);
        deletedIntent.putExtra("clar.tanzania.luna.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", key);
        downloadedIntent.putExtra("clar.tanzania.luna.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The status travels as its enum name string, with the key under the FILE extra.
     */
    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("clar.tanzania.luna.extra.STATUS", status.name());
        statusIntent.putExtra("clar.tanzania.luna.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    void broadcastErrorFor(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("clar.tanzania.luna.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("clar.tanzania.luna.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries an empty FILE and no message, for failures that are not tied to an item, such as a
     * load or save that failed.
     */
    void broadcastGenericError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("clar.tanzania.luna.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The loaded file's name is sent under the FILENAME extra.
     */
    void broadcastLoaded(String path) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("clar.tanzania.luna.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, so receivers cannot tell the two apart
     * from this intent.
     */
    void broadcastCancelled(String key) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("clar.tanzania.luna.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load adopts the map of the file that
     * is current. A merge-and-delete load folds the current map into the map of another file,
     * adopts that as current, and then removes the other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.tanzania.luna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // A merge-and-delete result for the current file itself is ignored, as is one
                    // whose map was never registered.
                    boolean mergeAndDelete = intent.getBooleanExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (path != null && path.length() > 0 && !path.equals(currentFilename)) {
                            AudioCacheMap sourceMap = AudioCacheService.getCacheMap(path);
                            if (sourceMap != null) {
                                // Rewired before adoption so that its later status changes and
                                // deletions reach this service.
                                sourceMap.deleteCallback = deleteCallback;
                                sourceMap.statusCallback = statusCallback;
                                if (sourceMap != cacheMap && cacheMap != null) {
                                    sourceMap.mergeFrom(cacheMap); // merge cacheMap into sourceMap
                                }
                                // The merged map is adopted under the current name, and its own
                                // name is dropped from the registry below, so later lookups by
                                // that name miss.
                                cacheMap = sourceMap;
                                registerCacheMap(currentFilename, cacheMap);
                                // the loaded file has been merged, so remove it from disk
                                File file = getFileStreamPath(path);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored, since the file is
                                // marked not found whatever happens.
                                String fPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override public void onResult(boolean succeeded) {}
                                    });
                                    deleteTask.execute(fPath);
                                }
                                markNotFound(AudioCacheService.this, path);
                                if (path != null && path.length() > 0 && cacheMaps != null) cacheMaps.remove(path);
                                // The merged content exists only in memory, so it is counted as a
                                // change that the next saveCurrent writes out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(path);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, but it still
                        // ends that file's load in flight.
                        if (path.equals(currentFilename)) {
                            // Adopts the registered map for this name and merges the old map into
                            // it. If none is registered, it creates an empty map and calls
                            // loadFile, which starts nothing because loadingFilename still holds
                            // this name until the line below clears it.
                            setCurrentFilename(path, true);
                            if (path.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            loadingFilename = "";
                        } else if (path.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                // Only a cancel for the load in flight is reported, so a late cancel for an
                // abandoned load stays silent.
                if (path != null && path.equals(loadingFilename)) {
                    broadcastCancelled(path);
                    loadingFilename = "";
                }
            } else if ("clar.tanzania.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so it can be skipped later; a missing
                // plain load for the file in flight becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads are dropped without a broadcast, and
                // loadingFilename is left as it is.
                if (!mergeAndDelete && path != null && path.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * With a registered map for the name, it rewires and adopts that map, merging the previous map
     * in when saveIfModified is set. Without one, it adopts a fresh empty map under that name and
     * starts a load; the previous map's entries are not carried over. currentFilename changes last
     * in both cases.
     */
    void setCurrentFilename(String filename, boolean saveIfModified) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (saveIfModified && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * A second request for the name already loading is dropped. Clearing a matching queuedFilename
     * keeps a later save result from loading the same file again.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("clar.tanzania.luna.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Matches each downloader event to the current file by the cache filename stamped in
     * downloadFile. Events for other files are still applied when their key exists in the current
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("clar.tanzania.luna.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Example: an event for another cache file, with a key missing from cacheMap,
                    // is skipped here entirely. With a key present, the item's status is updated,
                    // but the event is not counted against this file's downloads.
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("clar.tanzania.luna.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Only downloads started for this map are tracked. Downloads started
                        // elsewhere for keys in this map were never counted, so their end events
                        // must not decrement the counter.
                        if (isCurrent) addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", key);
                        downloadingIntent.putExtra("clar.tanzania.luna.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("clar.tanzania.luna.extra.TO_PATH");
                        // The cached flag is set before the status, so a receiver that reacts to
                        // DOWNLOADED already sees the item as cached; the status change also marks
                        // the map as unsaved.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The caller's PendingIntent is fired once the file is in place. An intent
                        // that was already cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("clar.tanzania.luna.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Decided before the key is removed below, because isPendingDownload reads
                        // the same set.
                        boolean shouldDecrement = false;
                        if (isCurrent || isPendingDownload(key)) {
                            shouldDecrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: the last of three downloads ends with the count at 1; it falls
                        // to 0, the current file is saved if changed, and the foreground
                        // notification is removed.
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater with all
                    // original extras, including any autoplay ones, plus the file, key and path.
                    // Its outcome returns through AudioCacheUpdaterReceiver. This also runs when
                    // the key was found in the current map.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("clar.tanzania.luna.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("clar.tanzania.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("clar.tanzania.luna.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("clar.tanzania.luna.extra.KEY", key);
                            serviceIntent.putExtra("clar.tanzania.luna.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Example of the label: a TO_PATH of "/x/y/song.mp3" is cut after the last '/' and
            // shows "song.mp3"; a path with neither separator is shown whole. Byte counts are cast
            // to int because setProgress takes ints.
            if ("clar.tanzania.luna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("clar.tanzania.luna.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("clar.tanzania.luna.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("clar.tanzania.luna.extra.TO_PATH");
                        if (path == null) path = "";
                        int sepIdx = path.lastIndexOf('/');
                        if (sepIdx < 0) sepIdx = path.lastIndexOf('\\');
                        if (sepIdx >= 0) path = path.substring(sepIdx + 1);
                        Notification notif = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the id passed to startForeground, so it updates the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            } else if ("clar.tanzania.luna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Unlike DOWNLOADED, the key leaves pendingDownloads only when the event
                        // is also counted.
                        boolean shouldDecrement = false;
                        if (isCurrent || isPendingDownload(key)) {
                            shouldDecrement = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("clar.tanzania.luna.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // The downloader's message is forwarded when it has one, otherwise a
                        // generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("clar.tanzania.luna.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("clar.tanzania.luna.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("clar.tanzania.luna.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else AudioCacheService.this.broadcastGenericError();

                        boolean shouldDecrement = false;
                        if (isCurrent || isPendingDownload(key)) {
                            shouldDecrement = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were handed to AudioCacheUpdater. There is no current-file flag
     * here, so an event is counted only when its key is in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("clar.tanzania.luna.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("clar.tanzania.luna.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // On SAVED the item is announced as downloaded and any autoplay intent is sent
                    // even for uncounted keys; only the counter update depends on
                    // pendingDownloads.
                    boolean shouldDecrement = false;
                    if (isPendingDownload(key)) {
                        shouldDecrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (shouldDecrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR send nothing to the app; their only effect is the
                    // counter update.
                    boolean shouldDecrement = false;
                    if (isPendingDownload(key)) {
                        shouldDecrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("clar.tanzania.luna.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean shouldDecrement = false;
                    if (isPendingDownload(key)) {
                        shouldDecrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file in savingFilename. Each outcome
     * clears savingFilename, so a later save of that file can start, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.tanzania.luna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                if (path != null && path.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime; after CANCELLED or ERROR the
                    // changes stay pending.
                    lastSaveTime = saveStartTime;
                    Intent filenameIntent = new Intent();
                    filenameIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.SAVED");
                    filenameIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    filenameIntent.putExtra("clar.tanzania.luna.extra.FILENAME", path);
                    localBroadcastManager.sendBroadcast(filenameIntent);
                    savingFilename = "";
                    // Loading waits for the save to end so the file on disk is complete before it
                    // is read back.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                if (path != null && path.equals(savingFilename)) {
                    broadcastCancelled(path);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("clar.tanzania.luna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
                if (path != null && path.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new AudioBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a usable map has the status callback, registers
     * each receiver once, and resets the in-flight save and load names so no stale name blocks
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, but a map equal to the shared EMPTY instance
        // is swapped for a private one before callbacks are attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("clar.tanzania.luna.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("clar.tanzania.luna.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("clar.tanzania.luna.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.tanzania.luna.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.tanzania.luna.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("clar.tanzania.luna.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can touch the map while it is being
        // saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the callbacks are cleared and the map dropped, because it needs the current
        // map.
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches the start intent by action. SAVE_CACHE and LOAD_CACHE fall back to the current
     * file when no name is given. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("clar.tanzania.luna.AudioCache.action.START")) {
        } else if (action.equals("clar.tanzania.luna.AudioCache.action.SAVE_CACHE")) {
            String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                path = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a save of an unchanged map is skipped; without it the save
            // starts unless that file is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("clar.tanzania.luna.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(path);
            }
        } else if (action.equals("clar.tanzania.luna.AudioCache.action.LOAD_CACHE")) {
            String path = intent.getStringExtra("clar.tanzania.luna.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                path = currentFilename;
            }
            loadFile(path);
        } else if (action.equals("clar.tanzania.luna.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("clar.tanzania.luna.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("clar.tanzania.luna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("clar.tanzania.luna.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("clar.tanzania.luna.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void saveFile(String filePath) {
        startSave(filePath, cacheMap);
    }


    /**
     * False for a null key or while the set is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Changes made through the listener reach the map's status callback, which counts them as
     * unsaved.
     */
    @Override public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override public final void updateProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Gives "" when there is no map; otherwise returns whatever path the map holds for the key.
     */
    @Override public final String getFilePath(String key) {
        String path = "";
        if (cacheMap != null) path = cacheMap.getPath(key);
        return path;
    }

    /**
     * A relative path is taken under the cache folder; an absolute one is returned as it is.
     */
    public final String getCacheFilePath(String path) {
        // Example: with a map directory of "/data/cache", "a.mp3" becomes "/data/cache/a.mp3".
        // While cacheMap is null, a relative path is returned unchanged.
        String filePath = path;
        if (!new File(path).isAbsolute() && cacheMap != null) {
            filePath = new File(cacheMap.getDirectory(), path).getAbsolutePath();
        }
        return filePath;
    }

    @Override public final boolean isFileCached(String key) {
        boolean isCached = false;
        if (cacheMap != null) isCached = cacheMap.isCached(key);
        return isCached;
    }

    @Override public final void setCacheFlag(String key, boolean isCached) {
        if (cacheMap != null) cacheMap.setCached(key, isCached);
    }

    @Override public final boolean hasEntry(String key) {
        boolean hasEntry = false;
        if (cacheMap != null) hasEntry = cacheMap.contains(key);
        return hasEntry;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override public final CacheItem getItem(String key) {
        CacheItem item = CacheItem.empty();
        if (cacheMap != null) item = cacheMap.getItem(key);
        return item;
    }

    /**
     * No status changes with a position, so the change is counted here for the next save.
     */
    public final void setPlaybackPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Plain download: it never overwrites and has no autoplay intent.
     */
    public final boolean requestDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started. Returns false for an empty key, a missing map, or an unavailable
     * cache. The foreground notification and counter are set up only for a download that is
     * started.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, final PendingIntent autoplayPendingIntent)  {
        boolean accepted = false;
        // A key already pending returns true without starting a second download.
        if (!isPendingDownload(key)) {
            if (cacheMap != null && key != null && key.length() > 0) {
                // A key marked cached whose file is missing falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        Intent inCacheIntent = new Intent();
                        inCacheIntent.setAction("clar.tanzania.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
                        inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        inCacheIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", key);
                        inCacheIntent.putExtra("clar.tanzania.luna.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(inCacheIntent);
                        return true;
                    }
                }
                // When the cache is unavailable the request returns false with nothing changed.
                // Otherwise the count rises and the service enters the foreground before the
                // downloader starts, so the count covers this download before any of its events
                // can arrive.
                if (CacheAvailability.isAvailable()) {
                    Notification notif = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notif);
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    // The cache directory is created if absent; the mkdirs result is not checked.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The path is created, stored in the map, and read back for TO_PATH, so the
                    // downloader writes where the map expects the file.
                    String audioFilePath = cacheMap.createPath(key);
                    cacheMap.setPath(key, audioFilePath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", key);
                    downloadIntent.putExtra("clar.tanzania.luna.extra.TO_PATH", cacheMap.getPath(key));
                    downloadIntent.putExtra("clar.tanzania.luna.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("clar.tanzania.luna.extra.AUTOPLAY", autoplay);
                    // Stamps the file that is current now, so events that arrive after another
                    // file becomes current are treated as belonging to another file.
                    downloadIntent.putExtra("clar.tanzania.luna.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("clar.tanzania.luna.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPendingIntent != null) {
                        downloadIntent.putExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    }
                    downloadIntent.putExtra("clar.tanzania.luna.extra.OVERWRITE", false);
                    // The request carries an audio Accept header value and a list of MIME types
                    // flagged as unacceptable, holding text/html.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("clar.tanzania.luna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Added to pendingDownloads only after the downloader has been started.
                    startService(downloadIntent);
                    addPendingDownload(key);
                    accepted = true;
                }
            }
        }
        else accepted = true;
        // True when the request was already pending, already served from the cache, or started
        // here.
        return accepted;
    }
}
