/*
 * Deletes the first given path on a background thread and hands the result of File.delete to the
 * callback on the main thread.
 */
package com.melvirix.shylat.net;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file off the main thread and reports the result on it
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Any paths after the first are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // false means the file was missing or could not be removed.
        callback.onComplete(success);
    }
}
