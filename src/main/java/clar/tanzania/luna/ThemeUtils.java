/*
 * Resolves attributes of the given context's theme with obtainStyledAttributes, reading index 0 of
 * a one-element array and recycling the TypedArray right after.
 */
package clar.tanzania.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        // When the attribute is missing, the fallback 0 is fully transparent black.
        return getAttrColor(context, attr, 0);
    }

    /**
     * Returns 0 when the theme does not set the attribute.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int themeId) {
        // ContextThemeWrapper applies themeId on top of a copy of the base context's theme, so
        // lookups through the wrapper read the combined theme.
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A colour state list resolves to its default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
