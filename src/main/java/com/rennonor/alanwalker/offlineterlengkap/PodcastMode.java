/*
 * Names the ways podcast episodes can be played.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * How podcast episodes are played; streaming is the only mode.
 */
public enum PodcastMode {
    STREAM
}
