package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on the IntentService worker thread. Each status change is also
 * written to shared preferences, so other components can read it through the static getters.
 * Results are reported as broadcast intents.
 */
public class Podcast31860_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service. Load and expand replace it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Podcast31860_PlaylistManager() {
        super("Podcast31860_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist saved in {@code fileName},
     * without checking the age of the saved file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31860_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
        // one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private static final String ACTION_PREFIX = "net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Cancels a running load or expand and stops this service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Starts this service to expand the current playlist using the string array resource ids provided.
     * If other tasks are enqueued these will be processed after the expand is complete.
     *
     * @see IntentService
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Starts this service to load a playlist from a saved file.
     *
     * @see IntentService
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Starts this service to save a playlist.
     *
     * @see IntentService
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Parameter used in the {@link #createLoadIntent(Context, String)}
     * and the {@link #onHandleIntent(Intent)} to
     * indicate the name of the file the playlist is loaded from or saved to.
     */
    private static final String EXTRA_FILENAME = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME";

    /**
     * Parameter used in the {@link #createLoadIntent(Context, String)} and
     * the {@link #loadPlaylist(String, long)} to indicate the number of millisecs a
     * previously saved file may be old before it is stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter used in the {@link #onHandleIntent(Intent)} to
     * indicate whether the expanded playlist should be saved to the file named by {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Parameter used in the {@link #onHandleIntent(Intent)} to
     * indicate the string array resource id of the track files.
     */
    private static final String EXTRA_FILES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Parameter used in the {@link #onHandleIntent(Intent)} to
     * indicate the string array resource id of the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Parameter used in the {@link #onHandleIntent(Intent)} to
     * indicate the string array resource id of the track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Parameter used in the {@link #onHandleIntent(Intent)} to
     * indicate the string array resource id of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     *  Used when a playlist fails to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     *  Used when loading, expanding or saving a playlist fails or is cancelled.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     *  An extra, which indicates the playlist status.
     */
    public static final String EXTRA_STATUS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS";

    /**
     *  An extra, which indicates the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Loads a playlist with the given fileName. Also checks if the existing
     * local playlist has expired if {@code maxAgeMillis} greater than 0.
     *
     * @param fileName Name of playlist file to be loaded.
     * @param maxAgeMillis the max age of the local playlist before it counts as stale.
     *        If {@code maxAgeMillis<=0} then a check for age of the local playlist is
     *        ignored.
     *
     * @return the loaded playlist or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return null;

        try {
            // The clock is read before opening, so the file's age is measured from the start of
            // the load.
            long loadAge = System.currentTimeMillis();
            playlistStore.open(this, fileName);

            // A cancelled or failed open leaves the result null. A cancel sets no status here; a
            // failure is stored as ERROR_LOADING.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Were we able to load the local play list ?? (will throw file not found if not)
                long fileAge = loadAge - playlistStore.lastModified;
                // Check if its expired?
                if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {

                    // It was the right age, so use this
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sets currentPlaylist and sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Not fresh!
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one in saveStatus. valueOf throws if the stored text
        // is not a PlaylistStatus constant.
        SharedPreferences statusPrefs = context.getSharedPreferences("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status field is read here, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences statusPrefs = getSharedPreferences("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {

            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;

            try {
                playlistStore.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
                // Returning here skips the error path. That path is reached only on invalid input
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // This also returns true while expanding.
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store that is saving is never marked cancelled here.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation from any source (the flag, the loader or the expander) reports
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcastIntent = playlist != null ? (new Intent()) : null;
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only after a load that succeeded and was
                                // not cancelled.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once, so a setCurrentPlaylist call during the expand
                // cannot change the source.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // The ids default to 0, which is never a valid resource id, so getStringArray
                    // throws for any missing extra.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name still passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] track_types = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.link = sourcePlaylist.link;
                                playlistExpander.author = sourcePlaylist.author;

                                playlist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            final Intent broadcastIntent = playlist != null ? (new Intent()) : null;
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs inside this same intent, so queued intents wait until
                            // it finishes.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever currentPlaylist holds when this intent is
                // handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while a
     * task is still running. cancelled is never cleared, so any later load or expand handled by
     * this instance reports cancellation.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
