/*
 * Reads the player type stored by name in the private podcast preferences. STREAM is used when
 * nothing is stored, and valueOf throws if the stored name is unknown.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev905094.app1038528.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
