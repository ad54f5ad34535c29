/*
 * One listener class serves several PlayerActivity buttons, each instance bound to a button by its
 * kind; a click forwards to the matching activity handler, passing the clicked view along.
 */
package controls;

import android.view.View;

import net.cyravio.free.mediaservice.PlayerActivity;

/** PlayerActivity's buttons, by kind: 0 previous, 1 channel up, 2 control bar, 3 popup, 4 sleep, 5 channel down. */
public final class MenuClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int kind;

    public MenuClickListener(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Any kind outside 0 to 4, not only 5, falls through to channel down.
        switch (kind) {
            case 0:
                // Only this handler takes no view; every other branch hands the clicked view to
                // the activity.
                activity.playPrevious();
                break;
            case 1:
                activity.channelUpButton(view);
                break;
            case 2:
                activity.menuControlBar(view);
                break;
            case 3:
                activity.menuPopup(view);
                break;
            case 4:
                activity.menuSleepMode(view);
                break;
            default:
                activity.channelDownButton(view);
                break;
        }
    }
}
