/*
 * Handles each queued request on the service's worker thread. A pending cancel or an existing
 * target ends the request early; otherwise the body is fetched over HTTP into a side file (the
 * target path plus ".part"), which is renamed onto the target once complete. Each outcome goes out
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL intent
 * sets cancelUri at once in onStartCommand, and the copy loop polls it between reads.
 */
package clar.tanzania.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the request's
 * extras back, so receivers know the key, the path and the cache file it was meant for.
 * Cancellation arrives through onStartCommand on the main thread while the copy runs on the worker
 * thread, hence the volatile field.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri whose download is to stop, or null. It also stops the same uri while it is still
     * queued; the CANCEL intent itself, queued after it, clears it.
     */
    private volatile String cancelUri;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because queued intents only run after the
        // current download ends.
        if (intent != null && "clar.tanzania.luna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
        }
        // Every intent, CANCEL included, is passed on, so the base class queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcast, but with the ERROR action and a readable message naming the uri, formatted
     * from a string resource.
     */
    private void broadcastError(Intent request, String fromUri) {
        Intent errorIntent = new Intent("clar.tanzania.luna.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtras(request);
        errorIntent.putExtra("clar.tanzania.luna.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri));
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A null fromUri never matches, because equals is called on cancelUri after its null check.
     */
    private boolean isCancelled(String fromUri) {
        return cancelUri != null && cancelUri.equals(fromUri);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("clar.tanzania.luna.extra.FROM_URI");
        if ("clar.tanzania.luna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has run, so the cancel is spent.
            if (isCancelled(fromUri)) {
                cancelUri = null;
            }
            return;
        }
        String toPath = intent.getStringExtra("clar.tanzania.luna.extra.TO_PATH");
        boolean overwrite = intent.getBooleanExtra("clar.tanzania.luna.extra.OVERWRITE", false);
        File target = new File(toPath);
        // A cancel that arrived while this request was queued stops it before any network work,
        // and clearing the field lets later requests for the same uri run.
        if (isCancelled(fromUri)) {
            cancelUri = null;
            broadcast(intent, "clar.tanzania.luna.FileDownloader.broadcast.CANCELLED");
            return;
        }
        // Without OVERWRITE, an existing target is reported as already downloaded and no request
        // is made.
        if (!overwrite && target.exists()) {
            broadcast(intent, "clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADED");
            return;
        }
        // Sent before connecting, so listeners see the download start even if it then fails.
        broadcast(intent, "clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADING");
        // Bytes go to the side file first, so the target is only ever written by the final rename.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("clar.tanzania.luna.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Parameters such as "; charset=utf-8" are dropped before the type is compared.
            String contentType = connection.getContentType();
            if (contentType != null) {
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            }
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("clar.tanzania.luna.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299, or a listed content type, ends as ERROR before the
            // side file is created. List entries must be lower case and without parameters to
            // match, because contentType was normalised that way.
            if (code < 200 || code > 299
                    || (unacceptableTypes != null && unacceptableTypes.contains(contentType))) {
                broadcastError(intent, fromUri);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that value is
            // passed on in TOTAL_BYTES as is.
            long total = connection.getContentLengthLong();
            long done = 0L;
            // Starting at zero means the first chunk always sends a progress report.
            long lastProgressTime = 0L;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each write, so a cancel stops the copy within one
                // 8192-byte buffer.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second: each one updates a notification.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500L) {
                        lastProgressTime = now;
                        Intent progressIntent = new Intent("clar.tanzania.luna.FileDownloader.broadcast.PROGRESS");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtras(intent);
                        progressIntent.putExtra("clar.tanzania.luna.extra.PROGRESS_BYTES", done);
                        progressIntent.putExtra("clar.tanzania.luna.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // Clearing cancelUri here keeps this cancel from stopping a later request for the same
            // uri; the partial side file is discarded.
            if (cancelled) {
                cancelUri = null;
                partFile.delete();
                broadcast(intent, "clar.tanzania.luna.FileDownloader.broadcast.CANCELLED");
            } else if (partFile.renameTo(target)) {
                broadcast(intent, "clar.tanzania.luna.FileDownloader.broadcast.DOWNLOADED");
            } else {
                partFile.delete();
                broadcastError(intent, fromUri);
            }
        } catch (IOException e) {
            // Any I/O failure, from connecting to writing, drops the side file and reports ERROR.
            e.printStackTrace();
            partFile.delete();
            broadcastError(intent, fromUri);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
