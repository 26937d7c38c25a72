/*
 * Holds an ordered track list with a current position and the repeat and shuffle rules that move
 * it, together with the helper that builds such a list and the helper that stores it.
 * PlaylistExpander collects items from resource arrays or, on a worker thread, from podcast feeds.
 * Its build() then copies them into a new Playlist and shuffles it if asked. PlaylistStore writes
 * a timestamp line and a JSON body to a private file and reads them back in that order. readHeader
 * must run before readPlaylist, which reuses its file name. The progress and cancel flags of both
 * helpers are volatile, so another thread can read or set them.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 for none) and the repeat and shuffle modes
 * that decide where next() goes. Built by PlaylistExpander and persisted by PlaylistStore.
 */
public class Playlist {

    /**
     * Only next() reads this, and only when a track completed or failed; a manual next ignores it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Has a single value; it is copied by build() and stored by name.
     */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's next, a track that ended, or one that failed. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /**
     * isSameAs compares playlists by this; build() falls back to the name when no id is given.
     */
    public String id;
    public String name;
    /** The asset folder of the ASSET items. */
    public String folder;
    /** The activity that shows this playlist. */
    public String className;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Read by PlaylistAdapter to show a play or pause icon on the current row. It is not written
     * to JSON, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * details, settings, metadata and extras are opaque strings, copied by build() and stored as
     * they are.
     */
    public String details;
    public String settings;
    public String metadata;
    public String extras;

    /** Shuffling reorders this list in place, so playlists sharing it share one order. */
    private List<AudioItem> items = new ArrayList<>();
    /**
     * No method keeps this in range. getCurrentItem returns null whenever it is outside 0..size-1.
     */
    private int currentIndex = -1;

