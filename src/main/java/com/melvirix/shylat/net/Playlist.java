/*
 * Keeps an ordered track list with a current position and shuffle and repeat modes, and builds,
 * expands and persists such lists. Navigation (previous, advance, shuffle) moves the private
 * current index, which readers always see through currentIndex, so a stale value shows as -1.
 * Builder fills a list from parallel string-array resources on the calling thread. PlaylistBuilder
 * does the same on a worker thread, but replaces each feed entry with the tracks downloaded from
 * it and checks a cancel flag between entries. PlaylistLoader writes a list as JSON into the app's
 * files directory, reads it back and tracks progress in a state field.
 */
package com.melvirix.shylat.net;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** An ordered list of tracks with a current index and play modes. Persisted as JSON by PlaylistLoader. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpansionMode { AUTOMATIC }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    /**
     * Defaults to the empty string, and the loader also reads a missing folder as empty, so only
     * an explicit assignment makes it null.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, version, author, category, sourceId, sourceType, sortOrder, language, comment, image;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Can fall outside items, for instance 0 on an empty list; currentIndex, get and
     * setCurrentIndex all check it against the list size.
     */
    private int current;

    public int size() {
        return items.size();
    }

    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int currentIndex() {
        // Example: an empty list with current 0 reports -1, and so does any index left behind
        // after the items shrank.
        return isValidIndex(current) ? current : -1;
    }

    public void setCurrentIndex(int i) {
        // Out-of-range values are ignored, and the previous current index stays.
        if (isValidIndex(i)) current = i;
    }

    public AudioItem currentItem() {
        return get(currentIndex());
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex();
    }

    public String uriAt(int i) {
        AudioItem item = get(i);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int k = 0; k < items.size(); k++) {
            if (items.get(k).matches(item)) return k;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int k = 0; k < items.size(); k++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // that has no uri.
            if (TextUtils.equals(items.get(k).uri, uri)) return k;
        }
        return -1;
    }

    public void previous() {
        // Wraps backwards: on a list of size 3, index 0 or no current index goes to 2, and index 2
        // goes to 1.
        if (!items.isEmpty()) current = (currentIndex() <= 0) ? items.size() - 1 : current - 1;
    }

    /** Moves to the next track; false when a completed track ends the list (repeat OFF). */
    public boolean advance(AdvanceReason r) {
        // Trace with three items at index 2: COMPLETED with repeat OFF returns false and leaves
        // the index at 2, while MANUAL or ALL_TRACKS wraps to 0 and returns true. With no current
        // index the next index is 0.
        if (items.isEmpty()) return false;
        // Repeating one track keeps the same index only for natural completion; a manual skip
        // still moves on.
        if (r == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
        if (currentIndex() + 1 < items.size()) {
            current = currentIndex() + 1;
            return true;
        }
        if (r == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) return false;
        current = 0;
        return true;
    }

    /** Random order; the current item stays current. */
    public void shuffle() {
        AudioItem item = currentItem();
        // Collections.shuffle reorders the list in place, so the current item is looked up again
        // with List.indexOf to keep pointing at the same track.
        Collections.shuffle(items);
        if (item != null) current = items.indexOf(item);
    }

    /** Same logical list (same id). */
    public boolean isSamePlaylist(Playlist p) {
        // A null id is never the same playlist, not even when compared with itself.
        return p != null && id != null && id.equals(p.id);
    }

    /** Same id and the same uri sequence. */
    public boolean isEqualTo(Object o) {
        return o == this || (o instanceof Playlist && isSamePlaylist((Playlist) o) && matches((Playlist) o));
    }

    /** Same uris in the same order. */
    public boolean matches(Playlist p) {
        if (p == this) return true;
        // Equal sizes are checked first, so the loop can safely index both lists.
        if (p == null || p.size() != size()) return false;
        for (int k = 0; k < items.size(); k++) {
            if (!TextUtils.equals(uriAt(k), p.uriAt(k))) return false;
        }
        return true;
    }

    /** True when both arrays exist with the same non-zero length and one type is feed. */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        try {
            Resources res = c.getResources();
            String[] types = res.getStringArray(typesRes);
            // Example: three types against two files returns false before any type is examined.
            if (types.length == 0 || types.length != res.getStringArray(filesRes).length) return false;
            for (String t : types) {
                if (AudioItem.TrackType.fromString(t) == AudioItem.TrackType.FEED) return true;
            }
        } catch (Resources.NotFoundException e) {
            // missing array: not expandable
        }
        return false;
    }

    /** Hook called before a compare pass; nothing to prepare. */
    public static void beginCompare() {
    }

    /**
     * A missing array, or one shorter than the files array, gives null for that position instead
     * of throwing.
     */
    private static String at(String[] a, int k) {
        return (a != null && k < a.length) ? a[k] : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until end of stream with no size limit, then decodes the whole buffer as UTF-8 at
        // once, so multi-byte characters split across reads still decode correctly.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), UTF8);
    }

    /** Screen side: builds a playlist from the resource arrays on the main thread; feed entries are skipped. */
    public static class Builder {
        public String key;
        public String playlistId;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context c) {
        }

        public Builder withResources(Context c, int files, int titles, int descriptions, int types) {
            Resources res = c.getResources();
            String[] f = res.getStringArray(files), t = res.getStringArray(titles);
            String[] d = res.getStringArray(descriptions), y = res.getStringArray(types);
            // The files array sets the count; extra titles, descriptions or types are ignored.
            for (int k = 0; k < f.length; k++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(y, k));
                if (type != AudioItem.TrackType.FEED) items.add(new AudioItem(f[k], at(t, k), at(d, k), type));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = key;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // addAll shares the AudioItem objects, so two playlists built from one builder hold
            // the same item instances.
            p.items.addAll(items);
            return p;
        }
    }

    /** Manager side: builds the items on a worker thread, downloading feed entries; cancellable. */
    public static class PlaylistBuilder {
        public String description, version, author, category, sourceId, sourceType, sortOrder, language, comment, image;
        private final String id, name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These are volatile because cancel and the status checks can run on a different thread
         * from addTracks.
         */
        private volatile boolean started, running, cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started never returns to false, so isPending is true only before the first addTracks
            // call; running is true only while the loop runs.
            started = true;
            running = true;
            // Cancellation is seen only between entries; a feed download already under way
            // finishes or times out first.
            for (int k = 0; k < files.length && !isCancelled(); k++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, k));
                // A feed entry is replaced in place by the tracks it lists, so their order follows
                // the entry's position.
                if (type == AudioItem.TrackType.FEED) items.addAll(readFeed(files[k]));
                else items.add(new AudioItem(files[k], at(titles, k), at(descriptions, k), type));
            }
            running = false;
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // Cancelling after addTracks has finished still makes build return null.
            if (isCancelled()) return null;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.description = description;
            p.version = version;
            p.author = author;
            p.category = category;
            p.sourceId = sourceId;
            p.sourceType = sourceType;
            p.sortOrder = sortOrder;
            p.language = language;
            p.comment = comment;
            p.image = image;
            p.items.addAll(items);
            return p;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Remote items of an RSS feed, M3U or PLS list; empty when the download or parse fails. */
        private static List<AudioItem> readFeed(String address) {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                URL base = new URL(address);
                conn = (HttpURLConnection) base.openConnection();
                // Connecting and reading may each wait up to 15 seconds, which bounds how long a
                // cancel can take to be seen.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Any status other than 200 yields an empty list rather than an error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return found;
                String text;
                try (InputStream in = conn.getInputStream()) {
                    text = read(in).trim();
                }
                // Text that begins with a tag is parsed as RSS. Anything else is read one entry
                // per line, M3U style, or as PLS when the header says so.
                if (text.startsWith("<")) {
                    readRss(text, found);
                } else {
                    boolean pls = text.toLowerCase(Locale.ROOT).startsWith("[playlist]");
                    for (String line : text.split("\r?\n")) {
                        line = line.trim();
                        if (pls) line = line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1).trim() : "";
                        // Lines that start with # are M3U directives such as #EXTM3U and #EXTINF
                        // and carry no track.
                        if (line.length() > 0 && !line.startsWith("#")) {
                            found.add(new AudioItem(new URL(base, line).toString(), null, null, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Clearing means a feed that fails partway contributes nothing rather than a
                // partial list.
                found.clear();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return found;
        }

        private static void readRss(String text, List<AudioItem> found) throws IOException, XmlPullParserException {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(text));
            String title = null, url = null;
            boolean inItem = false;
            // Walks every parser event. Title and enclosure count only between an item's start and
            // end tags, so the channel's own title is ignored.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("item".equals(p.getName())) {
                        inItem = true;
                        // Reset so that values from the previous item never leak into this one.
                        title = url = null;
                    } else if (inItem && "title".equals(p.getName())) {
                        // nextText consumes the title's text and leaves the parser on its end tag.
                        title = p.nextText();
                    } else if (inItem && "enclosure".equals(p.getName())) {
                        url = p.getAttributeValue(null, "url");
                    }
                } else if (e == XmlPullParser.END_TAG && "item".equals(p.getName())) {
                    // An item without an enclosure url is dropped; one without a title is kept
                    // with a null title.
                    if (url != null) found.add(new AudioItem(url, title, null, AudioItem.TrackType.REMOTE));
                    inItem = false;
                }
            }
        }
    }

    /** Reads and writes the playlist file in getFilesDir() on a worker thread. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the main thread reads it and may set CANCELLED while a worker is
         * loading or saving.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Holds the file's timestamp after a load (0 when the file lacks one), or the save time
         * after a successful save.
         */
        public long timestamp;
        private final Playlist toSave;
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        public void load(Context c, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = c.openFileInput(filename)) {
                JSONObject root = new JSONObject(read(in));
                timestamp = root.optLong("timestamp");
                // A missing playlist object throws JSONException, which fail turns into FAILED and
                // an IOException; data then stays null.
                data = root.getJSONObject("playlist");
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist getPlaylist(Context c) throws IOException {
            if (data == null) return null;
            Playlist p = new Playlist();
            p.id = str(data, "id");
            p.name = str(data, "name");
            p.folder = data.optString("folder", "");
            p.description = str(data, "description");
            p.version = str(data, "version");
            p.author = str(data, "author");
            p.category = str(data, "category");
            p.sourceId = str(data, "sourceId");
            p.sourceType = str(data, "sourceType");
            p.sortOrder = str(data, "sortOrder");
            p.language = str(data, "language");
            p.comment = str(data, "comment");
            p.image = str(data, "image");
            // Absent modes fall back to SEQUENTIAL and OFF.
            p.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray list = data.optJSONArray("items");
            // A missing items array gives an empty playlist, and entries that are not objects are
            // skipped.
            for (int k = 0; list != null && k < list.length(); k++) {
                JSONObject o = list.optJSONObject(k);
                if (o == null) continue;
                AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                        AudioItem.TrackType.fromString(str(o, "type")));
                item.artist = str(o, "artist");
                item.album = str(o, "album");
                item.year = str(o, "year");
                p.items.add(item);
            }
            // Goes through setCurrentIndex, so a stored index that is out of range leaves the
            // field at 0. For example, a list saved with no current index (-1) reloads with its
            // first item current if it has any items.
            p.setCurrentIndex(data.optInt("currentIndex", 0));
            return p;
        }

        /** Writes the playlist given to the constructor with timestamp = now (temp file + rename). */
        public void save(Context c, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                Playlist p = toSave;
                JSONArray list = new JSONArray();
                for (AudioItem item : p.items) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type == null ? null : item.type.name().toLowerCase(Locale.ROOT))
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                        .put("description", p.description).put("version", p.version).put("author", p.author)
                        .put("category", p.category).put("sourceId", p.sourceId).put("sourceType", p.sourceType)
                        .put("sortOrder", p.sortOrder).put("language", p.language).put("comment", p.comment)
                        .put("image", p.image).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex())
                        .put("items", list);
                JSONObject root = new JSONObject().put("format", 1).put("timestamp", now).put("playlist", json);
                File dir = c.getFilesDir();
                // Writing a temp file and then renaming it over the target means a reader sees
                // either the old file or the complete new one, never a half-written one.
                File tmp = new File(dir, filename + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(root.toString().getBytes(UTF8));
                }
                if (!tmp.renameTo(new File(dir, filename))) throw new IOException("cannot rename " + tmp);
                // Set only after the rename has succeeded, so a failed save keeps the previous
                // timestamp.
                timestamp = now;
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        // CANCELLED, written from the main thread, is kept.
        private void setState(LoaderState s) {
            if (state != LoaderState.CANCELLED) state = s;
        }

        private IOException fail(Exception e) {
            setState(LoaderState.FAILED);
            // JSONException is wrapped so that callers handle a single exception type.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        private static String str(JSONObject o, String key) {
            // isNull is true both for an absent key and for JSON null, so both read as null; a
            // number or boolean comes back in string form.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
