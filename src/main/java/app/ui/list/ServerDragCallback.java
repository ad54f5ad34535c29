/*
 * ItemTouchHelper callback that allows dragging in all four directions and no swiping, and reports
 * each move to its listener as a from and a to adapter position. Long-press dragging is off, so a
 * drag starts only through an explicit startDrag call.
 */
package app.ui.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class ServerDragCallback extends ItemTouchHelper.Callback {
    public final OnItemMoveListener listener;

    public interface OnItemMoveListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    public ServerDragCallback(OnItemMoveListener onItemMoveListener) {
        listener = onItemMoveListener;
    }

    @Override
    public final int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override
    public final boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        listener.onItemMoved(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());
        // Returning true tells ItemTouchHelper the row has moved to the target's position, so
        // later moves in the same drag are reported from there.
        return true;
    }

    @Override
    public final void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }
}
