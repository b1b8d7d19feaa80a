/*
 * Gives every screen the same start-up order. onCreate sets the subclass's layout, then the window
 * title, then hides the ad container when the subclass reports ads off. onPostCreate then hands
 * the theme's primary colour to the subclass. The subclass supplies each of these steps through
 * the abstract methods.
 */
package clar.tanzania.luna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The shell every screen extends: it lays out the screen's content, titles the window, hides the
 * ad area when no ads are shown and tints the screen's bars once the subclass has its views.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * A value worked out once and kept, with checked telling whether it has been worked out yet.
     */
    static class CachedFlag {
        /**
         * Until checked is set, value means nothing and must be worked out first.
         */
        boolean checked;
        boolean value;
    }

    protected abstract void applyThemeColors(int barColor, int textColor);

    protected abstract String getActivityTypeName();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    public void reloadAd() {
    }

    /**
     * The default adds no items and returns what the platform's own onCreateOptionsMenu returns; a
     * subclass can override it to inflate its own menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass reads its views right after this returns, so the layout is set here.
        setContentLayout();
        setTitle(getActivityTitle());
        if (!isAdEnabled()) {
            // Some layouts have no ad container, so a null lookup is simply skipped.
            View adLayout = findViewById(R.id.contentAdLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only now has the subclass inflated its stubs, so the views it colours exist.
        applyThemeColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }
}
