/*
 * Sends a click to one PlayerActivity method, chosen by the kind fixed at construction, so one
 * listener class serves all of the player's buttons. Every method except playNext also receives
 * the clicked view.
 */
package controls;

import android.view.View;

import net.cyravio.free.mediaservice.PlayerActivity;

/**
 * PlayerActivity's buttons, by kind: 0 next, 1 play/pause, 2 favourite, 3 record, 4 screen mode,
 * 5 volume down, 6 volume up.
 */
public final class ControlClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int kind;

    public ControlClickListener(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.playNext();
                break;
            case 1:
                activity.controlButton(view);
                break;
            case 2:
                activity.menuFavorite(view);
                break;
            case 3:
                activity.menuRecordMode(view);
                break;
            case 4:
                activity.menuScreenMode(view);
                break;
            case 5:
                activity.volDownButton(view);
                break;
            // Any kind outside 0 to 5, not only 6, lands here and raises the volume.
            default:
                activity.volUpButton(view);
                break;
        }
    }
}
