package com.melvirix.shylat.net;

final class Audio201050$16 implements
        StreamInfoTask.LoadListener {

    final Audio201050 outer;
    final AudioItem item;

    Audio201050$16(
            Audio201050 outerScope,
            AudioItem item) {
        this.outer = outerScope;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(
            StreamInfo streamInfo) {
        Audio201050.access$3300(
                outer,
                item,
                streamInfo);
    }

    @Override
    public final void onError(
            String html,
            int statusCode) {
        // Only status codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        switch (statusCode) {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        }
    }

}
