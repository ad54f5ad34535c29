/*
 * Turns a tap on a row of PlayerActivity's list into playback by making that row's position the
 * activity's current index and then calling playWithAds.
 */
package controls;

import android.view.View;
import android.widget.AdapterView;

import net.cyravio.free.mediaservice.PlayerActivity;

/** Plays the entry tapped in PlayerActivity's list. */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final PlayerActivity activity;

    public ItemClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The index is stored first because playWithAds takes no argument; the position is not
        // checked against the list's size.
        activity.currentIndex = position;
        activity.playWithAds();
    }
}
