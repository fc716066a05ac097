package com.melvirix.shylat.net;

/**
 * Download callback for one item. Metadata is passed to outer.initShoutcast.
 */
final class Audio619198$16 implements ShoutcastDownloader.DownloadCallback {

  final Audio619198 outer;
  final AudioItem item;

  Audio619198$16(Audio619198 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
    outer.initShoutcast(item, shoutcastMetadata);
  }

  @Override
  public final void onFailure(final String html, final int code) {
    // The page is kept only for codes -3 and -1. Other failure codes are ignored.
    if(code == -3 || code == -1) {
      outer.lastBadHtml = html;
    }
  }
}
