/*
 * Maps a screen index to its display label, reading a string-array resource on each call and
 * falling back to the application's own label when the index has no entry.
 */
package clar.tanzania.luna;

import android.content.Context;

/**
 * The labels of the app's screens, in the order of activity_000_classes.
 */
final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * An index outside the list (the screen passes -1 when it is not listed) gives the app's label.
     */
    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        // The bounds check covers -1 and any index past the end; for example, index 5 on a
        // three-entry array gives the app label.
        if (index >= 0 && index < labels.length) {
            return labels[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
