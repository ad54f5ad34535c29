/*
 * ListView adapter over MediaEntry rows that shows an id, a name, a Glide-loaded logo and a heart
 * that reflects favoriteIds, and highlights the row whose mediaId equals selectedId. allItems
 * keeps the list passed in, and ItemFilter publishes a filtered copy into items. getView,
 * getCount, getItem and findSelectedIndex all read items. Rows reuse their views through a holder
 * kept in the view tag. getView reads favoriteIds and selectedId at bind time, so after a caller
 * changes them, rows change only once the list redraws them.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cyravio.free.R;

public final class MediaListAdapter extends BaseAdapter {
    public List<MediaEntry> items;
    /**
     * This is the same list object the constructor received. The filter only reads it as its
     * source and never writes it, so it stays the full, unfiltered list.
     */
    public final List<MediaEntry> allItems;
    public final LayoutInflater inflater;
    public ItemFilter filter;
    /**
     * It starts empty, so every heart is drawn outlined until a caller fills this list.
     */
    public List<String> favoriteIds = new ArrayList<>();
    /**
     * This is compared with each item's mediaId to decide which row is highlighted.
     */
    public String selectedId = "";
    /**
     * When true, the favorite button's color filter is cleared. Otherwise the button is tinted
     * colorPrimary with SRC_IN.
     */
    public final boolean noTint;
    public SelectionListener onActionListener;


    /**
     * items and allItems both point to the passed list, so until a filter result is published
     * getCount reports the full list. The elements must be MediaEntry, because getView reads them
     * as such.
     */
    public MediaListAdapter(Context context, ArrayList items,boolean noTint) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.allItems = this.items;
        this.noTint = noTint;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different entry once filtering changes
        // the list.
        return position;
    }
    public interface SelectionListener {
        void onItemSelected(MediaEntry item);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelViewHolder holder;
        // A null convertView means there is no row to recycle. A row is inflated and its four
        // views are cached in a holder set as the tag, and recycled rows read the holder back
        // instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.aiafv, parent, false);
            holder = new ChannelViewHolder();
            holder.idView = convertView.findViewById(R.id.mediaId);
            holder.nameView = convertView.findViewById(R.id.mediaName);
            holder.logoView = convertView.findViewById(R.id.mediaLogo);
            holder.favoriteButton = convertView.findViewById(R.id.favoriteButton);
            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }
        MediaEntry item = items.get(position);
        holder.idView.setText(item.mediaId);
        holder.nameView.setText(item.mediaName);
        String logoUrl = item.mediaLogo;
        if (logoUrl.isEmpty()) {
            // A load still pending from the row's earlier item is cancelled first.
            Glide.with(holder.logoView.getContext()).clear(holder.logoView);
            holder.logoView.setImageResource(R.mipmap.ic_launcher);
        } else {
            Glide.with(holder.logoView.getContext())
                    .load(logoUrl)
                    .fitCenter().dontAnimate()
                    .into(holder.logoView);
        }
        // Both branches are needed because a recycled row may still carry the highlight background
        // of the item it showed before.
        if (selectedId.equals(item.mediaId)) {
            holder.logoView.setBackgroundResource(R.color.grey_400); // highlight color
        } else {
            holder.logoView.setBackground(null);
        }
        if (noTint) {
            holder.favoriteButton.clearColorFilter();
        } else {
            holder.favoriteButton.setColorFilter(
                    ContextCompat.getColor(holder.favoriteButton.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
            );
        }
        holder.favoriteButton.setImageResource(
                favoriteIds.contains(item.mediaId) ?
                        R.drawable.baseline_favorite_24 :
                        R.drawable.baseline_favorite_border_24
        );
        // A new listener is made on every bind with this position, the code 1 and this item, so a
        // recycled row drops the listener of its earlier item.
        holder.favoriteButton.setOnClickListener(new com.google.android.material.snackbar.ButtonClickListener(this, position, 1,item));

        return convertView;
    }
    public static final class ChannelViewHolder {
        public TextView idView;
        public TextView nameView;
        public ImageView logoView;
        public ImageView favoriteButton;

    }
    /**
     * performFiltering runs on the Filter's worker thread and publishResults runs on the main
     * thread. Matching uses Turkish lowercasing with ı and i folded to *, so the query "Istanbul"
     * becomes "ıstanbul" and then "*stanbul", which matches a name such as "İSTANBUL".
     */
    public final class ItemFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<MediaEntry> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                // For a null or empty query the result is allItems itself, but publishResults
                // still copies it, so items becomes a separate list.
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
            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaEntry> newItems = new ArrayList<>();
            // Only MediaEntry entries are copied into a fresh list, so after filtering items never
            // points to allItems. Anything else is dropped.
            if (results.values instanceof List) {
                List<?> rawList = (List<?>) results.values;
                for (Object item : rawList) {
                    if (item instanceof MediaEntry) {
                        newItems.add((MediaEntry) item);
                    }
                }
            }
            // notifyDataSetChanged makes the ListView call getCount and getView again, this time
            // on the new list.
            items = newItems;
            notifyDataSetChanged();
        }

    }

    /**
     * Scans the filtered items, not allItems. It returns the index, found through indexOf, of the
     * first entry whose mediaId equals selectedId, or -1 when no shown entry matches, for instance
     * when the filter has hidden the selected entry.
     */
    public int findSelectedIndex() {
        for (MediaEntry item : items) {
            if (item.mediaId.equals(selectedId)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }

}
