/*
 * Robolectric tests that start the Audio54906 screen through the package's launcher intent and
 * check its behaviour. They cover the title and the three-row list, auto-play of a chosen track,
 * and shuffle and repeat modes that survive a restart. They also cover the time label blinking
 * while paused. Every test first clears the current playlist through Audio54906_PlaylistManager
 * and calls TestHost.createBoundServices. After each step that starts services,
 * TestHost.runStartedServices is called so the started work is done before the assertions.
 */
package clar.tanzania.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Resets the current playlist, so each test loads it at launch instead of finding one left
        // by an earlier test.
        Audio54906_PlaylistManager.setCurrentPlaylist(null);
        TestHost.createBoundServices();
    }

    /** Opens the screen from the manifest's launcher intent and lets it load its playlist. */
    static ActivityController<Audio54906> launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("clar.tanzania.luna");
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist on return.
        ActivityController<Audio54906> controller = Robolectric.buildActivity(Audio54906.class, launch).setup();
        TestHost.runStartedServices();
        return controller;
    }

    @Test
    public void launcherOpensAudioScreen() throws Exception {
        Audio54906 activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring with unspecified specs and laying out at 480 by 800 makes the RecyclerView
        // attach child rows, so getChildAt has titles to print.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.seekbar));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void autoPlayTrackPlaysOnFreshLaunchOnly() throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, so the player
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AutoPlayTrack 2 picks the third item, which the assertion below expects to be titled
        // Evening.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("clar.tanzania.luna").putExtra("AutoPlayTrack", 2);
        ActivityController<Audio54906> controller = Robolectric.buildActivity(Audio54906.class, launch).setup();
        TestHost.runStartedServices();
        assertEquals("Evening", TestHost.audioService.getCurrentItem().title);
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        TestHost.runStartedServices();
        // recreate rebuilds the activity with the same launch intent plus saved state. The player
        // must stay stopped, so the extra acts only on a fresh launch.
        controller.recreate();
        TestHost.runStartedServices();
        assertTrue(TestHost.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatModesSwitchAndLastAcrossRestart() throws Exception {
        ActivityController<Audio54906> controller = launch();
        ImageButton shuffle = controller.get().findViewById(R.id.indicator_shuffle);
        ImageButton repeat = controller.get().findViewById(R.id.indicator_repeat);
        // On and off are told apart only by the button's colour filter, compared with equals.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // One click from off selects repeat-one, shown by the drawable's resource id and by the
        // same on filter that shuffle uses.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        // Destroying and relaunching checks that both modes are kept outside the activity
        // instance.
        controller.pause().stop().destroy();
        Audio54906 activity = launch().get();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu entries set a mode directly instead of stepping through the modes like the
        // buttons.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        // From repeat-all, a click turns repeat off.
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void timeLabelBlinksWhilePaused() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio54906 activity = launch().get();
        activity.onPlaylistItemSelected(0);
        TestHost.runStartedServices();
        assertTrue(TestHost.audioService.isPlaying());
        TextView time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.pause).performClick();
        TestHost.runStartedServices();
        Set<Integer> seen = new HashSet<>();
        // Four 500 ms steps span two seconds; seeing exactly two visibility values shows that the
        // label toggles while paused.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(2, seen.size());

        activity.findViewById(R.id.play).performClick();
        TestHost.runStartedServices();
        assertTrue(TestHost.audioService.isPlaying());
        // Once playing again, the label is visible at every step.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
