// Stand-in for the ad network's configuration: no ad network is configured in this build.
package clar.tanzania.luna;

import android.content.Context;

public final class AdConfig {

    private AdConfig() {
    }

    /**
     * Null: there is no ad network to configure, so the screens show no ads.
     */
    public static AdConfig load(Context context) {
        return null;
    }
}
