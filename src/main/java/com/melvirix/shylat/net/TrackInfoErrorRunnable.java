/*
 * Closes dialog 3 and shows a long toast reporting the failed lookup, and changes none of the
 * owner's track info fields.
 */
package com.melvirix.shylat.net;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio170415 owner;

	TrackInfoErrorRunnable(Audio170415 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
