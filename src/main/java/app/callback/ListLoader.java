/*
 * Runs one short step on whatever thread executes it, selected by the mode: starting device
 * discovery, a guarded discovery restart, clearing the exit-pending flag, status-text updates, an
 * intro hint, or loading the media list. Mode 1 sets the loading status on the caller's thread and
 * starts a worker thread in mode 4. That worker fetches the list, posts mode 5 to the UI thread,
 * parses the stored copy into the data loader's category and item lists, and finally posts
 * ScreenTask mode 12 to the UI thread. The raw list is cached in preferences per serverKey, and
 * parsing always reads that cache, so a failed fetch reuses the last good copy.
 */
package app.callback;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.constraintlayout.helper.widget.ScreenTask;

import util.CipherUtil;
import app.ui.list.MediaCategory;
import app.ui.list.MediaEntry;
import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.HttpUtils;
import app.proxy.LocalStorage;
import app.proxy.MediaUtils;
import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// Discovery, media list loading and parsing, and intro steps
public final class ListLoader implements Runnable
{
    /**
     * mode selects the branch in run; activity supplies the views, preferences, discovery manager
     * and shared data store.
     */
    public final int mode; public final MainActivity activity;

    public ListLoader(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void run()
    {
        final MainActivity activity = this.activity;

        switch (mode)
        {
            case 0:
            {
                if (!activity.isFinishing()) activity.discoveryManager.start();
            }
            break;

            case 1:
            {
                activity.statusTextView.setText(activity.getString(R.string.main_ListLoading));

                // The status view is touched on the caller's thread, and the blocking fetch and
                // parse move to a new thread in mode 4.
                new Thread(new ListLoader(activity, 4)).start();
            }
            break;

            case 2:
            {
                activity.exitPending = false;
            }
            break;

            case 3:
            {
                // Unlike mode 0, this restart also needs a non-null discovery manager and no
                // active cast connection.
                if ((activity.discoveryManager != null) && (!MainActivity.isCastConnected()) && (!activity.isFinishing()))
                    activity.discoveryManager.start();
            }
            break;

            // Fetch media list either from local file (starts with '/') or from remote URL
            case 4:
            {
                // A mediaServerUrl starting with '/' is read as a local file path, and anything
                // else is requested over HTTP with the configured user agent. This call blocks,
                // which is why mode 4 runs off the UI thread.
                String mediaListRaw = (activity.mediaServerUrl.startsWith("/") ? FileUtils.readFile(activity.mediaServerUrl) : HttpUtils.request(activity.mediaServerUrl, null, null, MediaUtils.getUserAgent(activity, activity.preferences)));

                // If the activity finished during the fetch, nothing is cached, parsed or posted.
                if (!activity.isFinishing())
                {
                    // Only a non-empty result other than the literal "error" overwrites the cached
                    // copy, so after a failure the previous list for this server is parsed again.
                    if ((!mediaListRaw.isEmpty()) && (!mediaListRaw.equals("error")))
                    {
                        // Save received data to local storage
                        SharedPreferences.Editor editor = activity.dataLoader.prefs.edit();
                        editor.putString("mediaListRaw-" + activity.serverKey, mediaListRaw);
                        editor.apply();
                    }

                    // Trigger the parsing process
                    activity.runOnUiThread(new ListLoader(activity, 5));

                    // --- Parse the stored media list ---
                    LocalStorage dataStore = activity.dataLoader;
                    // The cached string is read back instead of using mediaListRaw, so fresh and
                    // fallback data take the same parsing path.
                    String contentString = dataStore.prefs.getString("mediaListRaw-" + activity.serverKey, "");

                    // Regex patterns for M3U attributes
                    String groupRegEx = "group-title=\"(.*?)\"", logoRegEx = "tvg-logo=\"(.*?)\"", infoRegEx = "#EXTINF:(.*),(.*?)$";

                    // When nothing was ever cached, the old lists are left untouched and only the
                    // final screen update runs.
                    if (!contentString.isEmpty())
                    {
                        // Clear previous caches
                        dataStore.categoryIds.clear();
                        dataStore.categories.clear();
                        dataStore.mediaItems.clear();

                        // [Logic] Detect and Decrypt Base64 AES data
                        String encryptedRegEx = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
                        // Without MULTILINE the anchors span the whole input, apart from one
                        // trailing line break, so only text made entirely of Base64 groups
                        // matches. For example, QUJD matches, while an M3U or JSON list fails on
                        // its leading # or {.
                        Pattern encryptedPattern = Pattern.compile(encryptedRegEx);
                        Matcher encryptedMatcher = encryptedPattern.matcher(contentString);

                        // AES key (placeholder)
                        byte[] k = new byte[]
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, encrypted;

                        if (encryptedMatcher.find())
                        {
                            encrypted = Base64.decode(contentString, Base64.DEFAULT);

                            // Decryption uses AES in ECB mode with no padding and no IV. If it
                            // returns null, the Base64 text is kept, which then fails both the M3U
                            // test and the JSON parse, leaving the cleared lists empty. Decrypted
                            // bytes are decoded with the platform default charset.
                            byte[] decrypted = CipherUtil.decrypt(k, null, encrypted, "AES/ECB/NoPadding");

                            if (decrypted != null)
                                contentString = new String(decrypted);
                        }

                        // The outer catch handles only OutOfMemoryError, so a huge list keeps
                        // whatever entries were added before memory ran out.
                        try
                        {
                            // [Branch 1] Check for M3U Format
                            if (contentString.trim().startsWith("#EXTM3U"))
                            {
                                Pattern infoPattern = Pattern.compile(infoRegEx);
                                Pattern groupPattern = Pattern.compile(groupRegEx);
                                Pattern logoPattern = Pattern.compile(logoRegEx);

                                // Each line is trimmed before use, so Windows line endings left by
                                // splitting on \n do not break matching.
                                String[] lines = contentString.trim().split("\n");
                                // These hold the category id, category title, item title, logo and
                                // item id from the last #EXTINF line until the next URL line
                                // consumes them.
                                String cN = "", cT = "", cD = "", cL = "", cU = "";

                                for (String line : lines)
                                {
                                    // Blank lines are skipped. Other lines either start a new
                                    // entry through #EXTINF or, when a title is pending and the
                                    // line does not start with #, supply its URL. Lines such as
                                    // #EXTVLCOPT, and URLs with no pending title, are ignored.
                                    if (!line.trim().isEmpty())
                                    {
                                        Matcher infoMatcher = infoPattern.matcher(line.trim());

                                        // The greedy first group runs to the last comma. For
                                        // #EXTINF:-1 tvg-logo="l.png" group-title="News",Channel
                                        // One, the attributes are -1 tvg-logo="l.png"
                                        // group-title="News" and the title is Channel One. A title
                                        // that contains commas keeps only the part after the last
                                        // one.
                                        if (infoMatcher.find())
                                        {
                                            String params = infoMatcher.group(1);
                                            if (params != null)
                                            {
                                                Matcher groupMatcher = groupPattern.matcher(params);
                                                // The category id is a hash of the group title, so
                                                // entries with the same group share one category. An
                                                // entry without a group-title gets an empty category
                                                // id.
                                                if (groupMatcher.find()) { cT = groupMatcher.group(1); cN = AppUtils.hash(cT); }
                                                else { cT = ""; cN = ""; }

                                                Matcher logoMatcher = logoPattern.matcher(params);
                                                cL = (logoMatcher.find() ? logoMatcher.group(1) : "");
                                            }
                                            else { cT = ""; cN = ""; cL = ""; }

                                            String title = infoMatcher.group(2);
                                            // The item id is a hash of the title, so two entries
                                            // with the same title share an id.
                                            if (title != null) { cD = title; cU = AppUtils.hash(cD); }
                                            else { cD = ""; cU = ""; }
                                        }
                                        else if ((!cD.isEmpty()) && (!line.trim().startsWith("#")))
                                        {
                                            // Register the category if it is new
                                            if (!cN.isEmpty() && !dataStore.categoryIds.contains(cN))
                                            {
                                                // A category is registered only on first sight, and
                                                // an empty category id never creates one.
                                                dataStore.categoryIds.add(cN);

                                                dataStore.categories.add(new MediaCategory(cN, cT, ""));
                                            }

                                            // M3U entries carry the group title as their
                                            // description and an empty media type, which lets the
                                            // handlers infer the MIME type from the URL. They also
                                            // get fixed mainPlayer and direct-open settings.
                                            dataStore.mediaItems.add(new MediaEntry(cN, cU, cD, cT, cL, line.trim(), "", "mainPlayer", "true", "direct", "", "", "", "", MediaUtils.getUserAgent(dataStore.context, dataStore.prefs), 0));

                                            // Resetting after each URL means one #EXTINF yields at
                                            // most one entry, and a second URL line without a new
                                            // #EXTINF is dropped.
                                            cN = ""; cT = ""; cD = ""; cL = ""; cU = "";
                                        }
                                    }
                                }
                            }
                            // [Branch 2] Check for JSON Format
                            else
                            {
                                try
                                {
                                    // Any content that is not M3U is tried as a JSON object. Parse
                                    // errors and missing keys fall into the catch below and keep
                                    // the items added so far.
                                    JSONObject mediaData = new JSONObject(contentString.trim());

                                    // Two schemas are accepted: camelCase under mediaList and
                                    // PascalCase under MediaList. When both keys exist, the
                                    // camelCase one wins.
                                    if (mediaData.has("mediaList"))
                                    {
                                        JSONArray mediaArray = mediaData.getJSONArray("mediaList");
                                        for (int i = 0; i < mediaArray.length(); i++)
                                        {
                                            JSONObject mediaObj = mediaArray.getJSONObject(i);

                                            // A category's name comes from the first item seen
                                            // with that categoryId, so later items with a
                                            // different name for the same id do not rename it.
                                            if (!dataStore.categoryIds.contains(mediaObj.getString("categoryId")))
                                            {
                                                dataStore.categoryIds.add(mediaObj.getString("categoryId"));

                                                dataStore.categories.add(new MediaCategory(mediaObj.getString("categoryId"), mediaObj.getString("categoryName"), ""));
                                            }
                                            // getString throws when any field is missing, which
                                            // ends the loop and keeps only the earlier items.
                                            dataStore.mediaItems.add(new MediaEntry(mediaObj.getString("categoryId"), mediaObj.getString("mediaId"), mediaObj.getString("mediaName"), mediaObj.getString("mediaDescription"), mediaObj.getString("mediaLogo"), mediaObj.getString("mediaUrl"), mediaObj.getString("mediaType"), mediaObj.getString("playerType"), mediaObj.getString("playerControl"), mediaObj.getString("openType"), mediaObj.getString("patternText"), mediaObj.getString("staticText"), mediaObj.getString("linkIndex"), mediaObj.getString("headers"), mediaObj.getString("userAgent"), 0));
                                        }
                                    }
                                    else if (mediaData.has("MediaList"))
                                    {
                                        JSONArray mediaArray = mediaData.getJSONArray("MediaList");
                                        for (int i = 0; i < mediaArray.length(); i++)
                                        {
                                            JSONObject mediaObj = mediaArray.getJSONObject(i);

                                            if (!dataStore.categoryIds.contains(mediaObj.getString("CategoryNo")))
                                            {
                                                dataStore.categoryIds.add(mediaObj.getString("CategoryNo"));

                                                dataStore.categories.add(new MediaCategory(mediaObj.getString("CategoryNo"), mediaObj.getString("CategoryName"), ""));
                                            }
                                            // PascalCase lists use lowercase player and open
                                            // types, which are mapped to the camelCase names the
                                            // handlers compare against. For example,
                                            // defaultserviceplayer becomes backgroundPlayer. The
                                            // replacements match substrings, not whole values.
                                            dataStore.mediaItems.add(new MediaEntry(mediaObj.getString("CategoryNo"), mediaObj.getString("MediaNo"), mediaObj.getString("MediaName"), mediaObj.getString("Description"), mediaObj.getString("MediaLogo"), mediaObj.getString("MediaUrl"), mediaObj.getString("MediaType"), mediaObj.getString("PlayerType").replace("defaultplayer", "mainPlayer").replace("defaultserviceplayer", "backgroundPlayer").replace("openbrowser", "openBrowser").replace("webplayer", "webPlayer"), mediaObj.getString("PlayerControl"), mediaObj.getString("OpenType").replace("graphm3u8", "graphM3u8").replace("jsonitem", "jsonItem").replace("staticpattern", "staticPattern"), mediaObj.getString("PatternText"), mediaObj.getString("StaticText"), mediaObj.getString("LinkIndex"), mediaObj.getString("Headers"), mediaObj.getString("UserAgent"), 0));
                                        }
                                    }
                                }
                                catch (Exception e) { /* malformed list: keep what was parsed */ }
                            }
                        }
                        catch (OutOfMemoryError e) { /* list too large: keep what was parsed */ }
                    }

                    // Update UI with the final parsed list
                    activity.runOnUiThread(new ScreenTask(activity, 12));
                }
            }
            break;

            // Update UI when parsing starts
            case 5:
            {
                // The worker thread posts this right after caching, so the status reads parsing
                // while the list is built.
                activity.statusTextView.setText(activity.getString(R.string.main_DragListParsing));
            }
            break;

            default:
            {
                // The intro hint targets the category navigation item and chains to
                // IntroHandlerCallback in mode 1 as the next step.
                MediaUtils.showMessageBar(activity, R.id.nav_Category, activity.getString(R.string.intro_main_Category_Title), activity.getString(R.string.intro_main_Category), new IntroHandlerCallback(activity, 1));
            }
            break;
        }
    }
}
