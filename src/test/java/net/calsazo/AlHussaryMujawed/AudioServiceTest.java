/*
 * Robolectric tests of AudioService's command handling: each test sends action intents through
 * onStartCommand and checks the playback state, the current track and the STATE_CHANGED
 * broadcasts. setUp registers media info so the shadow MediaPlayer accepts three remote URLs of
 * 5000 ms, builds a three-track playlist from them and collects state broadcasts. It also creates
 * a real AudioCacheService and makes binds to it return that instance, so the player and the test
 * share one cache. After every command the main looper is idled, so posted work and broadcasts
 * finish before the asserts.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Joined with a command name such as "PLAY" or "STOP" to form the intent action.
     */
    private static final String ACTION = "net.calsazo.AlHussaryMujawed.audio.action.";
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.extra.";
    /**
     * State broadcasts in arrival order; tests read the last one.
     */
    private final List<Intent> states = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = WebRoot.url("audio/remote" + (i + 1) + ".wav");
            // MediaInfo(5000, 0): a 5000 ms track with no preparation delay; the shadow player
            // needs registered info to know a source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Items keep array order, so indexes 0..2 are remote1..remote3.
        playlist = new Playlist.PlaylistExpander("Podcast28642/playlist_0", "P")
                .expand(files, new String[] {"one", "two", "three"}, new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to AudioCacheService gets this binder, so setFlagForFile in a test
        // changes the cache the player sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Delivers the bind callbacks before the first command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, Intent extras) {
        // The start id is always 1; these tests do not depend on it.
        service.onStartCommand(new Intent(ACTION + action, null, app, AudioService.class).putExtras(extras), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        // The playlist is set before PLAY; PLAYER_TYPE 2 must come back in the broadcast.
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2));
    }

    @Test
    public void playReachesPlayingAndBroadcastsTheTrack() {
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Intent last = states.get(states.size() - 1);
        assertEquals("Playing", last.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, last.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        AudioItem item = last.getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals(playlist.getItem(1).uri, item.uri);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
    }

    @Test
    public void pauseAndStopChangeTheState() {
        play(0);
        send("PAUSE", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY", new Intent());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("STOP", new Intent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", states.get(states.size() - 1).getStringExtra(EXTRA + "STATE"));
        // Stopped reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAtTheEndWithRepeatOffStops() {
        // Index 2 is the last track, so NEXT has nowhere to go with the playlist's default repeat
        // mode.
        play(2);
        send("NEXT", new Intent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void endOfTrackMovesOnAndRepeatAllWraps() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        // Six seconds passes the 5000 ms duration, so track 2 completes and ALL_TRACKS wraps to
        // index 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void useCachePlaysTheDownloadedCopy() {
        String uri = playlist.getItem(0).uri;
        play(0);
        // Nothing is cached yet, so the first play streams.
        assertEquals(true, service.isStreaming());
        cache.setFlagForFile(uri, true);
        // The local path needs its own media info, or the shadow player could not open the cached
        // copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        service.setUseCache(true);
        // Stopping and playing again makes the player choose its source anew with the cache on.
        send("STOP", new Intent());
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(true, service.isPlayingCachedFile());
        assertEquals(false, service.isStreaming());
    }

    @Test
    public void playOfUnknownPlaylistLoadsItThenPlays() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast28642_playlist.json");
        Intent load = Podcast28642_PlaylistManager.createLoadIntent(app, "Podcast28642_playlist.json");
        // The service holds no playlist with this id, so it must fire the load PendingIntent and
        // stay Stopped for now.
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        Intent started = null;
        // Keeps the last started service with the load action.
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (load.getAction().equals(i.getAction()))
                started = i;
        // Runs the manager's work directly; idling then delivers its result to the service.
        Robolectric.buildIntentService(Podcast28642_PlaylistManager.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playlist.id, service.getPlaylist().id);
        // The service must play the very playlist object the manager loaded, not a copy.
        assertSame(Podcast28642_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
    }
}
