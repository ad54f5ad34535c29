/*
 * RecyclerView adapter for PlaylistEntry server rows, each showing an id, a name, a description, a
 * logo, a drag handle and an info button. filterList sets the source list and runs ServerFilter.
 * Its published result becomes items, which every bind, click and long click reads. sortMode makes
 * each row show the drag handle instead of the info button and mutes the row's click and
 * long-click callbacks. DragStartListener starts a drag through itemTouchHelper, and onItemMoved
 * mirrors each move into the activity's servers list reached through moveListener.
 */
package app.ui.list;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;

import app.callback.PlaylistItemCallback;

public final class ServerAdapter extends RecyclerView.Adapter implements ServerDragCallback.OnItemMoveListener {
    public final int layoutRes;
    public List<PlaylistEntry> items;
    /**
     * When set, this must be a PlaylistItemCallback, because onItemMoved casts it to reach the
     * activity. While it is null, moves update only the views.
     */
    public MoveListener moveListener;
    public ServerClickListener clickListener;
    public final boolean noTint;
    public List<PlaylistEntry> allItems;
    public ServerFilter serverFilter;
    /**
     * It is read when rows are bound and clicked, so after it is toggled the rows must be rebound
     * before the handle and the info button swap.
     */
    public boolean sortMode = false;
    /**
     * DragStartListener reads this on each long press of a handle, and while it is null those
     * presses do nothing.
     */
    public ItemTouchHelper itemTouchHelper;
    /**
     * publishResults shows this view when a filter result is empty and hides it otherwise.
     */
    public  TextView statusTextView;
    public ServerClickListener longClickListener;
    public ServerClickListener infoClickListener;



    public ServerAdapter(boolean noTint) {
        // The row layout is fixed here and cannot be chosen by the caller.
        this.layoutRes = R.layout.aifte;
        this.noTint = noTint;
    }
    public  interface MoveListener {

    }
 public   interface ServerClickListener {
        void onServerSelected(PlaylistEntry item);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The views are moved first, and then, if a listener is set, the activity's list is
        // reordered by the same positions.
        notifyItemMoved(fromPosition, toPosition);
        if (moveListener != null) {
            // Keep the handler's list in the new order
            ArrayList entries = ((PlaylistItemCallback) moveListener).activity.servers;
            // Adjacent swaps move one element and shift the ones between by one step. From 1 to 4,
            // the swaps (1,2), (2,3) and (3,4) place the old element 1 at 4 and move the old
            // elements 2 to 4 down to 1 to 3.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(entries, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(entries, i, i - 1);
                }
            }
        }
    }
    /**
     * allItems points to the passed list at once; items does so only on the first call, and later
     * only the filter's published result replaces it. The filter is created once and reused.
     */
    public void filterList(String query,List items) {
        if (this.items == null) this.items = items;
        this.allItems = items;
        if (serverFilter == null) {
            serverFilter = new ServerFilter();
        }
        serverFilter.filter(query);
    }
    @Override
    public int getItemCount() {
        // items stays null until the first filterList call sets it, so that call must happen
        // before the RecyclerView asks for the count.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ServerViewHolder holder2 = (ServerViewHolder) holder;
        PlaylistEntry item = this.items.get(position);
        holder2.idView.setText(item.id);
        holder2.nameView.setText(item.name);
        holder2.descriptionView.setText(item.description);


        // noTint is final, so each row gets the same branch: either all three icons lose their
        // filter, or all three are tinted colorPrimary with SRC_IN.
        if (noTint) {
            holder2.dragView.clearColorFilter();
            holder2.infoButton.clearColorFilter();
            holder2.logoView.clearColorFilter();

        } else {
            // Set color filter for all icons
            holder2.dragView.setColorFilter(
                    ContextCompat.getColor(holder2.dragView.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );
            holder2.infoButton.setColorFilter(
                    ContextCompat.getColor(holder2.infoButton.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );
            holder2.logoView.setColorFilter(
                    ContextCompat.getColor(holder2.logoView.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );

        }

        // In sort mode only the drag handle shows, and the info button keeps its space because it
        // is INVISIBLE rather than GONE.
        if (sortMode) {
            holder2.dragView.setVisibility(View.VISIBLE);
            holder2.infoButton.setVisibility(View.INVISIBLE);
        } else {
            holder2.dragView.setVisibility(View.INVISIBLE);
            holder2.infoButton.setVisibility(View.VISIBLE);
        }
        // A new listener is attached on every bind and tied to this holder, which replaces the one
        // from the row's earlier item.
        holder2.dragView.setOnLongClickListener(new DragStartListener(this,holder2));
        // The listener gets the position as it is at bind time, the code 2 and this item.
        holder2.infoButton.setOnClickListener(new com.google.android.material.snackbar.ButtonClickListener(this,position,2,item));


    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ServerViewHolder(view);
    }
    /**
     * The row views are looked up once per holder. The whole row handles both the click and the
     * long click, and each reads the holder's current adapter position.
     */
    public final class ServerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public final TextView idView;
        public final TextView nameView;
        public final TextView descriptionView;
        public final ImageView logoView;
        public final ImageView dragView;
        public final ImageView infoButton;

        public ServerViewHolder(@NonNull View view) {
            super(view);
            idView = view.findViewById(R.id.serverId);
            nameView = view.findViewById(R.id.serverName);
            descriptionView = view.findViewById(R.id.serverDescription);
            logoView = view.findViewById(R.id.serverLogo);
            dragView = view.findViewById(R.id.dragLogo);
            infoButton = view.findViewById(R.id.infoButton);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        // A row whose data changed since the last layout has no position yet, so it is not acted on.
        @Override
        public void onClick(View view) {
            int position = getAbsoluteAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                if (!sortMode) clickListener.onServerSelected(items.get(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press is left unconsumed in edit mode, when no listener is set or when the row
            // has no position.
            int position = getAbsoluteAdapterPosition();
            if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                if (!sortMode){
                    longClickListener.onServerSelected(items.get(position));
                    return true;
                }else return false;
            }
            return false;
        }
    }
    /**
     * Matches the name with Turkish lowercasing, and ı and i both folded to *. For example, "IZMIR" and
     * "izmir" both become "*zm*r".
     */
    public final class ServerFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<PlaylistEntry> filteredList = new ArrayList<>();
            // For an empty or null query, items becomes the same list object as allItems once the
            // result is published.
            if (constraint == null || constraint.length() == 0) {
                filteredList = allItems;
            } else {
                String filterPattern = constraint.toString()
                        .toLowerCase(new Locale("tr", "TR"))
                        .replaceAll("[ıi]", "*");

                for (PlaylistEntry item : allItems) {
                    if (item.name.toLowerCase(new Locale("tr", "TR"))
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
            // The unchecked cast takes the result list as is, without copying it, unlike the
            // ListView adapters.
            items = (List<PlaylistEntry>) results.values;
            notifyDataSetChanged();
            if (statusTextView != null) {
                // A result count of 0 shows the status view, and any other count hides it with
                // GONE.
                statusTextView.setVisibility(results.count == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

}
