/*
 * Holds two single-method interfaces through which the PlaylistAdapter reports an item click or
 * asks for an item's context menu by position.
 */
package net.calsazo.AlHussaryMujawed;

import android.view.ContextMenu;

/**
 * Callbacks a list screen gives its PlaylistAdapter.
 */
public final class ListCallbacks {

    /**
     * Never instantiated; the class only holds the interfaces.
     */
    private ListCallbacks() {
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
