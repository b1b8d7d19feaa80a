/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package clar.tanzania.luna;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM when the default preferences hold no player type.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for stored text that names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
