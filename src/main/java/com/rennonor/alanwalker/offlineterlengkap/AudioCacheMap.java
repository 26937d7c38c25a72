/*
 * Keeps per-URI entries in an access-ordered LinkedHashMap, so each get or put moves an entry to
 * the back and removeEldestEntry trims from the front. Synchronized methods share the map's
 * monitor. obtain creates entries on demand for the setters, and getPath, generatePath and getKey
 * translate between keys and file paths under getDirectory. writeTo and readFrom define the byte
 * form that AudioCacheLoader and AudioCacheSaver store. The listener fields have package access;
 * readFrom and mergeFrom leave them untouched.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by track URI, least recently used first. When more than
 * maxEntries are held the oldest entry is dropped, and its file deleted if it had one. Files live
 * in getDirectory(). The entries are accessed under the map's lock, as worker services share the
 * maps.
 */
public class AudioCacheMap {

    /** Shared placeholder for "no map"; it holds no entries. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called after an evicted entry's file deletion was attempted; result is File.delete's return
     * value.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Called from setState, and so from setStateAt, while this map's lock is held.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Checked after every put; with 0, as in EMPTY_CACHE, each new entry is removed right after it
     * is added.
     */
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The true argument makes iteration follow access order: get and put move an entry to the
        // end, and containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with maxEntries 2, a third key makes size 3, and the least recently
                // used entry goes.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                // Runs before the map removes the entry, so the item's file name is still
                // readable.
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(String key, CacheItem item) {
        // Only pinned entries with a file name get their file deleted; the entry is removed either
        // way.
        if (item.pinned && item.fileName.length() > 0) {
            String path = fileIn(item.fileName);
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, path, deleted);
            }
        }
    }

    /**
     * Callers hold the lock. The put can evict, and with maxEntries 0 the returned item is already
     * out of the map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Never null: an unknown key gives CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        // The lookup counts as an access and moves the entry to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getState(String key) {
        return getItem(key).status;
    }

    /** Creates the entry if needed and tells the status listener. */
    public synchronized void setState(String key, CacheItem.CacheStatus status) {
        // The listener fires even when the status is unchanged.
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    }

    /** Sets the value to location, then the state. */
    public synchronized void setStateAt(String key, int location, CacheItem.CacheStatus status) {
        // The value is set first, so a listener called from setState already sees the new
        // location.
        obtain(key).value = location;
        setState(key, status);
    }

    public synchronized void setFlag(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    /** True when the entry exists and holds a downloaded file. */
    public synchronized boolean isCached(String key) {
        // Only pinned is checked here, not whether fileName is set.
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The full path of a key's file ("" if it has none). Any other argument is taken as a file
     * name inside the cache directory.
     */
    public synchronized String getPath(String keyOrFileName) {
        // A known key with an empty file name gives "", not the directory path.
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.fileName.length() > 0 ? fileIn(item.fileName) : "";
        }
        return fileIn(keyOrFileName);
    }

    private String fileIn(String fileName) {
        return getDirectory() + "/" + fileName;
    }

    /** Creates the entry if needed and keeps the base name of fullPath. */
    public synchronized void setPath(String key, String fullPath) {
        // Only the base name is stored; getPath rebuilds the full path from getDirectory(), so the
        // directory part of fullPath is dropped.
        obtain(key).fileName = new File(fullPath).getName();
    }

    /** The key whose file is at path, or "". */
    public synchronized String getKey(String path) {
        // A linear scan comparing full paths; iterating entrySet does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String fileName = entry.getValue().fileName;
            if (fileName.length() > 0 && fileIn(fileName).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The "audio" folder under the app's external files folder, or under its internal files
     * folder when there is no external storage.
     */
    public String getDirectory() {
        // AudioApp must already be created for this to return a context.
        Context context = AudioApp.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // The folder is only named here; nothing in this class creates it.
        return base.getAbsolutePath() + "/audio";
    }

    /**
     * A path in getDirectory() that no file and no entry uses yet, named after the last segment
     * of the key, e.g. "song.mp3", "song-1.mp3".
     */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A missing segment, or one made only of dots, becomes "audio".
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem: ".mp3" gets no extension and becomes ".mp3-1"
        // on a clash.
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        // Both disk and entries are checked, as an entry may name a file that does not exist yet.
        // Nothing is reserved, so the name is only taken once setPath records it.
        for (int n = 1; new File(fileIn(candidate)).exists() || isFileNameUsed(candidate); n++) {
            candidate = stem + "-" + n + extension;
        }
        return fileIn(candidate);
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies other's entries in. On a clash the entry here stays if it is pinned; otherwise
     * other's wins when it is pinned or has a status.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copying under other's lock and applying under this lock means the two monitors are never
        // held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // For example, if mine is unpinned with status NONE and theirs is pinned, theirs
                // replaces it; if mine is pinned, mine stays whatever theirs holds.
                if (mine == null || (!mine.pinned
                        && (theirs.pinned || theirs.status != CacheItem.CacheStatus.NONE))) {
                    // The put goes through removeEldestEntry, so merging past maxEntries evicts
                    // entries and deletes the files of pinned ones.
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /** Writes the entries, least recently used first, in the form readFrom reads. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The layout is the entry count, then for each entry: key, fileName, pinned, status name
        // and value. writeUTF throws if a string encodes to more than 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.value);
        }
        // The stream is flushed but not closed; the caller closes it.
        out.flush();
    }

    /** Reads what writeTo wrote into a new map with no listeners. */
    public static AudioCacheMap readFrom(InputStream stream, int maxEntries) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        // A count of 0 or less gives an empty map; a stream that ends early throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.pinned = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            }
            item.value = in.readInt();
            // Entries are put in file order, which restores the order writeTo used. A file holding
            // more than maxEntries evicts its earliest entries and deletes the files of pinned
            // ones.
            map.items.put(key, item);
        }
        return map;
    }
}
