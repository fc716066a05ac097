/*
 * Player settings lookup; getPlayerType returns STREAM whatever context is passed.
 */
package com.melvirix.shylat.net;

import android.content.Context;

/** Player settings of the screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
