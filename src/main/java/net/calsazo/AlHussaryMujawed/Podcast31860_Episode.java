/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cache
 * state. onStart gets the playlist from Podcast31860_PlaylistManager and shows the saved or
 * requested track. It then binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them again. The
 * connections, receivers and menu handlers all feed the same helpers (updateStatus, updateSeekBar,
 * updateMenuItems, updateControlButtons, start/stopBlinking), which repaint the status text, seek
 * bar, time labels, play/pause buttons and menus. Most receiver branches compare the broadcast's
 * URI or index with getCurrentUri() or trackIndex and ignore other episodes.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.calsazo.AlHussaryMujawed.AudioService.PlaybackState;
import net.calsazo.AlHussaryMujawed.CacheItem.CacheState;

/**
 * Detail screen for a single episode. Service references and the cached status and seek bar views
 * are dropped in onStop, so every start rebuilds them from the services and the layout.
 */
public class Podcast31860_Episode extends AndromoActivity {
    /**
     * Section id of the parent podcast list. It stays -1 until onCreate looks it up by class name,
     * and showTrack uses it for the section title.
     */
    int parentId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private Playlist playlist;
    /**
     * Index in playlist of the episode on screen, or -1 while none is shown. Only showTrack
     * assigns it from an index, and only when the playlist has an item there. It is saved under
     * "Track" and compared with the service's currentTrackIndex to tell whether playback belongs
     * to this episode.
     */
    private int trackIndex = -1;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private int toolbarColor;
    /**
     * ARGB color for the player icons and texts. This default is kept only when applyToolbarColor
     * receives -1 and the theme attribute lookup returns 0.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * The menu items are captured in onCreateOptionsMenu and are null until the menu exists, so
     * each updater checks them before toggling visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Activity state
    private boolean audioServiceBinding;
    /**
     * Set by onServiceConnected. audioServiceBinding, declared above, is set as soon as
     * bindService is called and stays set until onStop. Together they keep onStart and
     * startAudioService from binding a second time while a connection is pending, and they tell
     * onStop to unbind.
     */
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service. Like audioServiceBinding, it blocks a
     * second bind before the connection arrives and makes onStop unbind.
     */
    private boolean cacheServiceStarted;
    /**
     * Flipped by each blinker tick. A tick shows the current-time label when this is true and
     * hides it when false, so the label alternates while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Read only in onCreateOptionsMenu. While it is false, the share item is removed from the
     * inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Mode that the play button and context item 15 pass to startPlayback. Every onStart reloads
     * it from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Main-thread handler, used only to restore the status text 4500 ms after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    // Services
    private AudioService audioService;
    /**
     * Connects to the shared AudioService and reconciles playlists. If this screen has a playlist,
     * it adopts the service's matching one or hands its own to an idle service. If it has none, it
     * adopts the service's playlist when that belongs to this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service. If that reference has already been
            // cleared, the method returns and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            
            audioServiceBound = true;
            // Runs before the playlist is reconciled, so on a first bind the seek bar shows cached
            // progress unless the service already plays this exact playlist and track.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the two playlists match, this activity switches to the service's
                    // instance, so both refer to one object for getCurrentIndex and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //This podcast track is already in the service's playlist, so let's not change the service's playlist.
                        playlist = servicePlaylist;
                    }
                    else {
                        if (servicePlaylist.state != PlaybackState.Preparing &&
                                servicePlaylist.state != PlaybackState.Playing && 
                                servicePlaylist.state != PlaybackState.Paused) {
                            // This is a different playlist, so hand ours to the service
                            // (unless the service is already busy playing, buffering, or paused).
                            audioService.setPlaylist(playlist);
                            // The service is tagged with player type 2, the same value that the
                            // STATE_CHANGED branch and the no-playlist branch below check before
                            // treating playback as this screen's.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu now that audioService is set. onPrepareOptionsMenu can
                // then show the go-to-current-track item.
                supportInvalidateOptionsMenu();

                // Reopening the screen on a paused episode restarts the blinking time label.
                // Without this, the label would stay steady until the next STATE_CHANGED
                // broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Show the service's playlist if it belongs to this activity
                Playlist currentPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is non-empty and tagged with player type 2. Its ownerClassName must
                // equal this class name, or this class name must contain its sectionTag. showTrack
                // then displays its current index.
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String activityClassName = Podcast31860_Episode.this.getClass().getName();
                        if (activityClassName.equals(currentPlaylist.ownerClassName) || activityClassName.contains(currentPlaylist.sectionTag)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only audioServiceBound is cleared here. audioServiceBinding stays set until onStop,
            // so onStart does not start a new bind in the meantime.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Cache service reference taken from the binder. It is null while unbound and after onStop, so
     * the code checks it before each use.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheServiceBound is set even when the reference turns out to be null. The loading
            // and refreshing below run only for a live service.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Load cache file(s)
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast31860_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Cached progress is restored only when the audio service is not on this
                        // exact playlist and track. Otherwise updateSeekBar, run from
                        // onServiceConnected, already shows the live position.
                        boolean restoreProgressFromCache = true;
                        // Only restore progress if audioService not running the current track
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    restoreProgressFromCache = false;
                                }
                            }
                        } 
                        if (restoreProgressFromCache) {
                            restoreProgress(item.uri);
                        }
                    }
                    
                    // The download, cancel and delete items depend on cache state, which is only
                    // known once this service is connected.
                    updateMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    // Listeners
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * All three receivers are created and registered in onStart and unregistered and set to null
     * in onStop. A non-null field therefore means the receiver is registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * LocalBroadcastManager delivers only in-process broadcasts. It is obtained in onCreate and
     * used by onStart and onStop for all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    // Static
    private static boolean showDownloadOptions;
    /**
     * Static helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    // Blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label about once a second while the service is playing this
     * track. It reposts itself only while isPlaying is true, so pausing ends the loop and
     * updateSeekBar starts it again. While the service plays another track, the loop keeps running
     * but leaves the bar alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                boolean sameTrack = false; 
                if (samePlaylist) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        sameTrack = true;
                    }
                }

                if (sameTrack)
                {
                    // Positions are milliseconds, as the formatMillis call shows. A position of 0
                    // or less is drawn as an empty bar and 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // A paused service gets one refresh and no repost.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Lazy lookup. onStop clears seekBar, so the view is fetched again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's state for the URI and falls back to the given state when the cache
     * reports NONE or is unbound. For example, a URI the cache marks DOWNLOADED shows DOWNLOADED
     * during playback, while an unknown URI shows the PLAYING fallback.
     */
    private CacheState resolveCacheState(String audioUri, CacheState fallback) {
        CacheState cacheState = (audioCacheService != null) 
            ? audioCacheService.getStatus(audioUri)
            : CacheState.NONE;
        return (cacheState != CacheState.NONE)
            ? cacheState : fallback;
    }
    
