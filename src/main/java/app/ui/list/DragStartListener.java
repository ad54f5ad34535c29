/*
 * Handles a long press on a ServerAdapter row's drag handle by asking that adapter's
 * itemTouchHelper, read at press time and not at construction, to drag the bound holder. The press
 * is consumed only when a helper is set.
 */
package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

// Starts dragging a server row when its drag handle is long-pressed
public final class DragStartListener implements View.OnLongClickListener {
    public final ServerAdapter events;
    public final ServerAdapter.ServerViewHolder holder;


    public DragStartListener( ServerAdapter events, ServerAdapter.ServerViewHolder holder) {
       this.events = events;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        ItemTouchHelper touchHelper = events.itemTouchHelper;
        if (touchHelper != null) {
            touchHelper.startDrag(holder);
            return true;
        }
        return false;

    }
}
