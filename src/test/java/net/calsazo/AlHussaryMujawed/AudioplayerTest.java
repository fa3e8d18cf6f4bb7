/*
 * Robolectric tests that open three audio screens through the SectionListActivity launcher grid
 * and check their lists, playback, playlist expansion, saving and loading, and the track info
 * dialog. setUp creates the cache and player services and registers their binders, so binds made
 * by the screens reach them. Started services only queue intents; the test pulls them with
 * started() and runs playlist managers with runManager() and player commands with runPlayer().
 * Because started() drops every intent before the match, each test must pull intents in the order
 * they were queued. tearDown closes every launcher and screen, then the services.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three audio screens as the launcher opens them; the test is the host of their services. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Launchers and screens in opening order; tearDown closes each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> player;

    @Before
    public void setUp() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bind to AudioCacheService returns this binder; the same is done for AudioService
        // below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent()));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        player.destroy();
        cache.destroy();
    }

    /** Taps the screen's cell in the launcher and builds the activity it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> cls) {
        ActivityController<SectionListActivity> launcher = Robolectric.buildActivity(SectionListActivity.class).setup();
        screens.add(launcher);
        RecyclerView grid = (RecyclerView) launcher.get().findViewById(R.id.section_grid);
        // A RecyclerView has no child views until it is measured and laid out.
        layOut(grid);
        // The grid child at this index must be the class's cell, so cells follow the array order
        // and must all fit in the 480x1600 area.
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(cls.getName());
        grid.getChildAt(cell).performClick();
        // Built from the intent the launcher started, so the screen gets the launcher's extras.
        ActivityController<T> screen = Robolectric.buildActivity(cls, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        screens.add(screen);
        return screen.get();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Laid out first so getChildCount and getChildAt see the rows.
        layOut(list);
        return list;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // EXACTLY 480x1600 makes every layout pass give the same rows.
        view.layout(0, 0, 480, 1600);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The next started service intent whose action ends with suffix (earlier ones are dropped). */
    private Intent started(String suffix) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getAction() != null && intent.getAction().endsWith(suffix))
                return intent;
        return null;
    }

    /** Runs a playlist manager intent as the host would, then delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private void runManager(Intent intent) throws Exception {
        // The intent must name a component; its class is taken to be an IntentService.
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // Handles the one intent synchronously; idling then delivers the manager's broadcasts to
        // the screen.
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An expandable screen: LOAD finds no file, EXPAND fetches the feed. */
    private void expand() throws Exception {
        runManager(started("action.LOAD"));
        runManager(started("action.EXPAND"));
    }

    private void runPlayer(Intent intent) {
        // Passes the intent to AudioService.onStartCommand with start id 1.
        player.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(Activity screen) {
        // The screens' menu items live on the toolbar.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void listsPlaysTheTappedTrackAndStops() {
        // Only media info is registered here; no server is started for this test.
        String remote = "http://localhost:18642/audio/remote2.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1586549658_b1694a989d screen = open(Audioplayer_1586549658_b1694a989d.class);
        RecyclerView list = list(screen);
        // Three rows; row 1 is "Track 2" and becomes TRACK_INDEX 1 when tapped.
        assertEquals(3, list.getChildCount());
        assertEquals("Track 2", text(list.getChildAt(1), R.id.row_title));
        // Refresh stays hidden on this screen.
        assertFalse(menu(screen).findItem(R.id.refresh).isVisible());

        list.getChildAt(1).performClick();
        Intent play = started("action.PLAY");
        assertEquals(1, play.getIntExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", -1));
        runPlayer(play);
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        assertEquals(remote, player.get().getCurrentItem().uri);

        // The stop item queues a STOP command, which runPlayer then runs.
        menu(screen).performIdentifierAction(R.id.stop, 0);
        runPlayer(started("action.STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
    }

    @Test
    public void expandsTheFeedRefreshesAndLoadsTheSavedPlaylist() throws Exception {
        WebRoot.start();
        Audioplayer_1586549740_b1525c074c screen = open(Audioplayer_1586549740_b1525c074c.class);
        runManager(started("action.LOAD"));
        Intent expand = started("action.EXPAND");
        // While EXPAND is pending, refresh shows an action view; it is removed once the manager
        // has run.
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        runManager(expand);
        assertNull(refresh.getActionView());
        RecyclerView list = list(screen);
        // Six rows, from "Track 1" down to "Episode 3".
        assertEquals(6, list.getChildCount());
        assertEquals("Track 1", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Episode 3", text(list.getChildAt(5), R.id.row_title));

        // Refresh queues a new EXPAND and shows its action view again; the earlier intent is run
        // in its place.
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(started("action.EXPAND"));
        assertNotNull(refresh.getActionView());
        runManager(expand);

        // Closing the screen queues SAVE; after it runs, a reopened screen's LOAD finds the file
        // and queues no EXPAND, yet shows the same six rows.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        runManager(started("action.SAVE"));
        Audioplayer_1586549740_b1525c074c again = open(Audioplayer_1586549740_b1525c074c.class);
        runManager(started("action.LOAD"));
        assertNull(started("action.EXPAND"));
        assertEquals(6, list(again).getChildCount());
    }

    /** Opens the row's context menu, picks track info and waits for dialog 2. */
    private static View trackInfo(Activity screen, int row) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the menu itself, and exactly one item (track info) is expected.
        list(screen).getChildAt(row).createContextMenu(menu);
        assertEquals(1, menu.size());
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        // Polls for up to 15 s, idling the main looper and sleeping 20 ms between tries.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // Dismissing it means the next call won't take this same dialog as its answer.
                dialog.dismiss();
                return dialog.findViewById(R.id.scrollview);
            }
        }
        throw new AssertionError("no track info");
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteTrackAndAStream() throws Exception {
        WebRoot.start();
        // The third row of both screens must show this stream title.
        String stream = "Track 3\n\nSample Stream Song";
        // Metadata registered for remote3.wav; row 1 of the first screen must show these values.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18642/audio/remote3.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18642/audio/remote3.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Audioplayer_1586549706_290c5c6a37 s06 = open(Audioplayer_1586549706_290c5c6a37.class);
        View info = trackInfo(s06, 0);
        // Row 0 has no title, so the no-title text is shown and the artist line is hidden.
        assertEquals(s06.getString(R.string.track_has_no_title), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info = trackInfo(s06, 1);
        assertEquals("Tagged", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        info = trackInfo(s06, 2);
        assertEquals(stream, text(info, R.id.title_text));
        // The stream line must include "128".
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));

        Audioplayer_1586549740_b1525c074c s40 = open(Audioplayer_1586549740_b1525c074c.class);
        expand();
        // The expanded screen shows the feed's title for row 0 and its description for row 1.
        assertEquals("Track 1", text(trackInfo(s40, 0), R.id.title_text));
        assertEquals("Sample remote entry 2", text(trackInfo(s40, 1), R.id.description_text));
        assertEquals(stream, text(trackInfo(s40, 2), R.id.title_text));
    }

    @Test
    public void reportsAMissingTrackAFailedStreamAndAMissingPlayer() throws Exception {
        WebRoot.start();
        Audioplayer_1586549706_290c5c6a37 s06 = open(Audioplayer_1586549706_290c5c6a37.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(s06);
        // A hand-made item with the track info title, created by no row; the screen must answer
        // with the error toast.
        menu.add(6, 7, 0, R.string.audio_context_menu_track_info);
        s06.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s06.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        Audioplayer_1586549740_b1525c074c s40 = open(Audioplayer_1586549740_b1525c074c.class);
        expand();
        // With failedUrl set to the stream, row 2 falls back to "Track 3" and hides the stream
        // line.
        s40.failedUrl = "http://localhost:18642/stream";
        View info = trackInfo(s40, 2);
        assertEquals("Track 3", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Binds to AudioService now fail, so tapping a row must queue no PLAY and show the start
        // error toast.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audioplayer_1586549658_b1694a989d s58 = open(Audioplayer_1586549658_b1694a989d.class);
        list(s58).getChildAt(0).performClick();
        assertNull(started("action.PLAY"));
        assertEquals(s58.getString(R.string.error_unable_to_start_audio_service), ShadowToast.getTextOfLatestToast());
    }
}
