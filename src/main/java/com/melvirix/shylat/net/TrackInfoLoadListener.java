package com.melvirix.shylat.net;

/**
 * Hands loaded metadata on to the activity and keeps the stream URL on errors
 * with the status -3 or -1.
 */
final class TrackInfoLoadListener implements RemoteMetadataTask.DownloadCallback {
	final Audio170415 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio170415 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the track info on the owner together with the item this listener was made for.
	 */
	@Override
	public final void onMetadataDownloaded(final ShoutcastMetadata m) {
		owner.showTrackInfo(item, m);
	}

	@Override
	public final void onDownloadFailed(final String text, final int status) {
		// Errors with any other status are ignored.
		if (status == -3
			|| status == -1) {
			owner.lastBadUri = item.uri;
		}
	}
}
