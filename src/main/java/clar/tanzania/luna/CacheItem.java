/*
 * Holds the cache and playback state of one file as plain public fields; a fresh item is uncached,
 * with an empty path, status NONE and zero progress and position.
 */
package clar.tanzania.luna;

/**
 * One entry of an AudioCacheMap: whether the key's file is cached, where, and its download and
 * play state.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;
    public int playbackPosition;

    /**
     * A new item each call, so a caller may change it without touching any map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
