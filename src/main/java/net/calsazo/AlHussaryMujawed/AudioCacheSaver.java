/*
 * Saves a registered cache map as a foreground IntentService. onCreate makes sure the notification
 * channel exists and goes foreground. onHandleIntent looks the map up in AudioCacheService by file
 * name and writes it through writeFile, and send reports the result as a local broadcast. Requests
 * run one at a time on the service's worker thread, and the destroyed flag, shared with
 * AudioCacheUpdater, turns a request handled after onDestroy into CANCELLED.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, in the
 * foreground, on a worker thread. Broadcasts SAVED, ERROR (no map, write failed) or CANCELLED,
 * each with FILENAME. AudioCacheUpdater saves the same way.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Package-private so the AudioCacheUpdater subclass can check it; volatile because onDestroy
     * runs on the main thread.
     */
    volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes a temporary file and renames it over the old one, so a failed write keeps the old map.
     */
    static void writeFile(Context context, AudioCacheMap cacheMap, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The temporary file sits in the same folder as the target, "x.tmp" beside "x", so the
        // rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
        // On a failed rename the temporary file is deleted and the target path is carried in the
        // exception message.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException(file.getPath());
        }
    }

    /**
     * Started with startForegroundService, so the notification is shown at once (within 5 s).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later service starts find it and skip this step.
            if (nm.getNotificationChannel("audio_cache") == null)
                nm.createNotificationChannel(new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // AudioCacheUpdater inherits this onCreate, so it shows the same notification id.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // The cancel check comes first, so a request after onDestroy reports CANCELLED even when
        // its map is missing.
        if (destroyed)
            result = "CANCELLED";
        else if (cacheMap == null)
            result = "ERROR";
        else
            try {
                writeFile(this, cacheMap, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        send("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName));
    }

    /** A local broadcast of the action carrying the given extras. */
    final void send(String action, Intent extras) {
        // Every extra of the given intent is copied, which lets AudioCacheUpdater send back its
        // whole request.
        Intent broadcast = new Intent(action).putExtras(extras);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
