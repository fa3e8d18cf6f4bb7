/*
 * These tests play the host for the Podcast28642 screens. Real AudioCacheService and AudioService
 * instances are built and handed to bindService through Robolectric's shadow. Every service intent
 * the screens start is drained from the shadow application and given to the matching instance by
 * started, run, host and await. Screens are opened from the launcher grid as a user would, and
 * each controller is kept in screens so tearDown can stop them once background tasks end. Tests
 * act through views, menus and context menus, then check the player, the cache's per-uri records
 * and the screen text. Static state, the manager's playlist and the registered cache maps, is
 * cleared around each test.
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
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The Podcast28642 list and episode screens as the launcher opens them; the test is the host of their services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28642Test {
    /**
     * The same extra prefix as every playlist manager's, so extras put on started intents are read
     * by the manager.
     */
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.";
    private static final String EPISODE2 = "http://localhost:18642/audio/p28_2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in creation order, with the launcher first and the latest screen last; tearDown pauses,
     * stops and destroys each.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> player;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter for all hosted services, so every onStartCommand gets a new, rising start id.
     */
    private int startId;

    @Before
    public void setUp() {
        WebRoot.start();
        // Done before the cache service is created, so it cannot pick up a map left in memory by
        // an earlier test.
        forgetCaches();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Every bind of the cache uses its START intent; any other bind (START or PLAY) is the player's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START",
                null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        // The player is built once and its binder is returned for every AudioService bind.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        // Each episode reports 60000 ms and no preparation delay. Playing on from 30 s therefore
        // passes the end after 31 s of idling.
        for (int i = 1; i <= 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WebRoot.url("audio/p28_" + i + ".wav")), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws InterruptedException {
        // The list's cache sync tasks end before the screens let the cache go.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 500 × 10 ms = 5 s for the AsyncTask pool to have no active and no queued
        // task. After that the screens are torn down anyway.
        for (int n = 0; n < 500 && pool.getActiveCount() + pool.getQueue().size() > 0; n++)
            Thread.sleep(10);
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        // Cleared so the next test's LOAD and EXPAND start with no playlist in memory.
        Podcast28642_PlaylistManager.setCurrentPlaylist(null);
        forgetCaches();
    }

    /** As in a new process: no cache map is held in memory from another test. */
    private static void forgetCaches() {
        // Passing null for each cache file name leaves no map registered for it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast28642_cache.dat", null);
    }

    private static void layOut(View view) {
        // An exact 480×1600 size lets the RecyclerView lay out and create its rows; before layout
        // it has no children to click.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** Taps the section's cell in the launcher and builds the list screen it starts. */
    private Podcast28642 open() {
        ActivityController<SectionListActivity> launcher = Robolectric.buildActivity(SectionListActivity.class).setup();
        screens.add(launcher);
        RecyclerView grid = (RecyclerView) launcher.get().findViewById(R.id.section_grid);
        layOut(grid);
        // The cell position is the index of Podcast28642's class name in activity_000_classes.
        // This holds only while the grid's children follow that array's order and the cell fits in
        // the laid-out height.
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast28642.class.getName());
        grid.getChildAt(cell).performClick();
        // The click only records the started Intent; build creates the screen from it.
        return build(Podcast28642.class, shadowOf(launcher.get()).getNextStartedActivity());
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Fails early if a click started a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The list screen with its feed expanded: LOAD finds no file, EXPAND fetches the feed. */
    private Podcast28642 openExpanded() throws Exception {
        Podcast28642 list = open();
        // LOAD is run and its answer delivered before EXPAND is looked for, because in the started
        // queue EXPAND follows LOAD's answer.
        run(started("action.LOAD"));
        run(started("action.EXPAND"));
        return list;
    }

    /** Taps a row: the ad stand-in lets the episode screen start. */
    private Podcast28642_Episode episode(Podcast28642 list, int row) {
        // Rows are laid out afresh on each call, and a row's index here is the episode's index in
        // the playlist.
        rows(list).getChildAt(row).performClick();
        return build(Podcast28642_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static RecyclerView rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        layOut(list);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static View spinner(Activity screen) {
        return menu(screen).findItem(R.id.refresh).getActionView();
    }

    /** The next started service intent whose action ends with suffix (earlier ones are run). */
    private Intent started(String suffix) throws Exception {
        // Each non-matching intent is run, so intents it starts join the queue and may be the one
        // returned. The matching intent is returned unrun so a test can read or change its extras
        // first. null means the queue emptied without a match, which tests use to assert nothing
        // was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; run(intent))
            if (intent.getAction() != null && intent.getAction().endsWith(suffix))
                return intent;
        return null;
    }

    /** The host's part for one started service intent, then the main looper. */
    private void run(Intent intent) throws Exception {
        host(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void host(Intent intent) throws Exception {
        // The service is chosen by the intent's component class.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (cls == AudioService.class) {
            player.get().onStartCommand(intent, 0, ++startId);
        } else if (cls == AudioCacheService.class) {
            cache.get().onStartCommand(intent, 0, ++startId);
        } else if (cls == FileDownloader.class) {
            // Created on its first start and reused, so queued downloads stay with one instance.
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class).create();
            downloader.get().onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(cls)) {
            // Any other IntentService, such as a playlist manager, gets a new instance per intent.
            // It handles the intent at once and is destroyed.
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
        }
    }

    /** Runs every started service (in order, as one host turn), then worker results, until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // Unlike started, every queued intent is hosted before the looper is idled once. Work on
        // other threads, such as downloads, gets 20 ms per round, up to 500 rounds.
        for (int n = 0; n < 500; n++) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                host(i);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // Reached only when the condition never held, so the test fails here.
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses view and picks the context entry whose group (list rows) or id (episode) is key. */
    private static void context(Activity screen, View view, int key) {
        // The key is the one built by contextMenu, so a missing entry fails with its key in the
        // message.
        MenuItem item = contextMenu(view).get(key);
        assertNotNull("no context entry " + key, item);
        // Dispatched as the framework does for a context menu choice, then the looper is idled so
        // posted work runs.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<Integer, MenuItem> contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        Map<Integer, MenuItem> items = new TreeMap<>();
        for (int i = 0; i < menu.size(); i++)
            items.put(menu.getItem(i).getGroupId() != 0 ? menu.getItem(i).getGroupId() : menu.getItem(i).getItemId(), menu.getItem(i));
        return items;
    }

    private void playMode(String mode) {
        // commit writes at once, so the screen sees the mode on the next tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    /** The user drags the episode's seek bar to ms. */
    private static void drag(Activity episode, int ms) {
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // setProgress alone reports the change as not from the user, so the listener is called
        // again with fromUser true to act as a drag.
        seekBar.setProgress(ms);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(Activity episode) {
        return text(episode, R.id.status_text);
    }

    @Test
    public void repeatIndicatorCyclesOneAllAndOff() throws Exception {
        Podcast28642 list = openExpanded();
        // onClick only needs a view with the indicator's id. Three clicks step the player through
        // ONE_TRACK, ALL_TRACKS and OFF.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            list.onClick(indicator);
            assertEquals(mode, player.get().getRepeatMode());
        }
    }

    @Test
    public void listsTheFeedRefreshesAndReloadsAfterARestart() throws Exception {
        Podcast28642 list = open();
        run(started("action.LOAD"));
        // The spinner shows while EXPAND is taken from the queue but not yet run, and it goes once
        // the answer arrives.
        Intent expand = started("action.EXPAND");
        assertNotNull(spinner(list));
        run(expand);
        assertNull(spinner(list));
        RecyclerView rows = rows(list);
        assertEquals(3, rows.getChildCount());
        assertEquals("Episode 1", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("Episode 3", text(rows.getChildAt(2), R.id.row_title));

        // A refresh whose feed cannot be fetched stops the spinner and keeps the list.
        menu(list).performIdentifierAction(R.id.refresh, 0);
        expand = started("action.EXPAND");
        assertNotNull(spinner(list));
        // The FILES extra is replaced by the descriptions array, so the entries given as files are
        // description texts and the refresh gets no feed. The three rows stay.
        run(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28642_track_descriptions));
        assertNull(spinner(list));
        assertEquals(3, rows(list).getChildCount());

        // The list screen is the latest controller. Stopping it starts SAVE, and restarting it
        // starts LOAD.
        ActivityController<?> screen = screens.get(screens.size() - 1);
        screen.pause().stop();
        run(started("action.SAVE"));
        // Cleared so the rows after the restart can only come from the saved file.
        Podcast28642_PlaylistManager.setCurrentPlaylist(null);
        screen.restart().resume();
        run(started("action.LOAD"));
        // The file was just saved and is fresh, so no EXPAND follows the LOAD.
        assertNull(started("action.EXPAND"));
        assertEquals(3, rows(list).getChildCount());
    }

    @Test
    public void episodeShowsAndStreamsPausesSeeksKeepsThePositionAndFollowsTheNextTrack() throws Exception {
        // Row 1 is the second of three episodes, and its 750 s duration shows as "12:30".
        Podcast28642_Episode episode = episode(openExpanded(), 1);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2020"));
        assertEquals("Sample episode 2 of the Sample Podcast A feed.", text(episode, R.id.description_text));
        assertEquals("12:30", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        Intent play = started("audio.action.PLAY");
        // The track index in PLAY is the row that was tapped.
        assertEquals(1, play.getIntExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", -1));
        run(play);
        // In the default play mode the player streams rather than playing a cached file.
        assertTrue(player.get().isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(episode.getString(R.string.status_playing), status(episode));

        drag(episode, 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        run(started("audio.action.PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        assertEquals(30000, player.get().getCurrentPosition());
        // The pause stores the position per uri in the cache as well as in the player.
        assertEquals(30000, cache.get().getProgress(EPISODE2));
        assertEquals(episode.getString(R.string.status_paused), status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Playing on to the end of the track moves the service and the screen to episode 3.
        episode.findViewById(R.id.play).performClick();
        play = started("audio.action.PLAY");
        // Playing again after the pause resumes from the stored 30000 ms.
        assertEquals(30000, play.getIntExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", -1));
        run(play);
        // From 30000 ms in a 60000 ms track, 31 s of idling passes the end, so the player moves to
        // index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, player.get().currentTrackIndex);
        assertEquals("Episode 3", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void downloadFirstPlaysTheDownloadedCopyThenDeletesIt() throws Exception {
        // In DOWNLOAD mode the play tap starts a download instead of a stream.
        playMode("DOWNLOAD");
        Podcast28642_Episode episode = episode(openExpanded(), 1);
        episode.findViewById(R.id.play).performClick();
        String path = cache.get().getFilePath(EPISODE2);
        // The local copy gets its own media info so the player can prepare it once the download
        // ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        await(() -> player.get().isPlayingCachedFile());
        assertEquals(1, player.get().currentTrackIndex);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The progress maximum is scaleBytes of the served file's length under stubs/webroot, read
        // relative to the working directory.
        assertEquals(TimeFormatter.scaleBytes(new File("stubs/webroot/audio/p28_2.wav").length()), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());

        // The entry keyed 19 deletes the downloaded copy, as the awaited toast, the missing file
        // and the status show.
        context(episode, episode.findViewById(R.id.buttons), 19);
        await(() -> episode.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(path).exists());
        assertEquals(episode.getString(R.string.status_deleted), status(episode));
    }

    @Test
    public void episodeReportsAFailedDownloadACancelAndMissingStorage() throws Exception {
        playMode("DOWNLOAD");
        Podcast28642 list = openExpanded();
        // An enclosure that answers with a page instead of audio.
        Podcast28642_PlaylistManager.getCurrentPlaylist().getItem(0).uri = WebRoot.url("7.html");
        // The uri is changed on the playlist object in memory before the episode screen is built,
        // so the screen and the download both use it.
        Podcast28642_Episode episode = episode(list, 0);
        episode.findViewById(R.id.play).performClick();
        await(() -> cache.get().getStatus(WebRoot.url("7.html")) == CacheItem.CacheState.ERROR);
        // The status text names the content type that was served in place of audio, and the player
        // stays stopped.
        assertTrue(status(episode), status(episode).contains("text/html"));
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());

        // Cancelled while still queued: the downloader drops it.
        episode = episode(list, 1);
        episode.findViewById(R.id.play).performClick();
        context(episode, episode.findViewById(R.id.buttons), 13);
        await(() -> cache.get().getStatus(EPISODE2) == CacheItem.CacheState.CANCELLED);
        assertEquals(episode.getString(R.string.status_cancelled), status(episode));
        // No partial file is left for the cancelled download.
        assertFalse(new File(cache.get().getFilePath(EPISODE2)).exists());

        episode = episode(list, 2);
        // Replacing the cache directory with a plain file of the same name leaves downloads
        // nowhere to go.
        File dir = new File(cache.get().getDirectory());
        for (File f : dir.listFiles())
            f.delete();
        // delete only removes an empty directory, hence the loop that clears it first.
        assertTrue(dir.delete() && dir.createNewFile());
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // No FileDownloader start is made; started runs whatever else was queued and returns null.
        assertNull(started("FileDownloader"));
    }

    @Test
    public void listContextStreamsPausesRewindsStopsDeletesAndShowsTrackInfo() throws Exception {
        Podcast28642 list = openExpanded();
        // Before anything plays or downloads, row 0 offers only keys 6 and 14. After a download,
        // row 2 offers 6, 15 and 19.
        assertEquals(Arrays.asList(6, 14), new ArrayList<>(contextMenu(rows(list).getChildAt(0)).keySet()));

        context(list, rows(list).getChildAt(0), 14);
        run(started("audio.action.PLAY"));
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        assertEquals(0, player.get().currentTrackIndex);
        // Five seconds of playback give a nonzero position, so the later drop to 0 shows the
        // rewind acted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        context(list, rows(list).getChildAt(0), 16);
        run(started("audio.action.PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        context(list, rows(list).getChildAt(0), 18);
        // This entry acts without any service start: the position is 0 right after it.
        assertEquals(0, player.get().getCurrentPosition());
        context(list, rows(list).getChildAt(0), 17);
        run(started("audio.action.STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());

        context(list, rows(list).getChildAt(2), 6);
        // Idles the looper every 20 ms for up to 15 s until the newest dialog is an AlertDialog.
        for (long end = System.currentTimeMillis() + 15000; !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode 3", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Sample episode 3 of the Sample Podcast A feed.", text(info.findViewById(R.id.scrollview), R.id.description_text));

        String uri = "http://localhost:18642/audio/p28_3.wav";
        // The download is started on the cache directly, then awaited until the cache reports the
        // file ready.
        assertTrue(cache.get().downloadFile(uri, false));
        await(() -> cache.get().isReady(uri));
        assertEquals(Arrays.asList(6, 15, 19), new ArrayList<>(contextMenu(rows(list).getChildAt(2)).keySet()));
        context(list, rows(list).getChildAt(2), 19);
        await(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.get().isReady(uri));
    }

    @Test
    public void menusOpenPreferencesGoToTheCurrentTrackRepeatRewindAndStop() throws Exception {
        Podcast28642 list = openExpanded();
        Menu menu = menu(list);
        assertNull(menu.findItem(R.id.share));
        menu.performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The repeat menu sets the mode on the bound player with no service start.
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        context(list, rows(list).getChildAt(1), 14);
        run(started("audio.action.PLAY"));
        // The options menu is rebuilt so the go-to-current-track item reflects the playback just
        // started.
        list.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(list).findItem(R.id.goto_current_track).isVisible());
        menu(list).performIdentifierAction(R.id.goto_current_track, 0);
        Podcast28642_Episode episode = build(Podcast28642_Episode.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Episode 2", text(episode, R.id.title_text));

        // Showing another episode, the episode menu goes back to the playing one (as a new intent).
        screens.get(screens.size() - 1).newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(episode, R.id.title_text));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
        menu(episode).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        drag(episode, 20000);
        // A drag seeks the bound player directly, without a started intent.
        assertEquals(20000, player.get().getCurrentPosition());
        menu(episode).performIdentifierAction(R.id.rewind, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind sets both the player's position and the cache's stored progress for the episode
        // to 0.
        assertEquals(0, player.get().getCurrentPosition());
        assertEquals(0, cache.get().getProgress(EPISODE2));
        menu(episode).performIdentifierAction(R.id.stop, 0);
        run(started("audio.action.STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        episode.findViewById(R.id.play).performClick();
        run(started("audio.action.PLAY"));
        // The list's stop menu stops playback started from the episode screen, since both screens
        // use the same player.
        menu(list).performIdentifierAction(R.id.stop, 0);
        run(started("audio.action.STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        menu(episode).performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsItsOwnPositionAndOffersDelete() throws Exception {
        Podcast28642 list = openExpanded();
        context(list, rows(list).getChildAt(0), 14);
        run(started("audio.action.PLAY"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Episode 1 has been playing, so it has a position of its own.
        assertTrue(player.get().getCurrentPosition() > 0);
        Podcast28642_Episode episode = episode(list, 1);
        menu(episode).performIdentifierAction(R.id.download, 0);
        await(() -> cache.get().isReady(EPISODE2));
        shadowOf(Looper.getMainLooper()).idle();
        // The downloaded episode's stored progress stays -1 instead of taking the position of the
        // episode that is playing.
        assertEquals(-1, cache.get().getProgress(EPISODE2));

        // With the download entries switched on, the downloaded copy can be deleted from the menu.
        java.lang.reflect.Field enabled = Podcast28642_Episode.class.getDeclaredField("downloadEnabled");
        // The field is private and static, so it is opened by reflection and set with a null
        // receiver. finally restores false, because static state outlives the test.
        enabled.setAccessible(true);
        enabled.set(null, true);
        try {
            episode.supportInvalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(menu(episode).findItem(R.id.delete).isVisible());
            assertFalse(menu(episode).findItem(R.id.download).isVisible());
        } finally {
            enabled.set(null, false);
        }
    }
}
