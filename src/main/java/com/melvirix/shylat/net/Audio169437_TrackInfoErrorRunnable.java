/*
 * Ends a failed track-info fetch by closing the fetching dialog and showing a long error toast.
 * Unlike the fallback, it leaves currentInfoTask and contextItem as they are and opens no info
 * dialog.
 */
package com.melvirix.shylat.net;

import android.widget.Toast;

final class Audio169437_TrackInfoErrorRunnable 
    implements Runnable 
{
    final Audio169437 playListPlayer;

    Audio169437_TrackInfoErrorRunnable(final Audio169437 playListPlayer) 
    {
        this.playListPlayer = playListPlayer;
    }

    @Override
    public final void run()
    {
        playListPlayer.removeDialog(Audio169437.ID_GET_ORDINARY_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(playListPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
