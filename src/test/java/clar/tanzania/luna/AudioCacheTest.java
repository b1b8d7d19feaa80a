/*
 * Robolectric tests for AudioCacheService and its helper services, run against a local com.sun
 * HttpServer. They cover downloads, the ALREADY_IN_CACHE answer, errors and cancellation, and
 * deletion. They also cover saving and loading the cache index file, a download that finishes
 * after the index file changed, and merging an old index when the screen binds. Every local
 * broadcast the services send is recorded in events, and helpers filter those records by action
 * and extra. Started services are run through TestHost.runStartedServices. Work on a service's own
 * worker thread is waited for with await, which polls and idles the main looper.
 */
package clar.tanzania.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes the extra names, and CACHE prefixes the AudioCache action and broadcast names.
     */
    private static final String X = "clar.tanzania.luna.extra.";
    private static final String CACHE = "clar.tanzania.luna.AudioCache.";
    /**
     * Served as every response body and filled with 7s in setUp. Its 20000-byte length is the
     * Content-Length sent and the progress maximum expected.
     */
    private static final byte[] BODY = new byte[20000];

    private final List<Intent> events = new ArrayList<>();
    /**
     * The /slow handler counts this down once the request arrives, so the test knows the download
     * is on the wire.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The /slow handler blocks on this until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Stays -1 unless a PROGRESS broadcast finds the download notification showing.
     */
    private int notifiedMax = -1;
    private Application app;
    private AudioCacheService svc;
    private HttpServer server;
    private ExecutorService pool;

    /**
     * Records the service's broadcasts. Registered after the service's own receiver, so on PROGRESS
     * it sees the notification that receiver has just updated.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            events.add(intent);
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // Only PROGRESS broadcasts update notifiedMax, and only while the notification with id
            // audio_download_notification exists; the last such value wins.
            if (intent.getAction().endsWith("PROGRESS") && n != null) {
                notifiedMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(BODY, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run their background work at once on the calling thread, so their results
        // exist when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio54906_PlaylistManager.setCurrentPlaylist(null);
        // Clears any map registered under the names these tests use, so no test sees a map left by
        // an earlier one.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio54906_cache.dat", "missing.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        TestHost.createBoundServices();
        svc = TestHost.cacheService;
        // As the screen's bind leaves it.
        svc.currentFilename = "audio_cache.dat";
        IntentFilter filter = new IntentFilter("clar.tanzania.luna.FileDownloader.broadcast.PROGRESS");
        // One action per broadcast the tests look at. CATEGORY_DEFAULT is added because a
        // broadcast matches only a filter that lists all its categories.
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "DOWNLOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addAction("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        // Paths starting with /slow wait on the latches, /page answers as text/html, and /missing
        // answers 404. The rest are audio/mpeg with status 200, and every answer carries BODY.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    release.await();
                }
            } catch (InterruptedException e) {
                // When pool.shutdownNow in tearDown interrupts it, the handler leaves without
                // answering.
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // release is counted down before the server stops, so a handler blocked on /slow can
        // finish.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : events) {
            // A matching intent without that extra adds null to the list.
            if (action.equals(intent.getAction())) values.add(intent.getStringExtra(X + extra));
        }
        return values;
    }

    private List<String> statuses(String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : events) {
            // Collects the statuses of one key, in the order the broadcasts arrived.
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(X + "FILE"))) {
                values.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return values;
    }

    private Intent command(String action, String extra, String value) {
        // An explicit intent to AudioCacheService whose action is CACHE, then action., then the
        // given name.
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        if (extra != null) intent.putExtra(X + extra, value);
        return intent;
    }

    /** A file in the cache folder, flagged cached for the key in the service's map. */
    private File cachedFile(String key, String name) throws IOException {
        // The file is real and holds BODY, so the service finds it on disk as well as in its map.
        File file = new File(svc.getCacheFilePath(name));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        svc.setCacheFlag(key, true);
        svc.cacheMap.setPath(key, file.getPath());
        return file;
    }

    private AudioCacheMap readFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads the named file from the app's private files directory into a fresh map.
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) {
            map.read(in);
        }
        return map;
    }

    /** For work on a service's own worker thread: its broadcasts reach the main looper later. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadIntentStoresFileShowsProgressAutoplaysAndSavesIndex() throws Exception {
        String uri = url("/song.mp3");
        // A broadcast PendingIntent passed with AUTOPLAY; the check below expects test.AUTOPLAY to
        // be sent exactly once.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = command("DOWNLOAD", "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
        app.startService(download);
        TestHost.runStartedServices();

        // Exactly three statuses in this order, with nothing repeated or skipped.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(svc.isFileCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getFilePath(uri)).toPath()));
        // The progress maximum equals the 20000 bytes announced as Content-Length.
        assertEquals(BODY.length, notifiedMax);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // The index is saved once, to the current file audio_cache.dat, and that file read back
        // has the uri cached.
        assertEquals(Arrays.asList("audio_cache.dat"), extras(CACHE + "broadcast.SAVED", "FILENAME"));
        assertTrue(readFile("audio_cache.dat").isCached(uri));
        // The download notification is gone once the work is done.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedUriHtmlOrErrorAnswerAndCancelStoreNothing() throws Exception {
        String held = url("/held.mp3");
        File file = cachedFile(held, "held.mp3");
        // requestDownload returns true even for a cached uri. The answer is ALREADY_IN_CACHE with
        // the stored path, and no service is started.
        assertTrue(svc.requestDownload(held));
        TestHost.idle();
        assertEquals(Arrays.asList(file.getPath()), extras(CACHE + "broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());

        // An HTML answer and a 404 both end in ERROR after DOWNLOADING, and neither leaves a file
        // or a cached flag.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            svc.requestDownload(uri);
            TestHost.runStartedServices();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertFalse(svc.isFileCached(uri));
            assertFalse(new File(svc.getFilePath(uri)).exists());
        }
        // One ERROR broadcast per failed uri, two in all.
        assertEquals(2, extras(CACHE + "broadcast.ERROR", "FILE").size());

        // The downloader's own worker runs the download; CANCEL arrives through onStartCommand
        // once the request is on the wire.
        String slow = url("/slow.mp3");
        svc.requestDownload(slow);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits up to 10 s for the /slow request to reach the server before cancelling.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent("clar.tanzania.luna.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        downloader.get().onStartCommand(cancel.putExtra(X + "FROM_URI", slow), 0, 2);
        // The server answers only after CANCEL has been delivered, so the download ends cancelled
        // rather than finishing.
        release.countDown();
        // The downloader runs on its own thread, so the status is polled.
        await(() -> svc.getItem(slow).status == CacheItem.Status.CANCELLED);
        downloader.destroy();
        assertFalse(svc.isFileCached(slow));
        assertFalse(new File(svc.getFilePath(slow)).exists());
        // Neither the final file nor the .part file remains after a cancel.
        assertFalse(new File(svc.getFilePath(slow) + ".part").exists());
    }

    @Test
    public void alreadyCachedAnswerLeavesNextDownloadToSaveAndLeaveForeground() throws Exception {
        String held = url("/held.mp3");
        cachedFile(held, "held.mp3");
        // The first intent hits the cached uri and the second downloads; only one ALREADY_IN_CACHE
        // comes back.
        app.startService(command("DOWNLOAD", "FROM_URI", held));
        app.startService(command("DOWNLOAD", "FROM_URI", url("/song.mp3")));
        TestHost.runStartedServices();
        assertEquals(1, extras(CACHE + "broadcast.ALREADY_IN_CACHE", "TO_PATH").size());
        // After the cached answer, the following download still saves the index once, and the
        // download notification is removed.
        assertEquals(Arrays.asList("audio_cache.dat"), extras(CACHE + "broadcast.SAVED", "FILENAME"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = url("/song.mp3");
        File file = cachedFile(uri, "song.mp3");
        // DELETE removes the file, clears the flag and answers DELETED with the file's path.
        app.startService(command("DELETE", "FROM_URI", uri));
        TestHost.runStartedServices();
        assertFalse(file.exists());
        assertFalse(svc.isFileCached(uri));
        assertEquals(Arrays.asList(file.getPath()), extras(CACHE + "broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void saveCacheWritesIndexAndLoadCacheReadsItBack() throws Exception {
        String uri = url("/song.mp3");
        // The playback position is the change that makes the index worth saving.
        svc.setPlaybackPosition(uri, 1234);
        app.startService(command("SAVE_CACHE", null, null));
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("audio_cache.dat"), extras(CACHE + "broadcast.SAVED", "FILENAME"));
        assertEquals(1234, readFile("audio_cache.dat").getItem(uri).playbackPosition);
        // A change made while a save runs is still unsaved when that save ends.
        svc.onStartCommand(command("SAVE_CACHE", null, null), 0, 0);
        Thread.sleep(5);
        svc.setPlaybackPosition(uri, 1234);
        Thread.sleep(5);
        TestHost.runStartedServices();
        app.startService(command("SAVE_CACHE", null, null).putExtra(X + "ONLY_IF_CHANGED", true));
        TestHost.runStartedServices();
        // Three saves: the first one, the one the change overlapped, and the ONLY_IF_CHANGED
        // request, which writes because that change is still unsaved.
        assertEquals(3, extras(CACHE + "broadcast.SAVED", "FILENAME").size());

        // The in-memory position is changed to 99, so that LOAD_CACHE visibly replaces it with the
        // saved 1234.
        svc.setPlaybackPosition(uri, 99);
        app.startService(command("LOAD_CACHE", null, null));
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("audio_cache.dat"), extras(CACHE + "broadcast.LOADED", "FILENAME"));
        assertEquals(1234, svc.getItem(uri).playbackPosition);

        // Loading a file that does not exist sends a single ERROR.
        app.startService(command("LOAD_CACHE", "FILENAME", "missing.dat"));
        TestHost.runStartedServices();
        assertEquals(1, extras(CACHE + "broadcast.ERROR", "FILE").size());

        // A file that is not current is loaded again on the next request.
        app.startService(command("SAVE_CACHE", "FILENAME", "other.dat"));
        TestHost.runStartedServices();
        for (int i = 0; i < 2; i++) {
            // Checked twice: both requests start AudioCacheLoader, which peekNextStartedService
            // shows before runStartedServices runs it.
            svc.onStartCommand(command("LOAD_CACHE", "FILENAME", "other.dat"), 0, 0);
            assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
            TestHost.runStartedServices();
        }
    }

    @Test
    public void downloadEndingAfterCacheFileChangeIsRecordedInItsOwnFile() throws Exception {
        String uri = url("/song.mp3");
        assertTrue(svc.requestDownload(uri));
        String path = svc.getFilePath(uri);
        // Switches the current file before the started download runs, so the download finishes
        // while other.dat is current.
        svc.setCurrentFilename("other.dat", false);
        TestHost.runStartedServices();

        // The result goes through AudioCacheUpdater, which records the key and path in
        // audio_cache.dat, the file that was current when the download was requested.
        assertEquals(Arrays.asList(uri), extras("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED", "KEY"));
        assertEquals(Arrays.asList(path), extras("clar.tanzania.luna.AudioCacheUpdater.broadcast.SAVED", "PATH"));
        assertEquals(Arrays.asList(uri), extras(CACHE + "broadcast.DOWNLOADED", "FROM_URI"));
        AudioCacheMap stored = readFile("audio_cache.dat");
        assertTrue(stored.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, stored.getStatus(uri));
        assertEquals(path, stored.getPath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The map for other.dat gets no entry for the uri.
        assertFalse(svc.hasEntry(uri));
    }

    @Test
    public void screenBindMergesOldCacheFileAndSyncClearsLostFiles() throws Exception {
        // An empty name, so the screen's bind chooses the file itself.
        svc.currentFilename = "";
        File kept = new File(svc.getCacheFilePath("kept.wav"));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        // An index under the old file name: morning.wav points at gone.wav, which does not exist,
        // and evening.wav points at kept.wav, created just above.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("morning.wav", true);
        old.setPath("morning.wav", "gone.wav");
        old.setCached("evening.wav", true);
        old.setPath("evening.wav", "kept.wav");
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio54906_cache.dat", 0))) {
            old.write(out);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("clar.tanzania.luna");
        ActivityController<Audio54906> screen = Robolectric.buildActivity(Audio54906.class, launch).setup();
        TestHost.runStartedServices();
        // After binding, audio_cache.dat is current and its registered map is the service's own
        // map. The old entries are merged in, and the old file is deleted.
        assertEquals("audio_cache.dat", svc.currentFilename);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == svc.cacheMap);
        assertTrue(svc.isFileCached("morning.wav"));
        assertFalse(app.getFileStreamPath("Audio54906_cache.dat").exists());

        // The playlist is loaded by now, so coming back to the screen syncs the entries with the disk.
        screen.stop().start();
        TestHost.idle();
        // morning.wav loses its flag because gone.wav is missing; evening.wav keeps its flag
        // because kept.wav exists.
        assertFalse(svc.isFileCached("morning.wav"));
        assertTrue(svc.isFileCached("evening.wav"));
        screen.stop().destroy();
    }
}
