/*
 * Shows one podcast episode from the shared playlist, lets the user play, pause, stop, rewind,
 * stream, download or delete it, and keeps the screen in step with two bound services. onStart
 * fetches the playlist, loads the chosen track, binds AudioService and AudioCacheService, and
 * registers three local receivers; onStop saves the cache, unbinds and unregisters. Playback and
 * cache changes arrive either through the service connections or through broadcasts. Each
 * broadcast is matched against the shown track, by URI or by playlist index, before it touches the
 * status text, seek bar, play/pause buttons and menu items. trackIndex and playlist are the state
 * shared by every handler.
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

/**
 * This activity plays a single podcast episode. It supports both streaming and local playback.
 */

public class Podcast28642_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this activity and used only by isParentReachable, which passes
     * it the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Stays -1 until onCreate resolves it from the section class name; loadTrack uses it to look
     * up the section title.
     */
    int sectionId = -1;
    private Playlist playlist;
    /**
     * The index of the track on screen, with -1 meaning none. Only loadTrack sets it, and only
     * when the playlist has an item at that index. It is saved under "Track" and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * onStart overwrites the STREAM default with the preference. The play button and context item
     * 15 use this mode, while context item 14 always forces STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * audioBindRequested is set before bindService so that a second onStart cannot bind again
     * while the connection is still pending. audioServiceConnected is set only once the binder
     * yields a service. onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * These work like the audio-service flags: cacheBindRequested blocks a second bind while one
     * is pending, and cacheServiceBound marks a completed connection. onStop clears both together
     * with the service reference.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Gates the download entries in the context menu and in onPrepareOptionsMenu. updateMenuItems
     * does not consult it.
     */
    private static boolean downloadEnabled;
    /**
     * Created when the activity is constructed, so the runnables it posts run on the UI thread. It
     * is used for the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Holds the tint last applied to the controls. applyToolbarTint replaces it with the theme
     * foreground colour or with the swatch tint.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These four items are looked up in onCreateOptionsMenu and stay null until the menu exists,
     * so every use checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * One instance of each listener exists. updatePlayPauseButtons swaps them on buttonsView so a
     * tap on the container matches the button that is showing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Receives the AudioService and reconciles its playlist with the one this screen shows. If the
     * activity already has a playlist, the service adopts it when idle, or the activity adopts the
     * service's instance when both are the same playlist. If the activity has none, it takes the
     * service's playlist when the playlist belongs to this section.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // method returns without setting audioServiceConnected, so the flags still say a bind
            // is pending.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            // Called before the playlist reconciliation so the seek bar and play/pause buttons
            // reflect the service's position as soon as it is reachable.
            updateSeekBar();
            if (playlist != null) {
                // Link this playlist with the one loaded in the AudioService
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this one. It is tagged
                // with player type 2, the value AudioServiceReceiver and the recovery path below
                // check for.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace the service's playlist only while it is not preparing, playing or paused.
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // The guard above means a playlist that is preparing, playing or paused is
                        // never replaced just because this screen was opened on another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // With equal playlists the activity switches to the service's instance, so
                    // getCurrentIndex and state read the service's live values rather than a stale
                    // copy.
                    playlist = servicePlaylist;
                }
                // The goto-current-track item depends on whether the service now holds this
                // playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Refresh the paused state of the current track.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // If the service is paused on this very track, the time display starts
                    // blinking, as a Paused broadcast would do. No broadcast is sent on connect.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem trk = playlist.getCurrentItem();
                        if (trk != null && trk.isSameAs(audioService.getCurrentItem())) startBlinking();
                    }
                }
                // Returning here means the recovery path below runs only when the activity had no
                // playlist of its own.
                return;
            }
            // With no local playlist, the activity adopts the service's when it is non-empty and
            // tagged with player type 2. The owner class name must equal this class's name, or the
            // section tag must occur within it. Only the screen is updated; the service's contents
            // are left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                // A playlist is playing, check if this is the right one.
                String sectionClassName = Podcast28642_Episode.this.getClass().getName();
                if (sectionClassName.equals(servicePlaylist.ownerClassName) || sectionClassName.contains(servicePlaylist.sectionTag)) {
                    playlist = servicePlaylist; // update GUI but don't refresh contents of the service.
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connected flag and reference are cleared. audioBindRequested stays set, so
            // onStart does not bind again, and onStop still calls unbindService.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Gets the cache service and prepares it for this section before reading any state
            // from it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // Set even if the reference is null, so onStart will not bind again; onStop still
            // unbinds because the flag is true.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // audio_cache.dat is selected first and Podcast28642_cache.dat is then loaded and
                // merged. onStart repeats the same pair when already bound, and the LOADED
                // receiver reacts to either name.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28642_cache.dat");
                if (playlist != null) {
                    AudioItem trk = playlist.getItem(trackIndex);
                    if (trk != null) {
                        refreshStatus(trk.uri);
                        // If the service is on this exact track, its live position owns the seek
                        // bar. Otherwise the progress saved in the cache fills it.
                        boolean playingThisTrack =
                                audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!playingThisTrack) {
                            // Show the progress saved in the cache.
                            updateProgressFromCache(trk.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state that was
                    // unknown before this connection.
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
    /**
     * Each tick shows or hides the current-time text and then flips blinkVisible. blinkVisible
     * starts false, so the first tick hides the text, the second shows it, and so on. Nothing
     * blinks until setCurrentTimeText has looked up timeCurrentText.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;

    /**
     * Looked up lazily and cached. onStop clears the field so the view is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Prefers the cache's view of the file and uses the caller's state only when the cache reports
     * NONE or is not bound. For example, a cache state of DOWNLOADED with fallback PLAYING yields
     * DOWNLOADED, while NONE yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState cacheStateIfUnknown) {
        // Fall back to the given state if the cache service is unavailable or knows nothing about the file.
        CacheItem.CacheState cs = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (cs != CacheItem.CacheState.NONE) return cs;
        return cacheStateIfUnknown;
    }

    /**
     * finish is called before the default back handling, so the activity closes even if the base
     * class would do something else on back.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu. Ids 11 to 19 must match those added in onCreateContextMenu.
     * Every handled id ends in true, either directly or by breaking to the return at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play: the pending intent built here plays this track once the download
            // finishes. If the cache service is bound it is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true and the pending intent starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem trk = playlist.getItem(trackIndex);
                    if (trk != null) {
                        // Each download gets a new request code from RequestCodes.next. Android
                        // treats pending intents with the same request code and an equal intent as
                        // the same pending intent.
                        int intentId = RequestCodes.next();
                        PendingIntent resultPendingIntent = Podcast28642.buildPlayPendingIntent(
                                Podcast28642_Episode.this, playlist, trackIndex, trk.title, intentId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, resultPendingIntent);
                        } else {
                            intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT", resultPendingIntent);
                            startService(intent);
                        }
                        // The break leads to the shared return true after the switch. A missing
                        // playlist or track returns true without doing anything.
                        break;
                    }
                }
                return true;
            // Download only: AUTOPLAY false, and no pending intent is attached.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel works only while the cache service is bound; there is no intent fallback for
            // it.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Item 14 streams no matter what the preference says, and item 15 uses the preferred
            // mode. Both break to the shared return.
            case 14:
                playWithMode(PlayMode.STREAM);
                break;
            case 15:
                playWithMode(playerMode);
                break;
            // Pausing is sent only when the service is on this exact track, not just on this
            // playlist.
            case 16:
                if (isPlayingThisTrack()) pausePlayback();
                return true;
            // Stop goes to the service as a STOP intent, and only when the service holds this
            // playlist.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks the service's current track to 0 and clears that item's saved progress,
            // and that track may differ from the one on screen. The seek bar and time reset only
            // when the service is on this track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem trk = playlist.getCurrentItem();
                        if (trk != null) audioCacheService.setProgress(trk.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Delete falls back to a DELETE intent to AudioCacheService when the service is not
            // bound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the controls once and wires their listeners. Most track display is left to onStart,
     * which loads trackIndex after fetching the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28642_activity_title);

        // The stub is replaced by episode_controls on first inflation. Passing NO_ID as the
        // inflated id lets the inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // stub will be null when the layout has already been inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View loadedView = stub.inflate();
            if (loadedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the container are all registered for the context menu, so a long press
        // on any of them opens the same menu.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Identify the section
        if (sectionId == -1) sectionId = ResourceLookup.getSectionId(this, "net.calsazo.AlHussaryMujawed.Podcast28642");

        // Show the saved track. This takes priority over intent.
        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState, so a restored activity shows the track it had
            // rather than the intent's.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        // Show the selected track
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                // TRACK_INDEX defaults to -1, which loadTrack rejects when the playlist has no
                // item there. The playlist is replaced with the manager's current one before
                // loading.
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28642_PlaylistManager.getCurrentPlaylist();

                loadTrack(newIndex);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarTint to take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTint(-1);
    }

    /**
     * Skips ids that are already present, so repeated calls, or items the base class added, never
     * produce duplicates.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int resId) {
        if (contextMenu.findItem(id) == null) contextMenu.add(0, id, 0, resId);
    }

    /**
     * Builds the long-press menu from the cache and playback state. Without both a playlist and a
     * bound cache service, only the header title is set. The ready branch covers a missing track,
     * a non-cacheable track or a cached file, and offers play, pause or stop. The other branch
     * offers download, cancel or stream as well.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        if (contextMenu == null) return;
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem trk = playlist.getItem(trackIndex);
            if (trk == null || !trk.isCacheable() || audioCacheService.isReady(getCurrentUri())) {
                // With no audio service, isPlayingThisTrack is false, so the condition
                // short-circuits before audioService is touched and play is always offered.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Not ready, ask to download
                if (downloadEnabled) {
                    // Both download entries appear together, only when downloads are enabled and
                    // canDownload allows this URI.
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream;
                if (audioCacheService != null) {
                    CacheItem.CacheState cs = audioCacheService.getStatus(getCurrentUri());
                    // Stream is offered only while the file is not already streaming, downloading,
                    // downloaded, playing or paused. For example, QUEUED or NONE allows it.
                    canStream = cs != CacheItem.CacheState.STREAMING && cs != CacheItem.CacheState.DOWNLOADING && cs != CacheItem.CacheState.DOWNLOADED
                            && cs != CacheItem.CacheState.PLAYING && cs != CacheItem.CacheState.PAUSED;
                } else {
                    canStream = false;
                }
                if (canStream) addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind needs some progress on the bar, and delete needs the file to be ready in the
            // cache.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.isReady(getCurrentUri()))
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Looks up the items that later updates toggle. Share is pinned to the toolbar with its icon
     * only when shareEnabled is set; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when the activity is already open. setIntent makes later getIntent calls see the new
     * extras. The manager's playlist replaces the current one only if it is non-null. A
     * TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // This is called when activity is already shown
            setIntent(intent);
            Playlist currentPlaylist = Podcast28642_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            // Take out the track index.
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newIndex != -1) {
                loadTrack(newIndex);
            }
        }
    }

    /**
     * Cases that end in break fall through to startActivity with the intent built in them, which
     * only preferences and share do. All other handled cases return true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current index. When the activity shares the service's
            // instance, that is the track the service is on.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int curTrack = playlist.getCurrentIndex();
                    if (curTrack != -1) {
                        loadTrack(curTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Behaves like context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem trk = playlist.getCurrentItem();
                        if (trk != null) audioCacheService.setProgress(trk.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds "title (channel, album, date) uri", where each part in parentheses is added
            // only if non-empty. For example, title "Ep", channel "C", no album and a parseable
            // date gives "Ep (C, <short date>) <uri>". A date that DateParser cannot parse is
            // dropped.
            case R.id.share:
                //
                // Share the current track as plain text.
                //
                String msg = "";
                String what = getTitle().toString(); // activity title
                if (playlist != null) {
                    AudioItem cur = playlist.getItem(trackIndex);
                    if (cur != null) {
                        String channel = "";
                        msg += cur.title;
                        channel = cur.channel;

                        boolean isChannel = channel != null && channel.length() > 0;

                        String trackAlbum = cur.album;
                        boolean isAlbum = trackAlbum != null && trackAlbum.length() > 0;

                        String trackDate = cur.date;
                        boolean isDate = trackDate != null && trackDate.length() > 0;

                        if (isChannel || isAlbum || isDate) {
                            msg += " (";
                            Date parsedDate;
                            if (isChannel) {
                                msg += channel;
                                if (isAlbum) msg += ", " + trackAlbum;
                                if (isDate) {
                                    parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null) msg += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (isAlbum) {
                                msg += trackAlbum;
                                if (isDate) {
                                    parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null) msg += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (isDate) {
                                parsedDate = DateParser.parse(trackDate);
                                if (parsedDate != null) msg += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            msg += ")";
                        }
                        msg += " ";
                        msg += cur.uri;
                    }
                    // The activity title is used only when there is no playlist; otherwise msg
                    // replaces it.
                    what = msg;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before being sent as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
                intent = shareIntent;
                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every item's visibility each time the menu is shown. Goto-current-track shows
     * only when the service holds this playlist and its current index is a different, valid track.
     * Download, cancel and delete use the same rules as updateMenuItems, with downloadEnabled
     * added.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && curTrack != -1 && curTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem trk = playlist.getItem(trackIndex);
            // A track counts as a stream when it is cacheable and not yet ready in the cache.
            // Download and cancel are shown only for such tracks.
            boolean isStream = trk != null && trk.isCacheable() && !audioCacheService.isReady(uri);
            if (downloadItem != null)
                downloadItem.setVisible(isStream && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isStream && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isReady(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is written under "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current track
        outState.putInt("Track", trackIndex);
    }

    /**
     * The steps run in order: fetch the playlist, show a track, read the play mode, bind both
     * services, register the receivers, then refresh the seek bar. The receiver fields are null
     * after each onStop, so registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) playlist = Podcast28642_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A known trackIndex, from an earlier load or a restored state, takes priority over
            // the intent's TRACK_INDEX.
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    final int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) loadTrack(newIndex);
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then runs later on
        // the main thread, not during this call.
        if (!audioServiceConnected && !audioBindRequested) {
            // Ensure service is created
            audioBindRequested = true;
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            // Ensure service is created
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds.
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            // Establish a connection with the AudioCacheService.
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When still bound, the same cache files are selected and merged as on first
            // connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28642_cache.dat");
        }

        // Create receiver objects for communicating with the services
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers these only within this app's process. The audio
            // receiver handles the five playback actions listed here.
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registers the receiver so that the activity will listen for broadcasts
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            // Registers the receiver so that the activity will listen for broadcasts
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // Registers the receiver so that the activity will listen for broadcasts
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Does nothing while audioService is null; onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    /**
     * The cache is saved before audioCacheService is cleared, then both services are unbound and
     * all three receivers removed. The activity gets no updates while stopped, and onStart
     * rebuilds everything.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Receives the current, possibly null, service reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister all broadcast receivers for this activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Only these two cached views are dropped, so they are looked up again. timeCurrentText
        // and the other view fields are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch colour of -1 means no swatch: the backgrounds are left alone, but the tint is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Use the toolbar color as background of the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
            // Use the toolbar color as background of the header
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(tintColor);
    }

    /**
     * With -1, the tint comes from the toolbar theme's foreground colour. If the theme attribute
     * resolves to 0, the previous tint is kept. The resulting colour is then applied to the play
     * and pause icons with SRC_IN and to the five text views.
     */
    private void applyToolbarTint(int tintColor) {
        // -1 means the tint is taken from the toolbar theme
        if (tintColor == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColors(this, theme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(this.tintColor);
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) status.setTextColor(this.tintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.tintColor);
        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) track.setTextColor(this.tintColor);
        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) date.setTextColor(this.tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts playing the current track with the requested mode.
     */
    private void playWithMode(PlayMode requestedPlayerMode) {
        // Nothing happens unless trackIndex is valid. The service is then given this playlist
        // unconditionally, unlike onServiceConnected, which keeps a busy service's playlist.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem trk = playlist.getItem(trackIndex);
            if (trk == null) return;
            // Local files and assets play directly, with no cache checks.
            if (trk.isLocalFile() || trk.isAsset()) {
                Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                // The seek bar is in milliseconds, so the service starts from the position shown.
                // The same value is saved as cached progress.
                int seekTo = getSeekProgress();
                intent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) audioCacheService.setProgress(trk.uri, seekTo); // save progress

                // Show the status before the service reports back
                setStatusFromCache(CacheItem.CacheState.PLAYING);

                // Sends the PLAY intent and binds if not yet connected.
                startAndBind(intent);
            } else if (!trk.isUnavailable() && trk.isCacheable()) {
                if (audioCacheService != null) {
                    // A cached file plays through the service with the same extras as the local
                    // path.
                    if (audioCacheService.isReady(trk.uri)) {
                        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(trk.uri, seekTo); // save progress

                        // The status shows STREAMING only if the service's current item is this
                        // URI and it is streaming; otherwise PLAYING. For example, a cached track
                        // the service has not yet loaded shows PLAYING.
                        final CacheItem.CacheState cs = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        // Show the status before the service reports back
                        setStatusFromCache(cs);

                        startAndBind(intent);
                    } else if (requestedPlayerMode == PlayMode.STREAM) {
                        // Not cached and mode STREAM: play from the network.
                        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(trk.uri, seekTo); // save progress

                        // This is the mirror of the cached case: PLAYING only if the service is
                        // already on this URI and playing a cached file, and otherwise STREAMING.
                        final CacheItem.CacheState cs = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ?
                                CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                        // Show the status before the service reports back
                        setStatusFromCache(cs);

                        startAndBind(intent);
                    } else if (canDownload(trk.uri)) {
                        // Not cached and the mode asks to download first. This needs a non-empty
                        // URI and a network. The pending intent plays this track once the download
                        // completes. If startDownload returns false, a toast is shown.
                        String uri = trk.uri;
                        if (uri != null && uri.length() > 0) {
                            if (NetworkChecker.isAvailable()) {
                                audioCacheService.setProgress(trk.uri, getSeekProgress()); // save progress
                                if (!audioCacheService.startDownload(uri, false, true, Podcast28642.buildPlayPendingIntent(this, playlist, trackIndex, trk.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Without a bound cache service a cacheable track cannot be played, and this
                    // path has no intent fallback.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent is sent, so the status is already
     * set when the service's broadcast arrives.
     */
    private void pausePlayback() {
        if (isPlayingThisTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            // Send a message to the service.
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) progress = seekBar.getProgress();
        return progress;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Cache calls then receive "".
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem trk = playlist.getItem(trackIndex);
            if (trk != null) return trk.uri;
        }
        return "";
    }

    /**
     * True when the playlist's current index is the shown track. It reads the service's state only
     * after onServiceConnected has switched to the service's instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Like isPlaylistActive, but the service's current index must also equal trackIndex.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. For
     * example, PAUSED or NONE returns true, and an unbound cache returns false.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cs = audioCacheService.getStatus(uri);
        return cs != CacheItem.CacheState.QUEUED && cs != CacheItem.CacheState.DOWNLOADING
                && cs != CacheItem.CacheState.DOWNLOADED && cs != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cs = audioCacheService.getStatus(uri);
        return cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING;
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Null and empty URIs never match, so the "" that getCurrentUri returns for no track matches
     * nothing.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cs = audioCacheService.getStatus(uri);
            setStatusFromCache(cs);
        }
    }

    private void setStatusMessage(String statusString) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(statusString);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display text.
     */
    private void setStatusFromCache(CacheItem.CacheState cs) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(cs == CacheItem.CacheState.STOPPED || cs == CacheItem.CacheState.READY ?
                    "" : cs.getDisplayText(this));
        }
    }

    /**
     * startService keeps playback running after the activity unbinds. If already connected,
     * onServiceConnected will not fire again, so the seek bar is refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        // Start the service playing
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Looks up and caches the progress bar on first use.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the playlist has an item at the index. trackIndex is set first, so every
     * helper called below reads the new track.
     */
    private void loadTrack(int newTrackIndex) {
        if(playlist != null) {
            final AudioItem newTrack = playlist.getItem(newTrackIndex);
            if(newTrack != null) {
                trackIndex = newTrackIndex;

                String titleText = newTrack.title;
                String descriptionText = newTrack.description;

                String displayDate = "";
                String trackDate = newTrack.date;
                // A parseable date is shown relative to now with minute resolution and
                // abbreviated, for example "5 min. ago". An unparseable one is shown as stored,
                // and a missing one hides the date view.
                if (trackDate != null && trackDate.length() > 0) {
                    Date parsedDate = DateParser.parse(trackDate);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        // Display the date relative to now
                        displayDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        displayDate = trackDate;
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if(titleTextView != null) {
                    titleTextView.setText(titleText);
                }

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                String trackText;
                if(trackIndex != -1 && playlist != null) {
                    // Positions are shown one-based, so index 0 in a playlist of 5 gives x_of_y
                    // with 1 and 5.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (displayDate != null && displayDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(displayDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descTextView = (TextView)findViewById(R.id.description_text);
                if(descTextView != null) {
                    // Only a null description gets the placeholder; an empty string is shown as
                    // is.
                    if(descriptionText == null) {
                        descriptionText = getString(R.string.no_description);
                    }
                    descTextView.setText(descriptionText);
                }


                final String artist = "";
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                // artist is empty here, so the heading, line and text are hidden.
                if (artist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Provide cache-related info
                refreshStatus(newTrack.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING.
                if (getCacheStatus(newTrack.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
                // Only positive saved progress is applied to the bar.
                updateProgressFromCache(newTrack.uri);

                int duration = newTrack.duration;
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));
                    // Durations are stored in seconds and the bar works in milliseconds, so 125
                    // seconds gives a max of 125000. updateSeekBar replaces this with the
                    // service's duration once the track is prepared.
                    if (getSeekBar() != null) seekBar.setMax(duration * 1000); // time stored in seconds is converted to milliseconds
                }

                updateGotoItem();
                updateMenuItems();
                updatePlaybackDisplay();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getSectionTitle(this, sectionId)).append(")");
            }
        }
    }

    /**
     * Goto-current-track is shown when the service holds this playlist and is on another track.
     * The menu is invalidated only when visibility actually changes, which avoids rebuilding it on
     * every call.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, without the downloadEnabled
     * check, and invalidates only if an item changed. With no cache service or no playlist, all
     * three items are hidden.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false, visible;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem trk = playlist.getItem(trackIndex);
            boolean isStream = trk != null && trk.isCacheable() && !audioCacheService.isReady(uri);
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                boolean state = isStream && canDownload(uri);
                if (visible != state) {
                    downloadItem.setVisible(state);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                boolean state = isStream && isQueuedOrDownloading(uri);
                if (visible != state) {
                    cancelDownloadItem.setVisible(state);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                boolean state = audioCacheService.isReady(uri);
                if (visible != state) {
                    deleteItem.setVisible(state);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        if (refreshMenu) supportInvalidateOptionsMenu();
    }

    /**
     * Zero or negative progress is ignored, leaving the bar as it was.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (timeCurrentText == null) timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) timeCurrentText.setText(timeString);
    }

    /**
     *  Refreshes the play/pause buttons, the time display and the status for the current playback state.
     */
    private void updatePlaybackDisplay() {
        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver for the state read directly
        // from the service; changes to one should be made to the other.
        if(audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                // While playing, the cache state wins if it knows the file, so a downloaded file
                // reads DOWNLOADED rather than PLAYING.
                setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();

                setStatusFromCache(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();

                setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem trk = playlist.getItem(trackIndex);
                    if (trk != null && trk.isCacheable() && (audioCacheService == null || !audioCacheService.isReady(trk.uri))) {
                        // Buffering is shown only for cacheable tracks that are not yet ready, so
                        // a cached or local file never shows it.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Forces the time text visible, so stopping during the hidden phase of a blink does not leave
     * it hidden.
     */
    private void stopBlinking() {
        if(blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // The text is reset even when no seek bar is found.
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String timeString) {
        if (timeTotalText == null) timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) timeTotalText.setText(timeString);
    }

    /**
     * Updates seek bar progress indicator based on current position.
     */
    private void updateSeekBar() {
        // Looked up again on every call rather than through getSeekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            // When prepared on this track, the service's duration and position in milliseconds
            // replace any cached values.
            if (audioService.isPrepared() && sameTrack) {
                // Update the max and current progress of seek bar
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                // Starts the once-per-second refresh only while playing; progressUpdater keeps
                // rescheduling itself from then on.
                if (audioService.isPlaying()) {
                    // Update progress Runnable
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // If the service is not on this track, the cache's saved progress is shown, or 0
                // without one.
                AudioItem trk = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && trk != null) {
                    int progress = audioCacheService.getProgress(trk.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed again on each call. Only user drags act, and only when the
            // service is bound. The service seeks only if it is on this track, but the time text
            // and cached progress are updated either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    if (fromUser) {
                        // If user caused the change then update the service
                        if (audioService != null) {
                            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                            if (sameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Refresh Play/Pause state.
            // Pause is shown only while the service plays this track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * isPlaying true means playing: the pause button shows and a tap on the container pauses. false
     * shows play, and a tap plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Views are looked up lazily, so this also works before onCreate's lookup succeeded.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (this.playButton != null) this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null) this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the progress bar so it reflects the current playback position.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's handler. It stops rescheduling once the service is no longer
        // playing, so a paused track gets one last update. Position 0 or less shows "0:00".
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                if (sameTrack) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // While playing, repeat in one second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pauses only when the service is on this track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode from onStart.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A receiver for receiving the notification from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action except LOADED acts only when its URI equals the shown track's URI, so
            // broadcasts about other episodes are ignored.
            String action = intent.getAction();

            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILENAME");
                // Either cache file name triggers a menu refresh, matching the two files chosen on
                // connection.
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast28642_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
                return;
            }
            // A finished download and a file already in the cache are handled alike: the progress
            // bar is hidden, the menu refreshed, and the state stored as DOWNLOADED.
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
                    // The player's position is stored together with the DOWNLOADED state. Unless
                    // the service is on this track, curPos stays -1 and only the state is set.
                    int curPos = -1;
                    if (fromUri != null) {
                        if (audioCacheService != null && playlist != null) {
                            // If the service is on this track at, say, 42000 ms, that position is
                            // stored with the DOWNLOADED state so the cached file later resumes
                            // there.
                            if (isPlayingThisTrack()) curPos = audioService.getCurrentPosition();
                            if (curPos != -1) {
                                audioCacheService.setItemProgress(fromUri, curPos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }
            // "Deleted" is shown for 4500 ms, and then the real status is restored.
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Show the status for a few seconds.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Refresh status message based on the state of the audio player if any
                            if (audioService != null) {
                                // The restore prefers the service's state: playing shows PLAYING,
                                // paused shows PAUSED, and anything else shows the cache state.
                                // The service's state is not checked against this track.
                                if (audioService.isPlaying()) {
                                    setStatusFromCache(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusFromCache(CacheItem.CacheState.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState cs = audioCacheService.getStatus(getCurrentUri());
                                        setStatusFromCache(cs);
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    CacheItem.CacheState cs = audioCacheService.getStatus(getCurrentUri());
                                    setStatusFromCache(cs);
                                }
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                    Toast.makeText(Podcast28642_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in a FILE extra rather than FROM_URI. The STATUS
                // extra must be the exact name of a CacheState constant, since valueOf throws on
                // any other string.
                String cacheFname = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILE");
                if (cacheFname != null && cacheFname.length() > 0 && cacheFname.equals(getCurrentUri())) {
                    String stateName = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATUS");
                    if (stateName != null) {
                        CacheItem.CacheState cs = CacheItem.CacheState.valueOf(stateName);
                        setStatusFromCache(cs);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * A receiver for state, position and track changes from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.calsazo.AlHussaryMujawed.extra.CURRENT_ITEM");
                // Acts only on player type 2 with the playlist's current index on the shown track
                // and the same item. Any other state broadcast resets the display to a stopped
                // look.
                if(playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant exactly, or valueOf
                    // throws.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem trk = playlist.getItem(trackIndex);
                            if (trk != null && trk.isCacheable() && (audioCacheService == null || !audioCacheService.isReady(trk.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }

                        // Preparing and unlisted states return here. Paused and Stopped fall
                        // through to the check below, which only Playing passes.
                        return;
                    } else {
                        return;
                    }

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another track or player resets the seek bar and shows
                    // play.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                return;
            }

            // The position is shown on the bar and saved as cached progress, so reopening the
            // episode resumes from it.
            if ("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int curPos = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(curPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, curPos);
                    }
                }

                return;
            }

            if ("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED".equals(action)) {
                // loadTrack ignores an index with no item, so -1 leaves the screen as is.
                int newIdx = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", -1);
                if (newIdx != trackIndex) loadTrack(newIdx);
                return;
            }

            // An error marks the status only while the audio service is bound.
            if ("net.calsazo.AlHussaryMujawed.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusFromCache(CacheItem.CacheState.ERROR);
                }
                return;
            }
        }
    }

    /**
     *  A receiver for receiving the notifications from the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Byte counts are passed through scaleBytes before being given to the progress bar.
            // With a total of 0 only the byte count is shown, and the bar is left unchanged.
            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final long progress = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("net.calsazo.AlHussaryMujawed.extra.TOTAL_BYTES", 0L);
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int p = TimeFormatter.scaleBytes(progress);
                        final int max = TimeFormatter.scaleBytes(total);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        // The bar hides itself once scaled progress reaches the scaled total.
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(p);
                            // Hide the progress bar once the download is complete
                            downloadProgress.setVisibility(p < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);

                    // A cancelled download hides the bar whatever its last progress was.
                    hideDownloadProgress();

                    updateMenuItems();
                }
                return;
            }

            if ("net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }

                    // An error hides the bar and shows the service's message if one was given,
                    // otherwise the generic ERROR text.
                    hideDownloadProgress();

                    updateMenuItems();
                }
                return;
            }
        }
    }

}
