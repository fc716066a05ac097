/*
 * Ends a failed track-info fetch by closing dialog 3 and showing a long error toast. Unlike the
 * fallback, it leaves pendingTask and pendingItem unchanged and opens no dialog.
 */
package com.melvirix.shylat.net;

import android.widget.Toast;

final class Audio169440_TrackInfoErrorRunnable 
    implements Runnable 
{
    final Audio169440 playListPlayer;

    Audio169440_TrackInfoErrorRunnable(final Audio169440 playListPlayer) 
    {
        this.playListPlayer = playListPlayer;
    }

    @Override
    public final void run()
    {
        playListPlayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(playListPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
