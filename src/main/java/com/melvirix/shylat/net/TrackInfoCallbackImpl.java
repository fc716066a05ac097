/*
 * Takes the result of one track info lookup for a given AudioItem and copies it into the track
 * info fields of the owning Audio170415, then closes dialog 3 and shows dialog 2.
 */
package com.melvirix.shylat.net;

/**
 * Fills in the track info from the looked-up info, if any, and shows the
 * track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio170415 owner;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio170415 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left over from an earlier track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
