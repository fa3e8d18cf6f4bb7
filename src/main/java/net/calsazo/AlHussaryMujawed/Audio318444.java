/*
 * Shows a list of audio tracks with a player bar and drives a separately running AudioService and
 * AudioCacheService through bound connections and start intents. The track list is either built at
 * once from resource arrays or, when tracks can be expanded, loaded, expanded and saved by
 * Audio318444_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves state, unbinds and unregisters them, so the service fields are only set between those
 * calls. Player events reach AudioServiceReceiver, which updates the seek bar, times and
 * play/pause buttons, while CacheSyncTask reconciles per-track cache states off the main thread.
 * Context menu entries lead to downloads, playback commands, a track info dialog, or setting a
 * ringtone, notification or alarm sound behind storage and write-settings permission prompts.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player button and its own item click, context
 * menu and cache callback target for PlaylistAdapter, which refreshList creates with this activity
 * passed in three times.
 */
public class Audio318444 extends AndromoActivity
                         implements View.OnClickListener, ListCallbacks.ItemClickListener, ListCallbacks.ContextMenuListener, PlaylistAdapter.CacheChangeListener, PlaylistAdapter.ItemContextCallback
{
   /**
    * Name of the SharedPreferences file that getPrefs opens; it holds only the shuffle and repeat
    * choices, while scroll position and player state go to getPreferences, a separate file.
    */
   private static final String PREFERENCES_FILENAME = "net.calsazo.AlHussaryMujawed.AudioActivity";
   /**
    * onCreate and startPlaylistExpand both build the id as this prefix plus "playlist_0", giving
    * "Audio318444/playlist_0", so a playlist built from resources and one built for expansion
    * carry the same id.
    */
   private static final String PLAYLIST_ID_PREFIX = "Audio318444/";
   /**
    * The same file name is passed to every playlist manager request: load, save, expand and the
    * load intent packed into download-and-play.
    */
   private static final String PLAYLIST_FILENAME = "Audio318444_playlist.json";
   /**
    * Key for the repeat mode, stored as the enum constant name by setRepeatMode and turned back
    * into the enum with valueOf in getSavedRepeatMode.
    */
   private static final String REPEAT_MODE = "REPEAT_MODE";
   /**
    * Key for the play order, stored as the enum constant name by setPlayOrder and read back with
    * valueOf in getSavedPlayOrder.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

   // Dialog ids used in onCreateDialog and onPrepareDialog
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * DIALOG_TRACK_INFO shows the collected track info; DIALOG_GETTING_TRACK_INFO is a progress
    * dialog, and onPrepareDialog for it is where the lookup task is started.
    */
   private static final int DIALOG_TRACK_INFO = 2;

   // Context menu group ids; the first three are also used as permission request codes
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   /**
    * onContextItemSelected dispatches on these group ids and takes the item id of each entry as
    * the list position it applies to.
    */
   private static final int GROUP_TRACK_INFO = 6;
   /**
    * Groups 11 to 19 are the cache and playback entries; onCreateItemContextMenu adds them only
    * while the cache service is bound.
    */
   private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int GROUP_DOWNLOAD = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_PLAY = 14;
   private static final int GROUP_PLAY_NOW = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_REWIND = 18;
   private static final int GROUP_DELETE = 19;

   /**
    * Request code for the system write settings screen; onActivityResult resumes a pending sound
    * request only when it sees this code.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

   /** Resource index used to look up the app name - initialized in onCreate */
   int appNameRes = -1;

   /**
    * The pending sound request: the group code and the list position, both -1 when nothing waits.
    * They are written before any dialog or permission request and reset on every decline, cancel
    * or finished answer.
    */
   private int pendingRequestCode = -1;
   private int pendingItemPosition = -1;

   private static boolean initialized = true;

   /** Current play mode */
   private PlayMode playMode = PlayMode.STREAM;

   /**
    * Static, so all instances of this activity share one helper; isParentReachable is its only
    * caller here.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

   /** Toast object to reuse on repeated clicks */
   private Toast toast = null;

   /**
    * Background color from the toolbar swatch, applied to the music controls layout in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Tints for the player controls. applyToolbarColor replaces both: primary goes to play, pause,
    * prev, next, the title and the times, secondary to the shuffle and repeat indicators and to
    * inactive modes.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * Set once onServiceConnected runs and cleared on disconnect and in onStop; playTrack binds
    * again when it is false.
    */
   private boolean serviceConnected = false;
   /**
    * Set as soon as bindService is called for the player, before the connection arrives; onStart
    * checks both flags so it binds only once, and onStop unbinds when either is set.
    */
   private boolean serviceBinding = false;

   private AudioCacheController cacheController;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * True from the cache connection's onServiceConnected until disconnect or onStop; onStart
    * starts and binds the cache service only when it is false.
    */
   private boolean cacheBound;
   /**
    * A new sync task is started on every cache connection and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Feature switches for the menus; each is checked when its menu entry is added and again when
    * the entry is handled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareContextEnabled = true;
   private boolean shareActionEnabled = true;

   /** Handle to the audio service */
   private AudioService audioService;

   /**
    * Created and registered in onStart, unregistered and set to null in onStop, so null means the
    * receiver is not registered; the two receivers below follow the same rule.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Phase of the paused-time blink, flipped by the blink timer on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
    * showTrackInfo and the track info error paths use it to remove and show dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Set by the cache connection, cleared on disconnect and in onStop; the context menu and
    * handlers fall back to start intents when it is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons looks them up
    * again if they are still null.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /** RecyclerView instance  */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Set only in onCreateOptionsMenu while the refresh action is kept; while it is null,
    * showRefreshSpinner can only record the request for later.
    */
   private MenuItem refreshMenuItem;

   /**
    * onStop sets this to null and updatePlayerUi looks it up again on every call.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Cleared by playTrack and onStop; a null value makes the next updatePlayerUi take the title
    * from the service's now-playing text.
    */
   private TextView trackTitleView;

   /**
    * Last text given to setTrackTitle; saved with the instance state and compared with the
    * no_track string to decide when the title may be replaced or cleared.
    */
   String statusText;
   /**
    * Track info fields are filled by showTrackInfo and read by onPrepareDialog; they are saved and
    * restored across recreation so the dialog can be filled again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   volatile String lastBadHtml; // uri of the last stream whose info lookup failed

   /// Auto-play track
   private int autoPlayTrack = -1;

   /**
    * When true, the first track is played once the player connects or the list is refreshed; both
    * paths reset it after acting.
    */
   private boolean pendingPlayFirst;

   /**
    * Set in onRetainCustomNonConfigurationInstance, which runs after onPause when the activity is
    * recreated for a configuration change, and cleared in onPause; track info callbacks check it
    * and skip opening the dialog while it is set.
    */
   private boolean retainingInstance;

   /**
    * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections and by
    * onSaveInstanceState to read the scroll position.
    */
   private View trackInfoView;

   /// Track info task
   BackgroundLoadTask trackInfoTask;

   /**
    * True from showTrackInfo until the info dialog is confirmed or cancelled; it also picks the
    * zero age limit for the playlist load in onCreate.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info lookup is running; it is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
    * cleared when the lookup ends, fails or is cancelled.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * Vertical scroll of the info dialog's scroll view, saved with the instance state and reapplied
    * in onPrepareDialog; showTrackInfo resets it to 0 for new content.
    */
   int trackInfoScrollY;

   /**
    * Records that a spinner was requested before the options menu existed; onCreateOptionsMenu
    * shows it when the refresh item becomes available.
    */
   private boolean startProgressWhenReady;

   /** Playlist */
   private Playlist playlist;

   /**
    * True when the resource arrays contain expandable tracks; it decides whether onRestart
    * refreshes and onStop saves through the playlist manager.
    */
   private boolean playlistIsExpandable;

   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with the
    * instance state.
    */
   private boolean needRefreshAction;
   private int lastRotation = -1;

   /**
    * Builds the player controls and list, restores saved dialog and spinner state, then gets the
    * playlist either by building it at once from resources or by asking the playlist manager;
    * binding the services is left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio318444_activity_title);

      // The music controls are inflated from a stub; with the inflated id set to NO_ID the
      // inflated root keeps the id given in its own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // Every control gets this activity as listener and onClick tells them apart by view id;
      // missing buttons are skipped, so a layout without some of them still works.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Most later methods call recyclerView.getAdapter() without a null check, so the layout must
      // provide R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameRes == -1)
         appNameRes = ResourceLookup.getAppNameRes(this);

      // Becomes true when a track info dialog was shown or a lookup was under way before
      // recreation; it then selects the zero age limit for the playlist load below.
      boolean restoringTrackInfo;
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A lookup still running at save time also counts as restoring track info, even if the
         // dialog itself was not yet shown.
         if (gettingTrackInfoItem != null)
            restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         // Restores the spinner request, refresh action and expandability so the options menu and
         // onRestart behave as before recreation.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // Index of a track to play as soon as the service and playlist are ready, -1 when the
         // intent has none.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingPlayFirst = false;

      // While the manager is already loading or expanding, no new load is started here; the
      // activity waits for the manager's broadcast instead.
      if (!Audio318444_PlaylistManager.isLoadingOrExpanding(this))
      {
         // hasExpandableTracks reads the track type and file arrays to decide whether the list
         // needs the playlist manager at all.
         playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio318444_track_types, R.array.Audio318444_track_files);
         if (playlistIsExpandable)
         {
            // Expandable playlists keep the refresh action so the user can start an expansion from
            // the menu.
            needRefreshAction = true;
            // Reload at once while track info is shown, else accept a playlist up to a day old
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else
         {
            // Non-expandable tracks: the playlist is built synchronously from the file, title,
            // description and type arrays and shown at once without involving the playlist
            // manager.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = PLAYLIST_ID_PREFIX + "playlist_0";
            Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio318444_track_files,
               R.array.Audio318444_track_titles, R.array.Audio318444_track_descriptions, R.array.Audio318444_track_types);
            loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            // The new playlist takes the saved shuffle and repeat choices, falling back as
            // described in getPlayOrder and getRepeatMode.
            loadedExpander.playOrder = getPlayOrder();
            loadedExpander.repeatMode = getRepeatMode();
            loadedExpander.ownerClassName = getClass().getName();
            playlist = loadedExpander.build();
            // The service is not bound yet here, so any autoplay request stays pending until
            // onServiceConnected runs.
            refreshList();
         }
      }
      else
      {
         // Only on a fresh start are the refresh action and expandability recomputed; after
         // recreation the restored values are kept.
         if (savedInstanceState == null)
            needRefreshAction = playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio318444_track_types, R.array.Audio318444_track_files);

         // The options menu may not exist yet; showRefreshSpinner then records the request in
         // startProgressWhenReady and onCreateOptionsMenu shows it later.
         if (Audio318444_PlaylistManager.isExpanding(this))
            showRefreshSpinner();
      }

      // Lets the hardware volume keys control the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 means no swatch color yet, so applyToolbarColor takes the colors from the toolbar
      // theme; onToolbarSwatchReady calls it again once a swatch is known.
      applyToolbarColor(-1);
   }

   /** Put strings that the ListAdapter requires in savedInstanceState */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Only a lookup still running is stored; onCreate treats its presence like an open info
      // dialog.
      if (gettingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it is shown; otherwise no value
      // is written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         // Save scroll position
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Runs each time the menu opens and checks the sub-menu entries that match the current shuffle
    * and repeat mode, so they follow changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Update the state of the Shuffle menu to reflect the current playmode
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null)
      {
         SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
         if (shuffleSubMenu != null)
         {
            Playlist.PlayOrder playOrder = getPlayOrder();
            // Any order other than SEQUENTIAL is shown as shuffle on.
            int itemId = playOrder == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(itemId);
            if (shuffleSubMenuItem != null)
               shuffleSubMenuItem.setChecked(true);
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null)
      {
         SubMenu repeatSubMenu = repeatMenu.getSubMenu();
         if (repeatSubMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId;
            switch (repeatMode)
            {
               // An unexpected value falls through to OFF, so the repeat sub-menu always gets a
               // checked entry.
               default:
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem repeatSubMenuItem = repeatSubMenu.findItem(itemId);
            if (repeatSubMenuItem != null)
               repeatSubMenuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Builds the share line for one item. For title "Track A", no album, artist "Artist B" and year
    * "1999" the text becomes "Track A (Artist B, 1999)"; a remote item then gets a space and its
    * uri appended. Without a title the uri alone is used, and with no item the title part is
    * empty.
    */
   @SuppressWarnings("StringConcatenationInsideStringBufferAppend")
   private String getListeningText(AudioItem audioItem)
   {
      String trackTitle = "";

      if (audioItem != null)
      {
         String title = audioItem.title;
         String album = audioItem.album;
         String artist = audioItem.artist;
         String year = audioItem.year;

         // Album, artist and year are only shown in parentheses after a title; an item without a
         // title skips them entirely.
         if (title != null && title.length() > 0)
         {
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackTitle = title;

            if (hasAlbum || hasArtist || hasYear)
            {
               trackTitle += " (";
               if (hasAlbum)
               {
                  trackTitle += album;
                  if (hasArtist)
                     trackTitle += ", " + artist;
                  if (hasYear)
                     trackTitle += ", " + year;
               }
               else if (hasArtist)
               {
                  trackTitle += artist;
                  if (hasYear)
                     trackTitle += ", " + year;
               }
               else if (hasYear)
               {
                  trackTitle += year;
               }
               trackTitle += ")";
            }

            if (audioItem.isRemote())
            {
               if (trackTitle.length() > 0)
                  trackTitle += " " + audioItem.uri;
               else
                  trackTitle += audioItem.uri;
            }
         }
         else if (audioItem.uri != null && audioItem.uri.length() > 0)
         {
            trackTitle = audioItem.uri;
         }
      }

      // The built text is filled into the listening_to format string, so the result carries that
      // string's wording even when the title part is empty.
      return getString(R.string.listening_to, trackTitle);
   }

   /**
    * Sets the sound for the selected item, asking for the storage permission first if needed.
    *
    * @param requestCode the context menu group of the sound type, also used as permission request code
    *   - 1: GROUP_RINGTONE,
    *   - 2: GROUP_NOTIFICATION_SOUND,
    *   - 3: GROUP_ALARM_SOUND
    * @param position The position in the playlist.
    */
   private void setSoundWithPermission(int requestCode, int position)
   {
      // The pending fields are written before anything else because a permission answer arrives
      // later in onRequestPermissionsResult, which reads pendingItemPosition to find the item.
      pendingRequestCode = requestCode;
      pendingItemPosition = position;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // When the system asks for a rationale, the confirm dialog explains first; only OK sends
         // the permission request, using the pending code so the answer lands in the matching
         // case.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingItemPosition = -1;
                           break;

                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRequestCode is one of the group codes 1 to 3, which
                           // onRequestPermissionsResult maps back to a ringtone type.
                           ActivityCompat.requestPermissions(Audio318444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;

                        default:
                           pendingRequestCode = -1;
                           pendingItemPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingItemPosition = -1;
                  }
               });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // With the permission already granted, the group code is mapped to its RingtoneManager
         // type; a code other than the three sound groups sets nothing.
         switch (requestCode)
         {
            case GROUP_RINGTONE:
               setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case GROUP_NOTIFICATION_SOUND:
               setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case GROUP_ALARM_SOUND:
               setSoundForItem(position, RingtoneManager.TYPE_ALARM);
               break;
         }

         // The request is finished once the sound service was started or rejected, so the pending
         // values are reset to -1.
         pendingRequestCode = -1;
         pendingItemPosition = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file; the age limit is passed
    * through as an extra, 0 from onCreate while track info is shown and one day otherwise. The
    * result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.action.LOAD", null, this, Audio318444_PlaylistManager.class);
      intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument; the
    * cancel listener handles dismissal without a button, such as the back key.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener clickCancel)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(clickCancel);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Fill in the track info fields and show the track info dialog.
    *
    * @param audioItem the item whose info is shown
    * @param shoutcastInfo stream info, or null / ShoutcastInfo.empty() when there is none
    */
   private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
   {
      // Clearing the task and the item first marks the lookup as finished, so a save from here on
      // no longer stores a pending item.
      trackInfoTask = null;
      gettingTrackInfoItem = null;

      if (handler != null)
      {
         // The dialog work is posted to the main-thread handler so removing and showing dialogs
         // runs on the UI thread whichever thread calls this method.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcastInfoString;
               // empty() is compared by identity, so only that shared instance, or null, counts as
               // having no stream info.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
               {
                  String sep = System.getProperty("line.separator");

                  if (shoutcastInfo.getSongTitle().length() > 0)
                  {
                     // The stream's current song title goes under the item title after a blank
                     // line; with an empty song title only the item title is shown.
                     trackInfoTitle = audioItem.title + sep + sep + shoutcastInfo.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = audioItem.title;
                  }

                  // A non-zero status shows as online. The stream section then lists listeners,
                  // peak and maximum listeners, and bitrate, one per line.
                  shoutcastInfoString = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                  shoutcastInfoString += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep;
                  shoutcastInfoString += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep;
                  shoutcastInfoString += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep;
                  shoutcastInfoString += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               }
               else
               {
                  trackInfoTitle = audioItem.title;
                  shoutcastInfoString = "";
               }

               trackInfoShoutcast = shoutcastInfoString;
               // Artist, album and year are cleared on every call, so onPrepareDialog hides those
               // sections and only title, stream info and description can appear.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";

               trackInfoDescription = audioItem.description;

               // New content starts at the top, and showingTrackInfo is set before showDialog so
               // onPrepareDialog fills the sections.
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * Update the shuffle icon tint color
    */
   private void updateShuffleIcon(Playlist.PlayOrder playOrder)
   {
      // SEQUENTIAL and any other value get the plain shuffle image with the secondary tint;
      // SHUFFLE keeps the current image and only switches to the primary tint.
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (playOrder)
         {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Set play order
    *
    * @param playOrder new playorder, one of PlayOrder.SEQUENTIAL and PlayOrder.SHUFFLE
    */
   private void setPlayOrder(Playlist.PlayOrder playOrder, String toastMessage)
   {
      // The activity's playlist takes the new order and is reshuffled each time shuffle is chosen.
      if (playlist != null)
      {
         playlist.playOrder = playOrder;
         if (playOrder == Playlist.PlayOrder.SHUFFLE)
            playlist.shuffle();
      }

      // The service's copy is shuffled only when there is no activity playlist or the service's
      // items differ from the activity's; with the same items only its order field changes.
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.playOrder = playOrder;
         if (playOrder == Playlist.PlayOrder.SHUFFLE)
         {
            if ((playlist != null && !servicePlaylist.hasSameItems(playlist)) || playlist == null)
               servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(playOrder);

      // Saved so the choice survives restarts; getPlayOrder reads this value before any playlist
      // or service value. commit writes synchronously.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE, playOrder.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Update the repeat icon image and tint color
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      // ONE_TRACK uses the repeat-one image; OFF and ALL_TRACKS use the plain repeat image and
      // differ only in tint, primary when active and secondary when off.
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (repeatMode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Set RepeatMode
    *
    * @param repeatMode new RepeatMode, one of RepeatMode.OFF, RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS
    * @param toastMessage message to show in a toast when mode changes
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      // The service is told through its setter, the activity's playlist through its field, then
      // the icon and saved preference follow, in the same way as setPlayOrder.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Show or hide toggle play / pause buttons
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause is shown only while playing and only when the service plays this activity's
      // playlist; otherwise play is shown, even when the service is busy with another playlist.
      boolean showPause = playing && isPlayingCurrentPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
   }

   /**
    * True for any non-null uri except the uri of the last failed stream lookup; while lastBadHtml
    * is null, every non-null uri counts as new.
    */
   private boolean isNewHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * CacheSyncTask calls this from its background thread and passes the service it captured when
    * it started.
    */
   private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName)
   {
      // This needs a cache service and a non-empty file name. A missing file makes the
      // cached copy unusable.
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getDirectory(), fileName).exists();
   }

   /**
    * Used when canWriteSettings is false: stores the pending request, explains why, and on OK
    * opens the system screen for this package. onActivityResult then retries through
    * setSoundWithPermission, which may still ask for storage permission.
    */
   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingItemPosition = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingItemPosition = -1;
                     break;

                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The data uri names this app's package, so the settings screen opens on this
                     // app's write settings switch.
                     intent.setData(Uri.parse("package:net.calsazo.AlHussaryMujawed"));
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                     break;

                  default:
                     pendingRequestCode = -1;
                     pendingItemPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingItemPosition = -1;
            }
         });
   }

   /**
    * Show a Toast
    *
    * @param message Message to Toast
    */
   private void showToast(String message)
   {
      // One Toast instance is reused, so quick repeated messages replace its text instead of
      // queuing behind each other.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Sets primaryColor from the swatch, or from the toolbar theme style when the swatch is -1;
    * when neither is available primaryColor keeps its old value. secondaryColor starts equal to
    * primary and is derived from the theme style when one exists. The player controls are then
    * tinted with the new colors.
    */
   private void applyToolbarColor(int swatchColor)
   {
      if (swatchColor == -1)
      {
         // No swatch color - take the color from the toolbar theme
         int styleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (styleRes != 0)
         {
            primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyleColors(this, styleRes));
         }
      }
      else
      {
         primaryColor = swatchColor;
      }

      // Without a toolbar theme style, secondary equals primary, so active and inactive indicators
      // look the same.
      secondaryColor = primaryColor;
      int styleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (styleRes != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleColors(this, styleRes), primaryColor);
      }

      // Recolor control colors to match new swatch color
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(primaryColor);

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(primaryColor);

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      // The shuffle and repeat indicators get the secondary color here; updateShuffleIcon and
      // updateRepeatIcon switch an active mode to primary.
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(primaryColor);
   }

   /**
    * Before API 23 writing system settings is granted with installation, so this returns true
    * there; from API 23 it asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Sets the ringtone for the selected sound.
    *
    * @param position The position in the playlist.
    * @param ringtoneType The RingtoneManager ringtone type.
    */
   private void setSoundForItem(int position, int ringtoneType)
   {
      // Checks in order: external storage mounted, playlist present, index valid, item not a live
      // stream, and phone service for ringtones. Each failure shows a long toast and nothing is
      // started.
      if (isExternalStorageMounted())
      {
         // Make sure we have a playlist
         if (playlist != null)
         {
            AudioItem audioItem = null;

            // Make sure position is in range
            if (playlist.isValidIndex(position))
               audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
               // Live streams must not be set as ringtones
               if (audioItem.type.isLiveStream())
               {
                  // getSoundLabel names the requested sound type inside the message, for example
                  // the alarm sound label when ringtoneType is TYPE_ALARM.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Ringtones can only be set on devices with phone service
               if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
               // type; it replies with local broadcasts that SetRingtoneReceiver listens for.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A missing TelephonyManager counts as having phone service, so only a device that reports
    * PHONE_TYPE_NONE counts as lacking it.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Maps the three RingtoneManager types to labels; any other type throws
    * IllegalArgumentException, so callers must pass one of the three types chosen in
    * setSoundWithPermission or onRequestPermissionsResult.
    */
   private String getSoundLabel(int ringtoneType)
   {
      int labelRes;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            labelRes = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            labelRes = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            labelRes = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(labelRes);
   }

   /**
    * Check if the external storage is mounted.
    *
    * @return true if the external storage is mounted.
    */
   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Swaps the refresh item's view for a progress layout; when the options menu is not built yet,
    * it leaves a request in startProgressWhenReady instead.
    */
   private void showRefreshSpinner()
   {
      boolean menuItemMissing;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         menuItemMissing = false;
      }
      else
      {
         menuItemMissing = true;
      }

      // Show the spinner later if the menu is not built yet
      startProgressWhenReady = menuItemMissing;
   }

   /**
    * Restores the refresh item's normal view and drops any spinner request that was waiting for
    * the menu.
    */
   private void hideRefreshSpinner()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);

      startProgressWhenReady = false;
   }

   /**
    * Refreshes the player bar from the service while it plays this activity's playlist: seek range
    * and position, times, title and buttons, and starts the once-a-second progress loop if
    * playing. Otherwise it disables the seek bar, zeroes both times, shows the no-track title,
    * stops blinking and redraws the list.
    */
   private void updatePlayerUi()
   {
      // Looked up on every call because onStop sets seekBar to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            // Position and duration are read only once the service reports a prepared track;
            // before that only the progress is reset and the maximum stays as it was.
            boolean usable = audioService.isPrepared();

            if (usable)
            {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);

               // The title is replaced only when there is no title view yet, no status text, or
               // the no-track text, so a message set by a broadcast is not overwritten on every
               // refresh.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  String trackTitle = audioService.getNowPlayingText();
                  setTrackTitle(trackTitle);
               }

               String timeCurrent;
               int currentTimeMillis = audioService.getCurrentPosition();

               // -1 means the service has no position; the bar and the label then show zero.
               if (currentTimeMillis != -1)
               {
                  seekBar.setProgress(currentTimeMillis);
                  timeCurrent = TimeFormatter.formatMillis(currentTimeMillis);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeCurrent = "0:00";
               }
               setCurrentTime(timeCurrent);

               int totalTimeMillis = audioService.getDuration();
               String timeTotal = totalTimeMillis != -1 ? TimeFormatter.formatMillis(totalTimeMillis) : "0:00";
               setTotalTime(timeTotal);

               boolean isPlaying = audioService.isPlaying();
               if (isPlaying)
               {
                  // Starts the progress loop, which repeats every 1000 ms while the service keeps
                  // playing.
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is replaced on every call; only user drags seek, and only while this
            // playlist is still playing, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);

                     setCurrentTime(TimeFormatter.formatMillis(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // stopBlink also makes the time visible again in case the last blink tick hid it.
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Ticks once a second while playing: copies the service position into the seek bar and time
    * label, then reposts itself only while isPlaying is true, so pausing or stopping ends the
    * loop.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentTimeMillis = audioService.getCurrentPosition();
               if (currentTimeMillis != -1)
               {
                  seekBar.setProgress(currentTimeMillis);
                  setCurrentTime(TimeFormatter.formatMillis(currentTimeMillis));
               }
               else
               {
                  seekBar.setProgress(currentTimeMillis);
                  setCurrentTime("0:00");
               }

               // Checked after updating, so the final position is still shown on the tick that
               // finds playback stopped.
               boolean isPlaying = audioService.isPlaying();
               if (isPlaying)
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Save the current playlist through the playlist manager
    */
   private void savePlaylistState()
   {
      // Starts the manager's SAVE action for the playlist file; the playlist itself travels
      // through the manager's static holder rather than the intent.
      Intent intent = new Intent("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.action.SAVE", null, this, Audio318444_PlaylistManager.class);
      intent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // The playlist must be in the holder before startService, because the manager service reads
      // it from there.
      Audio318444_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Remove the blink timer from the current time view.
    */
   private void stopBlink()
   {
      // Stops the blink timer and sets the time view visible, since stopping during the hidden
      // phase would otherwise leave the time invisible; nothing happens before setCurrentTime has
      // found the view.
      if (blinkTimer != null)
      {
         if (currentTimeView != null)
         {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Used while paused so the current time flashes; stopBlink ends it when playback resumes or
    * stops.
    */
   private void startBlink()
   {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Clears both the seek bar and the current time label, looking the seek bar up if onStop
    * cleared it.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * Both getters read the saved preferences first, so the icons show the stored choices even
    * before a playlist or service exists.
    */
   private void updateModeIcons()
   {
      updateShuffleIcon(getPlayOrder());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Each tick alternates the current time view between visible and invisible at BlinkTimer's
    * pace; nothing changes while the view has not been looked up.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Toggles the current time view on each tick
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * On connect it refreshes the player bar, resumes blinking when paused, then reconciles
    * playlists. A non-empty service playlist that isSamePlaylist is adopted so both share one
    * object; a null or empty one is replaced by the activity's playlist; a different one is left
    * alone. A pending autoplay then runs once.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The AudioService object is taken from the binder's serviceReference; every use below
         // checks it for null.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceConnected = true;
         updatePlayerUi();

         // A paused service playing this list resumes the time blink, since the blink state is
         // lost when the activity is recreated.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlink();

         if (playlist != null && audioService != null)
         {
            // Check if audioService has the same playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service playlist is treated like none, so the activity's playlist is handed
            // over instead.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // Adopting the service's instance keeps the current index and player state that the
               // service maintains, and the adapter is switched to it so rows show that state.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 0;
                  audioService.setUseCache(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // Hand this playlist to the service
               audioService.setPlaylist(playlist);
               // Every hand-over to the service resets the player type to 0 and turns off playing
               // from the cache, as in playTrack and the pause and stop handlers.
               audioService.playerType = 0;
               audioService.setUseCache(false);
            }

            // An explicit autoplay index wins over pendingPlayFirst; both are cleared after one
            // attempt so later connections do not replay.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingPlayFirst = false;
            }
            else if (pendingPlayFirst)
            {
               playTrack(0);
               pendingPlayFirst = false;
            }
         }

         // The service may now supply the modes when no playlist exists, so the indicators are
         // refreshed last.
         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared here; audioService keeps its last value until onDestroy.
         serviceConnected = false;
      }
   };

   /**
    * On connect it selects the cache data file and merges this screen's cache file into it, gives
    * the adapter the service so rows can show cache state, then starts a CacheSyncTask to
    * reconcile states. onStop cancels that task.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         // The data file is selected before merging so the merged entries land in it.
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadAndMerge("Audio318444_cache.dat");

         // An adapter created before this connection got a null cache service, so it receives the
         // service here.
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCacheController(cacheService);
         cacheSyncTask = new CacheSyncTask(Audio318444.this);
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // The service reference is dropped so menus and handlers fall back to start intents.
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Set or update the list adapter and start any pending playback
    */
   private void refreshList()
   {
      // Creates the adapter on the first call and afterwards only swaps the playlist in, then
      // restores the saved scroll position and, if the service is bound, runs a pending autoplay.
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         // cacheService may still be null here; the cache connection hands it to the adapter once
         // it arrives.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.audio_list_row_audio318444));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Set scroll position to saved scroll position
      restoreListIndex();

      // Without a playlist or a bound service, pending autoplay requests stay untouched and
      // onServiceConnected handles them later.
      if (playlist != null)
      {
         if (audioService != null)
         {
            if (autoPlayTrack >= 0)
            {
               boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // Playback starts only when the service is stopped, or paused on a different
               // playlist; a playing service, or one paused on this playlist, is left alone. The
               // request is cleared either way.
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                  playTrack(autoPlayTrack);

               autoPlayTrack = -1;

               pendingPlayFirst = false;
            }
            else if (pendingPlayFirst)
            {
               boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                  playTrack(0);

               pendingPlayFirst = false;
            }
         }
      }
   }

   /**
    * Opened in private mode, so only this app reads the saved modes.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
   }

   /**
    * The saved preference comes first; getSavedRepeatMode returns OFF rather than null when
    * nothing is stored, so the playlist and service values are used only when getPrefs returns
    * null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Same rule as getRepeatMode: the saved order wins and SEQUENTIAL is the stored default, so the
    * playlist and service are consulted only without preferences.
    */
   private Playlist.PlayOrder getPlayOrder()
   {
      Playlist.PlayOrder playOrder = getSavedPlayOrder();
      if (playOrder == null)
      {
         if (playlist != null)
            playOrder = playlist.playOrder;
         else if (audioService != null)
            playOrder = audioService.getPlayOrder();
         else
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
      return playOrder;
   }

   private Playlist.RepeatMode getSavedRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws IllegalArgumentException for a string that is not a RepeatMode constant
         // name; setRepeatMode writes this key with name().
         String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
      }
      return repeatMode;
   }

   private Playlist.PlayOrder getSavedPlayOrder()
   {
      Playlist.PlayOrder playOrder = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String playlistModeString = prefs.getString(PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name());
         playOrder = Playlist.PlayOrder.valueOf(playlistModeString);
      }
      return playOrder;
   }

   /**
    * Scrolls to the first fully visible row that saveListState stored in onPause, or to row 0 when
    * nothing was stored.
    */
   private void restoreListIndex()
   {
      // getPreferences(Context.MODE_PRIVATE) is this activity's own preferences file, separate from
      // PREFERENCES_FILENAME, which holds the modes.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Returns "audio_event": "Audio" is lowercased and "_event" appended.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Dispatches by view id. Play hands the playlist to the service and starts it at the playlist's
    * current index; pause and stop send the service's own actions. Prev and next go through the
    * service only while it plays this playlist, otherwise they move the playlist's current index
    * and redraw the list without starting playback.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int viewId = view.getId();
      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the intent so the service plays this list at the
            // index sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist the index falls back to 0.
            serviceIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      }
      else if (viewId == R.id.prev)
      {
         // isPlayingCurrentPlaylist implies audioService is non-null, so the service calls below
         // are reached only with a bound service.
         if (isPlayingCurrentPlaylist())
         {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else if (playlist != null)
         {
            // Only the selection moves; the list is redrawn so the highlighted row follows it.
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.next)
      {
         if (isPlayingCurrentPlaylist())
         {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else if (playlist != null)
         {
            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Toggles between the two orders, treating anything other than SEQUENTIAL as shuffle on,
         // and shows a toast with the new state.
         Playlist.PlayOrder playOrder = getPlayOrder();
         if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
            setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
         // mode.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /**
    * True only when the service is bound, the activity has a playlist and the service's playlist
    * isSamePlaylist; it gates the player bar, the prev/next buttons and all AudioServiceReceiver
    * handling.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Negative positions are ignored; any other position is played through playTrack.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position < 0)
         return;
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Sets the playlist's current index, then, only when the adapter has an item there and the
    * service is bound, hands the playlist over and sends a play intent with that index.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 0;
         audioService.setUseCache(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the title view makes the next updatePlayerUi take the title from the service's
         // now-playing text.
         trackTitleView = null;

         // If the connection is not up yet, the same play intent is used to bind, and
         // onServiceConnected refreshes the bar; otherwise the bar refreshes at once.
         if (!serviceConnected)
         {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else
         {
            updatePlayerUi();
         }
      }
   }

   private void setTotalTime(String totalTimeString)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(totalTimeString);
   }

   private void setCurrentTime(String currentTimeString)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(currentTimeString);
   }

   /**
    * statusText is updated even when the title view is missing, so the text is still saved with
    * the instance state and compared with no_track elsewhere.
    */
   private void setTrackTitle(String trackTitleString)
   {
      statusText = trackTitleString;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(trackTitleString);
   }

   /**
    * Start playlist expand service to expand playlist
    */
   private void startPlaylistExpand()
   {
      // Builds a playlist with the shared id, modes and owner but no tracks added here, publishes
      // it through the manager's static holder, then starts the EXPAND action with the four
      // resource array ids. The manager saves after expanding and reports PLAYLIST_EXPANDED or
      // ERROR, which hides the spinner.
      Intent playlistManagerIntent = new Intent("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio318444_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = PLAYLIST_ID_PREFIX + "playlist_0";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playOrder = getPlayOrder();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist newPlaylist = expander.build();

      // The manager service reads the playlist from its static holder, so it must be set before
      // startService.
      Audio318444_PlaylistManager.setCurrentPlaylist(newPlaylist);

      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318444_track_files);
      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318444_track_titles);
      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318444_track_descriptions);
      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318444_track_types);
      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Asks the manager to save the expanded list to the playlist file, so later loads can use
      // it.
      playlistManagerIntent.putExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistManagerIntent);

      showRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * When the activity returns after being stopped, an expandable playlist is refreshed according
    * to the manager's saved status: EXPANDED starts a new expansion, SAVED reloads the file
    * accepting one up to a day old, and any other status changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistIsExpandable)
      {
         AdHelper.resetAdState();

         PlaylistStatus playlistStatus = Audio318444_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            startPlaylistExpand();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Called when the activity is paused. Remember the list view scroll index.
    */
   @Override
   public void onPause()
   {
      // Saves scroll and player state each time the activity leaves the foreground.
      super.onPause();

      saveListState();

      // onRetainCustomNonConfigurationInstance runs after this during a configuration change and
      // sets the flag again, so it is true only on the way to recreation.
      retainingInstance = false;
   }

   /**
    * Only sets the flag and returns what the base class retains.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Save list scroll state
    */
   private void saveListState()
   {
      // Stores the first fully visible row plus the playlist's player state name and current index
      // in this activity's own preferences; restoreListIndex reads only the row back.
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example an empty list; 0 is stored instead so the
         // restore scrolls to the top.
         if (listIndex == -1)
            listIndex = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex", listIndex);

               // Save last player state and index
               if (playlist != null)
               {
                  String playerStateString = playlist.state.name();
                  prefsEditor.putString("playerState", playerStateString);

                  int playlistIndex = playlist.getCurrentIndex();
                  prefsEditor.putInt("currentTrack", playlistIndex);
               }
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Create an appropriate dialog
    *
    * @param id Dialog id - one of DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO
    * @return Dialog instance
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Builds each managed dialog; the content is filled in onPrepareDialog, which the framework
      // calls before every showDialog display.
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Both OK and cancel clear showingTrackInfo, so a later save no longer
                     // records the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               });
            dialog = builder.create();
         }
         break;

         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog builds a fresh one; nothing happens when no task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Stop trackInfoTask
                  if (trackInfoTask != null)
                  {
                     // cancel(true) also interrupts the task's thread if it is running.
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
         }
         break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Restore dialog state when it is created
    *
    * @param id Dialog id (one of DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO)
    * @param dialog Dialog to restore
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // For the info dialog it fills the title and the optional sections; for the progress dialog
      // it starts the lookup for gettingTrackInfoItem.
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // Filling happens only while showingTrackInfo is set, so a dialog shown without
            // showTrackInfo keeps its previous content.
            if (showingTrackInfo && trackInfoView != null)
            {
               String dialogTitle;

               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty or null title falls back to the track_has_no_title string.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     dialogTitle = trackInfoTitle;
                  else
                     dialogTitle = getString(R.string.track_has_no_title);
                  textView.setText(dialogTitle);
               }

               // Each optional section (artist, album, year, stream info, description) shows its
               // heading, divider line and text only when its value is non-empty; otherwise all
               // three are set to GONE.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);

                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Scrolling is posted so it runs after the view has been laid out with the
                        // new text; an earlier scroll would be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }
         break;

         // gettingTrackInfoItem must be set before showDialog(DIALOG_GETTING_TRACK_INFO), as the
         // context menu handler does. Live streams query stream metadata unless their uri last
         // failed; other items read info from an asset descriptor or a remote uri. Successful
         // paths end in showTrackInfo, which removes this progress dialog.
         case DIALOG_GETTING_TRACK_INFO:
         {
            // Start the task that fetches the track info
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
               // Live streams use ShoutcastInfoTask; any other item type uses the track info tasks
               // below.
               if (item.type.isLiveStream())
               {
                  // Only look up stream metadata if the uri differs from the last failed lookup
                  if (isNewHtml(item.uri))
                  {
                     gettingTrackInfoItem = item;

                     AudioCallbacks.ResultListener callbacks = new AudioCallbacks.ResultListener()
                     {
                        public void onResult(ShoutcastInfo shoutcastInfo)
                        {
                           // A result arriving while the activity is handing over to a new
                           // instance is dropped instead of opening a dialog.
                           if (!retainingInstance)
                              showTrackInfo(item, shoutcastInfo);
                        }

                        public void onError(String uri, int code)
                        {
                           // Error codes -1 and -3 record the uri, so the next info request for it
                           // skips the lookup and shows the dialog at once; other codes leave
                           // lastBadHtml unchanged.
                           if (code == -1 || code == -3) lastBadHtml = uri;
                        }
                     };

                     ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
                     trackInfoTask = task;
                     task.execute(item.uri);
                  }
                  else
                  {
                     // Don't lookup metadata, just show track info now
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  gettingTrackInfoItem = item;

                  TrackInfoListener callbacks = new TrackInfoListener()
                  {
                     public void onTrackInfo(TrackInfo info)
                     {
                        if (!retainingInstance)
                           showTrackInfo(item, null);
                     }
                  };

                  // Asset items are opened through the asset manager; other items are read from
                  // their uri by RemoteInfoTask.
                  if (item.isAsset())
                  {
                     AssetInfoTask task = new AssetInfoTask(callbacks);
                     trackInfoTask = task;

                     try
                     {
                        String fileName = item.uri;

                        // Make sure fileName includes folder where the file is located
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "audio" with uri "a.mp3" opens "audio/a.mp3".
                        if (folder != null && !"".equals(folder))
                           fileName = folder + "/" + fileName;

                        // Open fd for local file (asset file)
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                        task.execute(assetFileDescriptor);
                     }
                     catch (IOException e)
                     {
                        // If the asset cannot be opened, the lookup is torn down and the progress
                        // dialog replaced by an error toast, posted to the main thread.
                        e.printStackTrace();

                        // Tear down task and dialog and show error message
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Toast.makeText(Audio318444.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask task = new RemoteInfoTask(callbacks);
                     trackInfoTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            else
            {
               // With no item to look up, the progress dialog is removed at once instead of
               // spinning.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
         }
         break;
      }
   }

   /**
    * Called when the Activity becomes visible
    */
   @Override
   public void onStart()
   {
      // Binds the player service once, starts and binds the cache service, and registers three
      // local receivers, each guarded so a repeated onStart does not register twice; the final
      // updatePlayerUi shows the idle bar until the player connection arrives.
      super.onStart();

      // The default play mode is read again on every start, so a changed preference applies on
      // return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Bind to service
      if (!serviceConnected && !serviceBinding)
      {
         // Marked before bindService so a second onStart before the connection arrives does not
         // bind again.
         serviceBinding = true;

         Intent intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.START", null, this, AudioService.class);
         intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         Intent intent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The cache service is started as well as bound, so it keeps running after onStop
         // unbinds.
         startService(intent);
         // BIND_IMPORTANT raises the cache service's priority to that of this client while bound.
         bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
      }

      // Create BroadcastReceivers
      if (audioServiceReceiver == null)
      {
         // Intents to receive
         IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED");
         filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED");
         filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED");
         filter.addAction("net.calsazo.AlHussaryMujawed.broadcast.ERROR");

         // Intent categories to receive
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create broadcast receiver
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            // Register receiver
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         // Intents to receive
         IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR");

         // Intent categories to receive
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create broadcast receiver
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            // Register receiver
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         // Intents to receive
         IntentFilter filter = new IntentFilter("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.ERROR");

         // Intent categories to receive
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Create broadcast receiver
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            // Register receiver
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Fills the bar from the service if it is already bound, otherwise shows the idle state.
      updatePlayerUi();
   }

   /**
    * This is where we clean up our connection to the service.
    */
   @Override
   public void onStop()
   {
      // Undoes onStart: saves an expandable playlist, cancels the sync task, detaches the cache
      // from the adapter, asks the cache to save, unbinds both services, unregisters the receivers
      // and drops view references that updatePlayerUi looks up again.
      super.onStop();

      // Saving is skipped while the manager is already saving or expanding.
      if (playlistIsExpandable && !Audio318444_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylistState();
      }

      // The sync task is cancelled before the cache service reference is dropped below.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // The adapter stops using the cache service before it is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
         adapter.setCacheController(null);
      // Request that the cache be saved before we disconnect
      AudioCacheService.requestSaveCache(this, cacheService);
      if (cacheBound)
         unbindService(cacheConnection);
      cacheBound = false;
      // Cleared here because onServiceDisconnected is not called for a normal unbind.
      cacheService = null;

      if (serviceConnected || serviceBinding)
      {
         // Unbinding also covers a bind still in progress, since serviceBinding alone is enough.
         unbindService(playerConnection);
         serviceConnected = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clear cached view references
      trackTitleView = null;
      // The next start looks both views up again, in updatePlayerUi and setTrackTitle.
      seekBar = null;

      hideRefreshSpinner();
   }

   @Override
   public void onDestroy()
   {
      // A lookup still running is cancelled so its callback cannot reach this activity after
      // destruction.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackInfoItem = null;

      // onServiceDisconnected does not clear this reference, so it is cleared here.
      audioService = null;

      super.onDestroy();
   }

   /**
    * Builds the context menu of a list item.
    *
    * @param menu An existing context menu.
    * @param position position of the item whose context menu is created
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Every entry uses the list position as item id and its action group as group id, which
      // onContextItemSelected decodes; an invalid position gets no entries at all.
      if (playlist != null && playlist.isValidIndex(position))
      {
         // Use the title of the selected item as header
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Cache entries: download, stream and delete need the bound cache service
         if (cacheService != null && item != null)
         {
            // True only when the service plays this playlist and this row is its current track;
            // pause, stop and rewind for the playing track depend on it.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Remote items not cached yet get stream and download entries chosen by cache state.
            // With state NONE they get download and play, download, and stream; while DOWNLOADING
            // they get cancel download; while STREAMING they get download only.
            if (item.isRemote() && !item.isLocalFile() && !cacheService.isReady(item.uri))
            {
               CacheItem.CacheState state = cacheService.getStatus(item.uri);
               if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                  && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
               {
                  if (state != CacheItem.CacheState.STREAMING)
                     menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                  menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
               }
               if (state == CacheItem.CacheState.DOWNLOADING)
                  menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
               if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                  && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
                  menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_stream);
               if (isCurrent && audioService.isPlaying())
                  menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
               // Stop appears while playing or paused, and rewind only when the position is past
               // 0; a row that is not current gets rewind when the cache has stored progress for
               // it.
               if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                  if (audioService.getCurrentPosition() > 0)
                     menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
               }
               else if (cacheService.getProgress(item.uri) > 0)
               {
                  menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               // The playlist's player state mirrors the service's while both share the playlist
               AudioService.PlaybackState playbackState = playlist.state;
               // Local or already cached items get play unless this row is the track playing now,
               // and pause, stop and rewind follow the playlist's player state.
               if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                  menu.add(GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play);
               if (isCurrent)
               {
                  if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                     menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                  if (playbackState != AudioService.PlaybackState.Stopped)
                     menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                  if (audioService.getCurrentPosition() > 0)
                     menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
               }
               else if (cacheService.getProgress(item.uri) > 0)
               {
                  menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
               }
               // Delete appears only when the cached copy is ready.
               if (cacheService.isReady(item.uri))
                  menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
         }
         // Set ringtone
         if (ringtoneEnabled && hasPhoneService())
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

         // Set notification sound
         if (notificationSoundEnabled)
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

         // Set alarm sound
         if (alarmSoundEnabled)
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

         // Share
         if (shareContextEnabled)
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Returns true for handled items; the shuffle entries return false, so the call also reaches
      // super.onOptionsItemSelected, and the repeat entries do so when there is no playlist.
      boolean handled;
      Playlist.PlayOrder playOrder;
      Playlist.RepeatMode repeatMode;

      switch (item.getItemId())
      {
         // This entry shows the no_current_track toast in every case.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved before expanding so the refreshed list can return to
            // it.
            saveListState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         // Shuffle entries pass no toast message, since the checked sub-menu entry already shows
         // the mode.
         case R.id.shuffle_mode_off:
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
            setPlayOrder(playOrder, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            playOrder = Playlist.PlayOrder.SHUFFLE;
            setPlayOrder(playOrder, null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            // Repeat entries require a playlist; without one the mode is left unchanged.
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.share:
         {
            // Share text prefers the service's now-playing text while a track is prepared, plus
            // the current item's uri if remote; otherwise it uses the playlist's current item, and
            // if the text is still empty, the app name.
            String listeningToPodcastString = "";
            if (audioService != null && audioService.isPrepared())
            {
               String trackTitle = audioService.getNowPlayingText();
               // The no_track text is not shared as a title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  listeningToPodcastString = getString(R.string.listening_to, trackTitle);
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) // item is remote - append track URL
               {
                  if (listeningToPodcastString.length() > 0)
                     listeningToPodcastString += " ";
                  listeningToPodcastString += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // -1 means no current track, so without a prepared service and a current index the
               // text stays empty here.
               listeningToPodcastString = getListeningText(playlist.getCurrentItem());
            }

            if (listeningToPodcastString.length() == 0)
            {
               String appName = ResourceLookup.getAppName(this, appNameRes);
               listeningToPodcastString = getString(R.string.listening_to, appName);
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, listeningToPodcastString);

            startActivity(share);

            handled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }

         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Select the context menu item and perform the required operation
    *
    * @param item Menu item selected by user
    * @return true if the item was handled
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id carries the list position; -1 marks an entry not built by
      // onCreateItemContextMenu, which goes to super.
      int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();

      Intent intent;

      switch (groupId)
      {
         // The item is stored before showDialog because onPrepareDialog reads it to start the
         // lookup.
         case GROUP_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  gettingTrackInfoItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         }
         break;

         case GROUP_RINGTONE:
         {
            // On API 23 and later without write settings access, the write settings screen is
            // requested first and the sound is set when the user returns.
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(GROUP_RINGTONE, position);
               else
                  requestWriteSettingsPermission(GROUP_RINGTONE, position);
            }
         }
         break;

         case GROUP_NOTIFICATION_SOUND:
         {
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(GROUP_NOTIFICATION_SOUND, position);
               else
                  requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
            }
         }
         break;

         case GROUP_ALARM_SOUND:
         {
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
                  setSoundWithPermission(GROUP_ALARM_SOUND, position);
               else
                  requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
            }
         }
         break;

         case GROUP_SHARE:
         {
            if (shareContextEnabled)
            {
               String listeningToPodcastString;
               Intent shareIntent = null;

               // A null item or playlist shows an error toast and nothing is shared.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     listeningToPodcastString = getListeningText(audioItem);
                     if (listeningToPodcastString.length() == 0)
                     {
                        String appName = ResourceLookup.getAppName(this, appNameRes);
                        listeningToPodcastString = getString(R.string.listening_to, appName);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToPodcastString);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
         }
         break;

         // Builds a PLAY intent for AudioService with the index, playlist id, manager prefix,
         // title and a PendingIntent that reloads the playlist file, then wraps it in a
         // PendingIntent that the cache uses to start playback when the download finishes. Live
         // streams and local items are skipped.
         case GROUP_DOWNLOAD_AND_PLAY:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
               {
                  // A request code is taken from RequestCodes.next for the outer PendingIntent,
                  // and another one for the load intent below.
                  int requestCode = RequestCodes.next();
                  intent = new Intent("net.calsazo.AlHussaryMujawed.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TRACK_INDEX", position);
                  intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                     intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_ID", playlist.id);
                  intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_MANAGER_PREFIX", Audio318444_PlaylistManager.getActionPrefix());
                  if (audioItem.title != null && !audioItem.title.isEmpty())
                     intent.putExtra("net.calsazo.AlHussaryMujawed.extra.TITLE", audioItem.title);

                  // Create PendingIntent to load playlist
                  Intent sourceIntent = Audio318444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  intent.putExtra("net.calsazo.AlHussaryMujawed.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), sourceIntent, 0));

                  // Autoplay intent handed to the download service
                  PendingIntent destPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  // If no PendingIntent could be made, an error toast is shown and no download
                  // starts.
                  if (destPendingIntent != null)
                  {
                     // With the cache service bound it is called directly; otherwise a DOWNLOAD
                     // intent with the same uri and autoplay extras starts the service.
                     if (cacheService != null)
                     {
                        cacheService.startDownload(audioItem.uri, false, true, destPendingIntent);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY_INTENT", destPendingIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         break;

         case GROUP_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
               {
                  // Same routing as download-and-play without autoplay: a direct call when the
                  // cache is bound, a DOWNLOAD intent otherwise.
                  if (cacheService == null)
                  {
                     Intent cacheIntent = new Intent("net.calsazo.AlHussaryMujawed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  else
                  {
                     cacheService.downloadFile(audioItem.uri, false);
                  }
               }
            }
         }
         break;

         case GROUP_CANCEL_DOWNLOAD:
         {
            // Cancelling needs the bound cache service; without it the entry does nothing.
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
         }
         break;

         // Both play groups go through playTrack, which hands the playlist to the service before
         // playing.
         case GROUP_PLAY:
         case GROUP_PLAY_NOW:
         {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
         }
         break;

         case GROUP_PAUSE:
         {
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 0;
               audioService.setUseCache(false);

               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

         case GROUP_STOP:
         {
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 0;
               audioService.setUseCache(false);

               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

         case GROUP_REWIND:
         {
            // Set when something was rewound, so the list is redrawn only then.
            boolean updateList = false;

            if (audioService != null && playlist != null)
            {
               boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (samePlaylist && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 0;
                  audioService.setUseCache(false);

                  // The playing track seeks to 0 and its stored cache progress is also reset.
                  audioService.seekTo(0);

                  if (cacheService != null)
                     cacheService.setProgress(playlist.getUri(position), 0);

                  updateList = true;
               }
               else if (cacheService != null) // Item is not playing
               {
                  // A row that is not playing only has its stored progress set to 0, so it starts
                  // from the beginning next time.
                  cacheService.setProgress(playlist.getUri(position), 0);

                  updateList = true;
               }

               if (updateList)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
         }
         break;

         case GROUP_DELETE:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // Without a bound cache service the DELETE action is sent as a start intent
                  // instead.
                  if (cacheService == null)
                  {
                     Intent deleteIntent = new Intent(
                        "net.calsazo.AlHussaryMujawed.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                     deleteIntent.putExtra("net.calsazo.AlHussaryMujawed.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
                  else
                  {
                     cacheService.deleteCachedFile(audioItem.uri);
                  }
               }
            }
         }
         break;

         default:
            return super.onContextItemSelected(item);
      }
      // Any handled group returns true, even when its guards skipped the action.
      return true;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request codes are the group ids sent by setSoundWithPermission; a grant sets the sound
      // for pendingItemPosition, and the pending request is cleared whatever the answer.
      switch (requestCode)
      {
         case GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundForItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            break;

         case GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundForItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setSoundForItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Reset here so a later answer for another code cannot reuse the old position.
      pendingRequestCode = -1;
      pendingItemPosition = -1;
   }

   /** Continues setting a sound after the user returns from the write settings screen */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Resumes a pending sound request after the write settings screen returns, but only if
      // access is now granted; otherwise the request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
      {
         if (canWriteSettings())
         {
            // Set sound as requested
            if (pendingRequestCode != -1 && pendingItemPosition != -1)
               setSoundWithPermission(pendingRequestCode, pendingItemPosition);
         }
         else
         {
            pendingRequestCode = -1;
            pendingItemPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Builds the options menu with the share and refresh actions.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Keeps or removes the share and refresh items according to the flags; refreshMenuItem is
      // captured here for showRefreshSpinner.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // A spinner requested before the menu existed, for example during onCreate, is shown now
      // that the refresh item exists.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshSpinner();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
   {
      // -1 means no background color; the foreground color goes to applyToolbarColor either way,
      // where -1 falls back to the toolbar theme.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(foregroundColor);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * @return String: Name of analytics activity type
    */
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * This activity does not handle a custom window color.
    *
    * @return false
    */
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Get activity title for analytics
    *
    * @return Activity title
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio318444_activity_title);
   }

   /**
    * Returns whether the parent activity can be reached
    */
   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isParentReachable(Audio318444.this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Merges the state of the service's playlist into a newly loaded playlist and hands it to the service.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Merges state from the service's playlist into a freshly loaded one, then hands the new
      // playlist to the service. When the service has no playlist, the new one is handed over
      // directly.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.beginComparison();
            if (!servicePlaylist.matches(playlist))
            {
               // The service is busy with a different playlist, so it keeps its list and nothing
               // is handed over.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // The service's index is kept when its item there is the item playing; otherwise
               // the playing item is searched in the new playlist by item and then by uri. For
               // example, if the service reports index 3 and its item 3 is the current item, the
               // new playlist is set to index 3.
               int currentTrack = servicePlaylist.getCurrentIndex();
               if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentTrack = newPlaylist.indexOf(currentItem);
                     if (currentTrack == -1)
                        currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                  {
                     currentTrack = -1;
                  }
               }

               // A -1 or out-of-range index leaves the new playlist's own current index unchanged.
               if (newPlaylist.isValidIndex(currentTrack))
                  newPlaylist.setCurrentIndex(currentTrack);
            }

            // Copying the state keeps row display and context menus in line with what the service
            // is doing.
            newPlaylist.state = audioService.getState();
         }

         // Handing over the new instance lets service and activity share the same object.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 0;
      }
   }

   /**
    * Broadcast receiver handler for AudioService intent broadcasts
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Only broadcasts about the playlist this activity shows are handled, so the bar reflects
         // playback of its own list.
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("net.calsazo.AlHussaryMujawed.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.STATE");
            intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.PLAYER_TYPE", 0);

            // valueOf throws if the state extra is missing or not a PlaybackState name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState)
            {
               // Preparing shows the service's title and the pause button, and zeroes the position
               // while the track loads.
               case Preparing:
                  if (audioService != null)
                  {
                     String trackTitle = audioService.getNowPlayingText();
                     setTrackTitle(trackTitle);
                  }
                  updatePlayPauseButtons(true);

                  stopBlink();

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               // Stopped resets the bar and clears the title, unless it already shows the no_track
               // text.
               case Stopped:
                  resetSeekBar();

                  updatePlayPauseButtons(false);

                  stopBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);

                  stopBlink();
                  break;

               // Paused shows play and starts the time blink; Playing refreshes the whole bar and
               // stops the blink.
               case Paused:
                  updatePlayPauseButtons(false);

                  startBlink();
                  break;

               default:
                  break;
            }

            // The rows are redrawn after every state change so they show the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("net.calsazo.AlHussaryMujawed.broadcast.POSITION_CHANGED".equals(action))
         {
            // Update the seek bar with the current playback position
            if (seekBar != null)
            {
               // The seek position is in milliseconds, the same unit as the seek bar maximum set
               // from getDuration.
               int seekPosition = intent.getIntExtra("net.calsazo.AlHussaryMujawed.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);

               setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
         }
         else if ("net.calsazo.AlHussaryMujawed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // An empty text shows no_track; while the service is stopped and a title is shown, the
            // title is blanked instead.
            String nowPlayingText = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null &&
               audioService.getState() == AudioService.PlaybackState.Stopped &&
               statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if (!"net.calsazo.AlHussaryMujawed.broadcast.TRACK_CHANGED".equals(action)
            && "net.calsazo.AlHussaryMujawed.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title; TRACK_CHANGED falls through and changes nothing
            // here.
            String statusMessage = intent.getStringExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE");
            if (statusMessage != null)
            {
               setTrackTitle(statusMessage);
            }
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Handles the manager's answers: a loaded or expanded playlist replaces the activity's, a
         // missing one triggers expansion, and an expansion error hides the spinner.
         boolean isPlaying;
         String action = intent.getAction();
         if ("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // New playlist instance loaded - replace cached instance with the new one, update view and refresh UI
            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlayOrder playOrder = getPlayOrder();

            Playlist loadedPlaylist = Audio318444_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               // The saved shuffle and repeat choices override whatever the loaded file carried.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = playOrder;

               // The service's index and state are merged in before the list is shown, so rows
               // show the right current track.
               syncWithServicePlaylist(playlist);

               refreshList();

               updateModeIcons();

               // The loaded list, with merged state and modes, is written back through the
               // manager.
               savePlaylistState();

               // A service that was on the old list, or had none, gets the new instance.
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }

               updatePlayerUi();

               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlink();
               }
            }
         }
         else if ("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No playlist loaded - start expand service to expand playlist
            startPlaylistExpand();
         }
         else if ("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same sequence as a load, without saving, since the manager already saved after
            // expanding.
            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlayOrder playOrder = getPlayOrder();
            Playlist loadedPlaylist = Audio318444_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = playOrder;

               syncWithServicePlaylist(playlist);

               refreshList();

               updateModeIcons();

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
            }

            // The spinner is hidden even if the manager had no playlist to return.
            hideRefreshSpinner();
         }
         else if ("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do
         }
         else if ("net.calsazo.AlHussaryMujawed.Audio318444.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("net.calsazo.AlHussaryMujawed.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws for a string that is not a PlaylistStatus name; only
               // ERROR_EXPANDING changes anything here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   @SuppressWarnings(value = "unchecked")
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The enclosing activity, whose playlist and service fields are read from the background
       * thread.
       */
      Audio318444 activity;

      public CacheSyncTask(Audio318444 audioActivity)
      {
         super();

         activity = audioActivity;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // The result is the Boolean returned by doInBackground; the list is redrawn only when
         // something changed and the task was not cancelled.
         Boolean updateList = (Boolean) result;

         if (!isCancelled())
         {
            if (updateList && activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean updateList = false;
         // onStop and onDestroy set these fields to null while this may still run, so the walk
         // uses the services as they were when it began.
         AudioCacheService cacheService = activity.cacheService;
         AudioService audioService = activity.audioService;

         // Walks every playlist item, stopping early when cancelled, and reconciles cache entries
         // with files on disk; with the player service bound it also starts queued downloads and
         // syncs the playing item's state.
         if (activity.playlist != null && cacheService != null)
         {
            // Queued downloads start only when NetworkChecker allows downloading.
            boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

            if (audioService != null)
            {
               boolean playlistIsPlaying = activity.playlist.isSamePlaylist(audioService.getPlaylist());
               // When another playlist is playing, the empty item is compared instead, so no row
               // here counts as current.
               AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

               int playlistSize = activity.playlist.size();
               for (int i = 0; i < playlistSize && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     // Computed once per item and reused by the stale-state and current-state
                     // checks below.
                     boolean audioItemIsCurrentItem = audioItem.isSameAs(currentItem);

                     if (cacheService.isCached(uri))
                     {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // A flagged download whose file is gone loses its flag; an unflagged entry
                        // in state DOWNLOADED gets the flag when its file exists, or drops to NONE
                        // when it does not.
                        if (cacheItem.downloaded)
                        {
                           // Clear the flag when the local file can no longer be used
                           boolean isUsable = activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                           if (!isUsable)
                           {
                              cacheService.setFlagForFile(uri, false);
                              updateList = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean isUsable = activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                           if (isUsable)
                           {
                              cacheService.setFlagForFile(uri, true);
                           }
                           else
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           updateList = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Only remote, non-live items start their queued download.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                           // Start the queued download
                           if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                              cacheService.downloadFile(audioItem.uri, false);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // Item is no longer playing
                           if (!playlistIsPlaying || !audioItemIsCurrentItem)
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              updateList = true;
                           }
                        }
                     }

                     // The playing item's entry is set to STREAMING or PLAYING while playing, or
                     // PAUSED while paused, so its row shows the live state.
                     if (playlistIsPlaying && audioItemIsCurrentItem)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                              cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           else
                              cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           updateList = true;
                        }
                        else if (audioService.isPaused())
                        {
                           cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           updateList = true;
                        }
                     }
                  }
               }
            }
            else // No audioService instance
            {
               // Without a player service only the file checks run; play states and queued
               // downloads are left as they are.
               int playlistSize = activity.playlist.size();
               for (int i = 0; i < playlistSize && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     if (cacheService.isCached(uri))
                     {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           // Clear the flag when the local file can no longer be used
                           boolean isUsable = activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                           if (!isUsable)
                           {
                              cacheService.setFlagForFile(uri, false);
                              updateList = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean isUsable = activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                           if (isUsable)
                           {
                              cacheService.setFlagForFile(uri, true);
                           }
                           else
                           {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           updateList = true;
                        }
                     }
                  }
               }
            }
         }

         return updateList;
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Receives broadcast from {@link SetRingtoneService}.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"net.calsazo.AlHussaryMujawed.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "net.calsazo.AlHussaryMujawed.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
