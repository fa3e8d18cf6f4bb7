/*
 * Adds a track-info entry to each row's context menu; choosing it stores the row's item in
 * pendingItem and shows progress dialog 3. Preparing that dialog starts the lookup. A live stream
 * gets a ShoutcastInfoTask, or empty info when its status page already failed. An asset gets an
 * AssetInfoTask on its opened descriptor, and any other track gets a RemoteInfoTask. Each task
 * reports to a listener the subclass supplies. The subclass also provides the six texts that
 * fillTrackInfoView copies into dialog 2. trackInfoTask and pendingItem are the shared lookup
 * state, cleared together by endTrackInfoLookup.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Compact audio screen with a track-info context entry: dialog 3 while the lookup runs, then
 * dialog 2 with the texts. The lookup hands on to the screen's own listener and runnable classes.
 */
public abstract class AudioplayerTrackInfoActivity extends AudioplayerActivity implements ListCallbacks.ContextMenuListener {

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The group tells this screen's entries apart in onContextItemSelected, while the item id
     * carries the row position.
     */
    private static final int GROUP_TRACK_INFO = 6;

    BackgroundLoadTask trackInfoTask;
    AudioItem pendingItem;
    /**
     * Created with the activity on the main thread, it posts error runnables so they run after
     * onPrepareDialog returns rather than inside it.
     */
    final Handler handler = new Handler();
    private View trackInfoView;

    protected abstract AudioCallbacks.ResultListener newStreamListener(AudioItem item);

    protected abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** Shown when an asset cannot be opened. */
    protected abstract Runnable newAssetErrorRunnable(AudioItem item);

    /** Shown when there is no track. */
    protected abstract Runnable newNoTrackRunnable();

    /** The stream url whose status page failed, or null. */
    protected abstract String getFailedStreamUri();

    /** Hands a stream's result to the screen's static result method. */
    protected abstract void onStreamInfo(AudioItem item, ShoutcastInfo info);

    /** The six texts in dialog order: title, artist, album, year, shoutcast, description. */
    protected abstract String[] getTrackInfoTexts();

    protected abstract void onTrackInfoClosed();

    @Override
    protected ListCallbacks.ContextMenuListener getContextMenuListener() {
        return this;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null)
            menu.setHeaderTitle(item.title);
        // The position is used as the item id, so onContextItemSelected can find the row again.
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_TRACK_INFO) {
            // pendingItem is null when there is no playlist or no item there, and the lookup then
            // posts the no-track runnable.
            pendingItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** The title, with the stream's song on a second paragraph when there is one. */
    String getStreamTitle(AudioItem item, ShoutcastInfo info) {
        String sep = System.getProperty("line.separator");
        // Info is compared by identity with ShoutcastInfo.empty(); title "A" and song "B" give
        // "A", a blank line, then "B".
        if (info != ShoutcastInfo.empty() && info.getSongTitle().length() > 0)
            return item.title + sep + sep + info.getSongTitle();
        return item.title;
    }

    /** The stream's status lines, "" for the empty info. */
    String getShoutcastText(ShoutcastInfo info) {
        if (info == ShoutcastInfo.empty())
            return "";
        String sep = System.getProperty("line.separator");
        // A nonzero status reads as online. Five lines are joined by the separator, with none
        // after the bitrate.
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /**
     * Clearing both lets the next preparation of dialog 3 start a fresh lookup.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Copies the texts into the dialog-2 view, if it exists; empty rows are hidden. */
    void fillTrackInfoView() {
        // The view exists only after dialog 2 has been created.
        if (trackInfoView == null)
            return;
        String[] texts = getTrackInfoTexts();
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText(texts[0] != null && texts[0].length() > 0 ? texts[0] : getString(R.string.track_has_no_title));
        int[][] rows = {
                { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        // Rows read texts[i + 1] because texts[0] is the title. A null or empty text hides that
        // row's heading, line and text together; an empty texts[3] hides the year row.
        for (int i = 0; i < rows.length; i++) {
            String text = texts[i + 1];
            for (int viewId : rows[i])
                trackInfoView.findViewById(viewId).setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            ((TextView) trackInfoView.findViewById(rows[i][2])).setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTrackInfoClosed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onTrackInfoClosed();
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops a running task and clears the lookup state; removing the
                    // dialog makes the next showDialog build a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        endTrackInfoLookup();
                    }
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoView();
        } else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoTask == null) {
            lookUpTrackInfo(pendingItem);
        }
    }

    /** Each task runs through its own type: a raw execute would hand it an Object[]. */
    private void lookUpTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(newNoTrackRunnable());
        } else if (item.type.isLiveStream()) {
            // A stream whose status page already failed is not queried again; empty info goes
            // straight to the result method.
            if (item.uri.equals(getFailedStreamUri())) {
                onStreamInfo(item, ShoutcastInfo.empty());
            } else {
                ShoutcastInfoTask task = new ShoutcastInfoTask(newStreamListener(item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            // The asset path joins a non-empty folder with "/", so folder "audio" and uri "a.mp3"
            // open "audio/a.mp3". If opening fails, no task is stored and the asset error runnable
            // is posted.
            String folder = playlist.folder;
            try {
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                AssetInfoTask task = new AssetInfoTask(newTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(fd);
            } catch (IOException e) {
                handler.post(newAssetErrorRunnable(item));
            }
        } else {
            // Any track that is neither a live stream nor an asset is looked up by its uri as a
            // remote file.
            RemoteInfoTask task = new RemoteInfoTask(newTrackInfoListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }
}
