/*
 * Binds FileEntry rows with an icon and the entry's name, path and type, reusing views through a
 * ViewHolder kept in the view tag. The icon is picked from the type string: "up" gives an upward
 * arrow, "directory" a folder and "file" a document.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.R;

public final class FileListAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final List<FileEntry> entries;

    public static final class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView pathView;
        public TextView typeView;
    }

    public FileListAdapter(Context context, ArrayList<FileEntry> arrayList) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        entries = arrayList;
    }

    public final int getCount() {
        return entries.size();
    }

    public final Object getItem(int i) {
        return entries.get(i);
    }

    public final long getItemId(int i) {
        // Ids are positions, so they are not stable across changes to the list.
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // attachToRoot is false because the list attaches the returned row itself.
            view = inflater.inflate(R.layout.ahlcl, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.iconView = (ImageView) view.findViewById(R.id.fileIcon);
            viewHolder.nameView = (TextView) view.findViewById(R.id.fileName);
            viewHolder.pathView = (TextView) view.findViewById(R.id.filePath);
            viewHolder.typeView = (TextView) view.findViewById(R.id.fileType);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        FileEntry fileEntry = entries.get(i);
        String type = fileEntry.type;
        // A null type throws NullPointerException here, before the switch.
        type.getClass();
        // Unknown types leave the icon unchanged
        switch (type) {
            case "up":
                viewHolder.iconView.setImageResource(R.drawable.baseline_arrow_upward_48);
                break;
            case "directory":
                viewHolder.iconView.setImageResource(R.drawable.baseline_folder_48);
                break;
            case "file":
                viewHolder.iconView.setImageResource(R.drawable.baseline_description_48);
                break;
            // A recycled row with an unmatched type keeps the icon its previous binding set.
            default:
                break;
        }
        viewHolder.nameView.setText(fileEntry.name);
        viewHolder.pathView.setText(fileEntry.path);
        // The raw type string is shown as well, including values that have no icon of their own.
        viewHolder.typeView.setText(fileEntry.type);
        return view;
    }
}
