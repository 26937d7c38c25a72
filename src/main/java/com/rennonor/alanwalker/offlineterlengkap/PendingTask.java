/*
 * Lets callers cancel a background job without knowing its type.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * A background job the activity can cancel, such as a track info fetch. AsyncTask's own
 * cancel(boolean) implements it.
 */
public interface PendingTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
