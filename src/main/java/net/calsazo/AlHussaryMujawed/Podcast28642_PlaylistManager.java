/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. The current playlist is held in a static
 * field that outlives any one service instance. Expand and save both work on that playlist, so a
 * load or a setCurrentPlaylist call must come first. Every status change is stored in shared
 * preferences, so other components can ask through the static helpers whether work is under way.
 * Cancel requests are handled on the main thread as they arrive, by flagging the running loader or
 * expander.
 */
package net.calsazo.AlHussaryMujawed;

import static net.calsazo.AlHussaryMujawed.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28642_PlaylistManager extends IntentService {
  private static final String PREFS_NAME = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager";
  public static final String BCAST_PLAYLIST_LOADED = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BCAST_PLAYLIST_SAVED = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BCAST_PLAYLIST_NOT_LOADED = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BCAST_PLAYLIST_EXPANDED = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BCAST_ERROR = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_PLAYLIST_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String ACTION_PREFIX = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.";
  public static final String ACTION_LOAD = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.CANCEL";
  public static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Static, so a playlist loaded by one service instance is still there for the expand or save
   * requests of later instances, for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * once set it stays true for this instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value last stored under the STATUS preference; the two are kept in step only
   * through setStatus.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  /**
   * Volatile so that onStartCommand and onDestroy, on the main thread, can mark the loader
   * cancelled while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader reader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  public Podcast28642_PlaylistManager() {
    super("Podcast28642_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28642_PlaylistManager.class);
    intent.putExtra(Podcast28642_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of zero turns off the staleness check in loadPlaylist, unlike the one-day default
    // used when the extra is absent.
    intent.putExtra(Podcast28642_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
   * age check; each other path leaves result null and records why in the status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist result = null;

    this.reader = new Playlist.PlaylistLoader();
    if (this.reader != null) {
      try {
        // Taken before open, so age is measured from the start of the request. Example: now 100000
        // and lastModified 40000 give an age of 60000.
        final long now = System.currentTimeMillis();

        this.reader.open(Podcast28642_PlaylistManager.this, filename);
        // If the reader was cancelled, result stays null and the status stays LOADING; a failed
        // read gives ERROR_LOADING.
        if (!this.reader.isCancelled() && !this.reader.isFailed()) {
          // Negative when the file's lastModified is later than now; such a file counts as STALE
          // unless the age check is turned off.
          final long age = now - this.reader.lastModified;

          // a max age of zero or less accepts a playlist of any age
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            // The file is parsed only after the age check passes, so a stale file is never read.
            result = this.reader.read(Podcast28642_PlaylistManager.this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
            setStatus(STALE);
        }
        else if (this.reader.isFailed())
          setStatus(ERROR_LOADING);
      }
      catch (FileNotFoundException ex) {
        // Caught before IOException because it is a subclass; in the other order NOT_FOUND could
        // never be reported.
        setStatus(NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the stored status instead of the field, so it works from any component without a service
   * instance, and it gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));

    return status;
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent bcast = new Intent();
    bcast.setAction(BCAST_PLAYLIST_SAVED);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(bcast);
  }

  /**
   * The status extra comes from the field, so callers set the failure status before calling; each
   * caller does.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent bcast = new Intent();
    bcast.setAction(BCAST_ERROR);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      bcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      bcast.putExtra(Podcast28642_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(bcast);
  }

  private void putStatusPref(final String key, final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        // commit writes at once, so a readStatus call made right after sees the new value.
        prefsEditor.commit();
      }
    }
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    Podcast28642_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING with an
   * error broadcast that has no playlist id.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean saveFailed = playlist == null || filename == null || "".equals(filename);

    if (!saveFailed) {
      setStatus(SAVING);
      // The playlist is wrapped in a loader only to use its save method; this also replaces any
      // loader left over from an earlier load.
      this.reader = new Playlist.PlaylistLoader(playlist);
      if (this.reader == null)
        return;
      else {
        try {
          this.reader.save(Podcast28642_PlaylistManager.this, filename);
          setStatus(SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
          ex.printStackTrace();
          saveFailed = true;
        }
      }
    }

    if (saveFailed) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return status == LOADING || status == EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return status == SAVING || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save is left running, while a pending or running load is marked cancelled so it can stop
    // on its own.
    if (this.status != SAVING && this.reader != null &&
        (this.reader.isPending() || this.reader.isRunning())) {
      this.reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent workIntent) {
    if (workIntent != null) {
      final String action = workIntent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(LOADING);
        final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // defaults to a maximum age of one day
        final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // No load is tried for a null or empty filename; the first branch below reports that case.
        final Playlist playlist = filename == null || "".equals(filename) ? null : loadPlaylist(filename, maxAgeMillisecs);

        if (filename == null || "".equals(filename)) {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }
        else if (this.cancelled ||
            (this.reader != null && this.reader.isCancelled()) ||
            (this.expander != null && this.expander.isCancelled())) {
          setStatus(CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist == null) {
          final Intent bcast = new Intent();

          bcast.setAction(Podcast28642_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          bcast.putExtra(EXTRA_STATUS, this.status.name());
          bcast.putExtra(EXTRA_FILENAME, filename);
          this.broadcaster.sendBroadcast(bcast);
        }
        else if (playlist != null) {
          final Intent bcast = new Intent();

          bcast.setAction(Podcast28642_PlaylistManager.BCAST_PLAYLIST_LOADED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so that receivers calling getCurrentPlaylist get the new
          // playlist.
          Podcast28642_PlaylistManager.currentPlaylist = playlist;
          bcast.putExtra(EXTRA_FILENAME, filename);
          bcast.putExtra(Podcast28642_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcaster.sendBroadcast(bcast);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(EXPANDING);
        // Expansion always starts from the stored playlist; the intent supplies only the resource
        // ids of the four arrays and an optional filename.
        final Playlist unexpanded = Podcast28642_PlaylistManager.currentPlaylist;
        Playlist playlist = null;
        String playlistId = null;

        if (unexpanded != null) {
          playlistId = unexpanded.id;
          final int fileResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descrResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off the save; a null one does not match "" and so goes on to
          // savePlaylist, which then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that came before expanding returns at once, so no expander is built and
          // nothing is saved.
          if (this.cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
            return;
          }
          else if (unexpanded != null) {
            final Resources resources = getResources();

            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

              if (this.expander != null) {
                final String[] files = resources.getStringArray(fileResId);
                final String[] titles = resources.getStringArray(titleResId);
                final String[] descriptions = resources.getStringArray(descrResId);
                final String[] trackTypes = resources.getStringArray(typesResId);

                this.expander.description = unexpanded.description;
                this.expander.image = unexpanded.image;
                this.expander.author = unexpanded.author;
                this.expander.link = unexpanded.link;
                // The new playlist keeps the id, title, description, image, author and link of the
                // stored one, and takes its tracks from the four string arrays.
                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation wins over a result, so a playlist built after a cancel is dropped and
          // current stays unchanged.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(EXPANDED);
            // AudioService gets the expanded playlist, before current is replaced by it.
            AudioService.onPlaylistExpanded(playlist);

            final Intent bcast = new Intent();

            bcast.setAction(Podcast28642_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast28642_PlaylistManager.currentPlaylist = playlist;
            bcast.putExtra(Podcast28642_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(bcast);

            // The expanded playlist is saved, not the one it replaced, and only after the EXPANDED
            // broadcast has gone out.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else {
            setStatus(ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // With no stored playlist, playlistId is still null, so the error broadcast carries
          // neither an id nor a filename.
          setStatus(ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Set here so that a save request with a missing playlist or filename still passes through
        // SAVING before savePlaylist records ERROR_SAVING.
        setStatus(SAVING);
        final Playlist playlist = Podcast28642_PlaylistManager.currentPlaylist;
        final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null ) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (this.reader != null)
          this.reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();

        // Stops the service once the queued work is done, after the flags above have been set.
        stopSelf();
      }
    }

    // The cancel intent is still queued here; onHandleIntent matches none of its actions for it
    // and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
