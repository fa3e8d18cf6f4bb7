/*
 * Plays one Playlist at a time in a single MediaPlayer. onStartCommand turns the action intents
 * into play, pause, stop and skip. A PLAY for a playlist the service does not hold yet is parked
 * until the managers load it and call onPlaylistLoaded, which moves to the main thread. play
 * builds and prepares a new player for the chosen item; onPrepared starts it, onCompletion
 * advances by the playlist's rules and onError stops. Every state change goes through setState,
 * which copies the state into the playlist, runs the once-a-second position broadcast while
 * playing, keeps the foreground notification in step and broadcasts the new state.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started and bound service that plays one Playlist with MediaPlayer. Screens drive it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and read it through the binder; it reports through
 * local broadcasts. Positions and durations are milliseconds. Main thread unless noted.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "net.calsazo.AlHussaryMujawed.audio.action.";
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.extra.";
    private static final String BROADCAST = "net.calsazo.AlHussaryMujawed.broadcast.";

    /** The running instance, for the hooks the playlist managers call. */
    private static AudioService instance;

    /** 0 for the audio screens, 2 for the podcast screens. */
    public int playerType;
    /**
     * Index of the item the player was built for; play compares it with the requested index to
     * tell a new track from a resume.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    /**
     * Never null: AudioItem.empty() until the first play.
     */
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean useCache;
    private boolean streaming;
    private boolean playingCachedFile;
    private boolean bound;
    /**
     * Start position in ms for the next onPrepared; 0 or below starts from the beginning.
     */
    private int seekOnPrepare;
    /** A PLAY waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Track index and start position to use once the parked playlist arrives.
     */
    private int pendingIndex;
    private int pendingSeek;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;

    /**
     * The binder is treated as a ServiceBinder whose serviceReference yields the
     * AudioCacheService. cacheService stays null until the connection completes, and until then
     * play streams instead of using the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Sends the position and uri once a second while playing, and stops reposting itself once the
     * state leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent bcast = newBroadcast("POSITION_CHANGED");
                bcast.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
                bcast.putExtra(EXTRA + "FILE", currentItem.uri);
                broadcaster.sendBroadcast(bcast);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Called by the managers on their worker thread with a playlist just read from its file. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so playlist and player state are only touched on the main
        // thread; instance is checked there because the service may be gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playLoadedPlaylist(loaded);
            }
        });
    }

    /** Called by the managers on their worker thread with a playlist just expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes on the current state at once, so its state field matches the
     * service's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.state = state;
    }

    /** True: a cacheable item plays the cache's downloaded copy when there is one. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Both flags are left over from the last play call, so they only count while not stopped.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    public boolean isPlayingCachedFile() {
        return state != PlaybackState.Stopped && playingCachedFile;
    }

    /**
     * Returns -1 while preparing or stopped, because the player has no duration until it is
     * prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared())
            player.seekTo(ms);
    }

    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem.uri.isEmpty())
            return getString(R.string.no_track);
        // Falls back to the uri when the track has no title.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that onPlaylistLoaded can reach this service as soon as it exists.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates AudioCacheService if needed and keeps it alive while this
        // binding lasts; onDestroy unbinds it.
        bindService(new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        unbindService(cacheConnection);
        // Cleared only while it still points here, so an older instance being destroyed cannot
        // clear a newer one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind on the next bind. A stopped service with no clients
        // stops itself here, and stop does the same while unbound.
        bound = false;
        if (state == PlaybackState.Stopped)
            stopSelf();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the playlist's current position is reused, or 0 when there is no
            // playlist or its index is negative.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Example: a PLAY with id "B" while "A" is held parks the index and seek, fires
            // PLAYLIST_LOAD_INTENT and waits. A PLAY for "A", or one without an id, plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingSeek = seek;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // Without a load intent the request stays parked until some manager delivers a
                    // playlist with this id.
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(e.toString());
                }
            } else {
                pendingPlaylistId = null;
                play(index, seek);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless a track is playing, so a track that is still preparing goes
            // on.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Clearing the parked id means a playlist that arrives later does not start playback.
            pendingPlaylistId = null;
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // Plays from 0 at whatever index the playlist moves to; if that is the current
                // prepared track, play only seeks it to the start.
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceMode.MANUAL);
        }
        return START_NOT_STICKY;
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A playlist with any other id, or one that arrives after STOP, is ignored.
        if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex, pendingSeek);
        }
    }

    /** Plays playlist item index from seekTo ms (-1: resume a paused track where it is). */
    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An unknown index or an unavailable item stops playback and reports an error instead of
        // leaving the old track running.
        if (item == null || item.isUnavailable()) {
            stop();
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // With the same index and the same uri on a prepared player, play only seeks and resumes,
        // without rebuilding the player; a seekTo of -1 leaves the position alone.
        if (isPrepared() && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0)
                player.seekTo(seekTo);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // releasePlayer also resets the state to Stopped without a broadcast; setState(Preparing)
        // below announces the new state.
        releasePlayer();
        boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        currentItem = item;
        seekOnPrepare = seekTo;
        streaming = false;
        playingCachedFile = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to playlist.folder, e.g. folder "a" and uri "1.mp3" open
                // "a/1.mp3"; an empty folder uses the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else if (useCache && item.isCacheable() && cacheService != null && cacheService.isReady(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                playingCachedFile = true;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing asynchronously keeps the main thread free, and onPrepared finishes the
            // start.
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.toString());
            return;
        }
        // TRACK_CHANGED goes out only when the index changes, so replaying the same index is not
        // announced as a new track.
        if (trackChanged) {
            Intent bcast = newBroadcast("TRACK_CHANGED");
            bcast.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcaster.sendBroadcast(bcast);
        }
        setState(PlaybackState.Preparing);
    }

    /** Moves on by the playlist's order and repeat mode; stops when it does not move on. */
    private void advance(Playlist.AdvanceMode mode) {
        if (playlist == null)
            return;
        int before = playlist.getCurrentIndex();
        playlist.moveToNext(mode);
        int next = playlist.getCurrentIndex();
        // ALL_TRACKS repeats on any advance; ONE_TRACK counts only for the automatic advance at
        // the end of a track.
        boolean repeats = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
                || (mode == Playlist.AdvanceMode.AUTOMATIC && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
        // Example: with repeat OFF, if moveToNext leaves the index at 3 where it was, playback
        // stops; an invalid index also stops it.
        if (!playlist.isValidIndex(next) || (next == before && !repeats)) {
            stop();
        } else {
            // a repeated track starts again from the beginning
            if (next == before)
                releasePlayer();
            // The release above drops the prepared state, so play rebuilds the player instead of
            // taking its same-track resume path.
            play(next, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // While a screen is bound the service stays alive in the stopped state, and onUnbind stops
        // it later.
        if (!bound)
            stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        handler.removeCallbacks(positionUpdater);
        // The state is reset without a broadcast; stop and play then call setState to announce it.
        state = PlaybackState.Stopped;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        // Removing before posting keeps a single position chain running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            handler.post(positionUpdater);
        updateNotification();

        Intent bcast = newBroadcast("STATE_CHANGED");
        bcast.putExtra(EXTRA + "STATE", newState.name());
        bcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // AudioItem is Parcelable, so the whole item travels in the broadcast.
        bcast.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(bcast);
        bcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        bcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(bcast);
    }

    /** Foreground with the notification while preparing or playing; tapping it opens the screen. */
    private void updateNotification() {
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // The notification opens the playlist's owner class, else the class in this package
            // named by sectionTag.
            String screen = playlist != null && playlist.ownerClassName != null ? playlist.ownerClassName
                    : "net.calsazo.AlHussaryMujawed." + (playlist != null ? playlist.sectionTag : "");
            Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } else {
            // Paused keeps the notification but leaves the foreground; Stopped removes the
            // notification too.
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    private Intent newBroadcast(String name) {
        Intent bcast = new Intent(BROADCAST + name);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        return bcast;
    }

    private void sendError(String message) {
        Intent bcast = newBroadcast("ERROR");
        // The raw message is wrapped in R.string.error_message before it is sent.
        bcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, message));
        broadcaster.sendBroadcast(bcast);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player)
            return;
        // A seek of 0 or -1 starts from the beginning.
        if (seekOnPrepare > 0)
            mp.seekTo(seekOnPrepare);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player)
            advance(Playlist.AdvanceMode.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            stop();
            sendError(what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion, which would advance to another track.
        return true;
    }
}
