/*
 * Reads the PLAYER_TYPE preference as a PlayerType, defaulting to STREAM when unset.
 */
package com.talveno.urlwabil;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the podcast settings from the default shared preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no constant throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
