/*
 * Binds each track of a Playlist to a row inflated from the given layout. Each row shows the title
 * or else the uri, the date or else the description, and, when a cache controller is set, the
 * cache status text. Clicks and context-menu requests are turned into adapter positions and passed
 * to the listener callbacks. setPlaylist and setCacheController replace the shared source and
 * redraw every row. The current track's row is marked activated.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, date or description, and the cache state of the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Marker of screens that follow cache changes. */
    public interface CacheChangeListener {
    }

    /** Marker of screens that build item context menus. */
    public interface ItemContextCallback {
    }

    private final Context context;
    private final ListCallbacks.ItemClickListener clickListener;
    private final ListCallbacks.ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, ListCallbacks.ItemClickListener clickListener,
            ListCallbacks.ContextMenuListener menuListener, Playlist playlist,
            AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        // Out-of-range positions give null through Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because a
                // holder is reused for other rows. NO_POSITION comes while the row is being
                // removed or before the next layout after a data change.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null)
                    clickListener.onItemClick(position);
            }
        });
        // Without a menu listener no context-menu listener is set, so a long press on this row
        // opens no menu.
        if (menuListener != null) {
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        menuListener.onCreateItemContextMenu(menu, position);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check on playlist is needed: RecyclerView binds only when getItemCount is above
        // zero, and that needs a playlist.
        AudioItem item = playlist.getItem(position);
        if (item == null)
            return;
        setText(holder.title, !TextUtils.isEmpty(item.title) ? item.title : item.uri);
        setText(holder.subtitle, !TextUtils.isEmpty(item.date) ? item.date : item.description);
        // A null controller gives null text, which setText hides.
        setText(holder.status, cacheController != null
                ? cacheController.getStatus(item.uri).getDisplayText(context) : null);
        // Rows are not rebound when the current index changes, so the mark moves only after a
        // notify call or a rebind.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private static void setText(TextView view, String text) {
        // findViewById gives null when the row layout lacks one of the ids, so any of the three
        // views may be absent. Empty text hides the view with GONE so it takes no space.
        if (view == null)
            return;
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }
}
