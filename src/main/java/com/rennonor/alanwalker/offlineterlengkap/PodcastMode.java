package com.rennonor.alanwalker.offlineterlengkap;

/**
 * How podcast episodes are played: streamed, or downloaded first.
 */
public enum PodcastMode {
    STREAM,
    DOWNLOAD
}