    /**
     * Handles the audio service broadcasts registered in onStart. State changes repaint the
     * buttons, status and blinking. Position changes move the seek bar and store the position in
     * the cache, and track changes switch the episode shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String stateString = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATE");
                // Defaults to 0 when the extra is absent. Such a broadcast fails the type check
                // below and resets the controls.
                int playerType = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.AlHussaryMujawed.extra.CURRENT_ITEM");
                
                if (playerType != 2 || playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // If the player isn't a download player, or if there is no current playlist, 
                    // or if the current track is a different file, then stop the blinking time text.
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                    return;
                }

                // Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                PlaybackState state = PlaybackState.valueOf(stateString);
                // The pause button shows only in the Playing state. Preparing, Paused and Stopped
                // show the play button.
                updateControlButtons(state == PlaybackState.Playing);
                
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    startBlinking();
                    updateStatus(CacheState.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    // A Stopped state falls back to STOPPED, which updateStatus renders as empty
                    // text, unless the cache holds another state for this URI.
                    updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    stopBlinking();
                    // Show a status message if we don't have a full copy of the file yet
                    if (playlist != null) {
                        // The buffering text appears only for cacheable items without a complete
                        // cached copy. In every other case the previous status text stays.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (audioCacheService == null || !audioCacheService.isReady(item.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Update the options menu
                if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                    // The state is parsed again here, and only a Playing broadcast refreshes the
                    // go-to-current-track item.
                    updateGotoItem();
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED".equals(action)) {
                // Downloading player progress update
                String filename = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILE");
                
                // Only the episode on screen reacts. Its position is both drawn and stored in the
                // cache, so restoreProgress can bring it back after the screen is left.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_POSITION", 0);
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        bar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", -1);
                // A repeat of the index already shown is skipped. The index is -1 when the extra
                // is missing.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shown only while bound to the audio service. This branch does not compare
                    // the failing item with the episode on screen.
                    updateStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports FileDownloader progress, cancellation and errors, but only for the URI of the
     * episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                // Events with no URI, or for another episode, are dropped.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }

                long progressBytes = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.TOTAL_BYTES", 0);

                // With a known total, both byte counts go through TimeFormatter.scaleBytes before
                // reaching the ProgressBar, whose max and progress are ints. The bar hides itself
                // once progress reaches max.
                if (totalBytes > 0) {
                    String message = TimeFormatter.formatByteProgress(
                            context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    showStatusText(message);
                    int progress = TimeFormatter.scaleBytes(progressBytes);
                    int max = TimeFormatter.scaleBytes(totalBytes);
                    
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(progress);
                        downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Without a total, only the received byte count is shown and the progress bar
                    // is left as it was.
                    showStatusText(
                            TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // Rechecks the menu on every progress event. updateMenuItems rebuilds the menu
                // only when a visibility actually changes.
                updateMenuItems();

            } else if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                updateStatus(CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader replaces the generic ERROR text.
                if (errorMessage != null && errorMessage.length() > 0) {
                    showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatus(CacheState.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Keeps the status text, progress bar and menus in line with the cache service's broadcasts.
     * Apart from LOADED, each branch acts only for the URI of the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache file(s) loaded
                String filename = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                // LOADED events for other screens' cache files are ignored; these names must match
                // the ones passed to selectFile and loadAndMerge.
                if (filename != null && (filename.equals("audio_cache.dat") 
                        || filename.equals("Podcast31860_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download started
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // A started download changes which of download and cancel should show.
                updateMenuItems();
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))  {
                // Download finished
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentUri())) {
                    return;
                }
                hideDownloadProgress();
                updateMenuItems();
                
                // DOWNLOADED is shown even during playback. Later STATE_CHANGED broadcasts go
                // through resolveCacheState, which keeps showing the cache's state.
                updateStatus(CacheState.DOWNLOADED);
                
                // Records the DOWNLOADED state in the cache. When the audio service is on this
                // track, its current position is stored along with it; -1 marks any other case.
                if (audioCacheService != null && playlist != null) {
                    // isCurrentTrackPlaying is false when audioService is null, so
                    // getCurrentPosition is called only on a bound service.
                    int audioPos = 
                        isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                    if (audioPos != -1) {
                        audioCacheService.setItemProgress(fromUri, audioPos, CacheState.DOWNLOADED);
                    } else {
                        audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // The Deleted text stays for 4500 ms. The runnable then restores a live status:
                // PLAYING or PAUSED from the audio service, otherwise the cache's state for
                // whatever URI is current at that moment.
                showStatusText(context.getString(R.string.status_deleted));
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Get the status that we had before we showed "Deleted" text.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatus(CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatus(CacheState.PAUSED);
                                }
                                else {
                                    if (audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                            }
                            else {
                                if (audioCacheService != null) {
                                    updateStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }
                Toast.makeText(Podcast31860_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // Unlike the FileDownloader cancel branch, this one leaves the progress bar as it
                // is.
                updateStatus(CacheState.CANCELLED);
                updateMenuItems();
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentUri())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatus(CacheState.ERROR);
                }
                updateMenuItems();
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Item status changed
                String filename = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILE");
                if (filename == null || filename.length() <= 0 ||
                        !filename.equals(getCurrentUri())) {
                    return;
                }
                
                String statusString = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATUS");
                
                // A missing STATUS extra is skipped. CacheState.valueOf throws for a name outside
                // the enum.
                if (statusString != null) {
                    CacheState status = CacheState.valueOf(statusString);
                    updateStatus(status);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Colors the play and pause icons with SRC_IN and sets the time, status, track and date texts
     * to a single color. -1 means no color was given: the theme's toolbar primary color then
     * chooses a contrasting text color. If the theme attribute resolves to 0, the previous
     * toolbarTextColor stays. onCreate passes -1, and onToolbarSwatchReady passes the toolbar's
     * text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // No parent toolbar color so we'll use the theme's toolbar text color
            int currentTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                int themedToolbarColor = ThemeUtils.getPrimaryColor(this, currentTheme);
                toolbarTextColor = ThemeUtils.getContrastingTextColor(themedToolbarColor);
            }
        } else {
            toolbarTextColor = color;
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Avoids duplicate ids when onCreateContextMenu runs on a menu that already holds the item.
     * Items are added with no group and no order, so they appear in call order.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int textResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textResourceId);
        }
    }
    
    /**
     * Returns the bar's progress in milliseconds, or 0 when there is no seek bar. startPlayback
     * sends this value as SEEK_TO and saves it in the cache.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    
    /**
     * False without a cache service. Otherwise it is true unless the URI is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example, NONE, STREAMING, PAUSED, CANCELLED and ERROR all allow a
     * new download.
     */
    private boolean canDownload(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        
        CacheState cacheState = audioCacheService.getStatus(audioUri);
        return (cacheState != CacheState.QUEUED &&
                cacheState != CacheState.DOWNLOADING &&
                cacheState != CacheState.DOWNLOADED &&
                cacheState != CacheState.PLAYING);
    }
    
