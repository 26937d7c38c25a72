/*
 * Describes one playable track and carries it between components as a Parcelable. The Type decides
 * how AudioService loads the track: ASSET entries are opened from the app's assets through
 * assetPath, and every other type is handed to MediaPlayer by location. Two items count as the
 * same track when location and title match, which the service uses to resume a track rather than
 * restart it.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote audio file or a live stream. Parcelable so it
 * can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in the *_track_types arrays. */
    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        /** True for a live stream, which has no length and cannot be downloaded. */
        public boolean isStream() {
            return this == STREAM;
        }

        /** Parses a track type entry ("asset", "url", "stream", "podcast"); anything else is ASSET. */
        public static Type parse(String name) {
            // Matching ignores case and surrounding spaces, so " Stream " gives STREAM; a null or
            // unknown name falls through the loop to ASSET.
            for (Type type : values()) {
                if (name != null && type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** A file name in the playlist's asset folder, or a URL. */
    public String location;
    public String description;
    /**
     * An item from the no-argument constructor is treated as an asset until its type is set.
     */
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String location, String title, String description, Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** Same location and title; false when either is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Checking a first turns a null a into false instead of a NullPointerException;
        // sameTrackAs handles a null b.
        return (a != null) && a.sameTrackAs(b);
    }

    public boolean sameTrackAs(AudioItem other) {
        // Uses the null-safe equal, so two items whose locations and titles are all null count as
        // the same track.
        return (other != null) && equal(location, other.location) && equal(title, other.title);
    }

    /** Streams show their URL in the share text. */
    public boolean isUrlShown() {
        return type.isStream();
    }

    public boolean isRemote() {
        String loc = (location != null) ? location.toLowerCase() : "";
        return loc.startsWith("http://") || loc.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The asset path of this track: location inside folder, or location alone without a folder. */
    public String assetPath(String folder) {
        // For example, folder "music" and location "a.mp3" give "music/a.mp3", while a null or
        // empty folder gives "a.mp3".
        return ((folder == null) || folder.isEmpty()) ? location : folder + "/" + location;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read the fields in exactly this order, since a Parcel stores
        // values without names.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.location = in.readString();
            item.description = in.readString();
            // The type was written as its enum name, so valueOf restores the same constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
