package app.ui.list;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import org.json.JSONArray;

import app.callback.PlayRequestHandler;

/**
 * Adapter for the favorites list. In edit mode rows can be dragged to reorder them, and the new
 * order is saved to shared preferences.
 */
public final class FavoritesAdapter extends RecyclerView.Adapter implements ServerDragCallback.OnItemMoveListener {
    public List<MediaEntry> items;
    public  MoveListener moveListener;
    public ItemListener itemSelectListener;
    /**
     * Ids of favorited items. A row shows the filled heart only when its mediaId is in this list.
     */
    public List<String> favoriteIds = new ArrayList<>();
    public final boolean noTint;
    /**
     * This is the unfiltered source for the filter. The list actually shown is items.
     */
    public List<MediaEntry> allItems;
    public NameFilter nameFilter;
    public boolean sortMode = false;
    public ItemTouchHelper itemTouchHelper;
    public TextView statusView;
    public ItemListener itemLongClickListener;
    public int itemLayout;
    public ItemListener favoriteClickListener;


    public FavoritesAdapter(int layoutRes, boolean noTint) {
        this.itemLayout = layoutRes;
        this.noTint = noTint;

    }
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The view is notified first, and both backing lists are brought into the new order within
        // this same call.
        notifyItemMoved(fromPosition, toPosition);
        if (moveListener != null) {
            List<MediaEntry> items = this.items;
            MainActivity screen = ((PlayRequestHandler) moveListener).activity;
            if (fromPosition != toPosition) {
                ArrayList favoriteIds = MainActivity.favoriteIds;
                // These indices are looked up before the shown list is reordered, because the
                // swaps below change what items.get(toPosition) returns.
                int fromIndex = favoriteIds.indexOf(items.get(fromPosition).mediaId);
                int toIndex = favoriteIds.indexOf(items.get(toPosition).mediaId);
                // Move the item step by step in the shown list
                if (fromPosition < toPosition) {
                    // Adjacent swaps shift every row in between by one place. For example, moving
                    // 1 to 3 turns [A,B,C,D] into [A,C,D,B], whereas a single swap would give
                    // [A,D,C,B].
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                // Apply the same move to the saved favorites order
                if (fromIndex < toIndex) {
                    // The saved order gets its own from and to indices, because a filtered list
                    // can place the item at a different index than the saved list does.
                    for (int i = fromIndex; i < toIndex; i++) {
                        Collections.swap(favoriteIds, i, i + 1);
                    }
                } else {
                    for (int i = fromIndex; i > toIndex; i--) {
                        Collections.swap(favoriteIds, i, i - 1);
                    }
                }
                // Each list keeps its order under its own key, "favorites-" plus serverKey, stored
                // as a JSON array string. apply writes it in the background.
                SharedPreferences.Editor editor = screen.preferences.edit();
                editor.putString("favorites-" + screen.serverKey, new JSONArray(favoriteIds).toString());
                editor.apply();
            }
        }
    }
    public  interface ItemListener {
        void onItemClick(MediaEntry item);
    }
 public   interface  MoveListener {
    }
    /**
     * allItems points to the passed list at once; items does so only on the first call, and later
     * only the filter's published result replaces it. The filter is created once and reused, so a
     * newer query replaces one still pending.
     */
    public void setItems(String query,ArrayList items) {
        if (this.items == null) this.items = items;
        this.allItems = items;
        if (nameFilter == null) {
            nameFilter = new NameFilter();
        }
        nameFilter.filter(query);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This cast relies on every holder coming from onCreateViewHolder below.
        FavoriteViewHolder holder2 = (FavoriteViewHolder) holder;
        MediaEntry item =  items.get(position);
        holder2.idView.setText(item.mediaId);
        holder2.nameView.setText(item.mediaName);
        holder2.descriptionView.setText(item.mediaDescription);
        String logoUrl = item.mediaLogo;
        // An empty logo URL means no logo, and the launcher icon is shown instead, after any load
        // still pending from the holder's earlier item is cancelled.
        if (logoUrl.isEmpty()) {
            Glide.with(holder2.logoView.getContext()).clear(holder2.logoView);
            holder2.logoView.setImageResource(R.mipmap.ic_launcher);
        } else {
            Glide.with(holder2.logoView.getContext())
                    .load(logoUrl)
                    .fitCenter().dontAnimate()
                    .into(holder2.logoView);
        }
        // noTint is fixed for the adapter's lifetime. When it is set, any filter is cleared so the
        // icons keep their own colors.
        if (noTint) {
            holder2.dragView.clearColorFilter();
            holder2.favoriteButton.clearColorFilter();

        } else {
            // Set color filter for all icons
            holder2.dragView.setColorFilter(
                    ContextCompat.getColor(holder2.dragView.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );
            holder2.favoriteButton.setColorFilter(
                    ContextCompat.getColor(holder2.favoriteButton.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );

        }
        // Set heart icon based on favorites
        holder2.favoriteButton.setImageResource(
                favoriteIds.contains(item.mediaId) ?
                        R.drawable.baseline_favorite_24 :
                        R.drawable.baseline_favorite_border_24
        );
        // Edit mode swaps the heart for the drag handle. INVISIBLE keeps the space, so the row
        // layout does not shift.
        if (sortMode) {
            holder2.dragView.setVisibility(View.VISIBLE);
            holder2.favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            holder2.dragView.setVisibility(View.INVISIBLE);
            holder2.favoriteButton.setVisibility(View.VISIBLE);
        }
        // Listeners are set again on every bind so a recycled holder acts on its current item. The
        // position is the one captured at bind time.
        holder2.dragView.setOnLongClickListener(new DragStartLongClickListener(this, holder2));
        holder2.favoriteButton.setOnClickListener(new ItemClickListener(this,position,1,item));
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new FavoriteViewHolder(view);
    }
    /**
     * Taps and long presses on a row are ignored in edit mode so they do not compete with
     * dragging.
     */
    public final class FavoriteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public final TextView idView;
        public final TextView nameView;
        public final TextView descriptionView;
        public final ImageView logoView;
        public final ImageView dragView;
        public final ImageView favoriteButton;

        public FavoriteViewHolder(@NonNull View view) {
            super(view);
            idView = view.findViewById(R.id.mediaId);
            nameView = view.findViewById(R.id.mediaName);
            descriptionView = view.findViewById(R.id.mediaDescription);
            logoView = view.findViewById(R.id.mediaLogo);
            dragView = view.findViewById(R.id.dragLogo);
            favoriteButton = view.findViewById(R.id.favoriteButton);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        // A row whose data changed since the last layout has no position yet, so it is not acted on.
        @Override
        public void onClick(View view) {
            int position = getAbsoluteAdapterPosition();
            if (itemSelectListener != null && position != RecyclerView.NO_POSITION) {
                if (!sortMode) itemSelectListener.onItemClick(items.get(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press is left unconsumed, returning false, in edit mode, when no listener is
            // set or when the row has no position.
            int position = getAbsoluteAdapterPosition();
            if (itemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                if (!sortMode){
                    itemLongClickListener.onItemClick(items.get(position));
                    return true;
                }else return false;
            }
            return false;
        }
    }
    /**
     * Matching is a case-insensitive substring test on the name. Turkish lowercasing is used, then ı and
     * i both become *, so I, ı, İ and i all match one another. For example, "İSTANBUL" and
     * "istanbul" both become "*stanbul".
     */
    public final class NameFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<MediaEntry> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                // An empty or null query shows every item, and the result is the allItems list
                // itself.
                filteredList = allItems;
            } else {
                String filterPattern = constraint.toString()
                        .toLowerCase(new Locale("tr", "TR"))
                        .replaceAll("[ıi]", "*");

                for (MediaEntry item : allItems) {
                    if (item.mediaName.toLowerCase(new Locale("tr", "TR"))
                            .replaceAll("[ıi]", "*")
                            .contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            // The shown list is replaced in publishResults, on the main thread, together with the
            // notify.
            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            items = (List<MediaEntry>) results.values;
            notifyDataSetChanged();
            if (statusView != null) {
                // The empty view is visible only when nothing matches.
                statusView.setVisibility(results.count == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

}