    /**
     * False for null or empty input, whatever getCurrentUri returns.
     */
    private boolean isCurrentFile(String audioUri) {
        return (audioUri != null && audioUri.length() > 0 &&
                audioUri.equals(getCurrentUri()));
    }
    
    /**
     * False without a cache service, so the cancel entries hide while unbound.
     */
    private boolean isQueuedOrDownloading(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getStatus(audioUri);
        return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
    }

    /**
     * True when the bound service holds this playlist, whatever track it is on. Stop and rewind
     * require this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex, with the
     * episode on screen.
     */
    private boolean isCurrentTrackSelected() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the bound service holds this playlist and its currentTrackIndex equals
     * trackIndex, whether or not audio is actually playing. Callers check isPlaying or isPaused
     * separately.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * URI of the episode on screen. It is an empty string when there is no playlist or no item at
     * trackIndex, and the receivers drop empty URIs before comparing.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Returns NONE while the cache service is unbound. showTrack uses the result to decide whether
     * to hide the download bar.
     */
    private CacheState getCacheStatus(String audioUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(audioUri);
        }
        return CacheState.NONE;
    }

    /**
     * Does nothing while unbound, so the previous status text stays on screen.
     */
    private void updateStatusFor(String audioUri) {
        if (audioCacheService != null) {
            updateStatus(audioCacheService.getStatus(audioUri));
        }
    }
    
    /**
     * STOPPED and READY clear the status text, and every other state shows its getDisplayText. The
     * view is looked up lazily, because onStop drops the reference.
     */
    private void updateStatus(CacheState status) {
        boolean hideStatus = false;
        
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                hideStatus = true;
            }
            
            if (hideStatus) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }
    
    /**
     * Shows free text such as byte counts, buffering or error messages, where updateStatus shows
     * state names.
     */
    private void showStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }
    
    /**
     * Recomputes the visibility of download, cancel and delete, and rebuilds the menu only when
     * one of them changed; the return value says whether it did. onPrepareOptionsMenu applies the
     * same rules during that rebuild and hides all three while showDownloadOptions is false, so
     * its result is what appears on screen.
     */
    private boolean updateMenuItems() {
        boolean rebuildMenu = false;
        
        // Hide the download items if the cache service or the playlist is unavailable.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    rebuildMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    rebuildMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    rebuildMenu = true;
                }
            }
            if (rebuildMenu) {
                supportInvalidateOptionsMenu();
            }
            return rebuildMenu;
        }

        String currentUri = getCurrentUri();
        
        AudioItem item = playlist.getItem(trackIndex);
        // For example, a cacheable item that is already fully cached is not downloadable, so
        // download and cancel hide while delete shows.
        boolean isDownloadable = (item != null && item.isCacheable() && 
                !audioCacheService.isReady(currentUri));

        if (downloadItem != null) {
            boolean downloadVisible = downloadItem.isVisible();
            // Download shows for a downloadable item whose cache state allows a new download.
            // Cancel shows for the same item while it is QUEUED or DOWNLOADING.
            boolean downloadVisibleNew = (isDownloadable && canDownload(currentUri));
            if (downloadVisible != downloadVisibleNew) {
                downloadItem.setVisible(downloadVisibleNew);
                rebuildMenu = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean cancelVisible = cancelDownloadItem.isVisible();
            boolean cancelVisibleNew = (isDownloadable && isQueuedOrDownloading(currentUri));
            if (cancelVisible != cancelVisibleNew) {
                cancelDownloadItem.setVisible(cancelVisibleNew);
                rebuildMenu = true;
            }
        }
        if (deleteItem != null) {
            boolean wasVisible = deleteItem.isVisible();
            // Delete depends only on the cache reporting the URI as ready, not on the item being
            // cacheable.
            boolean visible = audioCacheService.isReady(getCurrentUri());
            if (wasVisible != visible) {
                deleteItem.setVisible(visible);
                rebuildMenu = true;
            }
        }
        
        if (rebuildMenu) {
            supportInvalidateOptionsMenu();
        }
        
        return rebuildMenu;
    }
    
    /**
     * Shows the go-to-current-track item when a track is on screen, the service holds this
     * playlist, and the playlist's current index differs from that track. It returns whether the
     * visibility changed, and the menu is rebuilt at that moment.
     */
    private boolean updateGotoItem() {
        boolean rebuildMenu = false;
        
        if (gotoCurrentTrackItem != null) {
            boolean oldValue = gotoCurrentTrackItem.isVisible();
            boolean newValue = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrackSelected());
            if (oldValue != newValue) {
                rebuildMenu = true;
                gotoCurrentTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
        
        return rebuildMenu;
    }
    
    /**
     * Chooses how to play the episode on screen. Local files and assets play directly. Cacheable,
     * non-live items play from the cache when ready, stream when STREAM is preferred, and
     * otherwise start a download that carries a pending intent from
     * Podcast31860.createPlayPendingIntent. Each path that plays saves the seek position in the
     * cache and sends it as SEEK_TO. Live streams and non-cacheable remote items do nothing.
     */
    private void startPlayback(PlayMode preferredPlayerMode) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // The track index is out-of-bounds for the items in the playlist
            return;
        }
        
        // The service receives this playlist before the PLAY intent, because the intent's
        // TRACK_INDEX is an index into it.
        if (audioService != null) {
            // Make sure the audio service has the current playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Local files and assets also pass through here, so the service always has caching
            // enabled when this screen starts playback.
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        
        Intent audioIntent;
        if (item.isLocalFile() || item.isAsset()) {
            // These files do not go through the cache, so play them directly.
            audioIntent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, 
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            updateStatus(CacheState.PLAYING);
            startAudioService(audioIntent);
        } else if (!item.type.isLiveStream() && item.isCacheable()) {
            if (audioCacheService != null) {
                if (audioCacheService.isReady(item.uri)) {
                    // Cache file exists. Play it.
                    audioIntent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, 
                            getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);

                    // The status starts as PLAYING. If the service is already on this URI and
                    // still streaming it, STREAMING is shown instead.
                    CacheState currentStatus = CacheState.PLAYING;
                    if (audioService != null) {
                        String audioUri = audioService.getCurrentItem().uri;
                        if (isCurrentFile(audioUri)) {
                            if (audioService.isStreaming()) {
                                currentStatus = CacheState.STREAMING;
                            }
                        }
                    }
                    updateStatus(currentStatus);
                    startAudioService(audioIntent);
                    return;
                } else if (preferredPlayerMode == PlayMode.STREAM) {
                    // Stream the file to the player.
                    audioIntent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, 
                            getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    
                    // Mirrors the cached case: STREAMING, unless the service is already playing
                    // this URI from a cached file.
                    CacheState currentStatus = CacheState.STREAMING;
                    if (audioService != null) {
                        String audioUri = audioService.getCurrentItem().uri;
                        if (isCurrentFile(audioUri)) {
                            if (audioService.isPlayingCachedFile()) {
                                currentStatus = CacheState.PLAYING;
                            }
                        }
                    }
                    updateStatus(currentStatus);
                    startAudioService(audioIntent);
                    return;
                } else {
                    // Start a download, and play it after it downloads.
                    if (canDownload(item.uri)) {
                        String currentUri = item.uri;
                        if (currentUri != null && currentUri.length() > 0) {
                            if (NetworkChecker.isAvailable()) {
                                // Save the current seek position
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // startDownload returns false when the download could not be
                                // queued, and a toast reports it. Each call draws a new request
                                // code from RequestCodes.next for its pending intent.
                                boolean queued = audioCacheService.startDownload(currentUri, false, true,
                                        Podcast31860.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                if (!queued) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, 
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        // Return since we can't start playback yet.
                        return;
                    }
                }
            } else {
                // A cacheable item cannot be played or downloaded without the cache service, so
                // the user gets a toast instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Always starts the service with the intent, so it keeps running after unbinding. It then
     * binds with the same intent unless already bound. When already bound, the seek bar is
     * refreshed here, because onServiceConnected will not run again.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
        
    /**
     * Applies the service's current state to the buttons, blinking and status the same way the
     * STATE_CHANGED branch does. showTrack calls it last, so a newly shown episode matches the
     * player.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        updateControlButtons(audioService.isPlaying());
        
        PlaybackState playbackState = audioService.getState();
        
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            updateStatus(CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            // Show a status message if we don't have a full copy of the file yet
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isCacheable()) {
                        if (audioCacheService == null || !audioCacheService.isReady(item.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Called for the Paused state and when onServiceConnected finds this track paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Makes the label visible after stopping, since the last tick may have hidden it. Does nothing
     * until the time label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Empties the bar and sets the label to 0:00. It is used when playback stops or moves to
     * another item.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Used once a download finishes, fails or is cancelled, and by showTrack when the new episode
     * is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }
    
    /**
     * Moves the bar to the position the cache saved for the URI. A saved position of 0 or less
     * changes nothing, so the previous bar and label stay.
     */
    private void restoreProgress(String audioUri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(audioUri);
            if (seekPosition > 0) {
                SeekBar bar = getSeekBar();
                if (bar != null) {
                    bar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }
    
    /**
     * Always finds the seek bar again. With a bound service, it draws either the live position and
     * duration, when the service is prepared on this track, or the position saved in the cache. It
     * also installs the drag listener, starts progressUpdater while playing and sets the play and
     * pause buttons. It returns early, with no listener installed, when the view or the service is
     * missing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        
        boolean samePlaylist = false;
        if (playlist != null) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        boolean sameTrack = false; 
        if (samePlaylist) {
            if (audioService.currentTrackIndex == trackIndex) {
                sameTrack = true;
            }
        }

        // For example, a prepared track of 183000 ms sets the bar's max to 183000 and the position
        // to the service's current milliseconds. The once-a-second updater is posted only while
        // playing.
        if (audioService.isPrepared() && sameTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            
            int timeTotal = audioService.getDuration();
            if (timeTotal > 0) {
                setTotalTime(TimeFormatter.formatMillis(timeTotal));
            } else {
                setTotalTime("0:00");
            }
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without the cache or an item, only the bar is reset and the time label keeps its
                // text.
                seekBar.setProgress(0);
            }
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Only user drags are handled. The service seeks only when it is on this track, but
              // the label and the cache's saved position update in every case. A later play
              // therefore starts from the dragged point through getSeekPosition.
              if (fromUser && audioService != null) {
                  boolean samePlaylist = false;
                  if (playlist != null) {
                      samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  }
                  boolean sameTrack = false; 
                  if (samePlaylist) {
                      if (audioService.currentTrackIndex == trackIndex) {
                          sameTrack = true;
                      }
                  }

                  if (sameTrack) {
                      audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.formatMillis(progress));

                  if (audioCacheService != null) {
                      audioCacheService.setProgress(getCurrentUri(), progress);
                  }
              }
          }
  
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {} // not used
  
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {} // not used
        }); 
        // Pause shows only when the service is playing this exact playlist and track.
        updateControlButtons(audioService.isPlaying() && sameTrack);
    }

    /**
     * Shows the item at newTrackIndex. An index without an item is ignored and trackIndex stays
     * unchanged.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }
        
        trackIndex = newTrackIndex;
        String title = item.title;
        String description = item.description;
        String dateString = "";
        // Dates that DateParser can read become relative text measured from now, at minute
        // resolution with abbreviated units and months. An unreadable date string is shown as it
        // is.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateString = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }
        
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shows a one-based position. For example, index 0 in a 12-item playlist fills x_of_y
            // with 1 and 12.
            String trackInfo = getString(R.string.x_of_y, trackIndex+1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackInfo);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }
        
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateString == null || dateString.length() == 0) {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
            
        } else {
            if (dateView != null) {
                dateView.setText(dateString);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        
        TextView descView = (TextView) findViewById(R.id.description_text);
        if (descView != null) {
            // A null description shows the no_description string, while an empty one is shown as
            // empty text.
            descView.setText((description == null)? getString(R.string.no_description) : description);
        }
        
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistHeadingLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistHeadingLine != null) {
                artistHeadingLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        updateStatusFor(item.uri);
        
        // The download bar stays only while the cache reports DOWNLOADING for the new episode, so
        // switching episodes hides the bar of another download.
        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // When the service is playing this track, syncPlaybackState then redraws the bar from the
        // live position through updateSeekBar.
        restoreProgress(item.uri);
        
        // item.duration is in seconds. For example, 245 gives a total label from formatSeconds and
        // a max of 245000, which matches the millisecond positions from the service and the cache.
        // A duration of 0 keeps the previous max and total.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            SeekBar bar = getSeekBar();
            if (bar != null) {
                bar.setMax(item.duration * 1000); //* 1000 for milliseconds
            }
        }
        
        // The menus and the player state are refreshed only after trackIndex and the cached
        // progress are set, since all of them read those.
        updateGotoItem();
        
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getSectionTitle(this, parentId)).append(")");
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Inflates the player controls into the ViewStub and wires play, pause and the buttons area to
     * click listeners and context menus. It resolves parentId, restores trackIndex from saved
     * state and applies the theme's text color. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31860_activity_title);

        ViewStub stubPlayer = (ViewStub) findViewById(R.id.music_controls);
        if (stubPlayer != null) {
            stubPlayer.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stubPlayer.setInflatedId(View.NO_ID);
            View root = stubPlayer.inflate(); // assign the new inflated layout to root view
            if (root == null) {
                stubPlayer.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up by the parent section's class name only when no id is set.
        if (parentId == -1) {
            parentId = ResourceLookup.getSectionId(this,
                    "net.calsazo.AlHussaryMujawed.Podcast31860");
        }

        // Handle any existing state
        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when "Track" was never saved.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field. showTrack sets the field only when the index has
                // an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31860_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the ad into the same layout as onCreate when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) { 
        // Only trackIndex is saved. The playlist is fetched from Podcast31860_PlaylistManager
        // again in onStart.
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Picks up the shared playlist, shows the saved or requested track, reloads the play mode,
     * binds both services, registers the receivers and then draws the seek bar. The track is shown
     * before the services connect, so status and progress are drawn first without them and again
     * by the connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (playlist == null) {
            playlist = Podcast31860_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // A missing TRACK_INDEX extra gives -1, which is skipped.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        
        // Read on every start, so a change made on the PodcastPreferences screen applies on
        // return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the services.
        if (!audioServiceBound && !audioServiceBinding) {
            // audioServiceBinding is set at once, so another onStart before the connection arrives
            // does not bind again. BIND_AUTO_CREATE creates the service if needed without starting
            // it.
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent serviceIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Load the cache if it isn't already loaded
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31860_cache.dat");
        }

        // Prepare the receivers.
        if (audioServiceReceiver == null) {
            // Each receiver is created once per start and cleared in onStop, so the null checks
            // prevent double registration.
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
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this returns early and
        // onServiceConnected draws the bar. On later starts it uses whatever is already bound.
        updateSeekBar();
    }

    /**
     * Handles a new launch intent for the running activity. The playlist is replaced only when the
     * manager has one, and an intent without TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // Set the current intent to the new one
            this.setIntent(newIntent);
            // Fetch the new playlist, if we have one.
            Playlist playlist = Podcast31860_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            // Show the new track
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Saves the cache, unbinds both services, unregisters all three receivers and drops the cached
     * status and seek bar views. Every flag is reset, so the next onStart binds and registers
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Also unbinds when the connection never arrived, because audioServiceBinding is set as
        // soon as bindService is called.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }
    
    /**
     * Runs before each menu display and after supportInvalidateOptionsMenu. The go-to item shows
     * when the service holds this playlist and the playlist's current index is valid and not the
     * episode on screen. The download items follow the updateMenuItems rules, gated by
     * showDownloadOptions.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean currentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistPosition = playlist.getCurrentIndex();
                currentTrackVisible = (samePlaylist && playlistPosition != -1 && playlistPosition != trackIndex);
            }
            gotoCurrentTrackItem.setVisible(currentTrackVisible);
        }
        
        if (showDownloadOptions && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isCacheable() &&
                    !audioCacheService.isReady(currentUri));
            
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isReady(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    } 
    
    /**
     * Captures the items that the update helpers toggle later. The share item is kept and pinned
     * to the toolbar with its icon only when shareEnabled is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share icon
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.share: {
                String extraText = "";

                // Without a playlist, the activity title is what gets shared.
                String audioTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String itemTitle = playlistItem.title;
                        String itemArtist = playlistItem.artist;
                        String itemAlbum = playlistItem.album;
                        String itemDate = playlistItem.date;
                        boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                        boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                        boolean hasDate = (itemDate != null && itemDate.length() > 0);

                        // Builds "title (artist, album, date) uri" from the parts present. For
                        // example, a title with no artist, album "A" and a readable date D gives
                        // "title (A, D) uri". A date that cannot be parsed is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " +
                                                DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += itemAlbum;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " +
                                                DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(itemDate);
                                if (parsedDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle += ")";
                        }

                        itemTitle += " ";
                        itemTitle += playlistItem.uri;
                        extraText = itemTitle;
                    }
                    audioTitle = extraText;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND intent.
                String shareMessage = getString(R.string.listening_to, audioTitle);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                return true;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's own current index. -1 there means there is no
                    // current track, and a toast says so.
                    int playlistPosition = playlist.getCurrentIndex();
                    if (playlistPosition != -1) {
                        showTrack(playlistPosition);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download: {
                // Uses the bound service when present. Otherwise it sends a DOWNLOAD intent with
                // AUTOPLAY false, so the cache service can handle it without a binding.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancelling needs the bound service, and unlike download and delete it has no
                    // intent path.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind:
            // Rewinds whatever track the service holds in this playlist and zeroes the saved
            // progress of the playlist's current item. The bar is reset only when that track is
            // the one on screen.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);                                
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
            case R.id.stop:
                // The stop goes to the service as an intent through startService, not through the
                // binder.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu, only while both the cache service and the playlist are
     * available. Entries use fixed ids 11 to 19, which onContextItemSelected matches. Cacheable
     * items that are not yet cached get download, cancel, stream, pause and stop entries, and
     * other items get play, pause and stop. Rewind and delete depend on the seek position and on
     * cache readiness.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, 
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            // Context menu for downloadable files

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isCacheable() && 
                    !audioCacheService.isReady(getCurrentUri()));

            if (isDownloadable) {
                if (showDownloadOptions) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null) {
                    CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
                    // Stream is offered unless the URI is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    if (cacheState != CacheState.STREAMING &&
                            cacheState != CacheState.DOWNLOADING &&
                            cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING &&
                            cacheState != CacheState.PAUSED) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else { // !isDownloadable
                // Context menu for streaming files
                if (audioService == null) {
                    // With no audio service, isCurrentTrackPlaying is false, so the condition
                    // short-circuits and play is added without touching audioService.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }            
            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind shows only when the bar is past 0.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isReady(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * Dispatches the fixed ids 11 to 19 from onCreateContextMenu. 11 queues a download with a play
     * pending intent for this track, 12 downloads without autoplay, 14 streams and 15 plays in the
     * preferred mode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(trackIndex);
                    if (newItem != null) {
                        // Request codes tell apart PendingIntents that otherwise compare equal,
                        // and each download draws a new one here.
                        int requestCode = RequestCodes.next();
                        
                        // Create a PendingIntent to return to ourselves
                        PendingIntent pendingIntent = Podcast31860.createPlayPendingIntent( 
                                this, playlist, trackIndex, newItem.title, requestCode); 
                        
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: //cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: //stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: //play
                // Play uses the mode loaded from preferences, while item 14 forces STREAM.
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: //pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: //stop
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: //rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);                                
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: //delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default: // default action
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Pauses only when the bound service is on this playlist and this track. The cache entry is
     * marked PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        // Pause the player, if it is running the current track
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        // The short-circuit keeps currentTrackIndex from being read when isCurrentPlaylist is
        // false, which covers a null service.
        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

        if (audioService != null && isCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PAUSE", null, 
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Click handler for the play button, and for the buttons area while nothing is playing. It
     * plays with playerMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shows exactly one of play and pause. A tap on the whole buttons area is pointed at the
     * matching action: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Receives the toolbar's colors. A color of -1 leaves the backgrounds unchanged, and the text
     * color goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Match the controls and header backgrounds to the toolbar color
        if (color != -1) {
            toolbarColor = color;

            // The controls and header take the toolbar color, so the player area matches the
            // toolbar.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColor(textColor);
    }
}
