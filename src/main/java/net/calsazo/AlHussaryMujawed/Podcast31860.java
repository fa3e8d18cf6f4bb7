/*
 * Lists a podcast's episodes in a RecyclerView and controls their playback and downloads through
 * two bound services. The audio service plays tracks, and the cache service downloads them and
 * keeps a cache state for each URI. The playlist is either built straight from resource arrays or,
 * when its tracks are expandable, loaded or expanded by the playlist manager service, which
 * replies with local broadcasts that replace the playlist field and push it to the audio service.
 * onStart binds both services and registers four local receivers; onStop saves, cancels the sync
 * task, unbinds and unregisters, so the cache service reference is usable only between those two
 * calls. A background task reconciles cache states with files on disk and with what the audio
 * service is playing. The context menu builds actions from that combined state, and the ringtone
 * actions run through runtime permission flows.
 */
package net.calsazo.AlHussaryMujawed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own listener for the transport buttons, for list item clicks and context-menu
 * requests, and for the adapter's callbacks; refreshAdapter passes this instance to the adapter
 * three times for those roles.
 */
public class Podcast31860 extends AndromoActivity
        implements View.OnClickListener,
        ListCallbacks.ItemClickListener,
        ListCallbacks.ContextMenuListener,
        PlaylistAdapter.CacheChangeListener,
        PlaylistAdapter.ItemContextCallback {
    // UI elements
    protected RecyclerView recyclerView;

    /**
     * Obtained in onCreate, before onStart uses it to register the four receivers; onStop
     * unregisters them through the same manager, so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used only to save the first fully visible row in savePlaylistPosition and to scroll back to
     * it in restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Found lazily by id in setStatusText; playTrack and onStop set it back to null so the next
     * status update looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Every progress write checks it for null first, and onStop clears it, so position updates
     * after onStop change nothing.
     */
    private SeekBar seekBar;

    /**
     * Looked up by the time_current id on the first progress update; the blink task toggles its
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Static, so it is shared by every instance; the download and download-and-play context
     * entries are offered only while it is true.
     */
    private static boolean cacheMenuEnabled = false;

    /**
     * Static helper shared by all instances; it is used only to answer isParentReachable with the
     * "material" style argument.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the indeterminate
     * progress dialog stays up while metadata loads, then showTrackInfoDialog removes it and shows
     * the info dialog.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Permission request types
    protected static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each type is also the request code given to requestPermissions, so
     * onRequestPermissionsResult and checkPermissionThenSet switch on the same three values to
     * pick the RingtoneManager type.
     */
    protected static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    protected static final int ALARM_PERMISSION_REQUEST = 3;

    /** Request code indicating we're asking the user to allow us to write to system settings. */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Transient state
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, it carries a ringtone request across the rationale
     * dialog, the system settings screen and the permission callback; -1 means no request is
     * pending, and both fields are always reset together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set to -1 until onCreate resolves it once; the share actions use it to name the app when
     * there is no track text.
     */
    int appNameRes = -1;

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshAdapter, whichever first has both a playlist and the service,
     * uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no explicit track is pending, track 0 is played; onCreate clears it, so only
     * code that sets it later can trigger this.
     */
    private boolean autoPlayPending;

    // Data
    private Playlist playlist;

    /**
     * True while the info dialog is up; it is saved in the bundle so onPrepareDialog refills the
     * recreated dialog, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed fillTrackInfoView; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * Multi-line stream status text built by setTrackInfo; it is empty for tracks that are not
     * live streams, which hides its section.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is saved as a parcelable, and if one is restored,
     * onCreate asks the playlist manager for a maximum age of 0 instead of one day.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from
     * the live view, and fillTrackInfoView applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for the info dialog and searched by id in fillTrackInfoView and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running metadata task; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfoDialog and dismissTrackInfoRefresh drop the reference.
     */
    BackgroundLoadTask loadTask;

    /**
     * isDifferentFromLastHtml compares a live stream's URI with this value and skips the network
     * query on a match; it is saved under the key "LastBad7Html", which onCreate must read with
     * the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so code in this class
     * null-checks it before every use.
     */
    private AudioService audioService;

    /** Preferred play mode */
    private PlayMode playMode = PlayMode.STREAM;

    private AudioCacheController audioCache;

    /**
     * Last error text from the audio service; it is saved and restored so setStatusText can show
     * it again after recreation.
     */
    private String statusText;

    /**
     * A single Toast is kept and its text replaced, so fast taps on the repeat indicator update
     * one message instead of queueing several.
     */
    private Toast toast = null;
    private int trackPositionX = -536870913;
    private int trackPositionY = -536870913;

    /** Whether or not the AudioService is currently bound */
    private boolean serviceBound = false;

    /** Whether or not the AudioService is currently being bound */
    private boolean serviceBinding = false;

    /** Whether or not the ringtone option is enabled */
    private boolean ringtoneEnabled = false;

    /** Whether or not the notification sound option is enabled */
    private boolean notificationEnabled = false;

    /** Whether or not the alarm sound option is enabled */
    private boolean alarmEnabled = false;

    /** Whether or not the share context menu option is enabled */
    private boolean shareContextEnabled = false;

    /** Whether or not the share menu item should be showing */
    private boolean shareMenuVisible = false;

    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls it again, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toggled on each blink tick so alternate ticks show and hide the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick flips the time label's visibility and then the flag; nothing happens while the
     * label has not been found yet.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Handler used when posting runnables. */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position into the seek bar and time label, then posts itself again
     * after 1000 ms only while the service is playing, so the loop ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Posting on the seek bar ties the repeat to the view's message queue; no
                    // repeat is scheduled when nothing is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Bound in onStart and again in playTrack when not yet bound; onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service object; the result is null-checked
            // before the playlist is handed over.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Three cases: the service has no list, so it receives this one; the service has the
            // same list, so its copy is adopted here and in the adapter so current index and state
            // match what plays; or the service has another list, which is left playing and
            // untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, hand it ours
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the audio service's copy of this playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs a cache sync now that the service is known, so rows can show PLAYING,
                // STREAMING or PAUSED for the current track.
                startCacheSyncTask();
                // An explicit auto-play index wins over the generic pending flag; both are
                // consumed here so refreshAdapter won't play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu can decide again, with the service now
            // present, whether to show go to current track.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Intents that differ only in extras match
     * the same PendingIntent, so callers pass a distinct request code to keep each track's extras
     * from being replaced.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with track index and player type, the
     * playlist id only when a playlist is given, and the title only when non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent result = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, context,
                AudioService.class);
        result.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", index);
        result.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31860_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            result.putExtra("net.calsazo.AlHussaryMujawed.extra.TITLE", title);
        }
        // Provide a PendingIntent to tell the service how it should load the playlist if it needs
        // to be started
        Intent loadIntent = Podcast31860_PlaylistManager.createLoadIntent(context,
                "Podcast31860_playlist.json");
        // The embedded load PendingIntent tells the service how to ask the playlist manager for
        // the saved JSON file if it has to rebuild the playlist itself.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        result.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    /** Receiver for handling DOWNLOADED, etc. broadcasts from AudioCache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the cache broadcast's action; CANCELLED needs no handling, and unknown
         * actions are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change for any URI rebinds every row, since the broadcast handling here
                // doesn't locate the affected row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist, so
                // deletions of other lists' tracks stay silent.
                if (uri != null && uri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(uri) != -1) {
                    // Let the user know their downloaded file was deleted
                    Toast.makeText(Podcast31860.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files selected in onStart and cacheConnection
                // trigger a sync and a rebind, which corrects download icons after the merge.
                String filename = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast31860_cache.dat"))) {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // This will update download status icons if there are any
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with a missing or empty message are dropped without a toast.
                String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31860.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Receiver for handling state change broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Everything is ignored unless this playlist is the service's current one, so broadcasts
         * about another list never touch these rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // We're not playing our playlist, ignore the broadcast
                return;
            }
            // State changes rebind all rows so the play and pause icons follow the service.
            if ("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATE");
                intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.ERROR".equals(action)) {
                // The message goes through setStatusText, which also stores it for
                // onSaveInstanceState.
                String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for both results of SetRingtoneService; neither result changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests started by
         * loadPlaylist, expandPlaylist and savePlaylistFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist, before it is replaced: it is true
                // when the service has no list or the same list. After the swap the new list is
                // pushed to the service.
                boolean autoPlay = false;
                if (audioService != null) {
                    boolean isServicePlaylistCurrent =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                    autoPlay = isServicePlaylistCurrent;
                }

                // Repeat mode is forced to OFF and the play order taken from getPlayOrder,
                // replacing whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlayOrder();
                Playlist loadedPlaylist = Podcast31860_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    // State is synced before the adapter refresh so the rows already show the
                    // service's current track and state.
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    // Only the LOADED path writes the file again; the EXPANDED path skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylistFile();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is expanded from the resource
                // arrays, which starts the spinner.
                expandPlaylist();
            } else if ("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    boolean isServicePlaylistCurrent =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                    autoPlay = isServicePlaylistCurrent;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlayOrder();
                Playlist loadedPlaylist = Podcast31860_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                    // constant; only ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Carries the audio service's current track and state over to a newly loaded playlist. */
    private void syncPlaylistState(Playlist loadedPlaylist) {
        // Returns at once without a service or a list. If the service's list doesn't match and
        // isn't the same playlist, the method returns without touching the service. Otherwise it
        // finds the playing track's index in the loaded list, copies the service state, and
        // installs the loaded list in the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginComparison();
                // The index search runs only when the service's list doesn't match; a matching
                // list keeps its current index and only the state is copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 3 but its item 3 is no longer the playing
                    // item after a refresh. The playing item is then looked up in the loaded list,
                    // first as an item and then by URI; if it is found at 5, the loaded list's
                    // current index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // Find the index of the current track in the loaded playlist
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                // If no match, use the file URI to find the entry
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (nothing found or nothing playing) leaves the loaded list's
                    // own current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs for both matching and same-playlist lists, so the rows show the service's
                // playback state.
                loadedPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no list, so the loaded playlist becomes the
            // service's list in that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Negative indexes are ignored. The Playlist object is not put in the intent; it is handed to
     * the episode screen through the playlist manager's static setter, and only the index travels
     * as an extra. CLEAR_TOP reuses an episode activity already on the back stack, and the launch
     * is handed to AdHelper.runAfterInterstitial instead of being started directly.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31860_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", index);

        // Hand the playlist over to the episode activity
        Podcast31860_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, and
     * onContextItemSelected reads both back from the selected item. Invalid indexes add nothing,
     * not even a header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        AudioCacheService acs = audioCacheService;
        // Without a bound cache service the menu holds only the header, the track info entry and
        // share.
        if (acs != null) {
            // Remote, non-local tracks whose file is not ready offer download and stream actions;
            // local, asset and already-cached tracks fall to the else branch with play, pause,
            // stop, rewind and delete.
            if (item != null && item.isRemote() && !item.isLocalFile() && !acs.isReady(item.uri)) {
                if (cacheMenuEnabled) {
                    String uri = item.uri;
                    boolean canDownload = false;
                    if (acs != null) {
                        CacheItem.CacheState state = acs.getStatus(uri);
                        // Download is offered only when the URI is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the URI
                        // streams.
                        canDownload = state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (acs.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                // Download menu entries
                String uri = item.uri;
                // Cancel appears only while the URI is downloading.
                boolean canCancel = acs != null && acs.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (canCancel) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                uri = item.uri;
                boolean showStreamMenu = false;
                if (acs != null) {
                    CacheItem.CacheState state = acs.getStatus(uri);
                    // Stream is hidden while the URI is streaming, downloading, downloaded or
                    // playing, where it would restart something already in progress.
                    showStreamMenu = (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING);
                }
                if (showStreamMenu) {
                    menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // A row is the current one only when this list is the service's list and the index
                // is the list's current index; a matching index in another list does not count.
                boolean isCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for a current track that is playing or paused, and rewind only when
                // the service's position is past 0; other rows offer rewind when the cache holds
                // saved progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (acs.getProgress(item.uri) > 0) {
                    menu.add(GROUP_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                // This branch reads the state copied onto the playlist by syncPlaylistState
                // instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Example: a current track in Playing shows Pause and Stop but no Play; a current
                // track in Paused shows Play and Stop, plus Rewind when the position is above 0.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (acs.getProgress(item.uri) > 0) {
                    menu.add(GROUP_SEEK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is listed only once the cache reports the file ready.
                if (item != null && acs.isReady(item.uri)) {
                    menu.add(GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added after the cache entries whether or not a cache service is bound.
        if (shareContextEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The "material" argument is passed unchanged to the shared helper, which decides whether up
     * navigation is offered.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31860_activity_title);
    }

    /**
     * Stores the toolbar swatch colour; a value of -1 is ignored, so the previous colour is kept.
     */
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchIndex) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    private static final String ANALYTICS_EVENT_SUFFIX = "_event";
    /**
     * Lower-cases the type and appends the suffix: "Podcast" gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
     * extra, and then either builds the playlist from resources or asks the playlist manager for
     * it, unless the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31860_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, even if onCreate runs again on this instance.
        if (appNameRes == -1) {
            appNameRes = ResourceLookup.getAppNameRes(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // refreshSpinning is restored so onCreateOptionsMenu can start the spinner once the
            // refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast31860_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does the playlist need to be expanded / refreshed?
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Podcast31860_track_types,
                    R.array.Podcast31860_track_files);

            // Expandable lists show the refresh item and load the saved JSON file with a limit of
            // 86,400,000 ms (24 hours), or with 0 when a track-info dialog is showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old may be reused unless track info is pending
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string as expandPlaylist, so a built list and an expanded list
                // describe the same playlist.
                builder.id = "Podcast31860/podcast_playlist_4";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Podcast31860_track_files, R.array.Podcast31860_track_titles,
                        R.array.Podcast31860_track_descriptions, R.array.Podcast31860_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.playOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Records the episode activity's class name as the playlist's owner.
                expander.ownerClassName = "net.calsazo.AlHussaryMujawed.Podcast31860_Episode";
                playlist = expander.build();
                // The first call creates the adapter, and it also runs the auto-play check if the
                // service is already bound.
                refreshAdapter();
            }
        } else {
            // PlaylistManager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // After recreation these flags come from the bundle; a fresh start recomputes them
                // from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Podcast31860_track_types, R.array.Podcast31860_track_files);
            }
            // The spinner shows only while the manager expands the playlist, not while it just
            // loads a saved file.
            if (Podcast31860_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is captured once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /** Caches whether or not the expanded playlist might need to refresh for metadata */
    private boolean playlistExpandable;

    /**
     * Creates the adapter on the first call and later only swaps in the new playlist and cache
     * controller, then scrolls to the saved row. Auto-play runs only if the service is stopped, or
     * paused on a different list. Example: with the service paused on this same list,
     * autoPlayTrack is discarded without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity fills three callback roles; the adapter gets the cache controller,
            // which is null if the cache service isn't bound yet.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast31860);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        // Every refresh scrolls back to the saved row, including refreshes after a playlist
        // reload.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /** Returns the play order used for this playlist. */
    private Playlist.PlayOrder getPlayOrder() {
        // As written the result is SEQUENTIAL, and onCreate, expandPlaylist and both playlist
        // broadcasts apply it to the playlist.
        Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /** Restores the last saved position of the list. */
    private void restoreListPosition() {
        // Reads this activity's private preferences; without a saved "listIndex" the list scrolls
        // to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /** Saves the current position of the list. */
    private void savePlaylistPosition() {
        // Stores the first fully visible row, falling back to 0 when none is fully visible (for
        // example an empty list), along with the playlist's state name and current index; commit
        // writes synchronously before returning.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns true if we're the playlist being played. */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, so callers can use the service
        // right after a true result.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so restoreListPosition returns to it when
        // the playlist is next refreshed.
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set true when the instance is retained across a configuration change, and false again on
     * pause.
     */
    private boolean retainingInstance;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the bundle.
     */
    private boolean needRefreshAction;

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout as onCreate once the delayed load is signalled.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private MenuItem refreshMenuItem;
    /**
     * Means a spinner was requested before the refresh item existed. Example: an expansion starts
     * before the menu is inflated, so the flag stays true; when onCreateOptionsMenu finds the item
     * it calls startRefreshSpinner again, which shows the spinner and clears the flag.
     */
    private boolean refreshSpinning;
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so the spinner won't appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Each call starts a new task and stores it in cacheTask, which onStop cancels.
     */
    private void startCacheSyncTask() {
        cacheTask = new PlaylistCacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /** Returns true if the cached file with the given name exists on storage. */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // Returns false without a cache service or when the name is empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Brings cache entries in line with files on disk and with the service's playback, off the
     * main thread; a true result makes onPostExecute rebind the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        public PlaylistCacheSyncTask() {
        }

        /**
         * Runs two loops: with the service bound it fixes file flags, starts queued downloads and
         * sets play states; without it, it fixes only file flags. Cancellation is checked before
         * each item, so a cancel stops the walk between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // onStop and onDestroy set these fields to null while this may still run, so the
            // walk uses the services as they were when it began.
            final AudioCacheService audioCacheService = Podcast31860.this.audioCacheService;
            final AudioService audioService = Podcast31860.this.audioService;
            // playlist is read from the field on each use, so a list replaced during the run
            // changes what later items see.
            if (playlist != null && audioCacheService != null) {
                // The network is read once per run, so a change during the loop is not seen until
                // the next sync.
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty placeholder item stands in for the current
                    // item, so that list's tracks are not marked playing here.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // Example: an entry flagged downloaded whose file is gone gets its flag
                        // cleared; an entry in DOWNLOADED state without the flag gets the flag if
                        // the file exists, or goes back to NONE if it doesn't.
                        if (audioCacheService.isCached(trackUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(trackUri);
                            if (cacheItem.downloaded) {
                                if (!cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagForFile(trackUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Double check that the downloaded file still exists
                                if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagForFile(trackUri, true);
                                } else {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started only when the network allows downloads and
                            // the track is remote and not a live stream; otherwise they stay
                            // queued for a later sync.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Queued items start their download now
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Nothing is playing this track any more
                                audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's state is overwritten from the service on every pass:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and left alone
                        // otherwise.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags and DOWNLOADED states
                    // are reconciled; play states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        if (audioCacheService.isCached(trackUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(trackUri);
                            if (cacheItem.downloaded) {
                                if (!cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagForFile(trackUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Double check that the downloaded file still exists
                                if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagForFile(trackUri, true);
                                } else {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * A cancelled task leaves the rows as they are.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled run, a false result or a missing list skips the
         * rebind.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean) result && recyclerView != null) {
                // Re-bind all items so status icons update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PlaylistCacheSyncTask cacheTask;
    /**
     * cacheBound becomes true when cacheConnection connects, while cacheStarted marks that onStart
     * has started and bound the service; onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Hands the playlist manager an unexpanded skeleton with the same id and settings as onCreate,
     * passes the four resource array ids and the JSON file name, and asks it to save after
     * expanding. The reply arrives as PLAYLIST_EXPANDED or ERROR; the spinner starts now and one
     * of those replies stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31860_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31860/podcast_playlist_4";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "net.calsazo.AlHussaryMujawed.Podcast31860_Episode";

        Podcast31860_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31860_track_files);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31860_track_titles);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31860_track_descriptions);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31860_track_types);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", "Podcast31860_playlist.json");
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON file, passing the age limit in milliseconds; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.action.LOAD", null,
                this, Podcast31860_PlaylistManager.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", "Podcast31860_playlist.json");
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The playlist is set on the manager before the SAVE intent starts, so the manager writes this
     * activity's current list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.action.SAVE", null,
                this, Podcast31860_PlaylistManager.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", "Podcast31860_playlist.json");
        Podcast31860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons share one click listener that switches on the button id; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The share item is promoted to the toolbar only when shareMenuVisible is set, and removed
     * otherwise. The refresh item is kept and stored for the spinner only when needRefreshAction
     * is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A true result consumes the item; anything left false falls to the superclass. An activity
     * intent picked in the switch is started once, after it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Navigates only when this list is the service's list and has a current index;
            // otherwise it shows a toast, and the item still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean allowGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (allowGoto && index != -1) {
                        intent = new Intent(this, Podcast31860_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // Hand the playlist over to the episode activity
                        Podcast31860_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.preferences:
                result = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The position is saved first so the refresh can restore the same row after expansion.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                // Analytics values are computed but not reported
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat items count as handled only when a playlist exists and pass no message,
            // so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Uses the service's now-playing text unless it is empty or equals the no_track
            // string, then appends the current item's URI. Example: text "Episode 1" with URI
            // "a.mp3" gives listening_to("Episode 1") + " a.mp3". With the service not prepared it
            // uses the playlist's current item, and with no text at all the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceLookup.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // Both shuffle items leave result false, so the superclass receives them.
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            // Stop is sent to the service's own stop action as a started-service intent instead of
            // a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Formats the title with whichever details exist, then appends the URI. Examples: title T,
     * album A, artist R and a date give "T (A, R, date) uri"; artist and date only give "T (R,
     * date) uri"; date only gives "T (date) uri"; no details give "T uri". An untitled item gives
     * just its URI, and a null item an empty string, all wrapped by listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            // Dates are parsed by DateParser and shown as a date with an
                            // abbreviated month, without time of day.
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // Track without a title; use just the uri
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu, so -1 goes to the
     * superclass. Handled groups return true even when their guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the selected item is recorded here; onPrepareDialog for the progress dialog
            // starts the fetch.
            case GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // With write-settings access already granted, only storage permission remains to
            // check; otherwise the user is sent to the settings screen first, and onActivityResult
            // resumes.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSet(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ResourceLookup.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Each download gets a fresh request code so its play PendingIntent stays distinct. A
            // bound cache service is called directly; otherwise a DOWNLOAD intent starts the
            // service with the same URI, the autoplay flag and the PendingIntent as extras.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this,
                                playlist, index, selectedItem.title, requestCode);
                        if (pendingIntent != null) {
                            // Download selected track to the audio cache and auto-play on completion
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", true);
                                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Analytics values are computed but not reported
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Mirrors download-and-play without the autoplay intent; live streams and local tracks
            // are skipped.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Download selected track to the audio cache
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Cancel download of selected track
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Play and stream share one path; playTrack resumes from the cache's saved progress.
            case GROUP_PLAY:
            case GROUP_STREAM:
                playTrack(index);
                // Analytics values are computed but not reported
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current row of the service's list, and set the player
            // type and cache use before sending the action.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the playing row the service seeks to 0 and the saved progress is cleared. For
            // any other row only the saved progress is cleared, so playTrack's SEEK_TO sends 0
            // next time. Rows are rebound only when something changed.
            case GROUP_SEEK_TO_START:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Without a bound cache service the deletion goes through a DELETE intent that starts
            // the service.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Remove track from audio cache
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Returns true if external storage is mounted. */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean hasPhoneService() {
        // A null telephony manager is treated as a phone, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If we're unable to determine the type, assume a phone
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android M (API 23) no runtime grant is checked, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system screen for this
     * package's write-settings access, and its result returns to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int permissionType, final int trackIndex) {
        // Ask the user for permission to write system settings before writing the setting
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.AlHussaryMujawed"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending request before anything else, because the permission callback reads the
     * track index from the field. Without storage permission it shows a rationale dialog or
     * requests it directly; with it, the request is carried out at once and the pending fields are
     * cleared.
     */
    private void checkPermissionThenSet(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        boolean haveWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveWriteExternalStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast31860.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The result code is ignored because access is checked again directly; the request resumes
     * only when both pending fields are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Now authorized to write the setting; continue with the pending request
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Not authorized to write the setting; abort the operation
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array counts as denied. The track index comes from the pending field,
     * and the pending fields are cleared for every request code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean granted = true;
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                granted = true;
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * @param type One of RingtoneManager ringtone constants, e.g. TYPE_NOTIFICATION
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for TYPE_RINGTONE only. Each failure shows a toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // to SetRingtoneReceiver.
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null);
            if (item != null) {
                // A live stream can't be used as a ringtone
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need a device with a phone radio
                if (!hasPhoneService() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type One of RingtoneManager ringtone constants, e.g. TYPE_NOTIFICATION
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws, and every
        // caller in this class passes one of the three.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Sets the list's current index first, then takes the item from the adapter. Without an item
     * or a bound service only the index changes. A saved cache progress of 0 or more is sent as
     * SEEK_TO, so 90000 resumes 90 s in, while a negative value adds no extra. If not bound yet,
     * it binds with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the saved position
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clearing the view makes the next status update look up the title view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Handles the transport buttons. Prev and next move the service only when it is playing this
     * list; otherwise they move this list's current index and rebind the rows. The repeat
     * indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play sends the list's current index, or 0 without a playlist, and unlike
                    // playTrack it doesn't turn on cache use.
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    // Analytics values are computed but not reported
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The new order and its message are computed but not applied
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // The current mode comes from the playlist, else from the service, else OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, and stores its enum name
     * under "REPEAT_MODE" in a named preferences file instead of this activity's own. A toast
     * appears only for a non-empty message, so menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.calsazo.AlHussaryMujawed.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Menu item group ids used to identify which context menu item was selected
    /**
     * Menu groupId for 'Play' item.
     */
    private static final int GROUP_PLAY = 15;

    /**
     * Menu groupId for 'Stream' item.
     */
    private static final int GROUP_STREAM = 14;

    /**
     * Menu groupId for 'Rewind' item.
     */
    private static final int GROUP_SEEK_TO_START = 18;

    /**
     * Menu groupId for 'Download and Play' item.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;

    /**
     * Menu groupId for 'Download' item.
     */
    private static final int GROUP_DOWNLOAD = 12;

    /**
     * Menu groupId for 'Cancel Download' item.
     */
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Menu groupId for 'Delete Download' item.
     */
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Menu groupId for 'Pause' item.
     */
    private static final int GROUP_PAUSE = 16;

    /**
     * Menu groupId for 'Stop' item.
     */
    private static final int GROUP_STOP = 17;

    /** Context menu item for showing track information. */
    private static final int GROUP_SHOW_TRACK_INFO = 6;

    /** Context menu item for sharing a track. */
    private static final int GROUP_SHARE = 4;

    /** Menu groupId for 'Use as ringtone' item. */
    private static final int GROUP_RINGTONE = 1;

    /** Menu groupId for 'Use as notification' item. */
    private static final int GROUP_NOTIFICATION = 2;

    /** Menu groupId for 'Use as alarm' item. */
    private static final int GROUP_ALARM = 3;

    /**
     * Only expandable lists check again on restart: an EXPANDED status triggers another expansion,
     * and a SAVED status reloads the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();

            // Check whether the playlist manager has a new playlist for us
            PlaylistStatus status = Podcast31860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Saved playlist only okay if not older than 1 day
            }
        }
    }

    /**
     * Reads the default play mode, binds the audio service, starts and binds the cache service,
     * and registers any receivers that are not registered yet. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // If we are not yet connected to the service, we need to bind to it.
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService so a second onStart before the connection
            // arrives won't bind twice, and onStop can still unbind a pending binding.
            serviceBinding = true;
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            // Start the audio cache service and bind to it
            cacheStarted = true;
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // The same two files are selected and merged, in the same order, as in
            // cacheConnection; the LOADED broadcast for them then triggers a sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31860_cache.dat");
        }
        // Each filter adds the default category, and a receiver is created only when its field is
        // null, so restarts don't register duplicates.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.AlHussaryMujawed.Podcast31860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Teardown order: save the list unless the manager is already saving or expanding, cancel the
     * sync, unbind the player, detach the cache from the adapter, request a cache save while the
     * reference is still set, unbind the cache and clear it, unregister every receiver, drop view
     * references, and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast31860_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds a binding still pending, which is why serviceBinding is part of the test.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // Request that the cache be saved before we disconnect
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            // Clearing the reference makes menus and sync tasks treat the cache as absent until
            // the next connection.
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, and onPrepareDialog
     * runs each time one is shown. The info dialog's OK and cancel both clear showingTrackInfo, so
     * a later recreation won't show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog stops the fetch and removes the dialog only when
                // a task is running; otherwise the dialog just closes.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including dialogs restored after recreation. The info dialog is
     * refilled from the fields, and the progress dialog starts a fetch chosen by track kind: live
     * stream, asset or remote. Without a pending track an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                fillTrackInfoView();
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream whose URI equals lastBadHtml skips the network query and shows the
                // dialog with the empty info.
                if (track.type.isLiveStream()) {
                    // Live stream: query the stream server for its status
                    if (isDifferentFromLastHtml(track.uri)) {
                        pendingTrack = track;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Podcast31860_ItemResultListener(this, track));
                        loadTask = task;
                        task.execute(new String[] { track.uri });
                        return;
                    }
                    // This stream is already known to have no metadata
                    showTrackInfoDialog(track, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = track;
                if (track.isAsset()) {
                    // Asset track
                    AssetInfoTask task = new AssetInfoTask(new Podcast31860_ItemTrackInfoListener(this, track));
                    loadTask = task;
                    try {
                        String path = track.uri;
                        // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a null
                        // or empty folder uses the URI alone. openFd throws for compressed assets,
                        // and that FileNotFoundException is caught below as an IOException.
                        String parentDirectory = playlist.folder;
                        String assetPath = parentDirectory != null && !"".equals(parentDirectory) ?
                                parentDirectory + "/" + path : path;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // progress dialog replaced by the item's own title and description.
                        e.printStackTrace();
                        loadTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Podcast31860_AssetErrorRunnable(this, track));
                        }
                        return;
                    }
                }
                // Remote track; run in background
                RemoteInfoTask task = new RemoteInfoTask(new Podcast31860_ItemTrackInfoListener(this, track));
                loadTask = task;
                task.execute(new String[] { track.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Podcast31860_TrackInfoErrorRunnable(this));
            }
        }
    }

    /** Fills the track info view, if it exists, from the trackInfo fields. */
    private void fillTrackInfoView() {
        // Sets the title, with a placeholder when it is empty, then shows each section's heading,
        // line and text when its field is non-empty and sets them GONE otherwise; a missing view
        // is skipped.
        if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to its content, so an earlier call could end
                        // at 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null URI returns false, so a live stream without a URI shows the empty info instead of
     * querying.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the load state at once, then posts the dialog swap through the handler, which was
     * created with the activity on the main thread, so the swap runs there whatever thread calls
     * this.
     */
    private void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo info) {
        loadTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Static bridges let the result listener and runnable classes in this package reach private
     * members of a given activity instance.
     */
    static void showTrackInfoDialog(Podcast31860 activity, AudioItem track, ShoutcastInfo info) {
        activity.showTrackInfoDialog(track, info);
    }

    /**
     * Empty strings hide every optional section, and the scroll offset starts at the top.
     */
    static void resetTrackInfo(Podcast31860 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    static void updateTrackInfoLabels(Podcast31860 activity) {
        activity.fillTrackInfoView();
    }

    static void dismissTrackInfoRefresh(Podcast31860 activity) {
        activity.loadTask = null;
        activity.pendingTrack = null;
    }

    /** Fills the track info fields from the item and the stream server status. */
    private void setTrackInfo(AudioItem track, ShoutcastInfo info) {
        // The stream info is compared with the empty instance by reference. With real info, the
        // title gets two line breaks and the song title when one exists, and the status lists
        // online or offline (status not 0), listeners, peak, maximum and bitrate. Artist, album
        // and year are always cleared, and the description comes from the track.
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    track.title + lineBreak + lineBreak + info.getSongTitle() : track.title;
            shoutcastText =
                    getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineBreak +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) +
                            lineBreak +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineBreak +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineBreak +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * index starts at 1 only to keep it valid; without a playlist and service allowGoto stays
     * false, so the item is hidden either way.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem =
                menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean allowGoto = false;
            Playlist playlist = this.playlist;
            int index = 1;
            if (playlist != null && audioService != null) {
                allowGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            gotoCurrentTrackItem.setVisible(allowGoto && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On connect it selects and merges the cache files, turns on cache use if the service plays
     * this list, gives the adapter the controller and starts a sync. On disconnect the reference
     * is dropped and the adapter loses the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31860_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Null while the cache service is not bound; it is set by cacheConnection and cleared in
     * onStop or when the service disconnects.
     */
    private AudioCacheService audioCacheService;

    /**
     * Keeps the text for onSaveInstanceState even when the title view isn't found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is taken from the live view
     * only while the info dialog shows, otherwise the stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Cancels any metadata fetch and drops the service reference, so callbacks arriving late find
     * no service to use.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
