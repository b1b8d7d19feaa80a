/*
 * Declares the per-key cache operations that a cache holder exposes to the screen, plus a nested
 * callback for status changes. Every method works on a single key, which is a track uri.
 */
package clar.tanzania.luna;

/**
 * What a cache holder offers to the screen: status, progress and file state of each cached key
 * (a track uri).
 */
public interface AudioCacheListener {

    /**
     * Told of every status change of a key.
     */
    interface StatusCallback {
        void setStatus(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    void updateProgress(String key, int progress);

    String getFilePath(String key);

    boolean isFileCached(String key);

    void setCacheFlag(String key, boolean isCached);

    boolean hasEntry(String key);

    CacheItem getItem(String key);
}
