package com.melvirix.shylat.net;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class AudioPlayer$19 implements Runnable {
    /**
     * The enclosing AudioPlayer.
     */
    final AudioPlayer outer;

    
    AudioPlayer$19(AudioPlayer player) {
	outer = player;
    }

    @Override
    public final void run() {
	// Dialog 3 is removed here too, as in the success paths, so it does not stay open.
	outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
