/*
 * Holds the full channel list with its categories and narrows it by group, by a set of hidden
 * group ids and by an ordered list of media ids. hiddenGroups is shared state that starts empty:
 * every query skips channels whose categoryId it holds, and callers may replace it since it is
 * public and not final.
 */
package app.proxy;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.callback.IntKeyExtractor;
import app.ui.list.MediaCategory;
import app.ui.list.MediaEntry;

public final class ChannelFilter {
    public final List<MediaCategory> sources;
    public final List<MediaEntry> channels;
    public List<String> hiddenGroups = new ArrayList();

    public ChannelFilter(ArrayList<MediaCategory> sources, ArrayList<MediaEntry> channels) {
        this.sources = sources;
        this.channels = channels;
    }

    public final ArrayList channelsInGroup(String str) {
        ArrayList arrayList = new ArrayList();
        // A hidden group yields an empty list at once, without scanning the channels.
        if (!this.hiddenGroups.contains(str)) {
            for (MediaEntry channel : this.channels) {
                if (channel.categoryId.equals(str)) {
                    arrayList.add(channel);
                }
            }
        }
        return arrayList;
    }

    public final ArrayList sortByIndex(ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList();
        for (MediaEntry channel : this.channels) {
            // Channels whose id is absent from the given list are dropped, and each kept entry's
            // position is overwritten with its list index, so the shared MediaEntry objects change
            // too. For ids [b, a], channel a gets position 1 and b gets 0.
            int indexOf = arrayList.indexOf(channel.mediaId);
            if (indexOf >= 0) {
                channel.position = indexOf;
                arrayList2.add(channel);
            }
        }
        Collections.sort(arrayList2, Build.VERSION.SDK_INT >= 24 ? Comparator.comparingInt(new IntKeyExtractor(1)) : new androidx.media3.extractor.metadata.mp4.NameOrPositionComparator(2));
        return arrayList2;
    }

    public final ArrayList allowedChannels() {
        ArrayList arrayList = new ArrayList();
        for (MediaEntry channel : this.channels) {
            if (!this.hiddenGroups.contains(channel.categoryId)) {
                arrayList.add(channel);
            }
        }
        return arrayList;
    }
}
