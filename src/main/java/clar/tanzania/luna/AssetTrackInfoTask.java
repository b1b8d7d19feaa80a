/*
 * Stands in for stream statistics when the track is a bundled asset: the background step only
 * closes the descriptors it was handed and returns an empty ShoutcastInfo for the listener.
 */
package clar.tanzania.luna;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info for a bundled asset. An asset has no stream statistics, so the dialog shows only the
 * item's title and description. The screen hands over an open descriptor, which is closed here.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected final ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            // A failed close is only logged and the loop goes on, so every remaining descriptor is
            // still closed.
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ShoutcastInfo.empty();
    }
}
