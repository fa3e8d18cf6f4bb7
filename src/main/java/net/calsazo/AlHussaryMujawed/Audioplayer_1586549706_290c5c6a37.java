/*
 * Gives the track-info player screen one playlist and keeps the texts of its info dialog in six
 * string fields on the activity. The factory methods hand the base class helpers that are each
 * bound to this activity and, where relevant, one item. A stream result goes through
 * showTrackInfoDialog. A track lookup ends in ItemTrackInfoListener. An asset failure ends in
 * AssetErrorRunnable, and a missing track ends in TrackInfoErrorRunnable. Every path that shows
 * DIALOG_TRACK_INFO first blanks all six fields, then fills them and sets trackInfoShown; the base
 * reads the fields back through getTrackInfoTexts and clears the flag through onTrackInfoClosed.
 */
package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

/**
 * Compact audio screen on its own playlist and manager, with track info through its helper
 * classes.
 */
public class Audioplayer_1586549706_290c5c6a37 extends AudioplayerTrackInfoActivity {

    /**
     * Last stream URI reported with error code -3 or -1; only ItemResultListener.onError sets it,
     * nothing here clears it, and the base reads it through getFailedStreamUri.
     */
    String failedUrl;
    /**
     * Dialog texts; each fill path first sets all six to "" through resetTrackInfo, so no value
     * from an earlier item is left behind.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Set to true just before DIALOG_TRACK_INFO is shown and back to false only in
     * onTrackInfoClosed.
     */
    boolean trackInfoShown;

    @Override
    protected int[] getTrackArrays() {
        return new int[] { R.array.Audioplayer_1586549706_290c5c6a37_track_files, R.array.Audioplayer_1586549706_290c5c6a37_track_titles,
                R.array.Audioplayer_1586549706_290c5c6a37_track_descriptions, R.array.Audioplayer_1586549706_290c5c6a37_track_types };
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audioplayer_1586549706_290c5c6a37_activity_title;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1586549706_290c5c6a37_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586549706_290c5c6a37_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586549706_290c5c6a37_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audioplayer_1586549706_290c5c6a37_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1586549706_290c5c6a37_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1586549706_290c5c6a37_PlaylistManager.isExpanding(this);
    }

    @Override
    protected AudioCallbacks.ResultListener newStreamListener(AudioItem item) {
        // Each call makes a new listener that holds this activity and the given item, so a result
        // is always paired with the item that asked for it.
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
        // changing the order changes which text sits at each position.
        return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription };
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoShown = false;
    }

    /** Ends the lookup, then shows the stream's info in dialog 2. */
    static void showTrackInfoDialog(final Audioplayer_1586549706_290c5c6a37 activity, final AudioItem item, final ShoutcastInfo info) {
        // Only endTrackInfoLookup runs on the calling thread; the dialog and field work is posted
        // to the activity's handler and happens later on that handler's thread.
        activity.endTrackInfoLookup();
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo(activity);
                // Title and comment come from the stream info and description from the item;
                // artist, album and year keep the blanks set by resetTrackInfo.
                activity.infoTitle = activity.getStreamTitle(item, info);
                activity.infoComment = activity.getShoutcastText(info);
                activity.infoDescription = item.description;
                // The labels are refreshed only after all fields are set, so the view never mixes
                // old and new values.
                updateTrackInfoLabels(activity);
                activity.trackInfoShown = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    static void resetTrackInfo(Audioplayer_1586549706_290c5c6a37 activity) {
        // Chained assignment: each of the six fields ends up as "", never null.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoYear = activity.infoComment = activity.infoDescription = "";
    }

    static void updateTrackInfoLabels(Audioplayer_1586549706_290c5c6a37 activity) {
        activity.fillTrackInfoView();
    }

    /**
     * Ends the lookup the same way showTrackInfoDialog does; the two listener paths call it at
     * different points in their sequence.
     */
    static void dismissTrackInfoRefresh(Audioplayer_1586549706_290c5c6a37 activity) {
        activity.endTrackInfoLookup();
    }

    /**
     * Listener bound to one playlist item. The completion result is handed to the owner together with
     * that item.
     */
    static final class ItemResultListener implements AudioCallbacks.ResultListener {
        /**
         * The activity whose fields this listener writes.
         */
        final Audioplayer_1586549706_290c5c6a37 owner;
        /**
         * The playlist item this listener was created for.
         */
        final AudioItem item;

        ItemResultListener(Audioplayer_1586549706_290c5c6a37 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int code) {
            // remember the stream for these error codes
            if (code == -3 ||
                    code == -1) {
                owner.failedUrl = uri;
            }
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            // A successful result takes the same path as onStreamInfo, paired with the bound item.
            Audioplayer_1586549706_290c5c6a37.showTrackInfoDialog(owner, item, result);
        }
    }

    /**
     * Fills the owner's info fields from the track info, then shows dialog 2.
     */
    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1586549706_290c5c6a37 owner;
        final AudioItem item;

        ItemTrackInfoListener(Audioplayer_1586549706_290c5c6a37 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the fields change, so it is never left open
            // beside the info dialog.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1586549706_290c5c6a37.resetTrackInfo(owner);

            owner.infoDescription = item.description;

            // A null info blanks title, artist and album rather than leaving earlier values in place.
            if (info != null) {
                owner.infoTitle = info.title;
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
            } else {
                owner.infoTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
            }
            // Year is always blank on this path.
            owner.infoYear = "";
            // The comment comes from the item, not from the track info, so it is filled even when
            // info is null.
            owner.infoComment = item.comments;

            Audioplayer_1586549706_290c5c6a37.updateTrackInfoLabels(owner);
            owner.trackInfoShown = true;
            // Here dismissTrackInfoRefresh runs after trackInfoShown is set. In AssetErrorRunnable it runs
            // before the fields are filled.
            Audioplayer_1586549706_290c5c6a37.dismissTrackInfoRefresh(owner);
            // The dialog is shown last, after the labels hold the new texts.
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Same info fields as ItemTrackInfoListener, but title, artist, album and year are always empty.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Audioplayer_1586549706_290c5c6a37 owner;
        final AudioItem item;

        AssetErrorRunnable(Audioplayer_1586549706_290c5c6a37 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, as in the other paths that show the info
            // dialog.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1586549706_290c5c6a37.resetTrackInfo(owner);
            // Runs before any info field is set, unlike in ItemTrackInfoListener.
            Audioplayer_1586549706_290c5c6a37.dismissTrackInfoRefresh(owner);
            owner.infoDescription = item.description;
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            // Only the description and comment carry item data; every other label stays blank.
            owner.infoComment = item.comments;

            Audioplayer_1586549706_290c5c6a37.updateTrackInfoLabels(owner);
            owner.trackInfoShown = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast. The info fields are left untouched and dialog 2 is not
     * shown.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1586549706_290c5c6a37 owner;

        TrackInfoErrorRunnable(Audioplayer_1586549706_290c5c6a37 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog is closed, so trackInfoShown keeps whatever value it had.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
