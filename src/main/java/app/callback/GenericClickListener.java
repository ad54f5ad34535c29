/*
 * Handles clicks for several unrelated dialogs, with the action code fixed at construction
 * choosing the job and target holding the object that job works on. onClick casts target without a
 * check, so each code must be paired with a target of the matching type or a ClassCastException
 * follows. Only the default branch looks at which row was clicked.
 */
package app.callback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;

import app.proxy.AppUtils;
import app.proxy.MediaUtils;
import net.cyravio.free.R;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.ui.BatteryOptimizationIntro;
import net.cyravio.free.ui.PlaybackActivity;

public final class GenericClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public GenericClickListener(Object obj, int action) {
        this.action = action;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                ((BatteryOptimizationIntro) this.target).finish();
                break;
            case 1:
                PlaybackActivity playbackActivity = (PlaybackActivity) this.target;
                Intent intent = new Intent(playbackActivity, BackgroundPlayerService.class);
                // The media id is the hash of the URL, not a stored id. autoStart and headSet are
                // passed as the string "true", not as booleans.
                intent.putExtra("mediaId", AppUtils.hash(playbackActivity.mediaUrl));
                intent.putExtra("mediaName", playbackActivity.mediaTitle);
                intent.putExtra("mediaUrl", playbackActivity.mediaUrl);
                intent.putExtra("mediaMimeType", playbackActivity.mediaMimeType);
                intent.putExtra("headers", "");
                intent.putExtra("userAgent", "");
                intent.putExtra("autoStart", "true");
                intent.putExtra("headSet", "true");
                MediaUtils.startServiceCompat(playbackActivity, intent);
                // Toast duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(playbackActivity, playbackActivity.getString(R.string.controller_headset_Starting), 0).show();
                break;
            case 2:
                ((Runnable) this.target).run();
                break;
            case 3:
                Context context = (Context) this.target;
                // Any failure to open the settings screen is swallowed, so the click then does
                // nothing. One such failure is no activity handling the action.
                try {
                    context.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context.getPackageName())));
                } catch (Exception ignored) {
                }
                break;
            case 4:
                // The encode is cancelled before the target file is deleted. The log line appears
                // only when the file existed and the delete succeeded.
                FFmpeg.cancel();
                File file = (File) this.target;
                if (file.exists() && file.delete()) {
                    Log.i("ffmpeg:", "Cancelled");
                    break;
                }
                break;
            default:
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                // Row 0 marks a favorite, row 1 switches to record mode, and any other row is
                // ignored.
                if (which != 0) {
                    if (which != 1) {
                        break;
                    } else {
                        playerActivity.menuRecordMode(null);
                        break;
                    }
                } else {
                    playerActivity.menuFavorite(null);
                    break;
                }
        }
    }
}
