// Stand-in for the ad network's client: it shows no ads and leaves the ad layout empty.
package clar.tanzania.luna;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
