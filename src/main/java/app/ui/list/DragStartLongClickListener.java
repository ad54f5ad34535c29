/*
 * Long-pressing a favorites row starts a manual drag of that row's holder through the adapter's
 * ItemTouchHelper; with no helper set it returns false, leaving the press unconsumed.
 */
package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class DragStartLongClickListener implements View.OnLongClickListener {
    public final FavoritesAdapter adapter;
    public final FavoritesAdapter.FavoriteViewHolder holder;

    public DragStartLongClickListener(FavoritesAdapter adapter, FavoritesAdapter.FavoriteViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        ItemTouchHelper itemTouchHelper = adapter.itemTouchHelper;
        if (itemTouchHelper == null) {
            return false;
        }
        itemTouchHelper.startDrag(holder);
        return true;
    }
}
