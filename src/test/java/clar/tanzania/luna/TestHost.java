/*
 * Acts as the system's service host for Robolectric tests of the screen. createBoundServices
 * builds AudioService and AudioCacheService and registers their binders for the screen's bind
 * intents. runStartedServices then drains the application's queue of started-service intents,
 * handing each to the live instance of its service, or to a freshly built one. The static fields
 * are the state shared between the two calls, so createBoundServices must run before the screen is
 * set up and before the queue is drained.
 */
package clar.tanzania.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the tests: Robolectric only records started and bound services.
 */
final class TestHost {
    /**
     * Static, so these stay set from one test to the next in the same JVM until
     * createBoundServices replaces them.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;
    /** Robolectric also records the screen's binds as started services; these are skipped. */
    private static final List<Intent> bindIntents = new ArrayList<>();

    private TestHost() {
    }

    /**
     * Creates the two bound services, so that bindService hands the screen their binders. The
     * broadcast manager is a static singleton, so it is dropped first: screens of earlier tests
     * would still get the broadcasts.
     */
    static void createBoundServices() throws Exception {
        // Once this field is null, the library's getInstance builds a new manager on its next
        // call.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Cleared so that intents of an earlier test's services no longer match in isBind.
        bindIntents.clear();
        // This must be index 0, because the cache service's binder is registered for
        // bindIntents.get(0) after the loop.
        bindIntents.add(new Intent(app, AudioCacheService.class));
        for (String action : new String[] {"clar.tanzania.luna.audio.action.START", "clar.tanzania.luna.audio.action.PLAY"}) {
            bindIntents.add(new Intent(action, null, app, AudioService.class));
            // Both actions are registered for the same AudioService binder, so a bind with either
            // action reaches one instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntents.get(bindIntents.size() - 1),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntents.get(0),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * filterEquals compares action, data, type, component and categories, not extras. A START
     * intent for AudioService, or an action-less intent for the cache service, counts as a bind
     * and is skipped. A PLAY intent never counts, so a started PLAY reaches onStartCommand.
     */
    private static boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent) && !"clar.tanzania.luna.audio.action.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs everything posted to the main looper up to now, such as handler posts and local
     * broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every started intent to its service, and what those start in turn. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        // Idled first so that posts which start services have queued their intents before the
        // queue is read.
        idle();
        Intent intent;
        // Each call pops the oldest recorded intent. Services started while one is handled are
        // appended and drained by this same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every started intent is expected to name an explicit component, since its class is
            // looked up here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (isBind(intent)) {
                continue;
            } else if (type == AudioService.class && audioService != null) {
                // The command goes to the instance the screen is bound to, so its state and the
                // binder stay in step.
                audioService.onStartCommand(intent, 0, 0);
            } else if (type == AudioCacheService.class && cacheService != null) {
                cacheService.onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService per intent: its work runs synchronously here, then it is
                // destroyed.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 0);
            }
            // Runs what the handled command posted, which may queue further starts for the next
            // pass.
            idle();
        }
    }
}
