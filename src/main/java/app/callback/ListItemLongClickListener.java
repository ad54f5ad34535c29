/*
 * Long-press handler for the category list that toggles the pressed category's visibility in host.
 * Returning true consumes the event.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;

import net.cyravio.free.ui.MainActivity;

import app.ui.list.MediaCategory;

public final class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity host;

    public ListItemLongClickListener(MainActivity host) {
        this.host = host;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MediaCategory category = host.categoryAdapter.categories.get(position);
        host.toggleCategoryVisibility(category.id);
        return true;
    }
}
