/*
 * Loads a saved cache map in the background. onHandleIntent reads the named file, registers the
 * map with AudioCacheService and reports the outcome as a local broadcast whose action ends in the
 * result name. onDestroy sets a flag that the worker checks after reading, so a map read by a
 * dying service is dropped instead of registered. Requests are handled one at a time on the
 * service's worker thread.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files folder on a worker thread and registers it with
 * AudioCacheService before broadcasting LOADED. FILE_NOT_FOUND, ERROR and CANCELLED (destroyed
 * while reading) report the other outcomes. Every broadcast carries FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Shared with AudioCacheUpdater; the stream is closed even when parsing throws.
     */
    static AudioCacheMap readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else
            try {
                AudioCacheMap cacheMap = readFile(file);
                if (destroyed)
                    result = "CANCELLED";
                else {
                    // Registered before LOADED: the service's receiver reads it back by name.
                    AudioCacheService.registerCache(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        // The action ends in the result name, e.g. a good read sends one ending in
        // ".broadcast.LOADED".
        Intent broadcast = new Intent("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only passed through, and is false when the request did not set it.
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
