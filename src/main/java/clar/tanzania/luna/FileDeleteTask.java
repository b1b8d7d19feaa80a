/*
 * Takes file paths as execute arguments and deletes each one on the worker thread. It then hands
 * one combined result to the callback on the main thread, which is true only if none of the files
 * exists afterwards.
 */
package clar.tanzania.luna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            file.delete();
            // A file that was already missing counts as deleted.
            gone = gone && !file.exists();
        }
        return gone;
    }

    @Override
    protected final void onPostExecute(Boolean gone) {
        callback.onResult(gone);
    }
}
