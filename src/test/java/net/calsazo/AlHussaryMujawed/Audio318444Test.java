/*
 * Robolectric tests that open the Audio318444 screen from the launcher and drive it the way a user
 * would, checking the list, playback, menus, dialogs, ringtone permissions and download badges.
 * setUp creates the real AudioService and AudioCacheService and registers their binders, because
 * the screen can only bind to services registered beforehand. open() taps the launcher cell and
 * starts the screen. settle() then plays the host: it runs every service the code started and
 * idles the main looper until a condition holds. The row, menu and play helpers read or press
 * views on the current activity, so they need open() first. managerRuns keeps the playlist
 * manager's actions in order for the whole test.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Audio318444 screen as the launcher opens it; the test plays the host for its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio318444Test {
    /**
     * URL of the feed entry shown as Track 3; the share text and the cache checks below are keyed
     * by it.
     */
    private static final String REMOTE = WebRoot.url("audio/remote1.wav");

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Services of any other class are built on their first start and reused, so later starts reach
     * the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> others = new HashMap<>();
    /**
     * Each entry is the action after its last dot: an action ending in ".EXPAND", started while
     * the refresh item shows an action view, is recorded as "EXPAND+spinner".
     */
    private final List<String> managerRuns = new ArrayList<>(); // the manager's actions, "+spinner" if it ran meanwhile
    private ActivityController<Audio318444> screen;
    private Audio318444 activity;

    @Before
    public void setUp() {
        // Started before anything is built, so fetches made during open() already have a server to
        // reach.
        WebRoot.start();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 65000 ms duration and no preparation delay; the playback
        // test reads that duration as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Code that checks external storage sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services exist before the screen opens, so its binds find the binders registered by
        // bindable().
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(cache.get(), "net.calsazo.AlHussaryMujawed.AudioCache.action.START");
        audio = Robolectric.buildService(AudioService.class).create();
        bindable(audio.get(), "net.calsazo.AlHussaryMujawed.audio.action.START");
    }

    /** Robolectric hands a connection only a binder registered for its intent in advance. */
    private void bindable(Service service, String action) {
        // The intent pairs the action with the service class; a bind made with a matching intent
        // gets this service's own binder.
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Opens the screen with a tap on its launcher cell and runs what it starts until all is quiet. */
    private void open() throws Exception {
        // setup() takes the launcher through create, start and resume, so the grid has laid out
        // its cells.
        Activity launcher = Robolectric.buildActivity(SectionListActivity.class).setup().get();
        RecyclerView grid = launcher.findViewById(R.id.section_grid);
        // Every cell titled "Audio" is clicked; if there is none, no activity is started and the
        // next line fails on a null intent.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if ("Audio".equals(((TextView) cell.findViewById(R.id.section_title)).getText().toString()))
                cell.performClick();
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio318444.class.getName(), intent.getComponent().getClassName());
        // The launcher's intent is handed to the screen, so it starts with the same extras a real
        // launch gives it.
        screen = Robolectric.buildActivity(Audio318444.class, intent).setup();
        activity = screen.get();
        // Waits until no started service is left unhandled.
        settle(() -> shadowOf(app).peekNextStartedService() == null);
    }

    /** The host's part: runs the services the code started and idles the main looper until done. */
    @SuppressWarnings("unchecked")
    private void settle(BooleanSupplier done) throws Exception {
        // At most 500 rounds with a 20 ms sleep each, about ten seconds, before the test fails.
        for (int n = 0; n < 500; n++) {
            // The loop drains the queue, including starts queued by services handled earlier in
            // this same round.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // Only explicit intents work here; an intent without a component would throw.
                Class<?> cls = Class.forName(i.getComponent().getClassName());
                // The manager's action is recorded before it runs, so "+spinner" shows whether the
                // refresh item was spinning when it was asked. The intent then falls through to
                // the branches below.
                if (cls == Audio318444_PlaylistManager.class)
                    managerRuns.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                            + (refresh() != null && refresh().getActionView() != null ? "+spinner" : ""));
                // The bound instances also get the start commands, so binding and starting reach
                // one object.
                if (cls == AudioService.class)
                    audio.get().onStartCommand(i, 0, 1);
                else if (cls == AudioCacheService.class)
                    cache.get().onStartCommand(i, 0, 1);
                else if (IntentService.class.isAssignableFrom(cls))
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, i).create().handleIntent().destroy();
                else
                    others.computeIfAbsent(cls, c -> Robolectric.buildService((Class<? extends Service>) c).create()).get().onStartCommand(i, 0, 1);
            }
            // Idling runs posted callbacks, which may start more services; those are drained in
            // the next round.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // The sleep gives work on other threads time to finish before the condition is checked
            // again.
            Thread.sleep(20);
        }
        fail("not settled");
    }

    /** The row at position, scrolled into view by the layout pass a frame would run. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // scrollToPosition only records the target; the measure and layout below, at the list's
        // current size, bind the row. Without them, findViewByPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getLayoutManager().findViewByPosition(position);
    }

    private int count() {
        // Throws if the list has no adapter; the test without a playlist checks the adapter
        // directly.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private MenuItem refresh() {
        // Returns null until the toolbar menu has been inflated; settle() checks for that before
        // reading the action view.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // The row fills the builder through its context menu listener, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item with that exact title, or null; tests use null to show that an entry
     * is hidden.
     */
    private MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        return null;
    }

    private void choose(int position, String title) throws Exception {
        MenuItem item = item(contextMenu(position), title);
        assertNotNull(title, item);
        // Delivered through onMenuItemSelected with the context menu feature, the path the
        // framework takes for a context menu choice.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        // A condition that is always true makes settle() run one round: drain the started
        // services, then idle the looper once.
        settle(() -> true);
    }

    private void menu(int id) throws Exception {
        // The menu is invalidated and settled first, so the items reflect the current state before
        // one is performed.
        activity.supportInvalidateOptionsMenu();
        settle(() -> true);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle(() -> true);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Returns only once the service plays the tapped position.
        settle(() -> audio.get().isPlaying() && audio.get().currentTrackIndex == position);
    }

    @Test
    public void launcherOpensTheListWithControlsAndTitle() throws Exception {
        open();
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        // The home-as-up flag shows that the toolbar offers navigation back up.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(7, count()); // four tracks and the feed's three episodes
        assertEquals("Track 3", text(row(2), R.id.row_title));
        assertEquals("Sample remote entry 3", text(row(2), R.id.row_subtitle));
        assertEquals("No track", text(activity.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // The service holds the screen's first playlist once the screen has opened.
        assertEquals("Audio318444/playlist_0", audio.get().getPlaylist().id);
    }

    @Test
    public void feedIsExpandedAndSavedThenLoadedWithinADayAndRefreshed() throws Exception {
        open(); // no saved playlist: LOAD answers NOT_LOADED, the screen asks for EXPAND and spins meanwhile
        assertEquals("[LOAD, EXPAND+spinner]", managerRuns.toString());
        assertNull(refresh().getActionView());
        assertEquals(7, count());
        assertEquals("Episode 1", text(row(4), R.id.row_title));
        // The saved status is stored where the static readStatus can read it without a manager
        // instance.
        assertEquals(PlaylistStatus.SAVED, Audio318444_PlaylistManager.readStatus(activity));

        // The stop step records SAVE as the third run, after LOAD and EXPAND.
        screen.pause().stop().destroy();
        settle(() -> true);
        assertEquals("SAVE", managerRuns.get(2)); // saved on stop
        managerRuns.clear();
        open(); // a day has not passed: the saved file is loaded, nothing is fetched
        assertEquals("[LOAD, SAVE]", managerRuns.toString());
        assertEquals(7, count());
        assertEquals("Episode 3", text(row(6), R.id.row_title));

        // managerRuns was not cleared, so the refresh's EXPAND is appended after the runs of the
        // second open.
        menu(R.id.refresh);
        assertEquals("[LOAD, SAVE, EXPAND+spinner]", managerRuns.toString());
        assertNull(refresh().getActionView());
        assertEquals(7, count());
    }

    @Test
    public void tapPlaysWithLiveTimeSeekAndBlink() throws Exception {
        open();
        play(1);
        assertEquals("Track 2", text(activity.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("1:05", text(activity.findViewById(R.id.music_controls), R.id.time_total)); // ms shown as m:ss
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // idleFor advances the looper clock by two seconds, so the periodic update shows two
        // seconds played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(activity.findViewById(R.id.music_controls), R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as when a drag reaches 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle(() -> audio.get().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(activity.findViewById(R.id.music_controls), R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        settle(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void buttonsMoveThroughTracksAndSetModesWithToasts() throws Exception {
        open();
        play(0);
        activity.findViewById(R.id.next).performClick();
        settle(() -> audio.get().isPlaying() && audio.get().currentTrackIndex == 1);
        activity.findViewById(R.id.prev).performClick();
        settle(() -> audio.get().isPlaying() && audio.get().currentTrackIndex == 0);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.get().getPlayOrder());
        // Repeat presses move from off to one track and then to all tracks, each with its own
        // toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        activity.findViewById(R.id.play).performClick(); // still playing: the same track goes on
        settle(() -> audio.get().isPlaying() && audio.get().currentTrackIndex == 0);
    }

    @Test
    public void optionsMenuSharesStopsAndChecksTheModes() throws Exception {
        open();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Asking for the current track before anything plays gives only a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        play(2);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // Invalidated again so the checked states are read back from the service's new modes.
        activity.supportInvalidateOptionsMenu();
        settle(() -> true);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        menu(R.id.stop);
        settle(() -> audio.get().isStopped());
        // After stop the title is empty, not the "No track" shown before anything played.
        assertEquals("", text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each lookup gets a fresh screen. */
    private String trackInfo(int position) throws Exception {
        open();
        // Remembers how many dialogs were already shown, so the index below points at the first
        // dialog of this lookup.
        int shown = ShadowDialog.getShownDialogs().size();
        choose(position, "Track info");
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A ProgressDialog is shown first, while the info is fetched.
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title and stream texts are joined with "|"; nothing after the bar means there is no
        // stream info.
        String info = text(view, R.id.title_text) + "|" + text(view, R.id.shoutcast_text);
        // Torn down so the next call opens a fresh screen; services and managerRuns stay as they
        // are.
        screen.pause().stop().destroy();
        return info;
    }

    @Test
    public void trackInfoForAssetRemoteAndStreamAndAFailedLookup() throws Exception {
        assertEquals("Track 1|", trackInfo(0));
        assertEquals("Track 3|", trackInfo(2));
        // The expected text uses the platform line separator, which the stream info is assumed to
        // contain.
        String sep = System.getProperty("line.separator");
        assertEquals("Track 4" + sep + sep + "Sample Stream Song|Stream is online" + sep
                + "3 current listeners (2 unique)" + sep + "5 peak listeners" + sep + "100 max listeners" + sep + "128 kbps",
                trackInfo(3));

        open();
        audio.get().getPlaylist().folder = "missing"; // the asset cannot be opened
        choose(1, "Track info");
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no track info dialog
    }

    @Test
    public void soundEntriesAskForPermissionsThenSetTheRingtone() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The write-settings op is denied, so the screen must first send the user to the system
        // settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is delivered only after the op is allowed, as if the user turned it on in
        // settings.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before the result arrives, so any check the screen makes then
        // passes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Done once a default ringtone URI has been set.
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        choose(3, "Set as alarm sound"); // a live stream
        assertEquals("A live stream cannot be set as Alarm sound", ShadowToast.getTextOfLatestToast());

        choose(2, "Share");
        assertEquals("Listening to Track 3 " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadEntriesFollowTheCacheAndItsBadges() throws Exception {
        open();
        AudioCacheService acs = cache.get();
        // Before any download, the remote row offers both "Download and play" and "Stream".
        assertNotNull(item(contextMenu(2), "Download and play"));
        assertNotNull(item(contextMenu(2), "Stream"));
        choose(2, "Download");
        settle(() -> acs.isReady(REMOTE));
        // Once the file is ready, the plain "Download" entry is gone.
        assertNull(item(contextMenu(2), "Download"));
        // The lifecycle round trip makes the screen sync its badges with the cache again.
        screen.pause().stop().restart().start().resume();
        settle(() -> "Downloaded".equals(text(row(2), R.id.row_status)));

        choose(2, "Play");
        settle(() -> audio.get().isPlaying() && audio.get().currentTrackIndex == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        choose(2, "Pause");
        settle(() -> audio.get().isPaused());
        choose(2, "Rewind");
        // Checked without settling: the position is already zero once the rewind choice returns.
        assertEquals(0, audio.get().getCurrentPosition());
        choose(2, "Stop");
        settle(() -> audio.get().isStopped());

        // The cached file's path, checked after Delete and reused in the later check that a
        // missing file loses its badge.
        String path = new File(acs.getDirectory(), acs.getFileName(REMOTE)).getPath();
        choose(2, "Delete");
        settle(() -> !new File(path).exists() && !acs.isReady(REMOTE));

        choose(2, "Download and play");
        settle(() -> acs.isReady(REMOTE) && audio.get().isPlaying() && audio.get().currentTrackIndex == 2);

        // A downloaded file gone from the disk loses its badge once the screen syncs again.
        assertTrue(new File(path).delete());
        screen.pause().stop().restart().start().resume();
        settle(() -> !acs.isReady(REMOTE));
        assertNull(item(contextMenu(2), "Delete"));

        acs.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING); // as while the downloader runs
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item(contextMenu(2), "Cancel download"));
        // The cancel is only peeked at: it stays queued and is not handled by the test.
        assertEquals("net.calsazo.AlHussaryMujawed.FileDownloader.action.CANCEL", shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void withoutPlaylistTheControlsSaySo() throws Exception {
        // Writes the LOADING status into the preferences the screen and manager read, before the
        // screen opens.
        app.getSharedPreferences("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit(); // the manager is busy
        open();
        activity.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // With the manager busy, the list is never given an adapter.
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
    }
}
