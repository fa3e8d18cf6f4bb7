/*
 * Shows one section's audio playlist in a list and plays a tapped track through AudioService. If
 * the track arrays hold expandable tracks, the playlist comes from the section's playlist manager
 * service. The activity sends LOAD, falls back to EXPAND when the manager reports not loaded, and
 * reads each result back through getManagerPlaylist when a local broadcast arrives. Otherwise the
 * playlist is built directly from the arrays. AudioService is started and bound in onStart and
 * unbound in onStop, where an expandable playlist is also handed back to the manager for SAVE. The
 * expanding flag and the refresh menu item together track whether an expansion is running.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Compact audio screen: one playlist from the section's arrays, kept by the section's playlist
 * manager (LOAD, EXPAND when not loaded, SAVE on stop), listed through PlaylistAdapter; a tap plays
 * the track through AudioService.
 */
public abstract class AudioplayerActivity extends AndromoActivity implements ListCallbacks.ItemClickListener {

    /**
     * Sent with every start and play intent and set on the service before playback, so the service
     * knows which player kind is driving it.
     */
    static final int PLAYER_TYPE = 0;
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected Playlist playlist;
    private boolean playlistIsExpandable;
    private boolean expanding;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver playlistManagerReceiver;
    private AudioService audioService;
    private boolean serviceBound;

    /**
     * audioService is non-null only between connection and unbind, so onItemClick must check it
     * before use.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** The four track arrays: files, titles, descriptions, types. */
    protected abstract int[] getTrackArrays();

    protected abstract int getTitleRes();

    protected abstract Class<?> getManagerClass();

    protected abstract Playlist getManagerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    protected abstract boolean isManagerLoadingOrExpanding();

    protected abstract boolean isManagerSavingOrExpanding();

    protected abstract boolean isManagerExpanding();

    /** Context menu of the rows, or null for none. */
    protected ListCallbacks.ContextMenuListener getContextMenuListener() {
        return null;
    }

    /**
     * The runtime subclass's simple name keys every manager action, the playlist file and the
     * playlist id, so each concrete section keeps separate state; a subclass named X uses
     * "net.calsazo.AlHussaryMujawed.X.PlaylistManager.action.LOAD" and "X_playlist.json".
     */
    private String getSectionName() {
        return getClass().getSimpleName();
    }

    private String getManagerAction(String name) {
        return "net.calsazo.AlHussaryMujawed." + getSectionName() + ".PlaylistManager." + name;
    }

    private String getPlaylistFileName() {
        return getSectionName() + "_playlist.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Indexes follow getTrackArrays: 0 files, 1 titles, 2 descriptions, 3 types.
        int[] arrays = getTrackArrays();
        playlistIsExpandable = Playlist.hasExpandableTracks(this, arrays[3], arrays[0]);
        // When the manager is already busy loading or expanding, no new request is sent and the
        // pending broadcast will deliver the playlist; if it is expanding, the flag lets
        // onCreateOptionsMenu show the spinner.
        if (!isManagerLoadingOrExpanding()) {
            if (playlistIsExpandable) {
                loadPlaylist();
            } else {
                // A non-expandable playlist is built synchronously and shown at once; onStop never
                // saves it, because playlistIsExpandable is false.
                Playlist.PlaylistExpander expander = newExpander();
                playlist = expander.addTracks(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
                refreshList();
            }
        } else if (isManagerExpanding()) {
            expanding = true;
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Built playlists share one id per section, the AUTOMATIC expand mode and this class as owner.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getSectionName() + "/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void loadPlaylist() {
        Intent intent = new Intent(getManagerAction("action.LOAD"), null, this, getManagerClass());
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // 86400000 ms is 24 hours, passed to the manager as the maximum age of the saved file.
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    /**
     * An empty playlist is placed in the manager before EXPAND starts. The application context is
     * used as the intent's context. setRefreshSpinner(true) also sets expanding, so further
     * refresh taps are ignored until a broadcast clears it.
     */
    private void startPlaylistExpand() {
        setManagerPlaylist(newExpander().build());
        int[] arrays = getTrackArrays();
        Intent intent = new Intent(getManagerAction("action.EXPAND"), null, getApplicationContext(), getManagerClass());
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID", arrays[0]);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshSpinner(true);
    }

    /**
     * The manager's playlist is replaced with this screen's instance first, because SAVE carries
     * only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(getManagerAction("action.SAVE"), null, this, getManagerClass());
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as click listener; later calls only
     * swap the playlist, keeping the existing adapter.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PlaylistAdapter)
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        else
            recyclerView.setAdapter(new PlaylistAdapter(this, this, getContextMenuListener(), playlist, null,
                    R.layout.audio_list_row_audioplayer));
    }

    /**
     * The flag is kept even before the menu exists, so onCreateOptionsMenu can reapply the spinner
     * later.
     */
    private void setRefreshSpinner(boolean spinning) {
        expanding = spinning;
        if (refreshMenuItem != null) {
            if (spinning)
                MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            else
                MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same intent both starts and binds the service; a started service keeps running after
        // unbind, and serviceBound records whether binding succeeded.
        if (!serviceBound) {
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", PLAYER_TYPE);
            startService(intent);
            serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Registered once per start and removed in onStop; the filter matches the manager's four
        // result broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(getManagerAction("broadcast.PLAYLIST_LOADED"));
            filter.addAction(getManagerAction("broadcast.PLAYLIST_NOT_LOADED"));
            filter.addAction(getManagerAction("broadcast.PLAYLIST_EXPANDED"));
            filter.addAction(getManagerAction("broadcast.ERROR"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Only expandable playlists are saved, and only when the manager is not already saving or
        // expanding.
        if (playlist != null && playlistIsExpandable && !isManagerSavingOrExpanding())
            savePlaylistState();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // audioService is cleared by hand because onServiceDisconnected is not called for a normal
        // unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
        AdHelper.onActivityStop(this);
        super.onStop();
    }

    @Override
    public void onItemClick(int position) {
        // Taps on invalid rows, or before any playlist exists, are ignored. The current index is
        // set before the service check, so the selection is kept even when playback cannot start.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        playlist.setCurrentIndex(position);
        if (audioService == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets this playlist object, the player type and caching turned off before the
        // play intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setUseCache(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", position);
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", PLAYER_TYPE);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        // Refresh is visible only for expandable playlists; reapplying expanding restores a
        // spinner that was requested before the menu was created.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshMenuItem != null) {
            refreshMenuItem.setVisible(playlistIsExpandable);
            setRefreshSpinner(expanding);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // A tap during a running expansion is consumed without starting another.
            if (!expanding)
                startPlaylistExpand();
            return true;
        } else if (id == R.id.stop) {
            startService(new Intent("net.calsazo.AlHussaryMujawed.audio.action.STOP", null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes read the playlist from the manager; a null result keeps the current
            // list, but the spinner is always stopped.
            if (getManagerAction("broadcast.PLAYLIST_LOADED").equals(action)
                    || getManagerAction("broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = getManagerPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshList();
                }
                setRefreshSpinner(false);
            } else if (getManagerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved file, or one the manager would not load, the playlist is expanded
                // from the arrays instead.
                startPlaylistExpand();
            } else if (getManagerAction("broadcast.ERROR").equals(action)) {
                setRefreshSpinner(false);
                // The error toast appears only when there is nothing to show.
                if (playlist == null)
                    Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
}
