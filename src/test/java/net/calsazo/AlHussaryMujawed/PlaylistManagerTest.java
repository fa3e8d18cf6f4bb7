/*
 * These tests drive each screen's playlist manager IntentService directly, without any activity.
 * setUp registers one local broadcast receiver for every screen's answer actions. handle runs
 * onHandleIntent, drains the main looper and returns the first answer collected. prefix maps a
 * screen name to its manager's action prefix and manager maps it to its class, so the same checks
 * can loop over SCREENS. Each manager keeps its current playlist in static state, reached by
 * reflection through current. Tests set it before EXPAND and clear it before LOAD so the answer
 * must come from the saved file.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PREFIX is what prefix("Podcast28642") returns. EXTRA has no screen part, so the same extra
     * keys are built for every manager.
     */
    private static final String PREFIX = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.";
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.";
    private static final String FILE = "Podcast28642_playlist.json";
    /**
     * Each name must match a class named <screen>_PlaylistManager and the resource arrays
     * <screen>_track_files, _titles, _descriptions and _types. A name added here takes part in
     * every looping test.
     */
    private static final String[] SCREENS = {"Audio318444", "Audioplayer_1586549658_b1694a989d",
            "Audioplayer_1586549706_290c5c6a37", "Audioplayer_1586549740_b1525c074c", "Podcast28642", "Podcast31860"};
    /**
     * Filled on the main looper as LocalBroadcastManager delivers, so the list keeps broadcast
     * order. handle clears it before each run.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // 6 screens times 5 answers gives 30 actions in one filter, so a single receiver catches
        // every manager's broadcasts.
        for (String screen : SCREENS)
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix(screen) + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static String prefix(String screen) {
        return "net.calsazo.AlHussaryMujawed." + screen + ".PlaylistManager.";
    }

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        // For "Podcast28642" the prefix is
        // "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.". Replacing
        // ".PlaylistManager." (trailing dot included) gives
        // "net.calsazo.AlHussaryMujawed.Podcast28642_PlaylistManager".
        return Class.forName(prefix(screen).replace(".PlaylistManager.", "_PlaylistManager")).asSubclass(IntentService.class);
    }

    /** Sets (when one is given) or gets the manager's playlist in memory. */
    private static Playlist current(String screen, Playlist... set) throws Exception {
        // Both methods are invoked with a null receiver, so they must be static. getDeclaredMethod
        // finds them only when the manager class itself declares them.
        if (set.length > 0)
            return (Playlist) manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, set[0]);
        return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private Intent expandIntent(String screen) throws Exception {
        Intent intent = new Intent(prefix(screen) + "action.EXPAND", null, context, manager(screen));
        // Each part becomes the extra <EXTRA><part>_RES_ID. Its value is the id of the array
        // "<screen>_track_" plus the lowercased part with "track_" removed. TRACK_TYPES becomes
        // "track_types", then "types", giving "<screen>_track_types". getIdentifier yields 0 when
        // no such array exists.
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            intent.putExtra(EXTRA + part + "_RES_ID", context.getResources().getIdentifier(
                    screen + "_track_" + part.toLowerCase().replace("track_", ""), "array", context.getPackageName()));
        return intent;
    }

    /** Runs one intent as the host does: on a new manager's worker, then the main looper. */
    private Intent handle(Intent intent) throws Exception {
        // The component is the class passed to the Intent constructor, so every intent given here
        // must name its manager explicitly.
        Class<? extends IntentService> manager = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // A fresh service instance per call, so no state of an earlier instance is reused.
        return handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
    }

    private Intent handle(IntentService manager, Intent intent) throws Exception {
        // Cleared first so that index 0 is this intent's first answer and later indexes are its
        // further answers.
        received.clear();
        // onHandleIntent runs on the calling test thread. The class of the instance must declare
        // it, and any exception it throws arrives wrapped by reflection.
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so received stays empty until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Every handled intent must produce at least one broadcast, or the test fails here.
        assertTrue(received.size() > 0);
        return received.get(0);
    }

    private Intent load() throws Exception {
        return handle(new Intent(PREFIX + "action.LOAD", null, context, Podcast28642_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
    }

    @Test
    public void loadOfMissingFileAnswersNotLoaded() throws Exception {
        // Relies on FILE not existing at the start of this test, so LOAD answers NOT_FOUND.
        Intent answer = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
        WebRoot.start();
        // The manager expands the playlist it holds in memory, so an unexpanded one with id
        // "Podcast28642/playlist_0" is put there first.
        Podcast28642_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast28642/playlist_0", "P").build());
        // SAVE_AFTER_EXPANDING makes the manager broadcast a second answer, PLAYLIST_SAVED, after
        // PLAYLIST_EXPANDED. It is read from received.get(1) below.
        Intent answer = handle(expandIntent("Podcast28642").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // The recorded status goes from SAVED after the save to FRESH after the following load of
        // the same file.
        assertEquals(PlaylistStatus.SAVED, Podcast28642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Podcast28642_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.size() > 1);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(0).type);

        // Cleared so that the LOAD below can only fill the playlist from the file just saved.
        Podcast28642_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
        Playlist loaded = Podcast28642_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertTrue(loaded.hasSameItems(expanded));
        assertEquals(PlaylistStatus.FRESH, Podcast28642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void tooOldFileAnswersStale() throws Exception {
        Playlist old = new Playlist.PlaylistExpander("Podcast28642/playlist_0", "P")
                .expand(new String[] {WebRoot.url("audio/p28_1.wav")}, new String[] {"t"}, new String[] {"d"}, new String[] {"remote"})
                .build();
        // Two days is 2 × 86,400,000 ms. The STALE answer shows the manager's maximum age is under
        // that. The time is set on the object, since the stored expansion time is what gets
        // compared.
        old.expandedTime = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(old).save(context, FILE);
        Intent answer = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileEndsTheLoadAsError() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The bytes are not JSON, so every manager's read must
        // fail.
        try (java.io.OutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // The screen name is passed as the assertion message so a failure shows which manager
        // answered wrongly.
        for (String screen : SCREENS) {
            Intent answer = handle(new Intent(prefix(screen) + "action.LOAD", null, context, manager(screen))
                    .putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
            assertEquals(screen, "ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() throws Exception {
        for (String screen : SCREENS) {
            // An unexpanded playlist is put in memory so EXPAND has something to work on.
            current(screen, new Playlist.PlaylistExpander(screen + "/playlist_0", "P").build());
            // One instance is kept because CANCEL reaches it through onStartCommand, and the
            // EXPAND that follows must run on that same instance.
            IntentService manager = Robolectric.buildIntentService(manager(screen)).create().get();
            manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
            Intent answer = handle(manager, expandIntent(screen));
            // Exactly one broadcast: the cancelled answer, with no EXPANDED or other answer after
            // it.
            assertEquals(screen, 1, received.size());
            assertEquals(screen, "CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingPlay() throws Exception {
        WebRoot.start();
        // Every MediaPlayer source reports a 5000 ms duration and no preparation delay, so the
        // player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Binding to AudioCacheService returns a real cache binder, so the player can bind to it
        // while handling PLAY.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context,
                AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // One player serves all screens in turn, so each PLAY must switch it to that screen's
        // playlist.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (String screen : SCREENS) {
            Playlist unexpanded = new Playlist.PlaylistExpander(screen + "/playlist_0", "P").build();
            current(screen, unexpanded);
            // PLAY names only the id of a playlist that is not yet expanded. After EXPAND the
            // player must hold the very object now in the manager, which assertSame checks.
            player.get().onStartCommand(new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY")
                    .putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_ID", unexpanded.id), 0, 1);
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_EXPANDED", handle(expandIntent(screen)).getAction());
            assertTrue(screen, current(screen).size() > 0);
            assertSame(screen, current(screen), player.get().getPlaylist());
        }
        player.destroy();
    }
}
