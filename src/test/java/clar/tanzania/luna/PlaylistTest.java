/*
 * Tests of Audio54906_PlaylistManager and the Playlist model. The manager's load, save, expand and
 * cancel requests are run directly as an intent service or come from the Audio54906 screen at
 * launch and on refresh. The recorder turns each manager broadcast into one line holding the
 * action name, the status extra, the status stored on disk and, while the screen is live, whether
 * the refresh item spins. Tests compare whole sequences of these lines. The later tests use
 * threeTracks on its own to check move rules in every repeat and shuffle mode, shuffle order,
 * playlist identity and the write-then-read round trip of the playlist file.
 */
package clar.tanzania.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static clar.tanzania.luna.Audio54906_PlaylistManager.getCurrentPlaylist;
import static clar.tanzania.luna.Audio54906_PlaylistManager.setCurrentPlaylist;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions; broadcasts are named M + "broadcast." + name.
     */
    private static final String M = "clar.tanzania.luna.Audio54906.PlaylistManager.";
    /**
     * Prefix of the manager's extras, such as FILENAME and STATUS.
     */
    private static final String X = "clar.tanzania.luna.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's files directory.
     */
    private static final String FILE = "Audio54906_playlist.json";

    private Application app;
    private ActivityController<Audio54906> controller;
    private Audio54906 activity;
    private RecyclerView list;
    /**
     * The screen's refresh item; set to null once the screen stops, so recorded lines then leave
     * out the spinner part.
     */
    private MenuItem refresh;
    /** Each manager broadcast as "ACTION status-extra stored-status [refresh-spinning]". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static singleton: screens of earlier tests would still get the broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With no current playlist, each test starts with nothing loaded; expanding later needs a
        // current playlist as its template.
        setCurrentPlaylist(null);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipping M plus the 10 characters of "broadcast." keeps only the name, for example
            // PLAYLIST_SAVED; readStatus gives the stored status at the moment of the broadcast.
            seen.add(intent.getAction().substring(M.length() + 10) + " "
                    + intent.getStringExtra(X + "STATUS") + " " + Audio54906_PlaylistManager.readStatus(app)
                    + (refresh != null ? " " + refresh.isActionViewExpanded() : ""));
        }
    };

    private void record() {
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(M + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Launches the screen, no auto-play; the recorder, registered after the screen's receiver, sees the effects. */
    private void startScreen() throws Exception {
        TestHost.createBoundServices();
        Intent launch = new Intent(app, Audio54906.class).putExtra("fromNotification", true);
        controller = Robolectric.buildActivity(Audio54906.class, launch).setup();
        activity = controller.get();
        refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        record();
        // The recorder is registered first, so the manager requests queued by the launch are seen
        // when they run here.
        TestHost.runStartedServices();
        list = activity.findViewById(R.id.recycler);
        layout(800);
    }

    private void layout(int height) {
        // An exact 480 by height spec lays out the rows, so row() finds view holders for the
        // positions shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    private View row(int position) {
        // The position must be laid out; otherwise there is no view holder to read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static Playlist threeTracks() {
        // Builds from resources with the screen's folder path; the four arrays give, per track,
        // file, title, description and source kind.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.playlistPath = "Audio54906/playlist_435475_271569_54906";
        builder.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
        builder.setTracks(new String[] {"a.wav", "b.mp3", "c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"asset", "file", "stream"});
        return builder.build();
    }

    /** Runs one request through the manager (LOAD with the 24 hour default). */
    private void manager(String action, String filename) {
        // An explicit intent to the manager; create, handleIntent and destroy run the whole
        // request in this thread before the broadcasts are read.
        Intent intent = new Intent(M + "action." + action, null, app, Audio54906_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
        Robolectric.buildIntentService(Audio54906_PlaylistManager.class, intent).create().handleIntent().destroy();
        TestHost.idle();
    }

    private Path file() {
        return new File(app.getFilesDir(), FILE).toPath();
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(file()), UTF_8);
    }

    @Test
    public void firstStartExpandsSavesAndListsTracks() throws Exception {
        startScreen();
        // The refresh item spins from the expand request until the expanded playlist arrives.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND NOT_FOUND true",
                "PLAYLIST_EXPANDED null SAVED false", "PLAYLIST_SAVED null SAVED false"), seen);
        // The saved file is JSON text holding the expanded titles.
        assertTrue(saved().contains("\"River\""));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Evening", text(2, R.id.title));
        assertEquals("A few words about the river.", text(1, R.id.description));
    }

    @Test
    public void refreshSpinsUntilExpandingFails() throws Exception {
        startScreen();
        seen.clear();
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh queues an expand request and starts the spinner at once.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // With the template gone before the manager runs, the expand fails.
        setCurrentPlaylist(null);
        // The manager runs only now, after the template is gone.
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING ERROR_EXPANDING false"), seen);
    }

    @Test
    public void nextStartLoadsOnlyFreshPlaylistFile() throws Exception {
        Playlist saved = threeTracks();
        // Index 2 is saved and must come back on the next start.
        saved.setCurrentIndex(2);
        setCurrentPlaylist(saved);
        manager("SAVE", FILE);
        setCurrentPlaylist(null);
        startScreen();
        // A file saved just before counts as FRESH and is loaded, with no expand.
        assertEquals("PLAYLIST_LOADED null FRESH false", seen.get(0));
        assertEquals(2, ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex());
        assertTrue(row(2).isSelected());
        assertEquals("B", text(1, R.id.title));
        // The screen is stopped so that later manager runs go only to the recorder.
        controller.pause().stop();
        refresh = null;

        // Too old or from the future: stale. Text that is no playlist, or an unknown mode: not taken.
        JSONObject json = new JSONObject(saved());
        long now = System.currentTimeMillis();
        // 86 460 000 ms is 24 hours (86 400 000) plus one minute, just past the LOAD default; json
        // is changed in place, so the fourth text keeps the future timestamp and its unknown mode
        // still reports ERROR_LOADING, not STALE.
        String[] texts = {json.put("timestamp", now - 86460000L).toString(),
                json.put("timestamp", now + 60000L).toString(), "no playlist", json.put("repeatMode", "X").toString()};
        for (int i = 0; i < texts.length; i++) {
            setCurrentPlaylist(null);
            Files.write(file(), texts[i].getBytes(UTF_8));
            seen.clear();
            manager("LOAD", FILE);
            // The first two texts are STALE and the rest ERROR_LOADING; the broadcast status and
            // the stored status agree.
            String status = i < 2 ? "STALE" : "ERROR_LOADING";
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + status + " " + status), seen);
            // A failed load leaves no current playlist.
            assertNull(getCurrentPlaylist());
        }
    }

    @Test
    public void saveAndItsErrorsAndCancelledLoad() throws Exception {
        record();
        // SAVE with no current playlist fails.
        manager("SAVE", FILE);
        setCurrentPlaylist(threeTracks());
        // A null filename also fails, and no file is written.
        manager("SAVE", null);
        assertFalse(Files.exists(file()));
        manager("SAVE", FILE);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING ERROR_SAVING", "ERROR ERROR_SAVING ERROR_SAVING",
                "PLAYLIST_SAVED null SAVED"), seen);
        assertTrue(saved().contains("\"b.mp3\""));
        seen.clear();
        Playlist before = getCurrentPlaylist();
        Intent load = Audio54906_PlaylistManager.createLoadIntent(app, FILE);
        Audio54906_PlaylistManager service = Robolectric.buildIntentService(
                Audio54906_PlaylistManager.class, load).create().get();
        // CANCEL arrives through onStartCommand before the load is handled, so the load reports
        // CANCELLED_LOADING and leaves the same playlist object in place.
        service.onStartCommand(new Intent(M + "action.CANCEL", null, app, Audio54906_PlaylistManager.class), 0, 1);
        service.onHandleIntent(load);
        TestHost.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING CANCELLED_LOADING"), seen);
        assertTrue(before == getCurrentPlaylist());
    }

    @Test
    public void tapPlaysLongPressMenuPauseSavesState() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        startScreen();
        row(1).performClick();
        // A tap queues PLAY, with TRACK_INDEX set to the tapped row's position.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals("clar.tanzania.luna.audio.action.PLAY 1",
                play.getAction() + " " + play.getIntExtra("clar.tanzania.luna.extra.TRACK_INDEX", -1));
        TestHost.runStartedServices();
        assertEquals(1, TestHost.audioService.getPlaylist().getCurrentIndex());

        // A long press opens the row's context menu; entry ids are the track position.
        assertTrue(row(2).performLongClick());
        // The context menu is an AlertDialog titled with the track's title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Evening", shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        assertEquals("Track info 2 Share 2", entries.getItem(0) + " " + ((MenuItem) entries.getItem(0)).getItemId()
                + " " + entries.getItem(1) + " " + ((MenuItem) entries.getItem(1)).getItemId());

        // A list one and a half rows high, scrolled by one row: row 1 is the first fully shown.
        int height = row(0).getHeight();
        layout(height * 3 / 2);
        list.scrollBy(0, height);
        // Pausing stores the first fully shown row (1), the current track (1) and the player state
        // in the activity's preferences.
        controller.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("1 1 Playing", prefs.getInt("listIndex", -1) + " " + prefs.getInt("currentTrack", -1) + " "
                + prefs.getString("playerState", null));
    }

    @Test
    public void prevNextMoveSelectionWhilePlayerHasOtherPlaylist() throws Exception {
        startScreen();
        Playlist other = threeTracks();
        other.playlistId = "other";
        // The service now holds a playlist with another id, so prev and next move only the
        // screen's selection.
        TestHost.audioService.setPlaylist(other);
        String moves = "";
        for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.prev}) {
            activity.findViewById(id).performClick();
            layout(800);
            moves += (row(0).isSelected() ? 0 : row(1).isSelected() ? 1 : row(2).isSelected() ? 2 : -1) + " ";
        }
        // The selection goes 0, 1, back to 0, then from 0 wraps round to the last row, 2.
        assertEquals("0 1 0 2 ", moves);
        // No service was started by these moves.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** For each (from, type) pair "moved index"; a null type moves to the previous track. */
    private static String moves(Playlist p, Object... steps) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < steps.length; i += 2) {
            // The index is set before each move, so every step starts from its own index.
            p.setCurrentIndex((Integer) steps[i]);
            Playlist.AdvanceType type = (Playlist.AdvanceType) steps[i + 1];
            // Each step adds moved and the new index, for example "true2".
            boolean moved = type == null ? p.moveToPrevious() : p.moveToNext(type);
            result.append(moved).append(p.getCurrentIndex()).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void moveRulesInEveryMode() {
        Playlist.AdvanceType m = Playlist.AdvanceType.MANUAL;
        Playlist.AdvanceType a = Playlist.AdvanceType.AUTOMATIC;
        Playlist p = threeTracks();
        // Repeat off: -1→0, 1→2, the last does not move on automatically, a manual next wraps 2→0,
        // previous from -1 gives 2, from 0 wraps to 2, and from 2 gives 1.
        assertEquals("true0 true2 false2 true0 true2 true2 true1",
                moves(p, -1, a, 1, a, 2, a, 2, m, -1, null, 0, null, 2, null));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all: an automatic move from the last track wraps to 0.
        assertEquals("true0 true1", moves(p, 2, a, 0, a));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One track: an automatic move stays on 1 and on 2, manual moves still advance (1→2, 2→0),
        // and -1 goes to 0.
        assertEquals("true1 true2 true2 true0 true0", moves(p, 1, a, 1, m, 2, a, 2, m, -1, a));

        // SHUFFLE follows the play order 2, 0, 1.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // In order 2,0,1: -1→2, 2→0, 0→1, the end stops at 1, a manual next wraps to 2, and
        // previous steps back through the order (2→1, 0→2, 1→0).
        assertEquals("true2 true0 true1 false1 true2 true1 true2 true0",
                moves(p, -1, a, 2, a, 0, a, 1, a, 1, m, 2, null, 0, null, 1, null));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps from the last of the order (1) to its first (2).
        assertEquals("true2", moves(p, 1, a));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In shuffle with one-track repeat, an automatic move stays on 0 and a manual one goes to
        // the next in the order, 1.
        assertEquals("true0 true1", moves(p, 0, a, 0, m));
        // An order that does not cover the items is ignored.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0));
        // With the two-entry order ignored, a manual move from 0 goes to 1 in list order.
        assertEquals("true1", moves(p, 0, m));

        p.items.clear();
        // An empty playlist never moves, and its index stays -1.
        assertEquals("false-1 false-1", moves(p, -1, m, -1, null));
    }

    @Test
    public void samePlaylistShuffleAndLoaderRoundTrip() throws Exception {
        Playlist p = threeTracks();
        Playlist other = threeTracks();
        // Two playlists built from the same template are the same; a different id or null is not.
        boolean same = p.isSamePlaylist(other);
        other.playlistId = "other";
        assertEquals("true false false", same + " " + p.isSamePlaylist(other) + " " + p.isSamePlaylist(null));
        for (int round = 0; round < 5; round++) {
            // Each shuffle must give a permutation: the sorted set [0, 1, 2] with size 3 means no
            // index is missing or repeated.
            p.shuffle();
            assertEquals("[0, 1, 2] 3", new TreeSet<>(p.shuffleOrder) + " " + p.shuffleOrder.size());
        }

        // Every kept field gets a value other than the built one, so the round trip checks each
        // field.
        p.sourceId = "source";
        p.filesKey = "files";
        p.titlesKey = "titles";
        p.descriptionsKey = "descriptions";
        p.version = 7;
        p.sortMode = 3;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        AudioItem first = p.getItem(0);
        first.album = "Album";
        first.artist = "Artist";
        first.year = "1999";
        // A null description must come back as null.
        p.getItem(2).description = null;
        Playlist.Loader writer = new Playlist.Loader(p);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            writer.write(out);
        }
        Playlist.Loader reader = new Playlist.Loader();
        reader.load(app, FILE);
        // The reader must return the timestamp that the writer stored.
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(kept(p), kept(new Playlist(reader, app)));
    }

    /** Every field the playlist file keeps. */
    private static List<Object> kept(Playlist p) {
        // The fixed order lets two playlists compare field by field, each item's fields in turn.
        List<Object> result = new ArrayList<>(Arrays.asList(p.playlistId, p.name, p.sourceId, p.folder, p.filesKey,
                p.titlesKey, p.descriptionsKey, p.version, p.sortMode, p.shuffleMode, p.repeatMode, p.shuffleOrder,
                p.getCurrentIndex()));
        for (AudioItem item : p.items) {
            result.addAll(Arrays.asList(item.title, item.album, item.artist, item.year, item.uri, item.description,
                    item.type));
        }
        return result;
    }
}
