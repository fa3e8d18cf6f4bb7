/*
 * Gives the track-info player screen one playlist and keeps the texts of its info dialog in six
 * string fields on the activity. Factory methods give the base class helpers bound to this
 * activity and one item. A stream result goes through showTrackInfoDialog, a track lookup through
 * ItemTrackInfoListener, an asset failure through AssetErrorRunnable, and a missing track through
 * TrackInfoErrorRunnable. Here the title always comes from the item on the lookup and asset paths,
 * and only the stream path fills the comment. Every path that shows DIALOG_TRACK_INFO blanks all
 * six fields first, then fills them and sets trackInfoShown; the base reads them back through
 * getTrackInfoTexts.
 */
package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

/**
 * Compact audio screen on its own playlist and manager, with track info through its helper
 * classes.
 */
public class Audioplayer_1586549740_b1525c074c extends AudioplayerTrackInfoActivity {

    /**
     * Last stream URI reported with status -3 or -1; set only in ItemResultListener.onError and
     * read through getFailedStreamUri.
     */
    String failedUrl;
    /**
     * Dialog texts; resetTrackInfo sets all of them to "" before each fill, so none is null once a
     * dialog has been prepared.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * True from just before DIALOG_TRACK_INFO is shown until onTrackInfoClosed.
     */
    boolean trackInfoShown;

    @Override
    protected int[] getTrackArrays() {
        return new int[] { R.array.Audioplayer_1586549740_b1525c074c_track_files, R.array.Audioplayer_1586549740_b1525c074c_track_titles,
                R.array.Audioplayer_1586549740_b1525c074c_track_descriptions, R.array.Audioplayer_1586549740_b1525c074c_track_types };
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audioplayer_1586549740_b1525c074c_activity_title;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586549740_b1525c074c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1586549740_b1525c074c_PlaylistManager.isExpanding(this);
    }

    @Override
    protected AudioCallbacks.ResultListener newStreamListener(AudioItem item) {
        // Each factory call makes a new helper that holds this activity and the given item, so a
        // result stays tied to the item that started the lookup.
        return new ItemResultListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    protected Runnable newAssetErrorRunnable(AudioItem item) {
        return new AssetErrorRunnable(this, item);
    }

    @Override
    protected Runnable newNoTrackRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    protected String getFailedStreamUri() {
        return failedUrl;
    }

    @Override
    protected void onStreamInfo(AudioItem item, ShoutcastInfo info) {
        showTrackInfoDialog(this, item, info);
    }

    @Override
    protected String[] getTrackInfoTexts() {
        // The texts are returned in the order title, artist, album, year, comment, description;
        // positions, not names, tell the reader which is which.
        return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription };
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoShown = false;
    }

    /** Ends the lookup, then shows the stream's info in dialog 2. */
    static void showTrackInfoDialog(final Audioplayer_1586549740_b1525c074c activity, final AudioItem item, final ShoutcastInfo info) {
        // Only endTrackInfoLookup runs on the caller's thread; the field updates and dialog
        // changes run later in the posted runnable on the activity's handler.
        activity.endTrackInfoLookup();
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo(activity);
                // On the stream path the title and comment come from the stream info; artist,
                // album and year stay blank from resetTrackInfo.
                activity.infoTitle = activity.getStreamTitle(item, info);
                activity.infoComment = activity.getShoutcastText(info);
                activity.infoDescription = item.description;
                updateTrackInfoLabels(activity);
                activity.trackInfoShown = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    static void resetTrackInfo(Audioplayer_1586549740_b1525c074c activity) {
        // Chained assignment sets all six fields to "".
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoYear = activity.infoComment = activity.infoDescription = "";
    }

    static void updateTrackInfoLabels(Audioplayer_1586549740_b1525c074c activity) {
        // Called only after the fields are set, so the view shows one consistent set of texts.
        activity.fillTrackInfoView();
    }

    static void dismissTrackInfoRefresh(Audioplayer_1586549740_b1525c074c activity) {
        activity.endTrackInfoLookup();
    }

    /**
     * Result listener bound to one item. A result goes to showTrackInfoDialog with that item, and
     * an error may record the failed url on the owner.
     */
    static final class ItemResultListener implements AudioCallbacks.ResultListener {
        final Audioplayer_1586549740_b1525c074c owner;
        final AudioItem item;

        ItemResultListener(Audioplayer_1586549740_b1525c074c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String url, int status) {
            // Only statuses -3 and -1 record the url as failed on the owner. All other statuses are
            // ignored.
            if ((status == -3) || (status == -1))
                this.owner.failedUrl = url;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            // Same path as onStreamInfo, so both entry points fill and show the dialog
            // identically.
            Audioplayer_1586549740_b1525c074c.showTrackInfoDialog(this.owner, this.item, shoutcastInfo);
        }
    }

    /**
     * Lookup listener for one item. It fills the owner's fields from the item and the track info,
     * then shows the info dialog.
     */
    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1586549740_b1525c074c owner;
        final AudioItem item;

        ItemTrackInfoListener(Audioplayer_1586549740_b1525c074c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Replaces dialog 3 with dialog 2. Title and description always come from the item. A null
         * trackInfo leaves artist, album and year empty instead of null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1586549740_b1525c074c.resetTrackInfo(this.owner);
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoYear = trackInfo.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }
            // The comment is always blank on this path; only the stream path fills it.
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            Audioplayer_1586549740_b1525c074c.updateTrackInfoLabels(this.owner);
            this.owner.trackInfoShown = true;
            // The lookup is ended after trackInfoShown is set but before the dialog is shown.
            Audioplayer_1586549740_b1525c074c.dismissTrackInfoRefresh(this.owner);
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fills the fields as ItemTrackInfoListener does for a null track info, but ends the lookup
     * before any field is filled.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Audioplayer_1586549740_b1525c074c owner;
        final AudioItem item;

        AssetErrorRunnable(Audioplayer_1586549740_b1525c074c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1586549740_b1525c074c.resetTrackInfo(this.owner);
            Audioplayer_1586549740_b1525c074c.dismissTrackInfoRefresh(this.owner);
            // The title still comes from the item, so the dialog names the track even when its
            // file could not be read.
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            Audioplayer_1586549740_b1525c074c.updateTrackInfoLabels(this.owner);
            this.owner.trackInfoShown = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Handles the case with no track. It closes the progress dialog and shows a long toast,
     * without touching the info fields or showing the info dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1586549740_b1525c074c owner;

        TrackInfoErrorRunnable(Audioplayer_1586549740_b1525c074c owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The toast uses the owner as its context, so it belongs to this activity.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
