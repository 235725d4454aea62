/*
 * A one-shot AsyncTask: doInBackground deletes the file on a background thread, and onPostExecute
 * hands the result to the callback on the main thread.
 */
package com.ralvitix.jordandev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread, then reports on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false, rather than throwing, when the
        // file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // Runs on the main thread; a null callback throws here.
        callback.onComplete(deleted);
    }
}
