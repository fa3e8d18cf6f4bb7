/*
 * Reads a remote track's tags on a background thread with MediaMetadataRetriever. It then hands
 * them, or null on failure, to the listener on the main thread.
 */
package net.calsazo.AlHussaryMujawed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class RemoteInfoTask extends BackgroundLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The first parameter is the track's URL; the empty map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of the retriever reaches the listener as null, and the finally
            // block still releases the retriever.
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
