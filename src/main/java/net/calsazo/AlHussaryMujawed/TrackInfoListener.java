/*
 * Implemented by Podcast31860_ItemTrackInfoListener and called by RemoteInfoTask from
 * onPostExecute.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Result of an asset or remote tag lookup, on the main thread; null when nothing was read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
