/*
 * Repeats a step on the main thread: the wrapping runnable runs the step, then posts itself again
 * after delay ms as long as posted is still true, so clearing posted ends the cycle after the
 * current run.
 */
package clar.tanzania.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step again and again, delay ms apart, while posted is set. The screen posts runnable to
 * start blinking and removes it, clearing posted, to stop.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delay = 500L;
    boolean posted;

    BlinkController(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                step.run();
                if (posted) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
