/*
 * Picks a launch target from the item's playerType string and starts it with an Intent. putExtras
 * copies the item's id, name, URL, mime type, headers and user agent into Intents for the app's
 * own screens and services. The openBrowser and default branches hand other apps the URL and skip
 * putExtras.
 */
package app.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import net.cyravio.free.cast.FileDownloadService;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.mediaservice.PlayerActivity;
import net.cyravio.free.mediaservice.PopupPlayerService;
import net.cyravio.free.mediaservice.WebViewActivity;

import app.callback.GenericClickListener;
import app.ui.list.MediaEntry;

/** Plays a direct item on the phone with the player its playerType names. */
public final class PhonePlayer {

    public static void play(Activity activity, MediaEntry item) {
        Intent intent;
        // item.playerType must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (item.playerType) {
            case "mainPlayer":
                intent = new Intent(activity, PlayerActivity.class);
                // Only PlayerActivity receives playerControl; no other branch puts it.
                intent.putExtra("playerControl", item.playerControl);
                activity.startActivity(putExtras(intent, item));
                break;
            case "popupPlayer":
                // The popup window draws over other apps, which needs the overlay permission first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                    // Without the permission the popup service is not started; the listener of
                    // kind 3 runs in its place, with a null dialog.
                    new GenericClickListener(activity, 3).onClick(null, 0);
                } else {
                    MediaUtils.startServiceCompat(activity, putExtras(new Intent(activity, PopupPlayerService.class), item));
                }
                break;
            case "backgroundPlayer":
                intent = putExtras(new Intent(activity, BackgroundPlayerService.class), item);
                // autoStart goes in as the String "true", not a boolean extra, so the service has
                // to read it as a string.
                intent.putExtra("autoStart", "true");
                MediaUtils.startServiceCompat(activity, intent);
                break;
            case "downloadService":
                MediaUtils.startServiceCompat(activity, putExtras(new Intent(activity, FileDownloadService.class), item));
                break;
            case "webPlayer":
                activity.startActivity(putExtras(new Intent(activity, WebViewActivity.class), item));
                break;
            case "openBrowser":
                // Only the URL reaches the browser, so the item's headers and user agent are not
                // sent.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.mediaUrl)));
                break;
            default: // "openWith" and any other: the user picks an app that plays the link
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(item.mediaUrl), item.mediaType == null || item.mediaType.isEmpty() ? "video/*" : item.mediaType);
                intent.putExtra("title", item.mediaName);
                activity.startActivity(Intent.createChooser(intent, item.mediaName));
                break;
        }
    }

    /**
     * Returns the Intent it was given, so calls can be nested inline as an argument.
     */
    private static Intent putExtras(Intent intent, MediaEntry item) {
        intent.putExtra("mediaId", item.mediaId);
        intent.putExtra("mediaName", item.mediaName);
        intent.putExtra("mediaUrl", item.mediaUrl);
        intent.putExtra("mediaMimeType", item.mediaType);
        intent.putExtra("headers", item.headers);
        intent.putExtra("userAgent", item.userAgent);
        return intent;
    }
}
