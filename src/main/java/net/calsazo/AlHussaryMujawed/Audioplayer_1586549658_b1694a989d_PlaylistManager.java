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
 * Load, expand and save intents run one at a time on the IntentService worker thread. Cancel is
 * handled on the main thread in onStartCommand instead. Every status change is also written to
 * shared preferences, so other components can read it through readStatus.
 */
public class Audioplayer_1586549658_b1694a989d_PlaylistManager extends IntentService {
	public final static String ACTION_PREFIX = "net.calsazo.AlHussaryMujawed.Audioplayer_1586549658_b1694a989d.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public final static String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	public final static String STATUS_PREF_KEY = "STATUS";
	public final static String STATUS_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS";
	public final static String MAX_AGE_MILLISECS_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String FILENAME_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME";
	public final static String PLAYLIST_ID_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.PLAYLIST_ID";
	public final static String FILES_RES_ID_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING_KEY = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default maximum age for a load intent that carries no MAX_AGE_MILLISECS_KEY extra: 1000 * 60
	 * * 60 * 24 = 86,400,000 ms, one day.
	 */
	private final static long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	/**
	 * Static, so it outlives a single intent or service instance. No lock guards it.
	 */
	private static Playlist currentPlaylist = null; // shared result of the last load or expand
	/**
	 * Volatile because a cancel writes these from the main thread while the worker thread is using
	 * them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class. It stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586549658_b1694a989d_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load from this intent
		// accepts a file of any age.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		
		return intent;
	}
	
	public Audioplayer_1586549658_b1694a989d_PlaylistManager() {
		super("Audioplayer_1586549658_b1694a989d_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading or expanding into our playlist.
				// This is handled here rather than in onHandleIntent,
				// because queued intents would otherwise wait for
				// the running operation to finish.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf(); // make sure that this service doesn't keep itself alive
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() { // do not override onStart(), which is deprecated
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * Cancel requests are handled in onStartCommand.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Get param: filename.
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// A missing extra falls back to one day. Zero or a negative value turns the age
				// check off.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins over a loaded result. That includes one left on the
					// expander by an earlier expand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent newPlaylistLoadedIntent = new Intent();
					        newPlaylistLoadedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
							newPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(newPlaylist);
							newPlaylistLoadedIntent.putExtra(FILENAME_KEY, filename);
							newPlaylistLoadedIntent.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
							broadcastManager.sendBroadcast(newPlaylistLoadedIntent);
						}
					} else {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING. That
						// name is what gets sent.
						Intent playlistNotLoadedIntent = new Intent();
				        playlistNotLoadedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
				        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        playlistNotLoadedIntent.putExtra(Audioplayer_1586549658_b1694a989d_PlaylistManager.STATUS_KEY, status.name());
				        playlistNotLoadedIntent.putExtra(Audioplayer_1586549658_b1694a989d_PlaylistManager.FILENAME_KEY, filename);
				        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				String playlistId = null;
				
				// Read once into a local, so a setCurrentPlaylist during the expand
				// does not change which playlist is used.
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// A missing resource id defaults to 0. getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_KEY);
					// only saved when requested and a filename is not empty
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								// The local keeps pointing at this expander even if the field is
								// reassigned.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = loadedPlaylist.description;
								expander.image = loadedPlaylist.image;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								newPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null) {
						// Checked before newPlaylist, so a cancel during expanding overrides any
						// result.
						if (playlistExpander.isCancelled()) {
							// cancelled by a stop action,
							// not "destroyed" by the service itself
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the service of the expanded playlist
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// we have a newPlaylist
						// send an intent back to the caller to let them know.
						if (newPlaylist != null) {
							Intent returnIntent = new Intent();
							returnIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // After this, a later ACTION_SAVE writes the expanded playlist.
					        setCurrentPlaylist(newPlaylist); // allow saving
							returnIntent.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
							broadcastManager.sendBroadcast(returnIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
							// SAVED or ERROR.
							savePlaylist(newPlaylist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				// Get param: filename.
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// A null shared playlist or an empty filename ends in an ERROR_SAVING broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is already processed in onStartCommand.
			}
		}
	}
	
	/**
	 * Load the playlist from the given file.
	 * <p>
	 * Returns null if the playlist could not be loaded,
	 * was cancelled, or is older than maxAgeMillisecs
	 * (when maxAgeMillisecs is greater than zero).
	 * 
	 * @param filename the file to load
	 * @param maxAgeMillisecs maximum age of the file, in milliseconds
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled()) {
					// When the read failed, the status is ERROR_LOADING and null is returned.
					if (!playlistLoader.isFailed()) {
						// Example: loaded at 90,000,000 with lastModified 3,000,000 gives an age
						// of 87,000,000. That is over the one-day default, so the result is STALE.
						// A negative age is also STALE unless the check is off.
						long ageMillisecs = loadTime-playlistLoader.lastModified;
						if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
							playlist = playlistLoader.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// instance a new loader with an existing playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// and then fall through to the error handling stuff below...
			}
		}
		// error cases!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		// success
		// send an intent back to the caller to let them know.
		Intent returnIntent = new Intent();
		returnIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(returnIntent);
	}
	
	/**
	 * Send an intent back to the caller to let them know
	 * that their playlist operation ended with an error.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus stored last.
		returnIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			returnIntent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			returnIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(returnIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}
	
	private void putStatus(String key,
			PlaylistStatus status) {
		// get preferences
		SharedPreferences settings = getSharedPreferences("net.calsazo.AlHussaryMujawed.Audioplayer_1586549658_b1694a989d.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			// edit preferences
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// change data
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// get preferences
		SharedPreferences settings = activity.getSharedPreferences("net.calsazo.AlHussaryMujawed.Audioplayer_1586549658_b1694a989d.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF_KEY)) {
				String retStr = settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				ret = PlaylistStatus.valueOf(retStr);
			}
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1586549658_b1694a989d_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = readStatus(activity);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = readStatus(activity);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
}
