/*
 * Drives the Podcast31860 list and episode activities through Robolectric, with the test standing
 * in for the Android host. Services are built directly and registered for binding, and every
 * service the code starts is handed its intent by hand. Each test opens the list by clicking the
 * matching cell in the SectionListActivity grid and waits for the playlist rows. It then acts
 * through rows, context menus, toolbar menus and the episode screen. The await helper repeats
 * service delivery and main-looper idling until a condition holds, so loading, playback and
 * downloads can finish.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Podcast31860 list and episode screens as the launcher opens them; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31860Test {
    /**
     * The first episode's audio URL, which is also the key for cache readiness, file path and
     * saved progress in AudioCacheService.
     */
    private static final String EPISODE1 = WebRoot.url("audio/p31_1.wav");

    private Application app;
    /**
     * One instance serves every bind and every start for AudioService, so assertions can read its
     * playback state directly; clearStatics destroys it after each test.
     */
    private AudioService audio;
    /**
     * Receives every AudioCacheService bind and start, so readiness, file paths and progress are
     * checked on this same object.
     */
    private AudioCacheService acs;
    /**
     * Created on the first FileDownloader start and reused after that, so later starts reach the
     * instance that already holds earlier work.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter shared by all services, so every delivered start gets a distinct, increasing
     * start id.
     */
    private int startId;
    /**
     * Holds an entry of the class simple name plus action for every started service; startedAction
     * searches it, and a test clears it when it only wants the starts made after some point.
     */
    private final List<String> started = new ArrayList<>();

    /** App statics outlive a test in the same sandbox. */
    @After
    public void clearStatics() {
        // Also called at the start of setUp, so a test never sees a playlist or cache registration
        // left over from an earlier test.
        Podcast31860_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast31860_cache.dat", null);
        // audio is null when setUp calls this before the service is built, so nothing is destroyed
        // on that call.
        if (audio != null)
            audio.onDestroy();
    }

    @Before
    public void setUp() {
        WebRoot.start();
        app = RuntimeEnvironment.getApplication();
        audio = null;
        clearStatics();
        // Every media source reports a 60000 ms duration with no preparation delay, so any URL
        // prepares and playback has a minute to advance through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each service is created once and its binder is registered, so any bindService with a
        // matching action gets this same instance.
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable("AudioCache.action.START", AudioCacheService.class, acs.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable("audio.action.START", AudioService.class, audio.onBind(null));
        // AudioService is reachable through two actions, and both map to the same binder.
        bindable("audio.action.PLAY", AudioService.class, audio.onBind(null));
    }

    /** The host hands the service to whoever binds with this action. */
    private void bindable(String action, Class<?> cls, IBinder binder) {
        // The action gets the package prefix, so "audio.action.START" becomes
        // "net.calsazo.AlHussaryMujawed.audio.action.START"; a bind intent with that action and
        // component receives the given binder.
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed." + action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The host's part: runs every service the code started, with its intent. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Takes started-service intents until none remain, so a service started while an earlier
        // intent is handled is delivered in the same call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(i.getComponent().getClassName());
            // Logged before delivery; startedAction later matches these entries by suffix, for
            // example one ending in "action.LOAD".
            started.add(cls.getSimpleName() + " " + i.getAction());
            if (cls == AudioService.class) {
                // Starts go to the instances built in setUp rather than new ones, so playlist and
                // playback state stay visible to the test.
                audio.onStartCommand(i, 0, ++startId);
            } else if (cls == AudioCacheService.class) {
                acs.onStartCommand(i, 0, ++startId);
            } else if (cls == FileDownloader.class) {
                if (downloader == null)
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.get().onStartCommand(i, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Any other IntentService is built fresh for each intent, runs its handler on this
                // thread and is then destroyed. A class that matches no branch is logged but not
                // run.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, i).create().handleIntent().destroy();
            }
        }
    }

    /**
     * Runs at most 500 rounds of service delivery and looper idling, sleeping 20 ms after each
     * unfinished round. That gives about 10 seconds of waiting plus work time, so the app's
     * background threads get real time to finish.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean())
                Thread.sleep(20);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Suffix match, so "action.LOAD" matches any logged start whose action ends that way, whatever
     * its prefix.
     */
    private boolean startedAction(String action) {
        for (String s : started)
            if (s.endsWith(action))
                return true;
        return false;
    }

    /** Opens the section from the launcher grid and waits for its list. */
    private ActivityController<Podcast31860> openList(int rows) throws Exception {
        // setup() creates, starts, resumes and shows the launcher, so the grid has child views to
        // search.
        Activity launcher = Robolectric.buildActivity(SectionListActivity.class).setup().get();
        RecyclerView grid = launcher.findViewById(R.id.section_grid);
        String title = app.getString(R.string.Podcast31860_activity_title);
        // Only cells attached as children are searched. If no title matches, no activity is
        // started and the next lines fail.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = grid.getChildAt(i).findViewById(R.id.section_title);
            if (title.contentEquals(cell.getText()))
                grid.getChildAt(i).performClick();
        }
        // The click only records the started intent. The list is built from that same intent, so
        // it sees whatever extras the launcher added.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast31860.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast31860> list = Robolectric.buildActivity(Podcast31860.class, intent).setup();
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        // Waits until the adapter exists and reports exactly the expected row count, which needs
        // the loading services to have run.
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        // Robolectric does not lay out the RecyclerView by itself; laying it out at 1080x1920
        // creates the view holders that row() looks up by position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A position with no laid-out holder gives null here and throws, so callers must use rows
        // that the layout in openList created.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row and opens the episode screen it starts. */
    private ActivityController<Podcast31860_Episode> openEpisode(Activity list, int position) {
        // The tap must start an activity whose TRACK_INDEX equals the tapped position; the default
        // of -1 makes a missing extra fail the check.
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        return Robolectric.buildActivity(Podcast31860_Episode.class, intent).setup();
    }

    private static ContextMenuBuilder contextMenu(Activity a, View view) {
        // Builds the menu the way a long press would, letting the view's context-menu listener
        // fill a fresh ContextMenuBuilder.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        view.createContextMenu(menu);
        return menu;
    }

    /**
     * Matches by group id, and for numbers above 10 also by item id. For example, 6 matches only
     * group 6, while 14 matches group 14 or item 14. Returns null when nothing matches, which
     * tests use to check that an entry is absent.
     */
    private static MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group || (group > 10 && menu.getItem(i).getItemId() == group))
                return menu.getItem(i);
        return null;
    }

    /**
     * Runs the toolbar item as if it were tapped; the result is false when the id is missing or
     * nothing handles it.
     */
    private static boolean menuAction(Activity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        return toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void repeatIndicatorCyclesOneAllAndOff() throws Exception {
        Podcast31860 list = openList(3).get();
        // A bare view carrying the indicator id stands in for the real indicator, because onClick
        // dispatches on the view's id.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Each click must move the playlist to the next mode in this array's order, ending at
            // OFF after three clicks.
            list.onClick(indicator);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void feedExpandsIntoTheListAndATapOpensTheEpisode() throws Exception {
        ActivityController<Podcast31860> list = openList(3);
        // On a first open with no saved playlist, the list is both loaded and expanded, and the
        // result is written to Podcast31860_playlist.json.
        assertTrue(startedAction("PlaylistManager.action.LOAD") && startedAction("PlaylistManager.action.EXPAND"));
        assertEquals("Episode 2", ((TextView) row(list.get(), 1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Podcast31860_playlist.json").exists());

        Podcast31860_Episode episode = openEpisode(list.get(), 1).get();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Track text is the one-based position out of the row count, so tapped position 1 in 3
        // rows gives "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Sample episode 2 of the Sample Podcast B feed.", text(episode, R.id.description_text));
        // 1:30 is not the 60000 ms that every prepared source reports, so this total is shown
        // before any player is prepared.
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
    }

    @Test
    public void restartLoadsTheSavedFeedAndRefreshSpinsUntilExpanded() throws Exception {
        ActivityController<Podcast31860> list = openList(3);
        // Pausing and stopping the list must bring the manager to SAVED before the restart is
        // tried.
        list.pause().stop();
        await(() -> Podcast31860_PlaylistManager.readStatus(list.get()) == PlaylistStatus.SAVED);
        started.clear();
        // Clearing the in-memory playlist makes the restarted activity go back to the saved file.
        Podcast31860_PlaylistManager.setCurrentPlaylist(null);
        list.restart().start().resume();
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        await(() -> startedAction("action.LOAD") && recycler.getAdapter().getItemCount() == 3);
        // With a saved playlist present, LOAD alone fills the three rows and no EXPAND is started.
        assertFalse(startedAction("action.EXPAND"));

        assertTrue(menuAction(list.get(), R.id.refresh));
        Toolbar toolbar = list.get().findViewById(R.id.toolbar);
        // While a refresh runs, its menu item holds an action view. The view is removed once the
        // refresh finishes, and EXPAND has been started by then.
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        await(() -> toolbar.getMenu().findItem(R.id.refresh).getActionView() == null);
        assertTrue(startedAction("action.EXPAND"));
    }

    @Test
    public void listMenuOpensPreferencesStopsAndSetsRepeat() throws Exception {
        Podcast31860 list = openList(3).get();
        // With nothing playing, asking for the current track only shows a toast.
        assertTrue(menuAction(list, R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(menuAction(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(menuAction(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.onContextItemSelected(entry(contextMenu(list, row(list, 0)), 14));
        // Playback must be running before stop is tried, so the later isStopped shows that the
        // stop action acted.
        await(() -> audio.isPlaying());
        assertTrue(menuAction(list, R.id.stop));
        await(() -> audio.isStopped());
    }

    @Test
    public void listContextStreamsPausesRewindsAndStops() throws Exception {
        Podcast31860 list = openList(3).get();
        ContextMenuBuilder menu = contextMenu(list, row(list, 0));
        // The header of the context menu is the row's title.
        assertEquals("Episode 1", menu.getHeaderTitle().toString());
        assertNotNull(entry(menu, 6));
        // Before playback the row offers entry 6 but not 16; once playback runs, the same lookup
        // for 16 succeeds, so the menu depends on playback state.
        assertNull(entry(menu, 16));
        list.onContextItemSelected(entry(menu, 14));
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        // No play-mode preference is set here, so playback streams, in line with the STREAM
        // default checked in PodcastPreferencesTest.
        assertTrue(audio.isStreaming());

        // Three seconds of looper time move playback forward, so the later return to position 0 is
        // a real change.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The menu is rebuilt before each action because its entries change with playback state.
        list.onContextItemSelected(entry(contextMenu(list, row(list, 0)), 16));
        await(() -> audio.isPaused());
        list.onContextItemSelected(entry(contextMenu(list, row(list, 0)), 18));
        await(() -> audio.getCurrentPosition() == 0);
        list.onContextItemSelected(entry(contextMenu(list, row(list, 0)), 17));
        await(() -> audio.isStopped());
    }

    @Test
    public void episodeStreamsSeeksPausesAndKeepsThePosition() throws Exception {
        Podcast31860 list = openList(3).get();
        ActivityController<Podcast31860_Episode> controller = openEpisode(list, 0);
        Podcast31860_Episode episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener the way a user drag would; progress 30000 ms is shown as "0:30" in
        // the current-time label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        await(() -> audio.isPaused());
        assertEquals(app.getString(R.string.status_paused), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Tearing the episode screen down stores the paused position, 30000, in the cache service
        // under the episode URL.
        controller.pause().stop().destroy();
        assertEquals(30000, acs.getProgress(EPISODE1));

        Podcast31860_Episode again = openEpisode(list, 0).get();
        // A reopened episode screen restores the stored position into its time label.
        await(() -> "0:30".equals(text(again, R.id.time_current)));
        assertTrue(menuAction(again, R.id.stop));
        await(() -> audio.isStopped());
    }

    @Test
    public void downloadFirstModeDownloadsThenPlaysTheCachedCopyWhichTheListDeletes() throws Exception {
        // commit rather than apply, so the value is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31860 list = openList(3).get();
        Podcast31860_Episode episode = openEpisode(list, 0).get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        // In DOWNLOAD mode, play waits for the download, so by the time playback starts the cache
        // is ready and the progress bar is gone.
        assertTrue(acs.isReady(EPISODE1));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        assertTrue(menuAction(episode, R.id.stop));
        await(() -> audio.isStopped());
        // The path is read before the delete so that the file's removal can be checked afterwards.
        String path = acs.getFilePath(EPISODE1);
        ContextMenuBuilder menu = contextMenu(list, row(list, 0));
        // Once the episode is cached, the row no longer offers entry 14.
        assertNull(entry(menu, 14));
        list.onContextItemSelected(entry(menu, 19));
        // Deletion counts as done only when the file is gone and the cache no longer reports the
        // URL as ready.
        await(() -> !new File(path).exists() && !acs.isReady(EPISODE1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** Saves a playlist for the manager's LOAD, as a fresh earlier session would have. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        // The titles array fills two fields of each entry. The result is saved under the name the
        // manager loads, so openList finds it and starts no EXPAND.
        Playlist p = new Playlist.PlaylistExpander("Podcast31860/podcast_playlist_4", "Saved")
                .expand(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(p).save(app, "Podcast31860_playlist.json");
    }

    @Test
    public void downloadFirstOfAPageShowsTheErrorInTheStatusLine() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // A single entry pointing at an HTML page, which download-first mode has to reject by its
        // content type.
        savePlaylist(new String[] {WebRoot.url("7.html")}, new String[] {"Page"}, new String[] {"remote"});
        Podcast31860_Episode episode = openEpisode(openList(1).get(), 0).get();
        episode.findViewById(R.id.play).performClick();
        // The status line must name the rejected type, the URL must not be marked ready, and
        // playback must remain stopped.
        await(() -> text(episode, R.id.status_text).contains("text/html"));
        assertFalse(acs.isReady(WebRoot.url("7.html")));
        assertTrue(audio.isStopped());
    }

    private Dialog trackInfo(Podcast31860 list, int position) throws Exception {
        // Entry 6 on a row shows the track info dialog, and shownInfo waits for it.
        list.onContextItemSelected(entry(contextMenu(list, row(list, position)), 6));
        return shownInfo();
    }

    private Dialog shownInfo() throws Exception {
        // The wait also requires the dialog's title view, because the dialog can be showing before
        // its content is in place.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** OK on dialog 2. The platform prepares a managed dialog on every show, Robolectric only once. */
    private static void ok(Activity a, Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.removeDialog(2);
    }

    private static int visibility(Dialog d, int id) {
        return d.findViewById(id).getVisibility();
    }

    @Test
    public void trackInfoGoesThroughTheHelpersAndRemembersAFailedStream() throws Exception {
        // The stream whose status lookup is expected to fail; the loop below checks that its URL
        // ends up in lastBadHtml.
        String dead = "http://localhost:1/stream";
        // Row order: a stream, a failing stream, a missing asset and a remote file.
        savePlaylist(new String[] {WebRoot.url("stream"), dead, "missing.wav", EPISODE1},
                new String[] {"Radio", "Dead radio", "Missing", "Remote"},
                new String[] {"stream", "stream", "asset", "remote"});
        Podcast31860 list = openList(4).get();
        assertFalse(startedAction("action.EXPAND"));

        Dialog d = trackInfo(list, 0);
        // Info for the working stream ends with the song from its status page and includes the
        // bitrate line filled with 128.
        assertTrue(((TextView) d.findViewById(R.id.title_text)).getText().toString().endsWith("Sample Stream Song"));
        assertTrue(((TextView) d.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(app.getString(R.string.metadata_bitrate, 128)));
        // A failed status page is remembered: the second lookup starts no task.
        for (int lookup = 1; lookup >= 0; lookup--) {
            ok(list, d);
            list.onContextItemSelected(entry(contextMenu(list, row(list, 1)), 6));
            // The first pass, with lookup equal to 1, expects a load task. The second pass expects
            // none, yet both show the plain title with the status block hidden.
            assertEquals(lookup == 1, list.loadTask != null);
            d = shownInfo();
            assertEquals("Dead radio", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, visibility(d, R.id.shoutcast_text));
            assertEquals(dead, list.lastBadHtml);
        }

        ok(list, d);
        d = trackInfo(list, 2);
        assertEquals("Missing", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        // A missing asset still gets its info dialog with the description shown.
        assertEquals(View.VISIBLE, visibility(d, R.id.description_text));
        ok(list, d);
        d = trackInfo(list, 3);
        assertEquals("Remote", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, visibility(d, R.id.artist_text));
        // Neither the asset nor the remote file needs a status lookup, so no load task is left
        // behind.
        assertNull(list.loadTask);
    }

    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsItsOwnPositionAndOffersDelete() throws Exception {
        Podcast31860 list = openList(3).get();
        list.onContextItemSelected(entry(contextMenu(list, row(list, 0)), 14));
        // Row 0 plays and advances before row 1 is downloaded, so the download runs beside active
        // playback.
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(audio.getCurrentPosition() > 0);
        Podcast31860_Episode episode = openEpisode(list, 1).get();
        String episode2 = WebRoot.url("audio/p31_2.wav");
        assertTrue(menuAction(episode, R.id.download));
        await(() -> acs.isReady(episode2));
        shadowOf(Looper.getMainLooper()).idle();
        // The downloaded episode has progress -1 rather than the playing episode's position, so
        // the two are kept apart.
        assertEquals(-1, acs.getProgress(episode2));

        // With the download entries switched on, the downloaded copy can be deleted from the menu.
        java.lang.reflect.Field options = Podcast31860_Episode.class.getDeclaredField("showDownloadOptions");
        // The flag is a private static field, so it is set by reflection and reset in finally,
        // keeping it from carrying into later tests in the sandbox.
        options.setAccessible(true);
        options.set(null, true);
        try {
            // Item visibility is worked out when the options menu is rebuilt, so the menu is
            // invalidated and the looper idled before the check.
            episode.supportInvalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            Toolbar toolbar = episode.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
            assertFalse(toolbar.getMenu().findItem(R.id.download).isVisible());
        } finally {
            options.set(null, false);
        }
    }
}
