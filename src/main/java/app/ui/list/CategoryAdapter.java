/*
 * Binds MediaCategory rows with a name and logo for a list, reusing each row's views through a
 * ViewHolder kept in the view tag. The logo depends on iconUrl. An empty value gives a
 * black-tinted folder. "favorites" gives a heart, tinted with the primary colour except in dark
 * mode. Anything else is loaded as a URL with Glide.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.R;

public final class CategoryAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final List<MediaCategory> items;
    public final boolean darkMode;

    public static final class ViewHolder {
        public TextView nameView;
        public ImageView logoView;
    }

    public CategoryAdapter(Context context, ArrayList<MediaCategory> arrayList, boolean darkMode) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = arrayList;
        this.darkMode = darkMode;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int i) {
        return items.get(i);
    }

    public final long getItemId(int i) {
        // The id is just the position, so it changes when items are reordered.
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        int imageRes;
        if (view == null) {
            // attachToRoot is false because the list adds the returned row itself.
            view = inflater.inflate(R.layout.agujb, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.categoryName);
            viewHolder.logoView = (ImageView) view.findViewById(R.id.categoryLogo);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MediaCategory mediaCategory = items.get(i);
        viewHolder.nameView.setText(mediaCategory.name);
        String iconUrl = mediaCategory.iconUrl;
        // A null iconUrl throws NullPointerException here.
        if (iconUrl.isEmpty()) {
            viewHolder.logoView.setColorFilter(ContextCompat.getColor(viewHolder.logoView.getContext(), R.color.colorBlack), PorterDuff.Mode.SRC_IN);
            imageRes = R.drawable.baseline_folder_24;
        } else if (iconUrl.equals("favorites")) {
            if (darkMode) {
                viewHolder.logoView.clearColorFilter();
            } else {
                viewHolder.logoView.setColorFilter(ContextCompat.getColor(viewHolder.logoView.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            imageRes = R.drawable.baseline_favorite_24;
        } else {
            // The tint is cleared because a recycled row may still carry the folder or heart tint.
            viewHolder.logoView.clearColorFilter();
            Glide.with(viewHolder.logoView.getContext()).load(iconUrl).fitCenter().dontAnimate().into(viewHolder.logoView);
            // Returning here skips the Glide clear and the fixed resource below, which would
            // cancel the load just started.
            return view;
        }
        // A load still pending from the row's earlier icon is cancelled, so it cannot overwrite
        // this one.
        Glide.with(viewHolder.logoView.getContext()).clear(viewHolder.logoView);
        viewHolder.logoView.setImageResource(imageRes);
        return view;
    }
}
