/*
 * Handles a tap on a media entry in one of three ways, chosen by the mode fixed at construction.
 * Mode 0 toggles the entry's id in the shared static favorites list, persists it and refreshes the
 * list. Mode 1 stops the popup and background player services and hands the entry to a
 * LinkResolver. Any other mode opens an options dialog. A mode 1 handler passes a fresh mode 2
 * handler as the resolver listener, so any onItemClick on that listener takes the options-dialog
 * branch. The consent callback ignores the mode.
 */
package app.callback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;

import app.ui.list.FavoritesAdapter.ItemListener;
import app.ui.list.MediaEntry;
import app.proxy.LinkResolver;
import app.proxy.LinkResolver.ResolveListener;
import net.cyravio.free.R;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.mediaservice.PopupPlayerService;
import net.cyravio.free.ui.MainActivity;

import org.json.JSONArray;

// Media item callback (mode 0 = toggle favorite, 1 = stop player services and cast, other = options menu)
public final class ItemClickHandler implements ItemListener, ResolveListener, ConsentInformation.OnConsentInfoUpdateSuccessListener
{
    /**
     * The mode picks the branch in onItemClick: 0 and 1 are special, and every other value,
     * including the 2 used for resolver callbacks, opens the options dialog.
     */
    public final int mode; public final MainActivity activity; public ItemClickHandler(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void onConsentInfoUpdateSuccess()
    {
        final MainActivity activity = this.activity;

        // The consent form is shown only when the consent platform reports that one is required,
        // and ConsentDismissListener is called once the flow ends, whether or not a form appeared.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentDismissListener(activity));
    }
    @Override public void onItemClick(MediaEntry item)
    {
        switch (mode)
        {
            // --- Mode 0: Favorites (Add/Remove) ---
            case 0:
            {
                final String itemId = item.mediaId;
                // favoriteIds is static, so every handler shares one list. Ids are compared with
                // equals, and an id is added only when it is absent, so this path never creates
                // duplicates.
                MainActivity activity = this.activity; ArrayList<String> favorites = MainActivity.favoriteIds;

                if (favorites.contains(itemId))
                {
                    favorites.remove(itemId);

                    Toast.makeText(activity, activity.getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    favorites.add(itemId);

                    Toast.makeText(activity, activity.getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
                }
                // The whole list is serialized, so ids a and b become ["a","b"]. It is stored
                // under a key suffixed with serverKey, which gives each server its own favorites,
                // and apply writes asynchronously.
                JSONArray jsonArray = new JSONArray(favorites);

                SharedPreferences.Editor editor = activity.preferences.edit(); editor.putString("favorites-" + activity.serverKey, jsonArray.toString()); editor.apply();

                // The list is redrawn so each entry's favorite state matches the toggled list.
                activity.refreshMediaList();
            }
            break;

            // --- Mode 1: Stop player services and cast ---
            case 1:
            {
                MainActivity activity = this.activity;

                // Stop background services
                activity.stopService(new Intent(activity, PopupPlayerService.class));
                activity.stopService(new Intent(activity, BackgroundPlayerService.class));

                // Resolve the item to a direct link
                LinkResolver resolver = new LinkResolver();

                // The listener is a new handler in mode 2, not this one, so a callback through
                // onItemClick lands in the default options branch instead of running mode 1 again.
                resolver.resolve(activity, item, new ItemClickHandler(activity, 2));
            }
            break;

            // --- Other modes: Options menu for the item ---
            default:
            {
                final MainActivity activity = this.activity;

                // Fall back to the HLS mime type for .m3u8 or /hls/ URLs
                String mimeType = (item.mediaType == null || item.mediaType.isEmpty() ? (item.mediaUrl.contains(".m3u8") || item.mediaUrl.contains("/hls/") ? "application/vnd.apple.mpegurl" : item.mediaType) : item.mediaType);
                final String mediaName = item.mediaName, playerType = item.playerType;
                // Build Options Menu Strings
                ArrayList<String> options = new ArrayList<>();

                // The three built-in player types get the full eight-entry menu handled by
                // ItemClickListener. Any other player type gets only the sort and view entries,
                // handled by MainMenuClickListener in mode 4.
                switch (playerType)
                {
                    case "mainPlayer": case "backgroundPlayer": case "popupPlayer":
                    {
                        // The dialog is skipped when the activity is finishing, because showing a
                        // window on a finishing activity can fail.
                        if (!activity.isFinishing())
                        {
                            options.add(activity.getString(R.string.open_menu_Play));
                            options.add(activity.getString(R.string.open_menu_PlayWith));
                            options.add(activity.getString(R.string.open_menu_PlayWithChromecast));
                            options.add(activity.getString(R.string.open_menu_PopupPlay));
                            options.add(activity.getString(R.string.open_menu_BackgroundPlay));
                            options.add(activity.getString(R.string.open_menu_Download));
                            options.add(activity.getString(R.string.open_menu_Sort));
                            // The last entry offers the opposite of the current layout: with
                            // useGridView true it shows the list-view string, otherwise the
                            // grid-view string.
                            options.add(activity.preferences.getBoolean("useGridView", false) ? activity.getString(R.string.open_menu_ListView) : activity.getString(R.string.open_menu_GridView));

                            // The array is sized to the list, so toArray fills it in place instead
                            // of allocating another.
                            String[] optionArray = new String[options.size()];

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(mediaName);
                            // ItemClickListener receives the item and the derived mimeType rather
                            // than the raw item.mediaType.
                            builder.setItems(options.toArray(optionArray), new ItemClickListener(activity, item, mimeType, 0));
                            builder.show();
                        }
                    }
                    break;

                    default:
                    {
                        if (!activity.isFinishing())
                        {
                            options.add(activity.getString(R.string.open_menu_Sort));
                            options.add(activity.preferences.getBoolean("useGridView", false) ? activity.getString(R.string.open_menu_ListView) : activity.getString(R.string.open_menu_GridView));

                            String[] optionArray = new String[options.size()];

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(mediaName);
                            // Unlike the full menu, no item or mimeType is passed here.
                            builder.setItems(options.toArray(optionArray), new MainMenuClickListener(activity, 4));
                            builder.show();
                        }
                    }
                    break;
                }
            }
            break;
        }
    }
}
