/*
 * Ends a failed track-info fetch. Unlike the fallback, it leaves trackInfoTask and trackInfoItem
 * unchanged and opens no info dialog.
 */
package com.melvirix.shylat.net;

import android.widget.Toast;

/**
 * Holds only the activity, because the error message does not depend on which item was requested.
 */
final class Audio201050_TrackInfoErrorRunnable implements
        Runnable {

    final Audio201050 outer;

    Audio201050_TrackInfoErrorRunnable(
            Audio201050 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports that the track info could not be
        // fetched.
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

}
