/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, each on its worker thread, reporting every outcome through
 * app-local broadcasts. Each step goes through setStatus, which keeps a volatile in-memory status
 * and also writes it to shared preferences, so the static helpers can read it through any
 * ContextWrapper without the service instance. The loaded or expanded playlist lives in the static
 * currentPlaylist, which EXPAND and SAVE act on, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is handled in onStartCommand, where it flags the running loader or
 * expander, and onHandleIntent checks those flags once the work returns.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586549706_290c5c6a37_PlaylistManager extends IntentService
{

  /**
   * Preferences file that holds the persisted status; STATUS_KEY is the only key this class writes
   * to it.
   */
  private static final String PREFS_NAME = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager";

  /**
   * Returned by getActionPrefix; it matches the action and broadcast names above, but not the
   * extra keys below, which use a shorter prefix.
   */
  private static final String PREFIX = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.";

  public static final String LOAD_ACTION = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.action.LOAD";

  public static final String EXPAND_ACTION = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.action.EXPAND";

  public static final String SAVE_ACTION = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.action.SAVE";

  public static final String CANCEL_ACTION = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.action.CANCEL";

  public static final String PLAYLIST_LOADED_BROADCAST = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.broadcast.PLAYLIST_LOADED";

  public static final String PLAYLIST_EXPANDED_BROADCAST = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String PLAYLIST_SAVED_BROADCAST = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String ERROR_BROADCAST = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.broadcast.ERROR";

  public static final String LOAD_FAILED_BROADCAST = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549706_290c5c6a37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Carries a PlaylistStatus constant name, so a receiver can turn it back with
   * PlaylistStatus.valueOf.
   */
  public static final String STATUS_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS";

  public static final String FILES_RES_ID_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID";

  public static final String TITLES_RES_ID_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID";

  public static final String DESCRIPTIONS_RES_ID_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String TRACK_TYPES_RES_ID_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String FILENAME_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME";

  /**
   * When this extra is absent, onHandleIntent uses 86400000 ms (one day); a value of 0 or less
   * turns the age check off.
   */
  public static final String MAX_AGE_MILLISECS_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String PLAYLIST_ID_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.PLAYLIST_ID";

  public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String STATUS_KEY = "STATUS";

  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives any one service instance in the process and is shared with AudioService
   * callers through the static accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Written by onStartCommand and read by onHandleIntent on the worker thread, so it is volatile;
   * it is only ever set to true, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;

  private volatile PlaylistStatus status;

  /**
   * Reassigned by both loadPlaylist and savePlaylist, so it always refers to the latest load or
   * save.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Audioplayer_1586549706_290c5c6a37_PlaylistManager()
  {
    super("Audioplayer_1586549706_290c5c6a37_PlaylistManager");
    // This initial value is not written to preferences until the first setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }
  /**
   * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
   * the file is fresh enough; otherwise it returns null and the status says why. Example:
   * maxAgeMillis 86400000 with a file last modified two days ago gives an age of 172800000, which
   * is larger, so the status is STALE and nothing is read. A negative age, meaning a modification
   * time later than now, is also treated as stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long currentTimeMillis = System.currentTimeMillis();
        loader.open(this, filename);
        // If the loader is cancelled, nothing is read and the status is not changed here; a failed
        // loader gives ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = currentTimeMillis - loader.lastModified;
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return result;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * If the key is absent the result is UNKNOWN; a stored string that is not a constant name makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        String statusString = prefs.getString(STATUS_KEY, result.name());
        return PlaylistStatus.valueOf(statusString);
      }
    }
    return result;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  /**
   * Sets the maximum age to 0, so a load started with this intent skips the freshness check.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1586549706_290c5c6a37_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * broadcaster is assigned in onCreate, so the broadcast helpers can run only after it.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcaster.sendBroadcast(intent);
    return;
  }

  /**
   * The status extra comes from the current status field, so callers set the failure status before
   * calling this; a null filename or id is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcaster.sendBroadcast(intent);
    return;
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
    return;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    return;
  }
  /**
   * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
   * file; otherwise the playlist is wrapped in a new loader, which does the writing.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    return;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
    return;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, not a live instance, so they report the last value any
   * instance wrote, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is cancelled, by
    // setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // while the load runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel that arrives during the load discards even a playlist that was read; the
        // expander check can match an expander left over from an earlier EXPAND in this instance.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(LOAD_FAILED_BROADCAST);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
          notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
          broadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on a successful, uncancelled load.
          currentPlaylist = playlist;
          loadedIntent.putExtra(FILENAME_EXTRA, filename);
          loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
          broadcaster.sendBroadcast(loadedIntent);
        }
      } else if (EXPAND_ACTION.equals(action)) {
        // Expansion starts from currentPlaylist, not from a file.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // A missing id extra becomes 0, which is not a valid resource id, so getStringArray would
        // throw Resources.NotFoundException; all four extras need to be supplied.
        int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Only an empty string blocks the save here; a null filename passes, and savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id and title and copies its image,
            // author, description and link. It then builds the new playlist from the four arrays,
            // which are read from resources.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);
              expander.image = playlist.image;
              expander.author = playlist.author;
              expander.description = playlist.description;
              expander.link = playlist.link;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel issued during expand is noticed only after expand returns, and the result is
        // then dropped.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          // On success the order is: EXPANDED status, AudioService notified, currentPlaylist
          // replaced, broadcast sent, then an optional save that moves the status on to SAVING and
          // then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            broadcaster.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (SAVE_ACTION.equals(action)) {
        // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles a null
        // playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(currentPlaylist, filename);
      } else if (CANCEL_ACTION.equals(action)); // cancelling is handled in onStartCommand
    }
    return;
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
   * may still be busy. The intent is still passed to super and queued, and onHandleIntent then
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (CANCEL_ACTION.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
