package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.";
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.";
    private static final String FILE = "Podcast28642_playlist.json";
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent as the host does: on a new manager's worker, then the main looper. */
    private Intent handle(Intent intent) {
        received.clear();
        Robolectric.buildIntentService(Podcast28642_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.size() > 0);
        return received.get(0);
    }

    private Intent load() {
        return handle(new Intent(PREFIX + "action.LOAD", null, context, Podcast28642_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
    }

    @Test
    public void loadOfMissingFileAnswersNotLoaded() {
        Intent answer = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        WebRoot.start();
        Podcast28642_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast28642/playlist_0", "P").build());
        Intent answer = handle(new Intent(PREFIX + "action.EXPAND", null, context, Podcast28642_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28642_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28642_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28642_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28642_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast28642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Podcast28642_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.size() > 1);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(0).type);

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
        old.expandedTime = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(old).save(context, FILE);
        Intent answer = load();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
    }
}
