package app.proxy;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.R;

import app.ui.list.MediaEntry;

/**
 * Resolves an item's openType to a direct link and hands the direct item to the listener. The page
 * at mediaUrl is fetched with the item's headers: "pattern" and "staticPattern" take the
 * linkIndex-th match of patternText (its first group if it has one), "graphM3u8" takes the variant
 * of a master playlist, and "jsonItem" reads a new item from the JSON reply and resolves that one.
 */
public final class LinkResolver {

    public interface ResolveListener {
        void onItemClick(MediaEntry item);
    }

    public void resolve(Activity activity, MediaEntry item, ResolveListener listener) {
        // This needs no fetch, and the item reaches the listener on the caller's thread.
        if (item.openType == null || item.openType.isEmpty() || item.openType.equals("direct")) {
            listener.onItemClick(item);
            return;
        }
        AlertDialog dialog = MediaUtils.createProgressDialog(activity, activity.getString(R.string.main_Checking)).show();
        new Thread(() -> {
            // The request runs on a worker thread. Its results return through runOnUiThread,
            // because the dialog and listener touch views.
            String response = HttpUtils.request(item.mediaUrl, null, item.headers, item.userAgent);
            if (item.openType.equals("jsonItem")) {
                activity.runOnUiThread(new ResolveTask(this, activity, dialog, response, item, listener));
            } else {
                // A failed request passes "error" through unchanged. Otherwise the value is the
                // found link or "notFound".
                activity.runOnUiThread(new OpenTask(activity, dialog, response.equals("error") ? response : findLink(item, response), item, listener));
            }
        }).start();
    }

    /** The link the item's openType finds in the page, or "notFound". */
    public static String findLink(MediaEntry item, String page) {
        try {
            if (item.openType.equals("graphM3u8")) {
                // \R splits on any line break, so both CRLF and LF playlists parse.
                String variant = MediaUtils.parseHlsStreamUrl(page.split("\\R"));
                return variant.isEmpty() ? "notFound" : MediaUtils.resolveUrl(item.mediaUrl, variant);
            }
            ArrayList<String> links = new ArrayList<>();
            Matcher matcher = Pattern.compile(item.patternText).matcher(page);
            while (matcher.find()) links.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
            // A blank linkIndex means the first match. For linkIndex "2" and matches [a,b,c], the
            // link is c.
            int index = item.linkIndex == null || item.linkIndex.isEmpty() ? 0 : Integer.parseInt(item.linkIndex.trim());
            return index >= 0 && index < links.size() && links.get(index) != null ? links.get(index) : "notFound";
        } catch (Exception e) {
            // An invalid pattern, a non-numeric linkIndex or a null field ends up here as "error".
            return "error";
        }
    }
}
