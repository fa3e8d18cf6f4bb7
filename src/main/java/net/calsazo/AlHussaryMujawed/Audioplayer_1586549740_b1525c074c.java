package net.calsazo.AlHussaryMujawed;

/**
 * Compact audio screen on its own playlist and manager, with track info through its helper
 * classes.
 */
public class Audioplayer_1586549740_b1525c074c extends AudioplayerTrackInfoActivity {

    String failedUrl;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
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
        return new ItemResultListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    protected Runnable newAssetErrorRunnable(AudioItem item) {
        return new ItemUpdateRunnable(this, item);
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
        handleItemResult(this, item, info);
    }

    @Override
    protected String[] getTrackInfoTexts() {
        return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription };
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoShown = false;
    }

    /** Ends the lookup, then shows the stream's info in dialog 2. */
    static void handleItemResult(final Audioplayer_1586549740_b1525c074c activity, final AudioItem item, final ShoutcastInfo info) {
        activity.endTrackInfoLookup();
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo(activity);
                activity.infoTitle = activity.getStreamTitle(item, info);
                activity.infoComment = activity.getShoutcastText(info);
                activity.infoDescription = item.description;
                updateDisplay(activity);
                activity.trackInfoShown = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    static void resetTrackInfo(Audioplayer_1586549740_b1525c074c activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoYear = activity.infoComment = activity.infoDescription = "";
    }

    static void updateDisplay(Audioplayer_1586549740_b1525c074c activity) {
        activity.fillTrackInfoView();
    }

    static void refreshUi(Audioplayer_1586549740_b1525c074c activity) {
        activity.endTrackInfoLookup();
    }
}
