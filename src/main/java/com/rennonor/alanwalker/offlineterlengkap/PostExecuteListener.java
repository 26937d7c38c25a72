/*
 * Declares the single callback through which a status fetch reports back.
 */
package com.rennonor.alanwalker.offlineterlengkap;

/**
 * Receives a stream's status when a StreamInfoTask finishes, on the main thread. A failed fetch
 * delivers LoadResult.empty().
 */
public interface PostExecuteListener
{
    void onPostExecute(LoadResult result);
}
