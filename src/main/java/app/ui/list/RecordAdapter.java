/*
 * Binds ItemInfo records into ListView rows that show an id, a name, a description and a thumbnail
 * Glide loads from a local file path. displayItems is the list the rows read, and allItems is the
 * full source. getFilter lazily creates a single RecordFilter, whose published result replaces
 * displayItems and calls notifyDataSetChanged. Rows reuse their views through a holder kept in the
 * view tag.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;

/**
 * ListView adapter for ItemInfo records. It shows a thumbnail from a local file and filters by name.
 */
public final class RecordAdapter extends BaseAdapter {
    /**
     * getCount, getItem and getView all read this list. It starts as the list passed in, and each
     * published filter result replaces it whole.
     */
    public List<ItemInfo> displayItems;
    public final List<ItemInfo> allItems;
    public final LayoutInflater inflater;
    public RecordFilter recordFilter;


    /**
     * The raw list's elements must be ItemInfo, since getView reads each one as ItemInfo.
     */
    public RecordAdapter(Context context, ArrayList items) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayItems = items;
        // allItems points to the passed list. Filtering replaces displayItems with a new list and never
        // edits allItems.
        this.allItems = this.displayItems;

    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever filtering changes the shown list.
        return position;
    }
    /**
     * The filter is created on the first call and reused after that. Calling filter again on the
     * same Filter cancels requests that have not yet run, so only the newest query is published.
     */
    public Filter getFilter() {
        if (recordFilter == null) {
            recordFilter = new RecordFilter();
        }
        return recordFilter;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        // With no view to recycle, a row is inflated and its four views are cached in a holder
        // stored as the tag. Later binds read the holder back instead of looking the views up
        // again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.aieyp, parent, false);
            holder = new RecordViewHolder();
            holder.idView = convertView.findViewById(R.id.recordId);
            holder.nameView = convertView.findViewById(R.id.recordName);
            holder.descriptionView = convertView.findViewById(R.id.recordDescription);
            holder.logoView = convertView.findViewById(R.id.recordLogo);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }
        // thumbPath must not be null, because the File constructor below throws on null.
        ItemInfo item = displayItems.get(position);
        holder.idView.setText(item.id);
        holder.nameView.setText(item.name);
        holder.descriptionView.setText(item.description);
        // thumbPath is treated as a local file path. A missing file falls back to the launcher icon.
        File file = new File(item.thumbPath);
        if (file.exists()) {
            Glide.with(holder.logoView.getContext())
                    .load("file://" + file.getAbsolutePath())
                    .fitCenter().dontAnimate()
                    .into(holder.logoView);
        } else {
            // A load still pending from the row's earlier record is cancelled first.
            Glide.with(holder.logoView.getContext()).clear(holder.logoView);
            holder.logoView.setImageResource(R.mipmap.ic_launcher);
        }
        return convertView;
    }
    public static final class RecordViewHolder {
        public TextView idView;
        public TextView nameView;
        public TextView descriptionView;
        public ImageView logoView;
    }
    /**
     * Matches on the name with the same Turkish ı/i folding as the other adapters. Only ItemInfo entries
     * are kept when results are published.
     */
    public final class RecordFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<ItemInfo> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                // For an empty or null query the result is allItems itself. publishResults still
                // copies it into a new list, so allItems is never shared with displayItems after a
                // filter runs.
                filteredList = allItems;
            } else {
                String filterPattern = constraint.toString()
                        .toLowerCase(new Locale("tr", "TR"))
                        .replaceAll("[ıi]", "*");
                // For example, the query "Kişi" lowercases to "kişi" and folds to "k*ş*". The name
                // "KIŞI" lowercases to "kışı" and also folds to "k*ş*", so it matches.
                for (ItemInfo item : allItems) {
                    if (item.name.toLowerCase(new Locale("tr", "TR"))
                            .replaceAll("[ıi]", "*")
                            .contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Entries that are not ItemInfo, null ones included since instanceof is false for
            // null, are dropped from the copy.
            List<ItemInfo> newItems = new ArrayList<>();
            if (results.values instanceof List<?>) {
                List<?> tempList = (List<?>) results.values;
                for (Object obj : tempList) {
                    if (obj instanceof ItemInfo) {
                        newItems.add((ItemInfo) obj);
                    }
                }
            }
            // The list is swapped and notifyDataSetChanged is called together on the main thread,
            // so the ListView never reads a list of another size than getCount reported.
            displayItems = newItems;
            notifyDataSetChanged();
        }

    }

}
