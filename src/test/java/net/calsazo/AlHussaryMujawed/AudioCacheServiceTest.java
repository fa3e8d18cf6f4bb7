/*
 * Robolectric tests that drive AudioCacheService through its public methods and check item states,
 * files on disk and the local broadcasts the service sends. setUp starts WebRoot, creates the
 * service and registers a receiver that stores every cache broadcast, and received() searches
 * those stored broadcasts. The service only queues its helper services, so await() runs them
 * itself, in a loop with looper idling and short sleeps, until a condition holds or the test
 * fails. download() joins a request to that wait, and tearDown unregisters the receiver before
 * destroying the service.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Downloads and the cache map through AudioCacheService's bound API; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for broadcast extras; the tests join it with a short name, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.extra.";
    /**
     * The download test compares the fetched size with stubs/webroot/audio/p28_1.wav.
     */
    private static final String TRACK = WebRoot.url("audio/p28_1.wav");
    private static final String TRACK2 = WebRoot.url("audio/p28_2.wav");

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    private ServiceController<FileDownloader> downloader;
    private int startId;
    /**
     * Every broadcast of this test in arrival order; nothing clears it, so received() also finds
     * older matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        WebRoot.start();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are collected; any other cache broadcast is ignored.
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast." + a);
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager is a process singleton: receivers must not outlive the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Returns the first stored broadcast whose action ends with "broadcast." + action and whose
     * extra equals value, or null; calling value.equals tolerates a missing extra.
     */
    private Intent received(String action, String extra, String value) {
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("broadcast." + action) && value.equals(i.getStringExtra(EXTRA + extra)))
                return i;
        return null;
    }

    /** The host's part: runs the helper services the code started, with their intents. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Drains the started-service queue; each intent is taken and handled once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(i.getComponent().getClassName());
            if (cls == FileDownloader.class) {
                // One FileDownloader is kept for the whole test so state between its commands
                // survives; startId gives each command a new id (1, 2, ...).
                if (downloader == null)
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.get().onStartCommand(i, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, i).create().handleIntent().destroy();
        }
    }

    /**
     * At most 500 rounds, each sleeping 20 ms when not done (about 10 s plus work); the final
     * assertTrue fails the test on timeout.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean())
                Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void download(String uri, CacheItem.CacheState end) throws Exception {
        // The request must be accepted before waiting makes sense.
        assertTrue(acs.downloadFile(uri, false));
        await(() -> acs.getStatus(uri) == end);
    }

    @Test
    public void downloadEndsDownloadedAndFiresAutoplay() throws Exception {
        Intent play = new Intent().setClassName(app, "net.calsazo.AlHussaryMujawed.PodcastPreferences");
        // The PendingIntent targets PodcastPreferences; the last assert expects that activity to
        // be started when the download ends.
        assertTrue(acs.startDownload(TRACK, false, true, PendingIntent.getActivity(app, 1, play, 0)));
        await(() -> acs.getStatus(TRACK) == CacheItem.CacheState.DOWNLOADED);
        assertTrue(acs.isReady(TRACK));
        // The cached copy must have exactly the byte length of the served file.
        assertEquals(new File("stubs/webroot/audio/p28_1.wav").length(), new File(acs.getFilePath(TRACK)).length());
        assertNotNull(received("DOWNLOADED", "FROM_URI", TRACK));
        assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void refusedDownloadLeavesNoNotification() {
        // An empty URI is refused before any foreground notification is posted.
        assertFalse(acs.startDownload("", false, false, null));
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInErrorWithMessage() throws Exception {
        String page = WebRoot.url("7.html");
        download(page, CacheItem.CacheState.ERROR);
        Intent error = received("ERROR", "FROM_URI", page);
        // The server answers with an HTML page, and the error message must name its content type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(acs.isReady(page));
        assertFalse(new File(acs.getFilePath(page)).exists());
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        assertTrue(acs.downloadFile(TRACK, false));
        // Cancelled before await() has run the downloader, so the request never completes.
        acs.cancelDownload(TRACK);
        await(() -> acs.getStatus(TRACK) == CacheItem.CacheState.CANCELLED);
        assertFalse(acs.isReady(TRACK));
        assertFalse(new File(acs.getFilePath(TRACK)).exists());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        download(TRACK, CacheItem.CacheState.DOWNLOADED);
        String path = acs.getFilePath(TRACK);
        assertTrue(acs.deleteCachedFile(TRACK));
        // Deletion is confirmed by the DELETED broadcast, which may arrive only after helper
        // services run.
        await(() -> received("DELETED", "FROM_URI", TRACK) != null);
        assertFalse(new File(path).exists());
        assertFalse(acs.isReady(TRACK));
    }

    @Test
    public void savedMapLoadsBackWithItsItems() throws Exception {
        acs.selectFile("saved.json");
        acs.setFlagForFile(TRACK, true);
        // Progress 4200 with STOPPED is what the reloaded map must show.
        acs.setItemProgress(TRACK, 4200, CacheItem.CacheState.STOPPED);
        AudioCacheService.requestSaveCache(app, acs);
        await(() -> received("SAVED", "FILENAME", "saved.json") != null);
        // A new process: the service is gone and no map is held in memory.
        controller.destroy();
        // Clearing the registered map means the next service can only get 4200 by reading the
        // file.
        AudioCacheService.registerCache("saved.json", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = controller.get();
        next.selectFile("saved.json");
        // Loading goes through started services, so the test waits for the value rather than
        // reading it at once.
        await(() -> next.getProgress(TRACK) == 4200);
        assertTrue(next.isReady(TRACK));
        assertEquals(CacheItem.CacheState.STOPPED, next.getStatus(TRACK));
    }

    @Test
    public void mergeKeepsTheDownloadedSide() throws Exception {
        // Section map: TRACK downloaded as one.wav, TRACK2 cancelled.
        AudioCacheMap section = new AudioCacheMap(16, null);
        section.setFileName(TRACK, "one.wav");
        section.setDownloaded(TRACK, true);
        section.setStatus(TRACK2, CacheItem.CacheState.CANCELLED);
        // Mode 0 is MODE_PRIVATE; the file lands in the app's files directory, where loadAndMerge
        // is given only its name.
        OutputStream out = app.openFileOutput("section.json", 0);
        section.write(out);
        out.close();
        acs.selectFile("shared.json");
        // Memory side: TRACK only stopped, TRACK2 flagged ready.
        acs.setStatus(TRACK, CacheItem.CacheState.STOPPED);
        acs.setFlagForFile(TRACK2, true);
        acs.loadAndMerge("section.json");
        // The merge is expected to delete the section file after loading it.
        await(() -> received("LOADED", "FILENAME", "section.json") != null
                && !app.getFileStreamPath("section.json").exists());
        // The downloaded side wins both ways: TRACK takes the section's file, and TRACK2 stays
        // ready despite the section's CANCELLED.
        assertTrue(acs.isReady(TRACK));
        assertEquals("one.wav", acs.getFileName(TRACK));
        assertTrue(acs.isReady(TRACK2));
    }
}
