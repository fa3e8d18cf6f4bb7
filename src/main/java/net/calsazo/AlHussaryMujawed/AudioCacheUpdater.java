/*
 * Records a finished download in a named cache map. The map comes from AudioCacheService's
 * registry, else from its file through AudioCacheLoader.readFile, else a new one is made with the
 * default capacity. onHandleIntent marks the key downloaded, stores the file name taken from PATH,
 * sets DOWNLOADED and saves with the inherited writeFile. The broadcast sends back the request
 * itself.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a downloaded file in a cache map other than the service's current one (SET_DOWNLOADED):
 * the registered map, else its file, else a new map; then writes that file, in the foreground as
 * the saver does. Broadcasts SAVED, ERROR or CANCELLED with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        // This request uses the AUDIO_CACHE_FILENAME extra, not the saver's FILENAME.
        String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.KEY");
        String path = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                File file = getFileStreamPath(fileName);
                // A map read or made here is not registered, so only the saved file carries the
                // change.
                cacheMap = file.exists()? AudioCacheLoader.readFile(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (destroyed)
                result = "CANCELLED";
            else {
                cacheMap.setDownloaded(key, true);
                // Only the last path segment is kept, e.g. "/d/audio_cache/ab.mp3" gives "ab.mp3";
                // getFilePath later joins it to the shared directory.
                cacheMap.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                writeFile(this, cacheMap, fileName);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        send("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast." + result, intent);
    }
}
