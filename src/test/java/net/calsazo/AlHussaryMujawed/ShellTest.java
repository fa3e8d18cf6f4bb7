/*
 * Robolectric tests that drive the launcher grid, the stream status lookup, the ringtone service
 * and the playlist adapter, each through its public entry point. Two helpers carry most of the
 * tests: layOut gives a RecyclerView a fixed size so it binds rows, and await polls a result list
 * while draining the main looper so callbacks posted there can run. The stream tests need WebRoot
 * serving its fixtures on a fixed port, or an unreachable port, or a throwaway local server. The
 * ringtone test catches the service's local broadcasts and then reads the MediaStore row behind
 * the default ringtone.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app shell: launcher, stream status lookup, ringtones, list rows. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Polls for up to 15 seconds, idling the main looper and sleeping 20 ms on each pass; the
     * final check wants the exact count, so both too few results after the timeout and too many
     * fail.
     */
    private static void await(List<?> results, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; results.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, results.size());
    }

    /**
     * Forces a measure and layout pass at exactly 480x800 px so the RecyclerView creates and binds
     * its rows; the child-count checks below hold only if every row fits in that height.
     */
    private static void layOut(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void launcherOpensTheTappedSectionAndUpComesBack() throws Exception {
        SectionListActivity launcher = Robolectric.buildActivity(SectionListActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.section_grid);
        layOut(grid);
        // One cell per entry in activity_000_classes, all of them visible at once.
        assertEquals(classes.length, grid.getChildCount());
        // Attached again at the wider width, the grid takes more columns once, then keeps them.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Reattaching drops the laid-out children, so the grid is laid out again before getChildAt
        // is read.
        layOut(grid);
        // The titles array must be index-aligned with the classes array, since the same index is
        // used for both.
        int last = classes.length - 1;
        View cell = grid.getChildAt(last);
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_titles)[last],
                ((TextView) cell.findViewById(R.id.section_title)).getText().toString());
        cell.performClick();
        // Robolectric records the intent rather than launching it, so the section activity is
        // built by hand from that intent below.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(classes[last], opened.getComponent().getClassName());

        // asSubclass throws if a listed class is not an AppCompatActivity; only create() runs,
        // which is enough for the action bar and menu handling.
        AppCompatActivity section = Robolectric.buildActivity(
                Class.forName(classes[last]).asSubclass(AppCompatActivity.class), opened).create().get();
        assertTrue((section.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up must start SectionListActivity and finish the section; both checks follow.
        shadowOf(section).clickMenuItem(android.R.id.home);
        assertEquals(SectionListActivity.class.getName(),
                shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        assertTrue(section.isFinishing());
    }

    /**
     * Errors arrive as uri-then-code pairs in the shared list; await needs exactly one onResult,
     * so the task must deliver a result even after reporting an error, as the failure test relies
     * on.
     */
    private static ShoutcastInfo lookup(String streamUrl, final List<Object> errors) throws InterruptedException {
        final List<ShoutcastInfo> results = new ArrayList<>();
        new ShoutcastInfoTask(new AudioCallbacks.ResultListener() {
            @Override
            public void onError(String uri, int code) {
                errors.add(uri);
                errors.add(code);
            }

            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }
        }).execute(streamUrl);
        await(results, 1);
        return results.get(0);
    }

    @Test
    public void streamStatusPageFillsTheInfo() throws Exception {
        // The expected numbers below must match the status page served from stubs/webroot.
        WebRoot.start();
        List<Object> errors = new ArrayList<>();
        ShoutcastInfo info = lookup(WebRoot.url("stream"), errors);
        // An empty list means onError was never called.
        assertEquals(0, errors.size());
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Sample Stream Song", info.getSongTitle());
    }

    @Test
    public void badOrUnreachableStatusPageIsReportedThenEmptyInfo() throws Exception {
        List<Object> errors = new ArrayList<>();
        // Nothing normally listens on port 1, so the connection fails and the task reports code
        // -1.
        String stream = "http://localhost:1/stream";
        // assertSame requires the task to hand back the very instance ShoutcastInfo.empty()
        // returns.
        assertSame(ShoutcastInfo.empty(), lookup(stream, errors));
        assertEquals(Arrays.asList(stream, -1), errors);

        // a server whose 7.html is not a status page
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with plain HTML, so the server is reached but holds no status
        // data; that case reports -3, distinct from -1 for no connection.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            errors.clear();
            stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            assertSame(ShoutcastInfo.empty(), lookup(stream, errors));
            assertEquals(Arrays.asList(stream, -3), errors);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneServiceCopiesRegistersAndSetsTheAssetTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        // The action strings must equal those SetRingtoneService broadcasts; adding
        // CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
        IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET");
        filter.addAction("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        // An ASSET item with folder "audio" makes the service read assets/audio/tone1.wav, the
        // same file compared at the end.
        AudioItem item = new AudioItem("tone1.wav", AudioItem.Type.ASSET);
        item.title = "Tone";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work on the test thread; LocalBroadcastManager delivers through
        // the main looper, so idling it is what gets the broadcast into actions.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one action, RINGTONE_SET; any ERROR broadcast makes the list differ.
        assertEquals(Arrays.asList("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET"), actions);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must point at a MediaStore row placed under Ringtones/, flagged
        // as a ringtone and titled from item.title.
        Cursor row = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.TITLE }, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(Environment.DIRECTORY_RINGTONES + "/", row.getString(0));
        assertEquals(1, row.getInt(1));
        assertEquals("Tone", row.getString(2));
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        // Compares the byte counts that available() reports for the asset and the copy, a size
        // check rather than a content check.
        assertEquals(app.getAssets().open("audio/tone1.wav").available(), copy.available());
        copy.close();
        row.close();
    }

    @Test
    public void adapterBindsTitlesAndReportsRowTaps() {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the playlist from four index-aligned resource arrays of files, titles,
        // descriptions and types.
        Playlist playlist = new Playlist.PlaylistExpander("Shell/playlist_0", "Shell")
                .addTracks(app, R.array.Audioplayer_1586549658_b1694a989d_track_files,
                        R.array.Audioplayer_1586549658_b1694a989d_track_titles,
                        R.array.Audioplayer_1586549658_b1694a989d_track_descriptions,
                        R.array.Audioplayer_1586549658_b1694a989d_track_types)
                .build();
        final List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The row layout must contain row_title and row_subtitle, which the checks below read.
        list.setAdapter(new PlaylistAdapter(app, new ListCallbacks.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, null, playlist, null, R.layout.audio_list_row_audioplayer));
        layOut(list);
        // Every track gets a row, so the whole playlist must fit in 800 px.
        assertEquals(playlist.size(), list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) row.findViewById(R.id.row_subtitle)).getText().toString());
        row.performClick();
        // The listener receives the adapter position of the tapped row, here 1.
        assertEquals(1, (int) taps.get(0));
    }
}
