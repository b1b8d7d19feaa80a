/*
 * Tests the screen's Track info and Share context actions, SetRingtoneService and
 * ShoutcastInfo.parse, against a local HTTP server. setUp starts the server on a free loopback
 * port. It records every request path and answers with the current body once hold lets it through,
 * so a test sets body and hold before it triggers a fetch. launch goes through TestHost to create
 * the services, start the screen and load a playlist of the given tracks. select and info then
 * drive the context menu and follow the wait dialog (id 3) and the info dialog (id 2).
 */
package clar.tanzania.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * This is used both as the folder extra for the ringtone service and to read the expected
     * asset bytes directly.
     */
    private static final String FOLDER = "Audio54906/playlist_435475_271569_54906";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because the server's handler thread adds to it while the test thread reads
     * it.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread writes these fields and the server thread reads them. A
     * latch count of 0 lets await return at once.
     */
    private volatile String body = "";
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    private ActivityController<Audio54906> controller;

    @Before
    public void setUp() throws Exception {
        // Clears the static current playlist, which would otherwise carry over from an earlier
        // test.
        Audio54906_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            try {
                // The 5-second timeout makes even a never-released hold answer eventually.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which the client reads as Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Track URIs are built from this, so their fetches come to this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a handler that is still waiting, so its thread can finish before the server
        // stops.
        hold.countDown();
        server.stop(0);
    }

    /**
     * Sets only these four fields; artist, album and year keep their defaults unless a test sets
     * them.
     */
    private static AudioItem item(AudioItem.Type type, String title, String uri, String description) {
        AudioItem item = new AudioItem();
        item.type = type;
        item.title = title;
        item.uri = uri;
        item.description = description;
        return item;
    }

    /** Launches the screen, then has the playlist manager load a playlist file of these tracks. */
    private Audio54906 launch(AudioItem... items) throws Exception {
        // The services must exist before setup, so that the screen's binds during creation receive
        // binders.
        TestHost.createBoundServices();
        controller = Robolectric.buildActivity(Audio54906.class).setup();
        Audio54906 activity = controller.get();
        // Runs what the screen started while launching; the next line relies on a current playlist
        // existing afterwards.
        TestHost.runStartedServices();
        Playlist playlist = Audio54906_PlaylistManager.getCurrentPlaylist();
        // Copies the tracks into a mutable list.
        playlist.items = new ArrayList<>(Arrays.asList(items));
        // Mode 0 is Context.MODE_PRIVATE: the file goes to the app's private files directory,
        // where the load intent names it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio54906_playlist.json", 0))) {
            new Playlist.Loader(playlist).write(out);
        }
        // Only queued here; the next call delivers it to its service.
        app.startService(Audio54906_PlaylistManager.createLoadIntent(app, "Audio54906_playlist.json"));
        TestHost.runStartedServices();
        return activity;
    }

    /**
     * The group picks the action (6 for Track info and 4 for Share, as used here), and the item id
     * is the track's position in the playlist.
     */
    private static RoboMenuItem menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Picks Track info; returns the wait dialog, which shows. */
    private static ProgressDialog select(Audio54906 activity, int position) {
        // True means the screen handled the selection.
        assertTrue(activity.onContextItemSelected(menu(6, position)));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing() && wait == shadowOf(activity).getDialogById(3));
        return wait;
    }

    /**
     * Waits for the fetch; returns the info dialog's view. Robolectric's removeDialog only forgets
     * a dialog and its showDialog prepares only a new one, so the info dialog is forgotten after.
     */
    private static View info(Audio54906 activity, int position) throws Exception {
        select(activity, position);
        // Blocks for up to 10 s on the background fetch. The idle then runs its main-thread
        // completion, which removes the wait dialog and shows the info.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        TestHost.idle();
        assertEquals(null, shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        dialog.dismiss();
        activity.removeDialog(2);
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Null for a hidden field, so tests can assert that a section is absent.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsStatistics() throws Exception {
        // Binds a free port and closes it again, so nothing listens there and the second track's
        // fetch fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Audio54906 activity = launch(item(AudioItem.Type.STREAM, "Radio", base + "/stream", null),
                item(AudioItem.Type.STREAM, "Gone", "http://127.0.0.1:" + closed.getLocalPort() + "/stream", null));
        // The fields are read in this order: current 3, status 1, peak 10, max 100, unique 2,
        // bitrate 128, then the rest as the stream title, commas included.
        body = "<html><body>3,1,10,100,2,128,Artist - Song, Live</body></html>";
        View view = info(activity, 0);
        // The fetch asks for /7.html on the stream's host, not the stream path itself.
        assertEquals(Arrays.asList("/7.html"), paths);
        assertEquals("Radio\n\nArtist - Song, Live", text(view, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
        // Status 0 shows as offline, and the empty title after the last comma leaves just the
        // track title. Bare text without HTML tags also parses.
        body = "0,0,4,50,0,64,";
        view = info(activity, 0);
        assertEquals("Radio", text(view, R.id.title_text));
        assertEquals("Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 4\nMax listeners: 50\n"
                + "Bitrate: 64 kbps", text(view, R.id.shoutcast_text));
        // A failed connection hides the statistics section instead of showing an error.
        view = info(activity, 1);
        assertEquals("Gone", text(view, R.id.title_text));
        assertEquals(null, text(view, R.id.shoutcast_text));
    }

    @Test
    public void filesShowTitleAndDescription() throws Exception {
        AudioItem remote = item(AudioItem.Type.FILE, "Talk", base + "/talk.mp3", "A talk");
        remote.artist = "Someone";
        remote.album = "Talks";
        remote.year = "2001";
        Audio54906 activity = launch(item(AudioItem.Type.ASSET, "Morning", "morning.wav", "Birds at dawn"), remote);
        for (int i = 0; i < 2; i++) {
            View view = info(activity, i);
            assertEquals(i == 0 ? "Morning" : "Talk", text(view, R.id.title_text));
            assertEquals(i == 0 ? "Birds at dawn" : "A talk", text(view, R.id.description_text));
            // These headings stay hidden even though the remote file has artist, album and year
            // set.
            for (int id : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading,
                    R.id.shoutcast_heading}) {
                assertEquals(View.GONE, view.findViewById(id).getVisibility());
            }
        }
        // No request was made, so Track info for files and assets fetches nothing.
        assertTrue(paths.isEmpty());
        // Recreated while the wait shows and its playlist is loaded again: the wait ends. The
        // system shows the saved dialog again; Robolectric's recreate does not.
        select(activity, 0);
        controller.recreate().get().showDialog(3);
        TestHost.idle();
        // Null shows the wait dialog was removed again after the recreated screen reloaded its
        // playlist.
        assertEquals(null, shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void cancellingWaitStopsFetch() throws Exception {
        // A count of 1 stalls the server's response, so the fetch is still running when the wait
        // dialog is cancelled.
        hold = new CountDownLatch(1);
        body = "3,1,10,100,2,128,Song";
        Audio54906 activity = launch(item(AudioItem.Type.STREAM, "Radio", base + "/stream", null));
        ProgressDialog wait = select(activity, 0);
        // Kept before cancelling, so the same task can be checked afterwards.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        wait.cancel();
        TestHost.idle();
        assertTrue(task.isCancelled());
        // Lets the stalled request answer, so the blocked background thread can return.
        hold.countDown();
        // Polls for at most 500 × 10 ms = 5 s, idling each time so main-thread callbacks of the
        // task run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // No info dialog appeared after the cancel, because the latest dialog is still the wait
        // dialog.
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void shareSendsDescription() throws Exception {
        AudioItem full = item(AudioItem.Type.FILE, "Song", base + "/song.mp3", null);
        full.album = "Album";
        full.artist = "Artist";
        full.year = "1999";
        Audio54906 activity = launch(full, item(AudioItem.Type.FILE, null, base + "/b.mp3", null));
        // The shared text is "Listening to", then the title, then album, artist and year in
        // parentheses, then the URI. A track with no title gives just the URI.
        String[] expected = {"Listening to Song (Album, Artist, 1999) " + base + "/song.mp3",
                "Listening to " + base + "/b.mp3"};
        for (int i = 0; i < 2; i++) {
            assertTrue(activity.onContextItemSelected(menu(4, i)));
            // Each share starts exactly one activity, which this pops.
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(expected[i], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void ringtoneServiceCopiesAndSets() throws Exception {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("clar.tanzania.luna.SetRingtoneService.RINGTONE_SET");
        filter.addAction("clar.tanzania.luna.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, for example RINGTONE_SET.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The server sends this for the FILE tone, and its bytes are the expected copy.
        body = "RIFF tone";
        byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/morning.wav")) {
            asset = in.readAllBytes();
        }
        // Each case holds the track, the ringtone type, the expected bytes and the flag column
        // expected to be 1. The two-element case names an asset that does not exist.
        Object[][] cases = {
                {item(AudioItem.Type.ASSET, "Morning", "morning.wav", null), RingtoneManager.TYPE_NOTIFICATION,
                        asset, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {item(AudioItem.Type.FILE, "Tone", base + "/tone.wav", null), RingtoneManager.TYPE_ALARM,
                        body.getBytes(StandardCharsets.UTF_8), MediaStore.Audio.AudioColumns.IS_ALARM},
                {item(AudioItem.Type.ASSET, "Lost", "lost.wav", null), RingtoneManager.TYPE_RINGTONE},
        };
        for (Object[] c : cases) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_ITEM", (AudioItem) c[0]);
            intent.putExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_FOLDER", FOLDER);
            intent.putExtra("clar.tanzania.luna.SetRingtoneService.RINGTONE_TYPE", (int) c[1]);
            // handleIntent runs the service's work synchronously on the test thread.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, (int) c[1]);
            if (c.length == 2) {
                // For the missing asset no default is set for the type, so it stays null.
                assertEquals(null, set);
                continue;
            }
            try (Cursor row = app.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.TITLE, (String) c[3],
                    MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                    InputStream in = app.getContentResolver().openInputStream(set)) {
                assertTrue(row.moveToFirst());
                assertEquals(((AudioItem) c[0]).title, row.getString(0));
                assertEquals(1, row.getInt(1));
                // Both inputs are .wav files here, so the stored MIME type is audio/x-wav.
                assertEquals("audio/x-wav", row.getString(2));
                assertArrayEquals((byte[]) c[2], in.readAllBytes());
            }
        }
        // Local broadcasts are delivered through the main looper, so they only arrive after this
        // idle.
        TestHost.idle();
        // The two copies that succeeded broadcast RINGTONE_SET in order, and the missing asset
        // broadcasts ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }

    @Test
    public void parsesStatisticsPage() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,9,32,4,96,A, B,C</body></html>");
        assertArrayEquals(new int[] {5, 1, 9, 32, 4, 96}, new int[] {info.currentListeners, info.streamStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        // Everything after the sixth field is the title, with its commas and spaces kept.
        assertEquals("A, B,C", info.getStreamTitle());
        // The empty input, six fields with no title field, text with no numbers, and a non-numeric
        // field all give the shared empty instance, the same object each time, not a new one.
        for (String bad : new String[] {"", "1,1,2,3,4,128", "<html>Not found</html>", "1,1,x,3,4,128,T"}) {
            assertSame(bad, ShoutcastInfo.empty(), ShoutcastInfo.parse(bad));
        }
    }
}
