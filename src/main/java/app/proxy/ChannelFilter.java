package app.proxy;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.callback.IntKeyExtractor;
import t2.MediaCategory;
import t2.MediaItem2;

public final class ChannelFilter {
    public final List<MediaCategory> categories;
    public final List<MediaItem2> channels;
    public List<String> hiddenGroups = new ArrayList();

    public ChannelFilter(ArrayList<MediaCategory> arrayList, ArrayList<MediaItem2> arrayList2) {
        this.categories = arrayList;
        this.channels = arrayList2;
    }

    public final ArrayList channelsInGroup(String str) {
        ArrayList arrayList = new ArrayList();
        if (!this.hiddenGroups.contains(str)) {
            for (MediaItem2 mediaItem2 : this.channels) {
                if (mediaItem2.group.equals(str)) {
                    arrayList.add(mediaItem2);
                }
            }
        }
        return arrayList;
    }

    public final ArrayList sortByIndex(ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList();
        for (MediaItem2 mediaItem2 : this.channels) {
            int indexOf = arrayList.indexOf(mediaItem2.name);
            if (indexOf >= 0) {
                mediaItem2.position = indexOf;
                arrayList2.add(mediaItem2);
            }
        }
        Collections.sort(arrayList2, Build.VERSION.SDK_INT >= 24 ? Comparator.comparingInt(new IntKeyExtractor(1)) : new androidx.media3.extractor.metadata.mp4.a_2(2));
        return arrayList2;
    }

    public final ArrayList allowedChannels() {
        ArrayList arrayList = new ArrayList();
        for (MediaItem2 mediaItem2 : this.channels) {
            if (!this.hiddenGroups.contains(mediaItem2.group)) {
                arrayList.add(mediaItem2);
            }
        }
        return arrayList;
    }
}