    /** True when any entry of the track types array is a podcast feed, which the manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** The playlist classes keep no global state, so there is nothing to check: always true. */
    public static boolean validate() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size-1; an empty list has none.
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked. For example, 10 on a 3-item list makes getCurrentItem null, and a
     * manual next() then wraps to 0 because 11 >= 3.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Returns the first item for which sameTrackAs holds, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match on location; items with a null location are skipped, so a null argument
     * never matches.
     */
    public int indexOfUrl(String location) {
        for (int i = 0; i < items.size(); i++) {
            String loc = items.get(i).location;
            if ((loc != null) && loc.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.location : null;
    }

    /**
     * Only the current index is allowed.
     */
    public boolean isItemAllowed(int index) {
        return index == currentIndex;
    }

    /** The same logical playlist: equal ids. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same playlist.
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /**
     * Identity, not content: two playlists with equal fields are not equal here.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** True when both share one item list, so shuffling one has shuffled the other. */
    public boolean matches(Playlist other) {
        return (other != null) && (other.items == items);
    }

    /** Puts the items in a random order; the current item stays current. */
    public void shuffle() {
        // The current item is captured before shuffling and found again afterwards with
        // List.indexOf. When there was no valid current item, the index is left as it was, for
        // example -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next item. A manual next always moves and wraps at the end. After a completed
     * track ONE_TRACK stays on it, ALL_TRACKS wraps and OFF stops after the last track; a failed
     * track moves on likewise but is not repeated. Returns false when the index did not change
     * because the playlist is empty or has ended.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list can never move, whatever the reason.
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats; an ERROR under ONE_TRACK falls through and moves on. The
        // index is unchanged, yet the method returns true.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this gives 0, so the first call starts at the first item.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // With 3 items and current 2: COMPLETED under OFF returns false and stays on 2, MANUAL
            // or ALL_TRACKS goes to 0.
            if ((reason != AdvanceReason.MANUAL) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Moves to the previous item, wrapping to the last one at the start. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Both 0 and -1 wrap to the last item; with 3 items either gives 2.
        currentIndex = (currentIndex > 0) ? (currentIndex - 1) : (items.size() - 1);
        return true;
    }

    /**
     * Collects the tracks of a playlist, from the resource arrays at once (setTracks) or with
     * podcast feeds fetched over HTTP (expand, on a worker thread), then builds it.
     */
    public static class PlaylistExpander {
        /** build() fills whichever of id and name was not given from the other. */
        public String id;
        public String name;
        /**
         * Assets are looked up in "music" unless the caller sets another folder.
         */
        public String folder = "music";
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String details;
        public String settings;
        public String metadata;
        public String extras;

        /**
         * build() copies from this list, so the expander can build several playlists without
         * sharing items.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Starts true and is cleared by expand or cancel. The flags are volatile so a UI thread
         * can poll them while expand runs elsewhere.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four arrays, without expanding anything. */
        public PlaylistExpander setTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(trackTypesResId);
            // The files array sets the count; shorter titles, descriptions or types arrays yield
            // null for the missing entries through at().
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Like setTracks, but a podcast entry becomes one URL item per feed episode. Blocks on the
         * network; stops between entries once cancelled. A feed that cannot be read adds nothing.
         */
        public PlaylistExpander expand(String[] trackFilenames, String[] titles,
                String[] descriptions, String[] trackTypes) {
            // The flags are set before any work, so a poller never sees the expander as pending
            // and running at once.
            pending = false;
            running = true;
            try {
                // Cancellation is checked before each entry; readFeed also checks it between
                // parser events.
                for (int i = 0; (i < trackFilenames.length) && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i));
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(trackFilenames[i]);
                    } else {
                        items.add(new AudioItem(trackFilenames[i], at(titles, i),
                                at(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally, so running turns false even when an entry throws.
                running = false;
            }
            return this;
        }

        /** Adds an item for each RSS <item> that has an <enclosure url>. */
        private void readFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                // Assumes an http or https URL, since the connection is cast to HttpURLConnection.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Each limit is 15000 ms, one for connecting and one for every read, so a dead
                // server fails the feed instead of blocking forever.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                // This parser does not process namespaces, so prefixed tags such as itunes:title
                // keep their prefix and do not match.
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser work it out from the stream.
                parser.setInput(in, null);

                // Non-null only between an item's start and end tags, so the channel's own title
                // and description are ignored.
                AudioItem episode = null;
                int event = parser.getEventType();
                while ((event != XmlPullParser.END_DOCUMENT) && !cancelled) {
                    // getName is null for text events; putting the literal first in each equals
                    // call keeps that safe.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.URL);
                        } else if ((episode != null) && "title".equals(tag)) {
                            // nextText consumes the text and the closing title tag, and the loop's
                            // next() then moves past it.
                            episode.title = parser.nextText().trim();
                        } else if ((episode != null) && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ((episode != null) && "enclosure".equals(tag)) {
                            // A missing url attribute gives null, and such an episode is dropped
                            // at its end tag.
                            episode.location = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        // Only episodes with a location are kept. If an item has several
                        // enclosures, the last one wins.
                        if ((episode != null) && (episode.location != null)) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Returns null for a null array or one too short for the index.
         */
        private static String at(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : null;
        }

        /** A new playlist of the collected items, shuffled when the shuffle mode says so. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // The id and name fill each other: an id of null with a name of "Rock" gives both as
            // "Rock", and two nulls stay null.
            playlist.id = (id != null) ? id : name;
            playlist.name = (name != null) ? name : id;
            playlist.folder = folder;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.details = details;
            playlist.settings = settings;
            playlist.metadata = metadata;
            playlist.extras = extras;
            // The items are copied into the new playlist's own list.
            playlist.items.addAll(items);
            // The shuffle runs while the current index is still -1, so it stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Created and not yet expanding. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Safe from any thread; expand stops at its next check. */
        public void cancel() {
            // Clearing pending as well keeps a cancelled expander from reading as not yet started.
            cancelled = true;
            pending = false;
        }
    }

    /**
     * Saves a playlist to, and reads it from, a file in the app's files dir: a header line with
     * the write time in ms, then the playlist as JSON.
     */
    public static class PlaylistStore {

        /**
         * LOADING and SAVING are set while a file is in use; DONE, FAILED and CANCELLED are end
         * states.
         */
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile StoreState state = StoreState.IDLE;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for writing, or by readPlaylist after a read.
         */
        private Playlist playlist;
        /**
         * Remembered by readHeader and writePlaylist; readPlaylist opens whatever name was stored
         * last.
         */
        private String filename;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the write time. Throws FileNotFoundException for a missing file; a damaged header
         * sets FAILED instead of throwing.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            // A cancelled store reads nothing, but the file name is still recorded first.
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.LOADING;
            BufferedReader reader = open(context);
            try {
                String header = reader.readLine();
                // An empty file gives a null header, and the empty string then fails parsing and
                // sets FAILED. A header of "12345" gives 12345.
                timestamp = Long.parseLong((header != null) ? header.trim() : "");
            } catch (NumberFormatException e) {
                state = StoreState.FAILED;
            } finally {
                reader.close();
            }
        }

        /** Reads the playlist from the file named in readHeader; a damaged body throws. */
        public Playlist readPlaylist(Context context) throws IOException {
            BufferedReader reader = open(context);
            try {
                // Skips the header, then reads the rest in 4096-character chunks.
                reader.readLine();
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                // IllegalArgumentException comes from Enum.valueOf when a stored mode name matches
                // no constant.
                playlist = fromJson(new JSONObject(body.toString()));
                // Only LOADING becomes DONE, so a CANCELLED state set meanwhile by another thread
                // is kept.
                if (state == StoreState.LOADING) {
                    state = StoreState.DONE;
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("damaged playlist file " + filename, e);
            } finally {
                reader.close();
            }
        }

        /** Writes the header with the current time, then the playlist. */
        public void writePlaylist(Context context, String filename) throws IOException {
            this.filename = filename;
            state = StoreState.SAVING;
            try {
                // The JSON is built before the file is opened. Since openFileOutput in
                // MODE_PRIVATE replaces the file, a serialization failure leaves the old file
                // intact.
                String body = toJson(playlist).toString();
                // The time is taken just before writing and kept in timestamp, which also matches
                // what the header will hold.
                timestamp = System.currentTimeMillis();
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    // The newline ends the header, which readHeader and readPlaylist read with
                    // readLine.
                    writer.write(timestamp + "\n");
                    writer.write(body);
                } finally {
                    writer.close();
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // read back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("details", playlist.details);
            json.put("settings", playlist.settings);
            json.put("metadata", playlist.metadata);
            json.put("extras", playlist.extras);
            // The current position is saved, but playerState is not.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("location", item.location);
                itemJson.put("description", item.description);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.className = string(json, "className");
            // isNull is true for a missing key or JSON null. In that case the new Playlist keeps
            // its defaults: OFF, SEQUENTIAL and no expand mode.
            if (!json.isNull("expandMode")) {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            playlist.details = string(json, "details");
            playlist.settings = string(json, "settings");
            playlist.metadata = string(json, "metadata");
            playlist.extras = string(json, "extras");
            // A missing items array throws JSONException, which readPlaylist turns into FAILED.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(itemJson, "title");
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                item.location = string(itemJson, "location");
                item.description = string(itemJson, "description");
                item.type = AudioItem.Type.parse(string(itemJson, "type"));
                playlist.items.add(item);
            }
            // currentIndex is required; a file without it fails the whole read.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            // A null enum gives a null name, which put then leaves out.
            return (value != null) ? value.name() : null;
        }

        /** A JSON string member, null when absent (JSONObject.put drops null values). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
