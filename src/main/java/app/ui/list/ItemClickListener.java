package app.ui.list;

import android.view.View;

import net.cyravio.free.ui.MainActivity;

import app.callback.PlayRequestHandler;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object item;

    public ItemClickListener(Object adapter, int position, int mode, Object item) {
        this.mode = mode;
        this.owner = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        Object item = this.item;

        Object adapter = owner;
        // Mode 0 comes from CategoryToggleAdapter, so owner must be that adapter and item a
        // MediaCategory. Any other mode casts owner to FavoritesAdapter and item to MediaEntry,
        // and a mismatch throws ClassCastException.
        switch (mode) {
            case 0:
                MainActivity activity = ((PlayRequestHandler) ((CategoryToggleAdapter) adapter).toggleListener).activity;
                // Toggles by category id, not by list position.
                activity.toggleCategoryVisibility(((MediaCategory) item).id);
                return;

            default:
                ((FavoritesAdapter) adapter).favoriteClickListener.onItemClick((MediaEntry) item);
        }
    }
}
