/*
 * Indexes one audio cache: items maps cache keys to CacheItems and order queues the keys oldest
 * first, both concurrent so several threads can share one map. Setters reach their entry through
 * item(), which creates it when missing and, once the count passes capacity, evicts the oldest
 * unpinned entry and deletes its file. State changes go to statusListener and deletions to
 * deleteListener, while writeTo and readFrom move the map to and from a binary index.
 */
package com.melvirix.shylat.net;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// In-memory index of one cache file: cache key (URL) -> CacheItem
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    private static final int MAGIC = 0x41434D31;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Eviction starts when size exceeds this; if every older entry is pinned nothing is removed
     * and the map grows past it.
     */
    private final int capacity;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    // Keys in the order their entries were made, oldest first
    private final ConcurrentLinkedQueue<String> order = new ConcurrentLinkedQueue<>();

    public AudioCacheMap(final int capacity, final DeleteListener l) {
        this.capacity = capacity;
        deleteListener = l;
    }

    private CacheItem find(final String key) {
        return key != null ? items.get(key) : null;
    }

    // The entry for key, made when absent
    private CacheItem item(final String key) {
        // A null key gets a fresh CacheItem that is never stored, so setters called with null
        // change nothing the map keeps.
        if (key == null)
            return new CacheItem();
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem made = new CacheItem();
            // putIfAbsent settles races: if another thread stored the key first, its entry is used
            // and this one is discarded, so each key is queued only once.
            item = items.putIfAbsent(key, made);
            if (item == null) {
                item = made;
                order.add(key);
                // Example: with capacity 2 holding a and b, adding c makes size 3 and evicts a, or
                // b if a is pinned; with both pinned nothing goes and size stays 3.
                if (items.size() > capacity)
                    evictFor(key);
            }
        }
        return item;
    }

    // Drops the oldest non-pinned entry and deletes its file
    private void evictFor(final String newKey) {
        // Scans oldest first and removes only the first entry that is present, unpinned and not
        // the key just added, so a new entry is never its own victim; old is null when another
        // thread already removed that key.
        for (String key : order) {
            CacheItem old = items.get(key);
            if (old != null && !old.pinned && !key.equals(newKey)) {
                items.remove(key);
                order.remove(key);
                File file = new File(old.fileName);
                if (old.fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    // The listener is read once into a local so the null check and the call use
                    // the same object even if the field changes meanwhile.
                    DeleteListener l = deleteListener;
                    if (l != null)
                        l.onDelete(key, old.fileName, success);
                }
                return;
            }
        }
    }

    private static CacheItem copy(final CacheItem item) {
        CacheItem c = new CacheItem();
        c.pinned = item.pinned;
        c.fileName = item.fileName;
        c.state = item.state;
        c.progress = item.progress;
        return c;
    }

    // Copies the other map's entries this one lacks
    public void mergeFrom(final AudioCacheMap other) {
        // Keys are taken in other's insertion order, so merged keys keep their relative age; keys
        // already present keep their own entry. Merging neither evicts nor calls listeners.
        for (String key : other.order) {
            CacheItem item = other.items.get(key);
            if (item != null && items.putIfAbsent(key, copy(item)) == null)
                order.add(key);
        }
    }

    public void setProgress(final String key, final int ms) {
        setProgressState(key, ms, getState(key));
    }

    public void setProgressState(final String key, final int ms, final CacheItem.CacheState s) {
        item(key).progress = ms;
        setState(key, s);
    }

    public void setState(final String key, final CacheItem.CacheState s) {
        item(key).state = s;
        StatusListener l = statusListener;
        if (l != null)
            l.onStatusChanged(key, s);
    }

    public CacheItem.CacheState getState(final String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public CacheItem getItem(final String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(final String key) {
        return find(key) != null;
    }

    public boolean isReady(final String key) {
        CacheItem item = find(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    // Entry path for a known key, s itself if absolute, else s in the cache directory
    public String getPath(final String s) {
        // A known key returns its stored fileName as is. Example: an unknown "a.mp3" gives
        // "<directory>/a.mp3", while "/music/a.mp3" comes back unchanged.
        CacheItem item = find(s);
        if (item != null)
            return item.fileName;
        if (s == null)
            return "";
        return s.startsWith("/") ? s : getDirectory() + "/" + s;
    }

    public void setPath(final String key, final String path) {
        item(key).fileName = path;
    }

    public void setPinned(final String key, final boolean p) {
        item(key).pinned = p;
    }

    // <directory>/<last URL segment>-<hash>.<ext>
    public String getTempPath(final String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot) : "";
        String base = dot > 0 ? name.substring(0, dot) : name;
        return getDirectory() + "/" + base.replaceAll("[^A-Za-z0-9_.-]", "_") + "-"
                + Integer.toHexString(key.hashCode()) + ext.replaceAll("[^A-Za-z0-9.]", "_");
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melvirix.shylat.net/files/audio_cache").getAbsolutePath();
    }

    public String getFileKey(final String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            if (e.getValue().fileName.equals(path))
                return e.getKey();
        return "";
    }

    public void writeTo(final DataOutputStream out) throws IOException {
        // Entries are copied in order into a snapshot first, so the count written always matches
        // the entries that follow even while other threads change the map.
        Map<String, CacheItem> snapshot = new LinkedHashMap<>();
        for (String key : order) {
            CacheItem item = items.get(key);
            if (item != null)
                snapshot.put(key, copy(item));
        }
        out.writeInt(MAGIC);
        out.writeInt(capacity);
        out.writeUTF(getDirectory());
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    // A download or playback that was running when the index was written is not running now
    public static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC)
            throw new IOException("Not a cache index");
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        in.readUTF(); // directory: always getDirectory()
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            switch (item.state) {
                case DOWNLOADING:
                    item.state = CacheItem.CacheState.QUEUED;
                    break;
                case PLAYING:
                case STREAMING:
                case PAUSED:
                case STOPPED:
                    // Example: a pinned entry saved as PLAYING loads as DOWNLOADED and an unpinned
                    // one loads as NONE; states not listed load as written.
                    item.state = item.pinned ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
                    break;
                default:
                    break;
            }
            // A key repeated in the stream replaces the earlier entry but stays queued once, at
            // its first position.
            if (map.items.put(key, item) == null)
                map.order.add(key);
        }
        return map;
    }
}
