/*
 * Loads, expands and saves playlists as an IntentService, one queued intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every status change is written
 * both to a field, which goes into broadcast extras, and to private SharedPreferences, so the
 * static status queries work from any context even after the service has stopped. A LOAD stores
 * its result in the static currentPlaylist. EXPAND and SAVE read that playlist, so they depend on
 * an earlier successful LOAD. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the instance and cancels the loader and expander that the worker is using.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586549740_b1525c074c_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.action.EXPAND";
    public static final String ACTION_EXPANDED = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_LOAD = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.action.LOAD";
    public static final String ACTION_LOADED = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Common prefix of the action and broadcast names above, returned by getActionPrefix; the
     * EXTRA_* keys use a different prefix.
     */
    public static final String ACTION_PREFIX = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.";
    public static final String ACTION_NOT_LOADED = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_SAVE = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.action.SAVE";
    public static final String ACTION_SAVED = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS";
    /**
     * The status lives under this key in the PREFS_NAME file, written only by writeStatus and read
     * by readStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549740_b1525c074c.PlaylistManager";
    /**
     * Static, so the playlist outlives a single service instance; it is replaced after each
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    // -------------------------------------------------------------

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this status, so every caller calls setStatus with an
        // error or cancel status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // -------------------------------------------------------------

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // -------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in a field rather than a local so that onStartCommand and onDestroy on the main
        // thread can cancel it mid-open.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // The time is taken before opening, so a slow open does not add to the measured age.
            long timestamp = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancel this returns null and leaves the status as it was (normally LOADING); a
            // failure gives ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                // For example, with the default maxAge of 86,400,000 ms and a file modified two
                // days ago, the age is 172,800,000 ms, so the result is STALE and null. A negative
                // age from a future-dated file is also stale, and a maxAge of 0 turns the check
                // off.
                long ageMillisecs = timestamp - loader.lastModified;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // The result is non-null only after a successful read; every other path returns null with
        // the status explaining why.
        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586549740_b1525c074c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, whereas a LOAD intent without this extra
        // defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // -------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. Stored values come from status.name(),
        // so valueOf maps them back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // -------------------------------------------------------------

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // usually follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field used in broadcast extras and the persisted copy used by the static
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586549740_b1525c074c_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the last load or save created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, not the field, so they reflect the last status written by
     * any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    // =============================================================
    // Service lifecycle
    // =============================================================

    public Audioplayer_1586549740_b1525c074c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1586549740_b1525c074c_PlaylistManager.class.getSimpleName());
    }

    // -------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // -------------------------------------------------------------

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running expansion is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING) { // don't cancel saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // long load or expand is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy. The intent is still passed to super
                // below, so it also reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any checks, so isLoadingOrExpanding is true for the whole
            // attempt.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once with ERROR_LOADING, and nothing is opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel overrides whatever status loadPlaylist set, so an open stopped midway still
            // ends as CANCELLED_LOADING. A cancelled expander from earlier in this instance also
            // counts.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why no playlist came back, for example STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(ACTION_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(ACTION_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before sending, so a receiver calling
                // getCurrentPlaylist gets the new one.
                setCurrentPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // An expansion needs a playlist from an earlier successful load.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // The four array ids default to 0 when absent; each is passed straight to
            // getStringArray below.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so when the flag is set the save still runs, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources rsrcs = getResources();
                if (rsrcs != null) {
                    // Assigned to the field so that a cancel or onDestroy can stop it. The
                    // playlist's link, author, description and image are copied over.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                                                             playlist.title);
                    if (expander != null) {
                        String[] files = rsrcs.getStringArray(filesResId);
                        String[] titles = rsrcs.getStringArray(titlesResId);
                        String[] descr = rsrcs.getStringArray(descrResId);
                        String[] types = rsrcs.getStringArray(typesResId);
                        expander.link = playlist.link;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        expanded = expander.expand(files, titles, descr, types).build();
                    }
                }
            }
            // A cancel during expand wins even if a playlist was built, and the built result is
            // then discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // The order is status, AudioService, current playlist, broadcast, then the
                // optional save. The save sets its own SAVING and SAVED or ERROR_SAVING statuses
                // and sends a separate broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }
                if (save) {
                    savePlaylist(expanded, filename);
                }
                return;
            }
            // Reached when no resources were available or the builder returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Ignore this intent because onStartCommand has already seen it
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename; otherwise it falls through to ERROR_SAVING
        // with the given filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below, which runs only when the
                // preconditions fail or an IOException is thrown.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
