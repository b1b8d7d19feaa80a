package clar.tanzania.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensAudioScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("clar.tanzania.luna");
        assertNotNull(launch);
        TestHost.createBoundServices();
        ActivityController<Audio54906> controller = Robolectric.buildActivity(Audio54906.class, launch).setup();
        TestHost.runStartedServices();
        Audio54906 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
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
}
