/*
 * An IntentService loads a playlist file on its single worker thread, optionally rejecting the
 * file as too old; it can also expand the in-memory playlist from four string-array resources and
 * save it, and it sends each result as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static helpers such as isLoadingOrExpanding can
 * report progress to other components without binding. A loaded or expanded playlist is kept in a
 * static field that the expand and save actions read, so they need an earlier load or a
 * setCurrentPlaylist call. Cancel requests arrive through onStartCommand on the main thread, flag
 * the current loader and expander, and onHandleIntent checks those flags once its work returns.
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

/**
 * A service that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */

public class Audio318444_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance for as long as the process lives; it is written
	 * by a successful load, a successful expansion or setCurrentPlaylist, and read by the expand
	 * and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix shared by the actions, the broadcasts and the preferences of this service.
	 */
	private static final String PREFIX = "net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.";

	/**
	 * Actions accepted by this service:
	 */
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String INTENT_EXTRA_PREFIX = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME                  = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS                    = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID              = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent passes 0, and
	 * an intent without this extra gets one day (86400000 ms) in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS         = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID               = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Broadcasts sent by this service.
	 */
	private static final String ACTION_BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent is still working on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; the load action checks it after loading, and the expand action
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	public Audio318444_PlaylistManager() {
		// The name given to super becomes the name of the worker thread.
		super("Audio318444_PlaylistManager");
	}
	
	/** 
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio318444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero disables the age check, so the file is read however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Convenience method so this class is self-contained, and does not depend on another class
	 * to get the prefix to use for its intent creation.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and the status tells
	 * which of these it was. Example: now=10000 and lastModified=4000 give age 6000; with
	 * maxAgeMillisecs 5000 the file is STALE, and with 0 it is read.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in the field so that a cancel in onStartCommand can flag it while
		// open runs.
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) try {
			long now = System.currentTimeMillis();
			loader.open(this, playlistFileName);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long lastModified = loader.lastModified;
				long age = now - lastModified;
				// A negative age, meaning a modification time later than now, counts as stale
				// unless the age check is off.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent checks for
					// cancellation and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ffe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last status stored in shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String savedPlaylistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the status first; this lets
	 * receivers tell which step failed.
	 */
	private void broadcastError(String savedPlaylistFileName, String expandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (savedPlaylistFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFileName);
		if (expandedPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio318444_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
		boolean success = false;
		if (toSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel targets the saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				success = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status and stores it in shared preferences.
	 * @see #onHandleIntent
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because expansion can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a load still in progress (unless saving) and an expansion
	 * still in progress when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save is left running on destroy, so a playlist file is not cut off partway through
		// writing.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions on the worker thread
	 * and broadcasts the result of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, a file older than one day is treated as stale and is not
				// loaded.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// The load counts as cancelled if the service flag or either worker object
					// reports a cancel.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
					                  (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; // store playlist in memory
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The broadcast carries the status set by loadPlaylist: STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING after an open that neither
							// failed nor was fully cancelled.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
				else {
					// A null or empty file name is reported as a loading error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept in memory, so a load or
				// setCurrentPlaylist must come first; with none, the status becomes
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null; 
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied, because getStringArray is called on
					// each of them.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this check; if the extra is true, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!("".equals(playlistFileName)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the source playlist's id and title; the
								// other metadata fields are copied to it before expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = 
											resources.getStringArray(files_res_id);
									String[] titles = 
											resources.getStringArray(titles_res_id);
									String[] descriptions = 
											resources.getStringArray(descriptions_res_id);
									String[] track_types = 
											resources.getStringArray(track_types_res_id);
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.author = playlist.author;
									expander.link = playlist.link;
									expandedPlaylist = expander.expand(
											files, titles, descriptions, track_types).build(); 
								}
							}
						}
					} else {
						// A cancel seen before expansion returns at once, so nothing is expanded
						// or saved.
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// A cancel flagged during expand takes priority over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the one in memory, so a later save
							// action writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only after checking its input, so the status
				// already shows SAVING here.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already in progress; the cancel intent is still queued by super and does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the whole service, even with intents still queued,
			// and onDestroy follows.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
