/*
 * Keeps an in-memory cache map of downloaded audio items, keyed by source URI, for one selected
 * cache file. It drives separate download, load, save and update services by starting them with
 * intents. Their results come back as local broadcasts to the four inner receivers registered in
 * onCreate, which update the map and re-broadcast this service's own events. A static registry
 * maps cache file names to maps so a map can be handed over by name. Unsaved changes are found by
 * comparing change and save timestamps, and a foreground notification stays up while a counter of
 * running downloads stays above zero.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file that currentCache belongs to; empty until selectFile runs. Download
     * intents carry it, and FileDownloaderReceiver compares against it to decide whether a result
     * is meant for the current map.
     */
    private String currentFileName = "";
    /**
     * When a save finishes, fails or is cancelled, the saver receiver starts a load for a
     * non-empty value here; startLoader and the loader receiver clear it once they handle that
     * name.
     */
    private String queuedFileName = "";
    /**
     * Name the last loader was started for, or empty. startLoader refuses a second start for the
     * same name while it is set, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and
     * ERROR broadcasts against it before clearing it.
     */
    private String loadingFileName;
    /**
     * Copied from saveRequestTime when a save is confirmed; hasUnsavedChanges compares
     * lastChangeTime against it.
     */
    private long lastSaveTime;
    /** When the save in flight was requested: changes after it are not in that save. */
    private long saveRequestTime;
    /**
     * Set to the current time by each status change reported through itemListener, and after a
     * load or merge completes.
     */
    private long lastChangeTime;
    /**
     * Source URIs with a download in flight. It is created lazily and set back to null whenever a
     * removal empties it, so null and empty mean the same to isPending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSaver will not start a second save for the same
     * name while it is set. A request for another name overwrites it, and the saver receiver acts
     * only on broadcasts whose FILENAME equals it.
     */
    private String pendingSaveFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it, so it must be set before any listener or broadcast fires.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Optional outside listener; itemListener forwards each status change to it after broadcasting
     * that change.
     */
    private AudioCacheController.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startDownload increments it once
     * per download, and results decrement it, clamped at zero. When it reaches zero the cache is
     * saved if changed and foreground stops.
     */
    private int foregroundJobCount;

    /**
     * Given to each map this service creates or adopts. It reports a deletion done by the map as a
     * DELETED broadcast, or as an ERROR broadcast with a formatted message when the file could not
     * be removed.
     */
    private AudioCacheMap.DeletionListener mapCallback = (key, path, deleted) -> {
        if (deleted)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Starts as an empty, unnamed map so calls made before any selectFile have a target; the first
     * selectFile with no current name merges it into the selected file's map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

    // Marks the cache as changed, broadcasts the new status and forwards it to the listener
    private AudioCacheController.CacheStatusListener itemListener = (key, status) -> {
        // Any item status change marks the cache as changed, so the next saveIfChanged will start
        // a save.
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string, not as the enum itself.
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.STATUS", status.name());
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    /**
     * Static, so maps outlive a destroyed service instance within the process. registerCache
     * creates it lazily as a ConcurrentHashMap, which rejects null keys and values, hence the null
     * checks around it.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Size argument passed to each AudioCacheMap this class builds.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one foreground job. startForeground reuses the same notification id, so
     * repeated calls replace one notification rather than stacking, and PROGRESS updates post to
     * that id too.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundJobCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs directly, and only when something changed. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED starts the service; it carries no FILENAME, so
     * onStartCommand falls back to currentFileName.
     */
    static void requestSaveCache(Context context, AudioCacheService serviceActive) {
        if (serviceActive != null)
            serviceActive.saveIfChanged();
        else {
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry instead of storing
     * it. Example: registerCache("a", m) followed by registerCache("a", null) leaves "a" unmapped.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMapsByName == null)
                cacheMapsByName = new ConcurrentHashMap<>();
            if (cacheMapsByName != null) {
                if (cacheMap != null)
                    cacheMapsByName.put(fileName, cacheMap);
                else
                    cacheMapsByName.remove(fileName);
            }
        }
    }

    final static String PREFS_NAME = "AudioCacheService";
    /**
     * Each not-found flag is a boolean stored under this prefix followed by the cache file name.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Called for merge files that were consumed or missing, so loadAndMerge will not try that name
     * again. apply writes to disk asynchronously, but later reads through the same preferences see
     * the flag at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passes only the name to AudioCacheSaver, after registering the map under that name so it can
     * be reached with getCache. saveRequestTime is taken just before the start, so later changes
     * stay newer than this save. A second request for a name already pending is dropped, not
     * queued.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;
        if (!fileName.equals(pendingSaveFileName)) {
            Intent saveService = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saveService.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
            pendingSaveFileName = fileName;
            saveRequestTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveService);
        }
    }

    /**
     * With no map registered under the name, an empty map stands in (with merge, the in-memory map
     * does) and a load is started. When the LOADED broadcast for this name arrives, this method
     * runs again with merge set, and whatever map is then registered absorbs the items recorded in
     * the meantime.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        // A hit means a map was registered under this name earlier, by a previous selection or
        // placeholder.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap == null) {
            // Without merge, a fresh empty map replaces the current one; the previous map survives
            // only if selectFile registered it before calling here.
            if (!merge)
                currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            currentCache.statusListener = itemListener;
            // Registering the placeholder lets a second selection of the same name find it instead
            // of starting another load.
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cacheMap.deletionListener = mapCallback;
            cacheMap.statusListener = itemListener;
            // Merging is skipped when the registered map already is the current one; otherwise a
            // map would merge into itself.
            if (merge)
                if (currentCache != null && cacheMap != currentCache)
                    cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty name without reading preferences.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null)
                return sp.getBoolean(NOTFOUND_PREFIX + fileName, false);
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, or while nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMapsByName != null)?
                cacheMapsByName.get(fileName) : null;
    }

    /**
     * Before any file is selected currentFileName is empty, and startSaver returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", from);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void registerAndSave() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Example: a change at time 1000 and a save requested at 1200 and then confirmed leave
     * lastSaveTime at 1200, so this is false. A change at 1300 while that save was in flight makes
     * it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Callers change its content text and progress, and those values stay
     * on the builder into the next build. The "audio_cache" channel id matches the channel
     * onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The map saved is currentCache whatever the name; startSaver also registers currentCache
     * under that name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * The ArraySet holds a URI once, so repeated DOWNLOADING broadcasts for one download add
     * nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /*==============================================================================================
     *
     * Interface implementation
     *
     *=============================================================================================*/

    @Override
    public final int getProgress(String fromUri) {
        // -1 stands for having no cache at all, as after onDestroy has cleared currentCache.
        return (currentCache != null)? currentCache.getProgress(fromUri) : -1;
    }

    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    public final void setItemProgress(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(fromUri, progress, status);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    /**
     * Plain download: no overwrite, and no activity to open when autoplay fires.
     */
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingActivity) {
        // Checked before the null and empty checks; isPending itself returns false for null.
        if (isPending(fromUri))
            return true; // Already downloading this very file. Returning true to indicate handled.

        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // An item flagged downloaded whose file has gone falls through and is downloaded again. A
        // present file only gets its status set to READY and an ALREADY_IN_CACHE broadcast.
        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String toPath = currentCache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // First check to see if downloading is allowed
        if (!NetworkChecker.isAvailable())
            return false;

        // Change status, then make sure cache dir is en place
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The result is ignored: mkdirs returns false when the directory already exists, which is
        // the usual case.
        new File(currentCache.getDirectory()).mkdirs();

        // Get generated file name and register in cache
        String toName = currentCache.generateFileName(fromUri);
        // The generated name is stored before the intent is built, because getFilePath below
        // derives the full target path from it.
        currentCache.setFileName(fromUri, toName);

        // Create Intent and launch downloader
        Intent downloadService = new Intent(this, FileDownloader.class);
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fromUri);
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH", currentCache.getFilePath(fromUri));
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.ACCEPT_HEADER", "audio/*"); // only audio files expected
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", autoplay);
        // Tagging with the cache file name lets FileDownloaderReceiver tell whether the result
        // belongs to the map that is current when it arrives, or must go to AudioCacheUpdater.
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingActivity != null)
            downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT", pendingActivity);
        downloadService.putExtra("net.calsazo.AlHussaryMujawed.extra.OVERWRITE", overwrite);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadService.putStringArrayListExtra("net.calsazo.AlHussaryMujawed.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        // The foreground notification goes up before the downloader starts, with its text cleared
        // from any earlier download; this call also increments foregroundJobCount.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadService);
        // Marked pending only once the start was issued; a repeat call for this URI then returns
        // true at the top instead of starting a second download.
        addPendingDownload(fromUri);
        return true;
    }

    public final String getDirectory() {
        return (currentCache != null)? currentCache.getDirectory() : "";
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        // NONE is reported when there is no current cache.
        return (currentCache != null)? currentCache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", key);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets only the map's downloaded flag and leaves the item status as it is.
     */
    public final void setFlagForFile(String fromUri, boolean flag) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, flag);
    }

    /**
     * Generic error with an empty FILE and no message extra, used when no detail is available.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null, empty or already-loading names are skipped. loadingFileName is set before the service
     * starts, so a quick second call is refused too. A queued request for the same name counts as
     * satisfied by this start.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent loadService = new Intent(this, AudioCacheLoader.class);
        loadService.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loadService);
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Broadcast that an error has resulted from an operation involving the given file
     * with the given error message.
     * @param fileName the file or key the error concerns.
     * @param errorMessage the error message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILE", fileName);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts a loader for another cache file whose items are to be folded into the current map;
     * the loader receiver recognises its result by the MERGE_AND_DELETE extra. Names flagged not
     * found and the current name are skipped. loadingFileName is not involved, so this neither
     * blocks nor is blocked by startLoader.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0 || isMarkedNotFound(this, fileName) || fileName.equals(currentFileName))
            return;
        Intent loadService = new Intent(this, AudioCacheLoader.class);
        loadService.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
        loadService.putExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE", true);
        startService(loadService);
    }

    /**
     * Example: with no current name, selecting "a" keeps the items gathered so far by merging them
     * into the map for "a". With "a" current, selecting "b" registers and saves "a", then switches
     * to a fresh or registered map for "b". Selecting the current name does nothing. When
     * currentCache is null, as after onDestroy, the switch happens without a save.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0)
            return; // there is no such thing as an empty file name.
        // Register the current file and save it if it's currently open and not empty.
        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return; // a refresh request
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            registerAndSave();
        }
        setCurrentFile(fileName, false);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The foreground count and pending set
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent =
                    new Intent("net.calsazo.AlHussaryMujawed.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without network, for an item that is unknown or not downloaded, or without a
     * cache; otherwise true, though the deletion may finish later in FileDeleteTask. A missing
     * file just clears the flag and sets READY, with no DELETED broadcast. An empty path changes
     * nothing but still returns true.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable() || !currentCache.isDownloaded(fromUri))
            return false;
        String path = currentCache.getFilePath(fromUri);
        if (path != null && path.length() > 0)
            if (new File(path).exists())
                new FileDeleteTask(status -> {
                    // Runs when the delete task reports back. On success the flag is cleared and
                    // the item set back to READY before DELETED is broadcast.
                    if (status) {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }).execute(path);
            else {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        return true;
    }

    public final CacheItem getItem(String fromUri) {
        return (currentCache != null)? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * hasItem only means the map knows the URI; isReady below also requires its downloaded flag.
     */
    public final boolean isCached(String fromUri) {
        return (currentCache != null)? currentCache.hasItem(fromUri) : false;
    }

    public final boolean isReady(String fromUri) {
        return (currentCache != null)? currentCache.isDownloaded(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return (currentCache != null)? currentCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return (currentCache != null)? currentCache.getFileName(fromUri) : "";
    }

    /**
     * Broadcast that the given file name finished loading.
     *
     * @param fileName the name of the file that finished loading.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the operation on the given file name was cancelled.
     *
     * @param fileName the name of the file concerned.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*==============================================================================================
     *
     * Over-rides
     *
     *=============================================================================================*/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers registered below and every broadcast sent by this class
        // use this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkChecker.init(this);
        AudioCacheMap.setDirectory(this);

        // Notification channels exist from Android 8 on, and this one must exist before the first
        // startForeground posts to "audio_cache". It uses low importance and is hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initialiser already built a map; this also replaces AudioCacheMap.EMPTY if
        // that ended up here.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

        // Attached here because the initial map is created without a status listener.
        currentCache.statusListener = itemListener;

        // Each receiver is created and registered at most once per instance, guarded by its null
        // field; onDestroy unregisters it and resets the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter);
                // Cleared when the receiver is registered, so a name left over from before cannot
                // block startSaver.
                pendingSaveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter);
                // The same reset for the loader name, so a stale value cannot block startLoader.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this instance will not see the resulting SAVED
        // broadcast and lastSaveTime is not updated by it.
        saveIfChanged();
        // Listeners are detached so a map kept in the static registry no longer calls into this
        // destroyed instance; with currentCache null, the public getters return their defaults.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deletionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running; each other action maps to one
        // method.
        if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.START")) {
            // no action needed
        } else if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name; if that is empty
            // too, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // Without ONLY_IF_CHANGED the save is unconditional; with it, the save runs only when
            // hasUnsavedChanges holds.
            boolean shouldSave = !intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges();
            if (shouldSave)
                saveFile(fileName);
        } else if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.SET_ITEM")) {
            // no action needed
        } else if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD"))
            startDownload(intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI"),
                    intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT"));
        else if (action.equals("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE"))
            deleteCachedFile(intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI"));
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the downloader's broadcasts. A result counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFileName; otherwise it is still applied to currentCache
     * if that map already holds the URI. Finished, cancelled and failed downloads release one
     * foreground job each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Only notify if current
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.AUDIO_CACHE_FILENAME");
            boolean current = fileName != null && fileName.equals(currentFileName);
            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                // currentCache is used without a null check here. It is non-null while the
                // receiver is registered, because onDestroy unregisters before clearing it.
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI again is harmless, since the set ignores duplicates.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // A separate if, not else if; the actions are distinct, so only one branch can match.
            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only after the item is flagged downloaded; a cancelled
                        // PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // tough luck
                                }
                        }

                        // Compute whether we need to decrement our foreground count
                        boolean needCheck = current || isPending(fromUri);

                        // needCheck was taken before the URI leaves pendingDownloads here. Read
                        // afterwards, isPending would be false, and a non-current download would
                        // never release its foreground job.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads give a count of 2. The first finish
                        // leaves 1 and keeps the notification; the second leaves 0, triggers
                        // saveIfChanged, and stopForeground(true) removes the notification.
                        if (needCheck) {
                            --foregroundJobCount;
                            if (foregroundJobCount <= 0) {
                                foregroundJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If we need to update a different cache, do it
                    if (!current) {
                        // Results tagged with another cache file are written to that file by
                        // AudioCacheUpdater, with the original extras copied and KEY, PATH and the
                        // file name added. This can also run when currentCache was updated above
                        // for the same URI.
                        String path = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updateService = new Intent("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updateService.putExtras(intent.getExtras());
                            updateService.putExtra("net.calsazo.AlHussaryMujawed.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateService.putExtra("net.calsazo.AlHussaryMujawed.extra.KEY", fromUri);
                            updateService.putExtra("net.calsazo.AlHussaryMujawed.extra.PATH", path);
                            // On Android 8 and later this start requires AudioCacheUpdater to call
                            // startForeground soon after starting.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                        }
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.hasItem(fromUri))) {
                    long currentBytes = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.TOTAL_BYTES", 0);
                    String displayName;
                    String toPath = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.TO_PATH");
                    // Shows only the last path segment, so "/data/audio/x.mp3" becomes "x.mp3". A
                    // path with only backslashes is split at its last backslash, and one with
                    // neither is shown whole.
                    if (toPath != null) {
                        displayName = toPath;
                        int index = displayName.lastIndexOf('/');
                        if (index < 0)
                            index = displayName.lastIndexOf('\\');
                        if (index >= 0)
                            displayName = displayName.substring(index + 1);
                    } else
                        displayName = "";
                    // Byte counts are cast to int for the progress bar, and the notification
                    // replaces the one posted by startForeground through the shared id.
                    Notification notification = getNotificationBuilder().setContentText(displayName)
                            .setProgress((int) totalBytes, (int) currentBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.hasItem(fromUri))) {
                    // The status is set first, which broadcasts the change through itemListener,
                    // before the pending set and count are updated.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // As in the DOWNLOADED branch, a non-current download whose URI is not pending
                    // leaves the count alone.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundJobCount;
                        if (foregroundJobCount <= 0) {
                            foregroundJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                    // With a message, the error is forwarded together with the URI; without one,
                    // the generic broadcastError is sent.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundJobCount;
                        if (foregroundJobCount <= 0) {
                            foregroundJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads whose cache file was not current. Only URIs
     * still pending release a foreground job; others are just reported.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.PATH");
                    boolean play = intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                    if (play) {
                        PendingIntent playIntent = intent.getParcelableExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // tough luck
                            }
                    }
                    // Pending means this instance counted a foreground job for the URI, so one is
                    // released here; otherwise only DOWNLOADED is broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        --foregroundJobCount;
                        if (foregroundJobCount <= 0) {
                            foregroundJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, path);
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors and cancellations send no broadcast of their own here; they only release
                // the foreground job of a pending URI.
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundJobCount;
                    if (foregroundJobCount <= 0) {
                        foregroundJobCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundJobCount;
                    if (foregroundJobCount <= 0) {
                        foregroundJobCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for pendingSaveFileName; others, such as results for a name replaced
     * by a later request, are dropped. Each outcome clears the pending name and then starts a
     * queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    // lastSaveTime takes the request's time, so changes made while the save was
                    // in flight still count as unsaved.
                    lastSaveTime = saveRequestTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // On cancel or error lastSaveTime stays unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastCancelled(fileName);
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastError();
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED with MERGE_AND_DELETE answers loadAndMerge; a plain LOADED finishes the load
     * started for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The merged file's map is looked up in the registry; if it is absent,
                            // nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
                            if (cacheMap != null) {
                                cacheMap.deletionListener = mapCallback;
                                cacheMap.statusListener = itemListener;
                                // The loaded map absorbs the current items and takes over as
                                // current, registered under the current file name, so the other
                                // file's entries now live in the current file.
                                if (cacheMap != currentCache && currentCache != null)
                                    cacheMap.mergeFrom(currentCache);
                                currentCache = cacheMap;
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The old file is deleted in the background, then
                                // flagged not found so loadAndMerge skips it, and dropped from the
                                // registry.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(status -> {
                                        // We don't really care if it fails or succeeds.
                                    }).execute(path);
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMapsByName != null)
                                    cacheMapsByName.remove(fileName);
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Counting the merge as a change makes the next saveIfChanged write
                            // the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Reached only for the current name; a load for a name since switched away
                        // from is ignored. merge is true so items recorded in the placeholder
                        // during loading are folded into the loaded map.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                // Cancel and error apply only to the name last started by startLoader; merge loads
                // never set loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                // A merge file that does not exist is flagged so loadAndMerge will not ask for it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                // Errors from merge loads are dropped silently; only a load started by startLoader
                // reports one.
                if (!intent.getBooleanExtra("net.calsazo.AlHussaryMujawed.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
