/*
 * Keeps the offline cache index in memory, with one CacheItem per key holding status, progress,
 * file path, cached flag and playback position. Setters create entries on demand, while getters
 * return a fresh empty item for unknown keys without storing it, so reads never add keys. Status
 * changes are passed on to an optional status callback. write and read move the whole index
 * through a single binary layout, and mergeFrom folds another map in.
 */
package clar.tanzania.luna;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per key (a track uri). The saver, loader and updater threads read
 * and write it while the main thread changes it, hence the concurrent map.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Shared placeholder; holders give a service its own map instead of wiring callbacks into it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /**
     * Null unless a holder assigns it; setStatus checks for null before calling it.
     */
    AudioCacheListener.StatusCallback statusCallback;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The setters create the key's entry, so a value set before any status is kept.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        // The new item is stored, so later setters on the same key change this same object.
        if (item == null) {
            item = CacheItem.empty();
            entries.put(key, item);
        }
        return item;
    }

    boolean contains(String key) {
        return entries.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // Unknown keys get a throwaway item, so writing to the result changes nothing in the map.
        if (item == null) {
            item = CacheItem.empty();
        }
        return item;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        // The entry changes before the callback runs, so a callback that reads the map sees the
        // new status.
        entry(key).status = status;
        if (statusCallback != null) {
            statusCallback.setStatus(key, status);
        }
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    String getPath(String key) {
        return getItem(key).filePath;
    }

    void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setPlaybackPosition(String key, int position) {
        entry(key).playbackPosition = position;
    }

    /**
     * Taken from Environment because the map has no Context: the app's own folder on external
     * storage.
     */
    String getDirectory() {
        // A fixed relative path under the external storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/clar.tanzania.luna/files/audio_cache").getAbsolutePath();
    }

    /**
     * The name is a hash of the whole key, so two tracks with the same file name do not collide,
     * and keeps the key's extension so players can tell the format. Example:
     * "http://host/a/song.mp3?x=1" gives "<dir>/<uuid>.mp3".
     */
    String createPath(String key) {
        String extension = "";
        // Only the last segment of the uri's path counts, and the query is not part of it; a name
        // such as ".hidden" gets no extension because the dot must come after the first character.
        String path = Uri.parse(key).getPath();
        if (path != null) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                extension = name.substring(dot);
            }
        }
        // nameUUIDFromBytes gives the same UUID for the same bytes, so a key always maps to the
        // same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name + extension).getAbsolutePath();
    }

    /**
     * Entries this map already has win; the other map's items are taken over, not copied.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
            // putIfAbsent keeps the existing entry even when the other map's is newer; an item
            // taken over is shared by both maps, so later changes through either show in both.
            entries.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Format: entry count, then per entry key, cached, path, status name, progress and playback
     * position.
     */
    void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count written matches the entries while other threads add keys.
        Map<String, CacheItem> snapshot = new HashMap<>(entries);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            // writeUTF limits each string to 65535 encoded bytes and throws UTFDataFormatException
            // beyond that.
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * Reads what write produced into this map. A status name that is not a constant throws
     * IllegalArgumentException.
     */
    void read(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing; a stream that ends early throws EOFException, and
        // the entries read until then stay in the map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
            entries.put(key, item);
        }
    }
}
