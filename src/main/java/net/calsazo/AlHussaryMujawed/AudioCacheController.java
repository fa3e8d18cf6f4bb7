/*
 * Lets other code ask for a track's saved position and cache state by uri, and hear about state
 * changes through CacheStatusListener.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Read access to the per-track cache records, keyed by the track uri.
 */
public interface AudioCacheController {

    /** Saved position in ms, -1 when there is no map. */
    int getProgress(String fromUri);

    /** NONE when the uri is unknown. */
    CacheItem.CacheState getStatus(String fromUri);

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
