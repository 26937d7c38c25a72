/*
 * Plain holder for an audio file's artist, album and year tags; unset fields stay null.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Tags read from an audio file. A field is null when the file has no such tag.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
