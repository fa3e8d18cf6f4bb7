/*
 * Static checks made before audio is fetched. The first asks whether the directory that
 * AudioCacheMap.EMPTY reports exists or can be created, and is writable. The second asks whether
 * the platform reports a connected active network. init must run first; only the application
 * context is kept, so the network check answers false until then.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Answers whether the cache storage can be written and whether a network is connected.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context c) {
        appContext = c.getApplicationContext();
    }

    /**
     * Storage check: the cache directory exists or can be made, and is writable.
     */
    public static boolean isAvailable() {
        String directory = AudioCacheMap.EMPTY.getDirectory();
        if (directory.length() <= 0)
            return false;
        File dir = new File(directory);
        // A path that already exists as a plain file fails both isDirectory and mkdirs, so it
        // gives false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * True when a network is connected; false before init.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDownloadAllowed() {
        if (appContext == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null)? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
