/*
 * Lists a podcast's tracks in a RecyclerView and drives their playback, download, sharing and
 * ringtone use through a bound AudioService and AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Podcast28642_PlaylistManager to load or expand
 * it. The manager's broadcasts then install the new playlist, hand it to the audio service and
 * refresh the adapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves state, unbinds, clears the cache service reference and unregisters the
 * receivers. A CacheSyncTask keeps cache records in step with the files on disk and with the track
 * the service is playing.
 */
package net.calsazo.AlHussaryMujawed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click handler for the transport buttons, and receives row clicks and
 * context-menu requests from PlaylistAdapter through the ListCallbacks and PlaylistAdapter
 * interfaces. Most playback work is done by sending start-service intents to AudioService, while
 * cache work goes through direct calls when AudioCacheService is bound and through intents when it
 * is not.
 */
public class Podcast28642 extends AndromoActivity
        implements android.view.View.OnClickListener,
        ListCallbacks.ItemClickListener, ListCallbacks.ContextMenuListener,
        PlaylistAdapter.CacheChangeListener, PlaylistAdapter.ItemContextCallback
{
    /**
     * These three values come from RingtoneManager. setRingtone passes them on to
     * SetRingtoneService, and ringtoneTypeName turns them into labels and throws for any other
     * value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Codes 1 to 3 serve twice: as context-menu group ids in onContextItemSelected, and as
     * permission request codes that onRequestPermissionsResult maps back to a ringtone type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * continues to the storage permission step.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog. The progress dialog (3) stays up while a background task fetches
     * track details, and showTrackInfo then swaps it for the details dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the download entries of the item context menu. It is static, so its value is shared by
     * every instance of this activity.
     */
    private static boolean downloadMenuEnabled;
    /**
     * A static helper that isParentReachable queries with the "material" style name.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means the app name resource has not been looked up yet.
     */
    int appNameRes = -1;
    /**
     * Keeps the last swatch id reported by onToolbarSwatchReady. A value of -1 is ignored, so the
     * previous swatch stays in place.
     */
    private int toolbarSwatch;

    /**
     * These hold a ringtone request while a permission dialog, a permission request or the
     * write-settings screen is pending. -1 means nothing is pending, and every result or cancel
     * path puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * then shows the progress view as soon as the item is inflated.
     */
    private boolean progressWhenReady;

    /**
     * True when the track resources contain expandable tracks. In that case the playlist comes
     * through the manager's load and expand path, and onStop and onRestart persist or reload it.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the ringtone, notification and alarm handlers in onContextItemSelected, and
     * the share flags gate the share entries. All start false.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    /**
     * Keeps the refresh item in the options menu. It is saved and restored with instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track details dialog is open. The dialog's OK and cancel listeners clear it,
     * and onSaveInstanceState stores it so the dialog can be restored.
     */
    boolean showingTrackInfo;
    private boolean autoPlayPending;

    /**
     * setTrackInfo fills these values, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog reads them to fill the details dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
            trackInfoDescription,trackInfoShoutcast;

    /**
     * The task most recently started by startCacheSync. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * pendingItem is the item whose details are being fetched, and it is saved in instance state
     * so a recreated activity sees a fetch in progress. pendingTask is the running fetch,
     * cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    AudioItem pendingItem;
    BackgroundLoadTask pendingTask;
    /**
     * Holds the URI of the last stream whose details lookup reported error code -1 or -3.
     * isNewBadHtml compares against it so the same URI skips the network lookup.
     */
    volatile String lastBadHtml;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Either refreshAdapter or the service connection uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * The handler is created while the activity is constructed, so it posts to the main thread.
     * The dialog removals and swaps that follow background callbacks run through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Set true while a configuration-change retain is in progress, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * audioCacheBinding is true from bindService until the connection arrives, and audioCacheBound
     * is true after it arrives. onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    private AudioService audioService;

    public Podcast28642() {
        super();
    }

    /**
     * Swatch id -1 means no swatch, so the stored value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchId, final int position) {
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28642_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the tapped view's id. Play, pause and stop need the bound service. Previous
     * and next go through the service only when it is playing this playlist, and otherwise only
     * move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // setPlaylist is called directly before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to this playlist. Without a playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, only the playlist's own cursor moves,
            // and the list is redrawn so the highlighted row follows it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same pattern as previous: the service advances when it owns this playlist, otherwise
            // moveToNext in MANUAL mode moves the local cursor and the list redraws.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The new play order and its message are computed but not applied.
            if (currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // The current mode is read from the playlist first, then from the service, and falls
            // back to OFF. Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF. For example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
            // message.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the toolbar menu. Share is shown as an action only when shareAvailable is set and is
     * removed otherwise. The refresh item stays only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The refresh item is kept in refreshMenuItem so showRefreshAction and
            // hideRefreshAction can swap its action view. If a refresh started before the menu
            // existed, its progress view is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled starts true. Cases that do not consume the item set it false, and then the
     * superclass gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // When the service has a prepared track, the text is the listening_to message for its
            // now-playing text, followed by a space and the current item's URI. For example,
            // now-playing text T with URI U gives listening_to(T) + " " + U. Otherwise the
            // playlist's current item is described by describeItem, and an empty result falls back
            // to the app name.
            case R.id.share: {
                String shareString = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowListeningTo = audioService.getNowPlayingText();
                    if (nowListeningTo != null && nowListeningTo.length() > 0 &&
                            !nowListeningTo.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowListeningTo);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeItem(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            ResourceLookup.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            }

            // Opens the episode screen only when this playlist is the service's playlist and has a
            // current index. Before launching, the playlist is published to
            // Podcast28642_PlaylistManager, the same way onItemClick does it.
            case R.id.goto_current_track: {
                boolean isCurrent = false;
                int tracknum = -1;

                if (playlist != null && audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    tracknum = playlist.getCurrentIndex();
                }

                if ( isCurrent && tracknum != -1) {
                    Intent intent2 = new Intent(this, Podcast28642_Episode.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("TRACK_INDEX", tracknum);
                    Podcast28642_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent2);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // The shuffle choices set handled to false, so these items go on to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
                handled = false;
                break;
            }

            // Repeat choices need a playlist and otherwise fall through to the superclass. They
            // pass a null message, so setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Saves the scroll position and starts an expand. The spinner shown by expandPlaylist
            // stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the go-to-current-track item under the same condition its handler checks, namely that
     * this is the service's playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean isCurrent = false;
            int tracknum = -1;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                tracknum = playlist.getCurrentIndex();
            }
            gotoItem.setVisible(isCurrent && tracknum != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code names the ringtone type. On a grant, that type is applied to the track
     * stored in pendingPermissionTrack. The pending fields are cleared afterwards in every case,
     * including a denial and a code this class does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Saves the item whose details fetch is in flight, so onCreate sees a fetch in progress. The
     * details dialog's scroll offset is read from the live view only while the dialog is showing,
     * and otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the in-flight details task and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For an expandable playlist, rereads the manager's status after a restart. EXPANDED starts a
     * new expand, SAVED reloads the saved file with a maximum age of 86400000 ms, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus currentStatus = Podcast28642_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * playbackMode is refreshed from preferences each time the activity starts. AudioService is
     * bound with PLAYER_TYPE 2 unless it is already bound or a bind is in progress.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it. When it is already bound, the cache files are selected and merged again, the
        // same way the connection callback does it.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile(AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all four, so every start registers a fresh set and none is registered twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter(
                    "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding. It then cancels
     * the sync task, unbinds the audio service, and detaches the cache controller from the adapter
     * before the cache service reference is dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast28642_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Runs before the cache service reference is cleared below, so it receives the bound
        // service when there is one.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped here. setStatusText looks trackTitleView up again the next
        // time it needs it.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private Playlist playlist;
    /**
     * Updates the seek bar and the elapsed-time text from the service position. A position of -1
     * shows "0:00". It posts itself again every 1000 ms only while the service is playing, so it
     * stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored. The playlist is published to the manager, and the episode
     * screen is launched through AdHelper.runAfterInterstitial wrapped in an ActivityLauncher,
     * with CLEAR_TOP so an existing episode screen is reused.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28642_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28642_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's group id names an action and its item id carries the row position, and
     * onContextItemSelected reads both back. Without a bound cache service, only the header, the
     * details entry and share can appear. A remote item that is not yet ready in the cache gets
     * download and stream entries. Any other item gets play, pause, stop, rewind and delete
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isReady(item.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing. Download-and-play is also hidden while it is streaming. For
                    // example, a STREAMING item gets only the plain download entry (group 12).
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }

                boolean isCurrent = false;
                if (audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                // A row counts as playing only when the service owns this playlist and the row is
                // its current index. Pause needs active playback, while stop and rewind also cover
                // a paused track. Other rows get rewind when the cache holds saved progress
                // greater than 0.
                boolean isPlaying = isCurrent && playlist.isCurrentIndex(position);
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (isPlaying && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = false;
                if (audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                boolean isPlaying = isCurrent && playlist.isCurrentIndex(position);
                // This branch reads playlist.state, which syncServicePlaylist copies from the
                // service, instead of asking the service. Play is offered unless this row is the
                // current one and its state is Playing.
                AudioService.PlaybackState state = playlist.state;
                if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache reports the item's file as ready.
                if (item != null && audioCacheService.isReady(item.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 goes to the superclass. Otherwise the group id picks the action and the
     * item id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone-type actions need write-settings access and then storage permission.
            // Without write-settings access, the settings screen is requested first, and
            // onActivityResult resumes the chain.
            case REQUEST_PERMISSION_RINGTONE:
                if (ringtonePermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, menuItemIndex);
                    }
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, menuItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, menuItemIndex);
                    }
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, menuItemIndex);
                    }
                }
                break;

            // Shares the chosen item's describeItem text as plain text. A missing playlist or item
            // shows an error toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String shareString = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuItemIndex);
                        if (item2 != null) {
                            shareString = describeItem(item2);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        ResourceLookup.getAppName(this, appNameRes));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareString != null) {
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        sendIntent.setType("text/plain");
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only stores the item and shows the progress dialog. onPrepareDialog starts the fetch
            // that matches the item's kind.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Plain download without autoplay. It is a direct call when the cache service is
            // bound, and otherwise a DOWNLOAD intent with AUTOPLAY false. Local items and live
            // streams are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {

                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "net.calsazo.AlHussaryMujawed.extra.FROM_URI",
                                    item2.uri);
                            cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(item2.uri, false);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Download-and-play: the cache service receives a PendingIntent that plays this track
            // once the download is done. A fresh request code from RequestCodes.next() keeps it
            // from matching an earlier PendingIntent for the same service.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int pendingIntentRequestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, menuItemIndex,
                                item2.title, pendingIntentRequestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service. There is no intent fallback.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(menuItemIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            }

            // Stream and play share the same path and return at once.
            case 14:
            case 15:
                playTrack(menuItemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the service's current track of this
            // playlist. Otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isCurrent && playlist.isCurrentIndex(menuItemIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isCurrent && playlist.isCurrentIndex(menuItemIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewind on the current track seeks the service to 0 and resets the saved cache
            // progress. On any other row it only resets the saved progress. In both cases the list
            // is redrawn so the row's progress display updates.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlaying = isCurrent && playlist.isCurrentIndex(menuItemIndex);
                    boolean refreshView = false;
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        refreshView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        refreshView = true;
                    }

                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either directly or, when the cache service is not bound,
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        Intent deleteIntent = null;
                        if (audioCacheService == null) {
                            deleteIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI",
                                    item2.uri);
                        } else {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }

                        if (deleteIntent != null) {
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Creates each dialog once per id. The details view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK and
     * cancel clear showingTrackInfo so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                ret = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                ret = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only when a task is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                ret = super.onCreateDialog(id);
                break;
        }

        return ret;
    }

    /**
     * Runs on every show. For the details dialog, the title falls back to track_has_no_title. Each
     * other field's heading, separator line and text are shown only when the value is non-empty
     * and are set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. It restores the offset saved across recreation, and it only
                            // happens when a description is shown.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that fits the pending item. A live stream uses ShoutcastInfoTask
            // unless its URI is the last failed one, in which case empty info is shown at once. An
            // asset uses AssetInfoTask on the opened file, and anything else uses RemoteInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        if (isNewBadHtml(pending.uri)) {
                            pendingItem = pending;
                            AudioCallbacks.ResultListener streamListener =
                                    new AudioCallbacks.ResultListener() {
                                        @Override
                                        public void onError(String uri, int code) {
                                            // Error codes -1 and -3 record the URI, so the next
                                            // request for it skips the lookup. Other codes record
                                            // nothing.
                                            if (code == -1 || code == -3) lastBadHtml = uri;
                                        }

                                        @Override
                                        public void onResult(ShoutcastInfo info) {
                                            showTrackInfo(pending, info);
                                        }
                                    };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{pending.uri});
                            return;
                        }
                        showTrackInfo(pending, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = pending;
                    // For non-stream items the listener ignores the TrackInfo it receives and
                    // passes null on, so setTrackInfo shows only the item's title and description.
                    TrackInfoListener taskListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(pending, null);
                                }
                            };

                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        pendingTask = assetTask;
                        try {
                            String trackUri = pending.uri;
                            String audioFolder = playlist.folder;
                            // The asset path is the folder and the URI joined by "/". For example,
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or empty
                            // folder leaves the URI alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + trackUri : trackUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog is removed through a post, so no details dialog
                            // follows.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast28642.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{pending.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. The removal is posted so it runs
                // after the current show call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast28642.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the pending fields at once, then posts the dialog swap to the main thread because it
     * is called from task callbacks. The order is: remove the progress dialog, fill the fields,
     * reset the scroll to the top, mark the details dialog as showing, and show it.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast28642.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Podcast28642.this.showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A real ShoutcastInfo is told apart from the shared empty instance by identity. With a song
     * title, the title becomes the item title, two line separators and the song title. The info
     * block lists online or offline (status not 0 means online), current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always cleared, so those
     * rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String infoString;

        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            infoString = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            infoString += newLine;
            infoString += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            infoString += newLine;
            infoString += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            infoString += newLine;
            infoString += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            infoString += newLine;
            infoString += getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoString = "";
        }

        trackInfoShoutcast = infoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * STATUS_CHANGE only redraws the list. DELETED shows a toast only when the URI belongs to this
     * playlist. LOADED for either cache file starts a sync and redraws the list. ERROR shows a
     * non-empty message, and CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "net.calsazo.AlHussaryMujawed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int position = playlist.indexOfUri(fromUri);
                    if (position != -1) {
                        Toast.makeText(Podcast28642.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "net.calsazo.AlHussaryMujawed.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals(AUDIO_CACHE_FILE) ||
                                fileName.equals(PLAYLIST_CACHE_FILE))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.AlHussaryMujawed.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28642.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Every broadcast is ignored while the service is playing a different playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and the time text, and ERROR shows the
     * message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.calsazo.AlHussaryMujawed.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.AlHussaryMujawed.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are received, and neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
     * current shuffle order, sync it into the service and refresh the adapter. LOADED also writes
     * the playlist file, and EXPANDED also hides the spinner. NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrent = true;

            if ("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Because && binds tighter than ||, isCurrent turns false when there is no
                // service, or when the service holds a different non-null playlist. A service with
                // no playlist counts as current.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast28642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistFile();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast28642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra(
                        "net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name the enum does
                    // not have. Only ERROR_EXPANDING leads to any action, which is hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks every track on a background thread and returns true when any cache record changed, and
     * only then does onPostExecute redraw the list. With a bound audio service it also aligns the
     * current track's status with the playback state. Without one it only repairs the downloaded
     * flags.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean ret = false;
            // onStop and onDestroy set these fields to null while this may still run, so the
            // walk uses the services as they were when it began.
            final AudioCacheService audioCacheService = Podcast28642.this.audioCacheService;
            final AudioService audioService = Podcast28642.this.audioService;

            if (playlist != null && audioCacheService != null) {
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentServiceTrack =
                            isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            // When this is not the service's playlist, currentServiceTrack is
                            // AudioItem.empty(), so no row counts as the current track.
                            boolean isCurrentTrack = item.isSameAs(currentServiceTrack);
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                boolean fileExists;
                                // Repairs the record against the disk. A record flagged as
                                // downloaded whose file is missing loses the flag. A record in
                                // DOWNLOADED state without the flag gains it if the file exists
                                // and is reset to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setFlagForFile(trackUri, false);
                                        ret = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setFlagForFile(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    ret = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only while a network is connected, and
                                // never for local items or live streams.
                                if (downloadAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentTrack) {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }

                            // The current track's status follows the service. Streaming playback
                            // gives STREAMING, other playback gives PLAYING, and a pause gives
                            // PAUSED. A stopped service hits continue, which leaves the record and
                            // the return value unchanged.
                            if (isCurrent && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                ret = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag repairs run. Each continue skips records
                    // that need no change, so ret turns true only when a record was actually
                    // rewritten.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                boolean fileExists;
                                if (cacheItem.downloaded) {
                                    fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setFlagForFile(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setFlagForFile(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                ret = true;
                            }
                        }
                    }
                }

            }

            return ret;
        }

        /**
         * A cancelled task does not touch the views, and the list is redrawn only when the walk
         * changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * PLAYLIST_FILE is what the manager loads, saves and expands into. PLAYLIST_CACHE_FILE is
     * merged into the AUDIO_CACHE_FILE selection on the cache service, and PLAYLIST_DIR is the
     * playlist id given to the expander.
     */
    private static final String PLAYLIST_FILE = "Podcast28642_playlist.json";
    private static final String PLAYLIST_CACHE_FILE = "Podcast28642_cache.dat";
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String PLAYLIST_DIR = "Podcast28642/podcast_playlist_5";
    private static final String analyticsEventNameBase = "Podcast";

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast = null;

    private int sentinelX = 0xdfffffff, sentinelY = 0xdfffffff;

    /**
     * serviceBinding is true from bindService until the connection arrives, and serviceBound after
     * it arrives. onStart checks both so it does not bind twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private boolean blinkVisible = false;

    /**
     * Each tick sets the elapsed-time view to the current visibility flag and then flips the flag,
     * so the view alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * If the service has no playlist or an empty one, it is given this one. If it already holds
     * the same playlist, the activity and its adapter switch to the service's instance, so the
     * cursor and state are shared. A cache sync and any pending auto-play follow, and the menu is
     * rebuilt so the go-to item's visibility is recomputed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                startCacheSync();

                // An explicit auto-play track takes precedence over the generic pending flag
                // (which plays track 0). Both are cleared so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheController cacheSource;
    /**
     * Selects the shared cache file and merges this playlist's cache into it, enables cached
     * playback when the service is playing this playlist, and hands the cache to the adapter
     * before syncing. On disconnect the adapter's controller is cleared along with the reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile(AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILE);

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request, and
     * then picks how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28642_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ResourceLookup.getAppNameRes(this);
        }

        boolean getTrackInfo;

        // getTrackInfo is true when the details dialog was open or a fetch was in flight. It makes
        // the manager load with a maximum age of 0 rather than 86400000.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded through it, and a fixed
        // one is built here from the four resource arrays and shown at once. When the manager is
        // busy, a fresh start only recomputes the flags and shows the spinner if an expand is
        // running, and the playlist arrives later by broadcast.
        if (!Podcast28642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.hasExpandableTracks(this, R.array.Podcast28642_track_types,
                            R.array.Podcast28642_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_DIR;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast28642_track_files,
                        R.array.Podcast28642_track_titles,
                        R.array.Podcast28642_track_descriptions,
                        R.array.Podcast28642_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.playOrder = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = "net.calsazo.AlHussaryMujawed.Podcast28642_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.hasExpandableTracks(this, R.array.Podcast28642_track_types,
                                R.array.Podcast28642_track_files);
            }
            if (Podcast28642_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * The local order starts as SEQUENTIAL, so the method returns SEQUENTIAL. Callers use it as
     * the play order for each new playlist.
     */
    private Playlist.PlayOrder currentShuffleMode() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code, with no
     * flags.
     */
    static PendingIntent buildPlayPendingIntent(final Context context,
                                                final Playlist playlist,
                                                final int trackIndex,
                                                final String title,
                                                int pendingIntentRequestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, pendingIntentRequestCode, intent, 0);
    }

    /**
     * The PLAY intent carries the track index, player type 2, the playlist id when there is one,
     * the manager's action prefix and a non-empty title. It also carries a PendingIntent that
     * loads PLAYLIST_FILE through the manager, and that PendingIntent gets its own request code
     * from RequestCodes.next().
     */
    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist, final int trackIndex,
                                          final String title) {
        final Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_ID",
                    playlist.id);
        }

        String prefix = Podcast28642_PlaylistManager.getActionPrefix();
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TITLE", title);
        }

        Intent loadIntent = Podcast28642_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);

        int pendingIntentRequestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, pendingIntentRequestCode,
                loadIntent, 0);
        intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Moves the local cursor even when playback cannot start. Playing needs both the adapter's
     * item and the service. A saved cache progress of 0 or more is passed as SEEK_TO so playback
     * resumes there, and the service is bound again if it is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int pos = audioCacheService.getProgress(item.uri);
                if (pos >= 0) {
                    playIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_TO", pos);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * maxAge is passed to the manager as MAX_AGE_MILLISECS along with PLAYLIST_FILE. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.LOAD",
                null, this, Podcast28642_PlaylistManager.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private static String analyticsEventName() {
        return analyticsEventNameBase.toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, and afterwards swaps in the current playlist and cache
     * controller. Auto-play starts only when the service is stopped, or paused on another
     * playlist. For example, if it is paused on this playlist, nothing plays but the request is
     * still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        boolean isCurrent = false;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the "listIndex" that savePlaylistState wrote, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(
                    "listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Replaces the field with a new task each time. The result is delivered to the list through
     * onPostExecute.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A null or empty file name counts as not existing, and so does a null cache service.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply handed over. If the service holds
        // an unrelated playlist, the method returns and the service keeps its own. The comparison
        // uses the playlist field, which the receivers have already set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.beginComparison();

                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is still the
                    // item being played. Otherwise the playing item is looked up in the new list,
                    // first by item and then by URI. An index of -1 leaves the new list's own index
                    // unchanged.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but the item now at 3 differs from the
                    // one it is playing. The new list is searched by item and then by URI, and if
                    // the track is found at 5, newPlaylist's index becomes 5.
                    if (index == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied over so the context menu can read it from the
                // playlist without asking the service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Publishes a playlist built from the expander settings without tracks, then asks the manager
     * to expand the four resource arrays into PLAYLIST_FILE and save afterwards. The spinner is
     * shown until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28642_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_DIR;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.playOrder = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "net.calsazo.AlHussaryMujawed.Podcast28642_Episode";

        Podcast28642_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28642_track_files);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28642_track_titles);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28642_track_descriptions);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28642_track_types);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's state name and current index. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent, so the manager
     * saves this instance.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Podcast28642.PlaylistManager.action.SAVE", null,
                this, Podcast28642_PlaylistManager.class);
        intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast28642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present, its action view becomes the progress layout at once. Otherwise
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private static boolean isStorageMounted() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        }
        return ret;
    }

    /**
     * True only when both references exist and the service's playlist is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for this setting, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale
     * dialog is shown first or the permission is requested with requestType as the code, and the
     * answer arrives in onRequestPermissionsResult. If it is already granted, the ringtone is set
     * at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestType, int menuItemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = menuItemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionType as the request
                                        // code, which holds the requestType stored above.
                                        ActivityCompat.requestPermissions(Podcast28642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(menuItemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(menuItemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(menuItemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the request and asks the user. OK opens the system write-settings screen for this
     * package, and its result comes back in onActivityResult, which then moves on to the storage
     * permission step.
     */
    private void requestWriteSettings(int requestType, int menuItemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = menuItemIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:" +
                                        "net.calsazo.AlHussaryMujawed"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * After the write-settings screen, a granted setting resumes the stored request, and a refusal
     * drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only a phone type of NONE returns false. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in
     * the named preferences file. One Toast instance is reused, so rapid taps replace the text
     * instead of stacking messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs =
                getSharedPreferences("net.calsazo.AlHussaryMujawed.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A null URI returns false. Otherwise the method returns true whenever the URI differs from
     * lastBadHtml, including when nothing has failed yet.
     */
    private boolean isNewBadHtml(String trackUri) {
        boolean ret = false;

        if (trackUri != null) {
            ret = !trackUri.equals(lastBadHtml);
        }

        return ret;
    }

    /**
     * Without a title, the text is the URI, or empty when there is no URI. With a title, the
     * present parts among album, artist and formatted year follow in parentheses, then a space and
     * the URI. For example, title T, artist A and year Y give "T (A, <date>) U". The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String ret = "";
        if (item != null) {
            String shareString = item.title;
            if (shareString == null || shareString.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    shareString = item.uri;
                } else {
                    shareString = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    shareString += " (";
                    if (hasAlbum) {
                        shareString += album;
                        if (hasArtist) {
                            shareString += ", " + artist;
                        }
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            shareString += ", " + DateUtils
                                    .formatDateTime(this, yearDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            shareString += artist;
                            if (hasYear) {
                                Date yearDate = DateParser.parse(year);
                                shareString += ", " + DateUtils
                                        .formatDateTime(this, yearDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date yearDate = DateParser.parse(year);
                                shareString += DateUtils
                                        .formatDateTime(this, yearDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    shareString += ")";
                }

                if (shareString.length() > 0) {
                    shareString += " ";
                }
                shareString += item.uri;
            }

            ret = shareString;
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, that the item is not a live
     * stream, and telephony for the ringtone type only. Each failed check shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int menuItemIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(menuItemIndex)) {
                    item = playlist.getItem(menuItemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            setRingtoneIntent.putExtra(
                                    "net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone types to display strings, and throws IllegalArgumentException for
     * any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ret;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ret;
    }

    /**
     * statusText is kept so onSaveInstanceState can store it. The title view is looked up lazily
     * because onStop drops the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Loads the ad again into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout);
    }

}
