/*
 * Takes the path of a record once conversion is done and stores it on the list item as a path
 * relative to prefix. It then refreshes the filtered list, rewrites the record's info.txt next to
 * the source file and plays the converted file. RecordMenuClickListener builds it with playerNames
 * and the tapped menu position, so titles[titleIndex] names the player that was chosen when the
 * menu was used.
 */
package app.callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.ui.RecordsActivity;

import app.proxy.FileUtils;
import app.proxy.MediaUtils;
import app.proxy.PhonePlayer;
import app.ui.list.ItemInfo;
import app.ui.list.MediaEntry;

import org.json.JSONObject;

public final class ConvertedRecordPlayCallback implements MediaUtils.PathCallback {
    public final RecordsActivity activity;
    public final String prefix;
    public final List items;
    public final int index;
    public final File file;
    public final ItemInfo info;
    public final String[] titles;
    public final int titleIndex;

    public ConvertedRecordPlayCallback(RecordsActivity activity, String prefix, ArrayList items, int index, File file, ItemInfo info, String[] titles, int titleIndex) {
        this.activity = activity;
        this.prefix = prefix;
        this.items = items;
        this.index = index;
        this.file = file;
        this.info = info;
        this.titles = titles;
        this.titleIndex = titleIndex;
    }
    
    @Override
    public void onPathSelected(String path) {
        // A null path skips every step, so nothing is stored, rewritten or played.
        if (path != null) {
            // Removes every occurrence of prefix. For example, prefix "/rec" and path
            // "/rec/a/out.mp4" give "/a/out.mp4".
            String relativePath = path.replace(prefix, "");
            ((ItemInfo) items.get(index)).playlistUrl = relativePath;
            // Running the filter again with the current query makes the adapter show the updated
            // playlistUrl.
            activity.recordsAdapter.getFilter().filter(activity.searchQuery);
            // Rewrite the record's info file so it points at the converted playlist
            String infoPath = file.getParent() + "/info.txt";
            File infoFile = new File(infoPath);
            // The info file is rewritten only when it already existed and could be deleted, so a
            // missing info.txt is never created. Write failures are swallowed, and after one the
            // file can be left deleted.
            if (infoFile.exists() && infoFile.delete()) {
                try {
                    JSONObject recordInfo = new JSONObject();
                    recordInfo.put("recordId", info.id);
                    recordInfo.put("recordName", info.name);
                    recordInfo.put("recordDescription", info.description);
                    recordInfo.put("recordDate", info.date);
                    recordInfo.put("playlistUrl", relativePath);
                    FileUtils.writeFile(infoFile.getAbsolutePath(), recordInfo.toString());
                } catch (Exception e) {
                }
            }
            // Plays the absolute path rather than the relative one saved above.
            PhonePlayer.play(activity, new MediaEntry("", info.id, info.name, info.description, "", path, "", titles[titleIndex], "true", "", "", "", "", "", "", 0));
        }
    }
}
