/*
 * Runs File.delete on the path in a background task and passes its boolean result to an optional
 * callback on the main thread.
 */
package net.calsazo.AlHussaryMujawed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file does not exist or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
