/*
 * Runs the same steps that TrackInfoCallbackImpl runs for a null lookup result, but as a Runnable
 * that takes no argument.
 */
package com.melvirix.shylat.net;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio170415 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio170415 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album and year are blanked so that values from an earlier lookup do not appear
		// in the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
