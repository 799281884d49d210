/*
 * Runs File.delete off the UI thread and hands its boolean result to the callback from
 * onPostExecute.
 */
package com.talveno.urlwabil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, e.g. when the file was
        // absent.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread, so the callback may touch views.
        callback.onDeleteResult(result);
    }
}
