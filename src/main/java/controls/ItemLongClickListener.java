package controls;

import android.view.View;
import android.widget.AdapterView;

import net.cyravio.free.mediaservice.PlayerActivity;

/** Adds the entry long-pressed in PlayerActivity's list to the favourites, or removes it. */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final PlayerActivity activity;

    public ItemLongClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The favourite is keyed by the entry's mediaId, not its position; the position must be
        // valid in mediaAdapter.items.
        activity.toggleFavorite(activity.mediaAdapter.items.get(position).mediaId);
        // True consumes the long press, so no item click follows it.
        return true;
    }
}
