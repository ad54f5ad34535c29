/*
 * Binds MediaCategory rows that show id, name, description, logo and a visibility button, reusing
 * views through a ViewHolder kept in the view tag. The logo is a tinted folder when iconUrl is
 * empty and a Glide image otherwise, and the button shows only for a non-empty id. Each bind gives
 * the button a new ItemClickListener in mode 0, which passes the category id to the activity held
 * by toggleListener. hiddenCategories is read only in getView, so a changed list shows only when
 * rows are bound again.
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

/**
 * Category rows with a visibility toggle. The toggle icon reflects whether the id is in hiddenCategories.
 */
public final class CategoryToggleAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final List<MediaCategory> categories;
    /**
     * Null until assigned; ItemClickListener casts it to PlayRequestHandler, so it must be one
     * before any toggle is clicked.
     */
    public ToggleListener toggleListener;
    public final boolean darkMode;
    /**
     * Ids are matched with equals by a linear contains on each bind; the list starts empty, so
     * every button begins with the visible-eye icon.
     */
    public List<String> hiddenCategories = new ArrayList<>();

    public interface ToggleListener {
    }

    public static final class ViewHolder {
        public TextView descriptionView;
        public TextView idView;
        public ImageView logoView;
        public TextView nameView;
        public ImageView visibilityButton;
    }

    public CategoryToggleAdapter(Context context, ArrayList<MediaCategory> arrayList, boolean darkMode) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        categories = arrayList;
        this.darkMode = darkMode;
    }

    public final int getCount() {
        return categories.size();
    }

    public final Object getItem(int i) {
        return categories.get(i);
    }

    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.agtve, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.idView = (TextView) view.findViewById(R.id.categoryId);
            viewHolder.nameView = (TextView) view.findViewById(R.id.categoryName);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.categoryDescription);
            viewHolder.logoView = (ImageView) view.findViewById(R.id.categoryLogo);
            viewHolder.visibilityButton = (ImageView) view.findViewById(R.id.visibilityButton);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MediaCategory mediaCategory = categories.get(i);
        viewHolder.idView.setText(mediaCategory.id);
        viewHolder.nameView.setText(mediaCategory.name);
        viewHolder.descriptionView.setText(mediaCategory.description);
        String iconUrl = mediaCategory.iconUrl;
        if (iconUrl.isEmpty()) {
            ImageView imageView = viewHolder.logoView;
            Context context = imageView.getContext();
            int colorRes;
            // Only the folder tint depends on dark mode; a loaded icon is never tinted.
            if (darkMode) {
                colorRes = R.color.colorPrimaryDark;
            } else {
                colorRes = R.color.colorPrimary;
            }
            imageView.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
            // A load still pending from the row's earlier icon is cancelled, so it cannot
            // overwrite the folder.
            Glide.with(context).clear(imageView);
            viewHolder.logoView.setImageResource(R.drawable.baseline_folder_48);
        } else {
            // Clearing the tint keeps a folder tint left on a recycled row off the loaded icon.
            viewHolder.logoView.clearColorFilter();
            Glide.with(viewHolder.logoView.getContext()).load(iconUrl).fitCenter().dontAnimate().into(viewHolder.logoView);
        }
        String categoryId = mediaCategory.id;
        if (categoryId.isEmpty()) {
            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
            viewHolder.visibilityButton.setVisibility(View.INVISIBLE);
        } else {
            // The eye tint follows dark mode: none in dark mode, the primary colour otherwise.
            if (darkMode) {
                viewHolder.visibilityButton.clearColorFilter();
            } else {
                viewHolder.visibilityButton.setColorFilter(ContextCompat.getColor(viewHolder.visibilityButton.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            if (hiddenCategories.contains(categoryId)) {
                viewHolder.visibilityButton.setImageResource(R.drawable.baseline_visibility_off_24);
            } else {
                viewHolder.visibilityButton.setImageResource(R.drawable.baseline_visibility_24);
            }
            // Setting VISIBLE again is needed because a recycled row may have been hidden for an
            // empty id.
            viewHolder.visibilityButton.setVisibility(View.VISIBLE);
        }
        // The listener is replaced even for a hidden button, so it carries this row's position and
        // category rather than the recycled row's old ones.
        viewHolder.visibilityButton.setOnClickListener(new ItemClickListener(this, i, 0, mediaCategory));
        return view;
    }
}
