/*
 * Binds the generic audio player screen to one playlist by supplying four resource arrays, a title
 * string and a manager class. Every other override forwards to static methods of that manager, so
 * the base class reads and writes the current playlist and its loading, saving and expanding state
 * without knowing which manager it uses.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Compact audio screen on its own playlist and manager; no track info.
 */
public class Audioplayer_1586549658_b1694a989d extends AudioplayerActivity {

    @Override
    protected int[] getTrackArrays() {
        // The arrays are returned in the order files, titles, descriptions, types; the base class
        // receives them only as this array.
        return new int[] { R.array.Audioplayer_1586549658_b1694a989d_track_files,
                R.array.Audioplayer_1586549658_b1694a989d_track_titles,
                R.array.Audioplayer_1586549658_b1694a989d_track_descriptions,
                R.array.Audioplayer_1586549658_b1694a989d_track_types };
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audioplayer_1586549658_b1694a989d_activity_title;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1586549658_b1694a989d_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist comes from a static method with no instance argument, so every instance of
        // this screen sees the same playlist.
        return Audioplayer_1586549658_b1694a989d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586549658_b1694a989d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audioplayer_1586549658_b1694a989d_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1586549658_b1694a989d_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1586549658_b1694a989d_PlaylistManager.isExpanding(this);
    }
}
