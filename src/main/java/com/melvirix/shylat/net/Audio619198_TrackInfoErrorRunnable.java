/*
 * Ends a track-info request that produced nothing for outer: dialog 3 goes away and the user sees
 * an error toast instead of any track details.
 */
package com.melvirix.shylat.net;

import android.widget.Toast;

final class Audio619198_TrackInfoErrorRunnable implements Runnable {

  final Audio619198 outer;

  Audio619198_TrackInfoErrorRunnable(Audio619198 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed, then a long toast is shown instead of a track info dialog.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
