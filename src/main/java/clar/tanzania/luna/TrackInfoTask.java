/*
 * Subclasses implement only doInBackground. onPostExecute is final here, so every task hands its
 * result to the same listener on the main thread after checking for cancellation.
 */
package clar.tanzania.luna;

import android.os.AsyncTask;

/**
 * Base of the tasks that gather track info for the dialog. The screen cancels the task when the
 * wait dialog goes away, so a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled()) {
            listener.onTrackInfoReady(info);
        }
    }
}
