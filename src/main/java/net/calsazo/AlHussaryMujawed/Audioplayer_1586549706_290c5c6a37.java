package net.calsazo.AlHussaryMujawed;

/**
 * Compact audio screen on its own playlist and manager, with track info through its helper
 * classes.
 */
public class Audioplayer_1586549706_290c5c6a37 extends AudioplayerTrackInfoActivity {

    String downloadTrackId;
    String copyTitle, copyArtist, copyAlbum, copyGenre, copyComment, copyDescription;
    boolean copyRequested;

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
        return new Audioplayer_1586549706_290c5c6a37$16(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586549706_290c5c6a37$17(this, item);
    }

    @Override
    protected Runnable newAssetErrorRunnable(AudioItem item) {
        return new Audioplayer_1586549706_290c5c6a37$18(this, item);
    }

    @Override
    protected Runnable newNoTrackRunnable() {
        return new Audioplayer_1586549706_290c5c6a37$19(this);
    }

    @Override
    protected String getFailedStreamUri() {
        return downloadTrackId;
    }

    @Override
    protected void onStreamInfo(AudioItem item, ShoutcastInfo info) {
        showTrackInfoDialog(this, item, info);
    }

    @Override
    protected String[] getTrackInfoTexts() {
        return new String[] { copyTitle, copyArtist, copyAlbum, copyGenre, copyComment, copyDescription };
    }

    @Override
    protected void onTrackInfoClosed() {
        copyRequested = false;
    }

    /** Ends the lookup, then shows the stream's info in dialog 2. */
    static void showTrackInfoDialog(final Audioplayer_1586549706_290c5c6a37 activity, final AudioItem item, final ShoutcastInfo info) {
        activity.endTrackInfoLookup();
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo(activity);
                activity.copyTitle = activity.getStreamTitle(item, info);
                activity.copyComment = activity.getShoutcastText(info);
                activity.copyDescription = item.description;
                updateTrackInfoLabels(activity);
                activity.copyRequested = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    static void resetTrackInfo(Audioplayer_1586549706_290c5c6a37 activity) {
        activity.copyTitle = activity.copyArtist = activity.copyAlbum = "";
        activity.copyGenre = activity.copyComment = activity.copyDescription = "";
    }

    static void updateTrackInfoLabels(Audioplayer_1586549706_290c5c6a37 activity) {
        activity.fillTrackInfoView();
    }

    static void dismissTrackInfoRefresh(Audioplayer_1586549706_290c5c6a37 activity) {
        activity.endTrackInfoLookup();
    }
}
