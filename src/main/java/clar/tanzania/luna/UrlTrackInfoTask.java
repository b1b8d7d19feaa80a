/*
 * Completes at once with ShoutcastInfo.empty(), making no request whatever uri it is given.
 */
package clar.tanzania.luna;

/**
 * Track info for a file played by uri. A file has no stream statistics, so the dialog shows only
 * the item's title and description.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected final ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }
}
