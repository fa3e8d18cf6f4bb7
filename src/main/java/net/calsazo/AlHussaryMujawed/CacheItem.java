/*
 * Describes the cache entry of one track. It records whether the file is on disk, the file name, a
 * playback or download state and a saved position. The state enum also turns each state into its
 * status-line text.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;

/**
 * One cache record: the downloaded file of a track, its state and its saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * The status line text; empty for NONE, READY and STOPPED.
         */
        public String getDisplayText(Context c) {
            // NONE, READY and STOPPED fall through to the default and give "", so they show no
            // status text.
            switch (this) {
                case QUEUED: return c.getString(R.string.status_queued);
                case DOWNLOADING: return c.getString(R.string.status_downloading);
                case DOWNLOADED: return c.getString(R.string.status_downloaded);
                case PLAYING: return c.getString(R.string.status_playing);
                case STREAMING: return c.getString(R.string.status_streaming);
                case PAUSED: return c.getString(R.string.status_paused);
                case CANCELLED: return c.getString(R.string.status_cancelled);
                case ERROR: return c.getString(R.string.status_error);
                default: return "";
            }
        }
    }

    /**
     * Shared instance with the default values: not downloaded, file name "", state NONE, progress
     * -1.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is on disk. */
    public boolean downloaded;
    /** Name in the cache directory, "" for none. */
    public String fileName = "";
    /**
     * A new record starts in NONE, which shows an empty status line.
     */
    public CacheState state = CacheState.NONE;
    /** Saved position in ms, -1 for none. */
    public int progress = -1;

    public static CacheItem empty() {
        // Every call returns the same object, so a change made to it is seen by all callers.
        return EMPTY;
    }
}
