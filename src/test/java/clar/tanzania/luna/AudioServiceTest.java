/*
 * Robolectric tests that drive the audio service through the Audio54906 screen: tapping rows,
 * pressing buttons, seeking and choosing menu items. The checks cover playback, repeat modes,
 * where each track's audio comes from, sharing, errors and offline play. Each tap or menu click
 * only queues service intents, so the helpers run TestHost.runStartedServices before any
 * assertion. setUp collects state and error broadcasts in order, and playable records every data
 * source the shadow media player is asked about. Tests then read the newest entries of those
 * lists.
 */
package clar.tanzania.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder of the screen's bundled tracks; morning.wav is opened under it, and the offline
     * test expects it as the service's playlist id.
     */
    private static final String FOLDER = "Audio54906/playlist_435475_271569_54906";
    /**
     * States from STATE_CHANGED broadcasts in arrival order; launch clears them, so a test sees
     * only the states caused by its own taps.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Messages from broadcasts that carry no state extra, that is, the ERROR action.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Every data source given to a shadow player, newest last; tests read the last entry to see
     * which source a tap chose.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static current playlist so a playlist left by an earlier test is not reused.
        Audio54906_PlaylistManager.setCurrentPlaylist(null);
        // Registers a null cache map; trackSourcesUnplayableTrackAndShare later registers a real
        // map under the same name to make one uri cached.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        TestHost.createBoundServices();
        IntentFilter filter = new IntentFilter("clar.tanzania.luna.broadcast.STATE_CHANGED");
        filter.addAction("clar.tanzania.luna.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only state broadcasts carry the state extra, so anything else is taken as an
                // error.
                if (intent.hasExtra("clar.tanzania.luna.extra.STATE")) {
                    states.add(intent.getStringExtra("clar.tanzania.luna.extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra("clar.tanzania.luna.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // The default gives every track 60 000 ms, which is why the first test expects a seek bar
        // maximum of 60000.
        playable(60000);
    }

    @After
    public void tearDown() {
        // Undoes the file-descriptor transform that trackSourcesUnplayableTrackAndShare installs,
        // so it does not carry into other tests.
        DataSource.reset();
    }

    /** Every source plays for the duration, except a uri containing "missing" (no media behind it). */
    private void playable(int duration) {
        // Called once per data source set on a player; a null MediaInfo means the shadow player
        // finds no media behind that source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return source.equals(DataSource.toDataSource("http://localhost/missing.mp3"))
                    ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    /** Opens the screen, which starts its first track on launch. */
    private Audio54906 launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("clar.tanzania.luna");
        Audio54906 activity = Robolectric.buildActivity(Audio54906.class, launch).setup().get();
        // Delivers the service intents the launch queued, so the first track really starts.
        TestHost.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list must be measured and laid out at 480 by 800, or it has no child rows for tapRow
        // to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Drops the states of the launch's own auto-play.
        states.clear();
        return activity;
    }

    private static void tap(Audio54906 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // A click only queues an intent, so the service acts only once the started services are
        // run.
        TestHost.runStartedServices();
    }

    private static void tapRow(Audio54906 activity, int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        TestHost.runStartedServices();
    }

    private static String text(Audio54906 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Playlist playlist(Audio54906 activity) {
        // Reads the adapter's own playlist object; tests replace its items so that later taps play
        // the new tracks.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static AudioItem remote(String title, String uri) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.uri = uri;
        item.type = AudioItem.Type.FILE;
        return item;
    }

    private static void idleFor(long ms) {
        // Advances the main looper clock by ms, firing posted callbacks such as progress updates
        // and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String current() {
        return TestHost.audioService.getCurrentItem().title;
    }

    @Test
    public void tappedTrackPlaysSeeksPausesResumesAndStops() throws Exception {
        Audio54906 activity = launch();
        tapRow(activity, 1);
        // With 60-second tracks, a tap on row 1 yields exactly Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("River", text(activity, R.id.track_title));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // fromUser true acts as a drag to 30 000 ms; the service position follows, and the label
        // shows it as m:ss, here 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        TestHost.idle();
        assertEquals(30000, TestHost.audioService.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        // Two seconds of play from 30 000 ms put the position at 32 000 ms or more before the
        // pause.
        idleFor(2000);
        tap(activity, R.id.pause);
        assertTrue(TestHost.audioService.isPaused());
        int position = TestHost.audioService.getCurrentPosition();
        assertTrue(position >= 32000);
        // While paused, the current-time label blinks: four half-second steps see both visibility
        // values, so the set holds 2.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            idleFor(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        tap(activity, R.id.play);
        assertTrue(TestHost.audioService.isPlaying());
        assertEquals("River", current());
        // Resuming continues from the paused position, within 100 ms.
        assertEquals(position, TestHost.audioService.getCurrentPosition(), 100);

        // The stop item only queues a service intent, so the services are run before the checks.
        shadowOf(activity).clickMenuItem(R.id.stop);
        TestHost.runStartedServices();
        assertTrue(TestHost.audioService.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatMode() throws Exception {
        // One-second tracks let idleFor(1100) run a track to its end.
        playable(1000);
        Audio54906 activity = launch();
        tapRow(activity, 0);
        // Row 0 is Morning; next moves to River and prev moves back.
        tap(activity, R.id.next);
        assertEquals("River", current());
        tap(activity, R.id.prev);
        assertEquals("Morning", current());

        // When Morning ends, playback moves on to River by itself.
        idleFor(1100);
        assertEquals("River", current());
        assertTrue(TestHost.audioService.isPlaying());

        // In single repeat, the end of River replays River, and playlistCounter grows by exactly
        // one across that replay.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        int started = TestHost.audioService.playlistCounter;
        idleFor(1000);
        assertEquals("River", current());
        assertEquals(started + 1, TestHost.audioService.playlistCounter);
        assertTrue(TestHost.audioService.isPlaying());

        // With repeat all, the end of the last row wraps round to Morning.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(activity, 2);
        idleFor(1100);
        assertEquals("Morning", current());

        // With repeat off, the end of the last row stops playback and clears the current item.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        tapRow(activity, 2);
        idleFor(1100);
        assertTrue(TestHost.audioService.isStopped());
        assertNull(TestHost.audioService.getCurrentItem());
    }

    @Test
    public void trackSourcesUnplayableTrackAndShare() throws Exception {
        // Names file-descriptor sources "asset@" plus their offset, so the source of a bundled
        // asset track can be compared.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio54906 activity = launch();
        // An empty file serves as the cached copy; the map marks cached.mp3 as cached at that
        // path.
        File file = new File(activity.getFilesDir(), "cached.mp3");
        new FileOutputStream(file).close();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached("http://localhost/cached.mp3", true);
        map.setPath("http://localhost/cached.mp3", file.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        Playlist playlist = playlist(activity);
        playlist.items.set(1, remote("Cached", "http://localhost/cached.mp3"));
        playlist.items.set(2, remote("Stream", "http://localhost/stream.mp3"));

        // Row 0 is still the bundled track, so it plays through an asset file descriptor at
        // morning.wav's offset.
        tapRow(activity, 0);
        long offset = activity.getAssets().openFd(FOLDER + "/morning.wav").getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + offset), sources.get(sources.size() - 1));
        assertTrue(TestHost.audioService.isPlaying());
        tapRow(activity, 1);
        // The cached uri plays from the local file path and does not count as streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(TestHost.audioService.isStreaming());
        tapRow(activity, 2);
        // An uncached http uri plays from the uri itself and counts as streaming.
        assertEquals(DataSource.toDataSource("http://localhost/stream.mp3"), sources.get(sources.size() - 1));
        assertTrue(TestHost.audioService.isStreaming());
        assertTrue(TestHost.audioService.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.share);
        // Share sends ACTION_SEND with the text "Listening to" plus the current title and uri.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Stream http://localhost/stream.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        // The missing uri has no media, so the service stops and one error is broadcast, and the
        // title view shows that message.
        playlist.items.set(0, remote("Lost", "http://localhost/missing.mp3"));
        tapRow(activity, 0);
        assertTrue(TestHost.audioService.isStopped());
        assertEquals(Arrays.asList("Unable to play Lost"), errors);
        assertEquals("Unable to play Lost", text(activity, R.id.track_title));
    }

    @Test
    public void offlinePlayLoadsItsPlaylistThenPlays() throws Exception {
        // The offline request is made with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio54906 activity = launch();
        playlist(activity).items.set(1, remote("Remote", "http://localhost/remote.mp3"));
        // Group 11 is GROUP_PLAY_OFFLINE; the download is not run, its autoplay intent is sent as on success.
        activity.onContextItemSelected(new PopupMenu(activity, null).getMenu().add(11, 1, 0, "offline"));
        PendingIntent play = null;
        Intent started;
        // Drains every queued service start and keeps the autoplay PendingIntent from the
        // FileDownloader start.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                play = started.getParcelableExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT");
            }
        }
        assertNotNull(play);

        // A service started afresh (the screen gone) holds no playlist.
        TestHost.audioService = Robolectric.buildService(AudioService.class).create().get();
        // Sending it queues the PLAY action; peeking before the services run keeps the intent so
        // it can be checked.
        play.send();
        Intent playIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        TestHost.runStartedServices();
        assertEquals("clar.tanzania.luna.audio.action.PLAY", playIntent.getAction());
        assertTrue(TestHost.audioService.isPlaying());
        // The track is River and not the Remote set into the screen's copy, so the new service
        // loaded FOLDER's playlist itself.
        assertEquals(FOLDER, TestHost.audioService.getPlaylist().playlistId);
        assertEquals("River", current());
    }
}
