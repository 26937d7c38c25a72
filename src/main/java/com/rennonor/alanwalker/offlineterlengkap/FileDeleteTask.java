/*
 * Deletes one file on a background thread and passes whether that worked to a listener on the main
 * thread.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false both when the file is missing and
        // when deletion fails, so the listener cannot tell these apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null listener the result is simply dropped.
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
