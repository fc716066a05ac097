/*
 * Holds one playlist track and moves it between components as a Parcelable. The declared TrackType
 * drives isAsset, isStreamable and isLive, while isRemote looks only at the uri scheme, so the two
 * can disagree for an item typed ASSET with an http uri. areSame compares uris alone, and matches
 * also compares the title.
 */
package com.melvirix.shylat.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. The uri is also the cache key. */
public class AudioItem implements Parcelable {

    /** Kind of track; the lower-case names are the track-type words of the resource arrays. */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        public static TrackType fromString(String s) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(s)) return t;
            }
            return isHttp(s) ? REMOTE : ASSET;
        }
    }

    /**
     * empty() hands out this one instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title, description, artist, album, year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType t) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = t;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are never the same, but two items whose uris are both null are.
        return a != null && b != null && TextUtils.equals(a.uri, b.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isStreamable() {
        // FEED and ASSET tracks are not streamable.
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isRemote() {
        return isHttp(uri);
    }

    /** Same uri and title; the empty placeholder matches nothing. */
    public boolean matches(AudioItem o) {
        return o != null && !TextUtils.isEmpty(uri) && uri.equals(o.uri) && TextUtils.equals(title, o.title);
    }

    private static boolean isHttp(String s) {
        String l = (s == null) ? "" : s.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String t = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.type = (t == null) ? null : TrackType.valueOf(t);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
