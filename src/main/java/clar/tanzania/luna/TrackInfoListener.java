/*
 * RemoteTrackInfoFetcher and UrlTrackInfoTask pass ShoutcastInfo.empty() rather than null when
 * there are no statistics.
 */
package clar.tanzania.luna;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfoReady(ShoutcastInfo info);
}
