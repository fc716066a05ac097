package com.melvirix.shylat.net;

final class Audio201050$18 implements
        Runnable {

    final Audio201050 outer;
    final AudioItem item;

    Audio201050$18(
            Audio201050 outerScope,
            AudioItem item) {
        this.outer = outerScope;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path used when no track info is available. It clears every field except
        // title and description, then shows dialog 2 the same way the listener does.
        outer.removeDialog(3);
        Audio201050.access$5300(outer);
        Audio201050.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio201050.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
