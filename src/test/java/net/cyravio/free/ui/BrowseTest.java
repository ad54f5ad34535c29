/*
 * Writes a three-entry M3U list to a temp file, chooses it before every test and opens
 * MainActivity with its rows, then drives the category panel, search view, long presses and the
 * favourite heart directly on their views and adapters. Changes to the list are asserted by
 * waiting on the media adapter's item count rather than at once, and row names are read with
 * MainScreen.names. Hidden categories and favourites are read back from the DB preferences under
 * keys that end in the activity's serverKey. Choosing a fresh temp file is how the favourites test
 * gets a second server.
 */
package net.cyravio.free.ui;

import static net.cyravio.free.ui.MainScreen.await;
import static net.cyravio.free.ui.MainScreen.names;
import static net.cyravio.free.ui.MainScreen.open;
import static net.cyravio.free.ui.MainScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import net.cyravio.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Browsing a list from a local M3U file: categories, search, hidden categories, favourites. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Two entries carry a group-title and one does not; only the first has a tvg-logo, which is
     * the one the logo check below loads.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"http://127.0.0.1:1/news.png\" group-title=\"News\",News One\nhttp://127.0.0.1:1/news1.m3u8\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport Live\nhttp://127.0.0.1:1/sport.ts\n"
            + "#EXTINF:-1,Loose\nhttp://127.0.0.1:1/loose.mp4\n";
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);

    /**
     * Each call makes a new temp file and so yields a different path, which the favourites test
     * uses as another server.
     */
    private static String listFile() throws Exception {
        File list = File.createTempFile("list", ".m3u");
        Files.write(list.toPath(), M3U.getBytes(StandardCharsets.UTF_8));
        return list.getAbsolutePath();
    }

    @Before
    public void chooseALocalList() throws Exception {
        MainScreen.choose(listFile());
    }

    /**
     * Opens the category panel first if it is hidden, then clicks the adapter's view for that
     * position, using the position as the id as well.
     */
    private static void tapCategory(MainActivity activity, int position) {
        if (!activity.isCategoryListVisible()) {
            activity.findViewById(R.id.nav_Category).performClick();
        }
        ListView categories = activity.categoryListView;
        categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
    }

    @Test
    public void aLocalM3uListShowsItsCategoriesAndItemsAndSearches() throws Exception {
        MainActivity activity = open(3);
        assertEquals("News One,Sport Live,Loose", names(activity));

        activity.findViewById(R.id.nav_Category).performClick();
        assertEquals(View.VISIBLE, activity.categoryLayout.getVisibility());
        // "All" first, then one entry a group; the item without a group makes none
        assertEquals(3, activity.categoryListView.getAdapter().getCount());
        assertEquals("Sport", activity.categoryAdapter.categories.get(2).name);
        tapCategory(activity, 2);
        await(() -> activity.mediaAdapter.getItemCount() == 1);
        assertEquals("Sport Live", names(activity));
        // A plain tap on a category closes the panel.
        assertEquals(View.GONE, activity.categoryLayout.getVisibility());

        tapCategory(activity, 0);
        await(() -> activity.mediaAdapter.getItemCount() == 3);
        activity.searchMenuItem.expandActionView();
        SearchView search = (SearchView) activity.searchMenuItem.getActionView();
        // false only sets the text without submitting it; filtering still follows the text change.
        search.setQuery("one", false);
        await(() -> activity.mediaAdapter.getItemCount() == 1);
        assertEquals("News One", names(activity));

        // clearing the query as the search runs it once typing pauses: a tap on a row between the
        // filter's notify and the next layout does nothing
        View shown = row(activity, 0);
        search.setQuery("", false);
        // Runs the filter straight away with the current query instead of waiting for the typing
        // pause, which leaves the row captured above stale.
        activity.mediaAdapter.setItems(activity.searchQuery, MainActivity.mediaItems);
        // Clears earlier starts, so the check below sees only what the stale tap started.
        shadowOf(activity).clearNextStartedActivities();
        shown.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        await(() -> activity.mediaAdapter.getItemCount() == 3);

        // the first row's logo is still loading, from an address that refuses it, when a search
        // gives the row an item without a logo: the row keeps the launcher icon
        activity.mediaAdapter.setItems("", MainActivity.mediaItems);
        row(activity, 0);
        activity.mediaAdapter.setItems("sport", MainActivity.mediaItems);
        ImageView logo = row(activity, 0).findViewById(R.id.mediaLogo);
        // The sleep lets the logo load fail off the main thread, and the idle then delivers
        // whatever it posted, before the drawable is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void aLongPressHidesACategoryForTheServerAndATapShowsItAgain() throws Exception {
        MainActivity activity = open(3);
        activity.findViewById(R.id.nav_Category).performClick();
        ListView categories = activity.categoryListView;
        String sport = activity.categoryAdapter.categories.get(2).id;
        // The long-press listener is called directly, with a null view and position 2, the Sport
        // entry.
        categories.getOnItemLongClickListener().onItemLongClick(categories, null, 2, 2);
        await(() -> activity.mediaAdapter.getItemCount() == 2);
        assertEquals("News One,Loose", names(activity));
        // Hidden category ids are kept per server, in a preference whose name ends in serverKey.
        assertTrue(prefs.getString("invisibleCategories-" + activity.serverKey, "").contains(sport));

        // A new activity with two rows shows that the hidden category stays hidden after
        // reopening.
        MainActivity again = open(2);
        tapCategory(again, 2);
        await(() -> again.mediaAdapter.getItemCount() == 3);
        // Unlike a plain tap, tapping a hidden category to show it again leaves the panel open.
        assertEquals(View.VISIBLE, again.categoryLayout.getVisibility());
    }

    @Test
    public void theHeartKeepsAFavouriteForItsServerOnly() throws Exception {
        // The mediaServerUrl saved for the list chosen before the test, kept so the test can
        // switch back to it.
        String server = prefs.getString("mediaServerUrl", "");
        MainActivity activity = open(3);
        // Row 0 is News One, and its heart adds it as a favourite.
        row(activity, 0).findViewById(R.id.favoriteButton).performClick();
        assertEquals(activity.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_Favorite);
        await(() -> activity.mediaAdapter.getItemCount() == 1);
        assertEquals(activity.getString(R.string.action_Favorites), activity.getTitle().toString());

        // another server has favourites of its own
        MainScreen.choose(listFile());
        MainActivity other = open(3);
        shadowOf(other).clickMenuItem(R.id.action_Favorite);
        await(() -> other.mediaAdapter.getItemCount() == 0);

        MainScreen.choose(server);
        MainActivity again = open(3);
        shadowOf(again).clickMenuItem(R.id.action_Favorite);
        await(() -> again.mediaAdapter.getItemCount() == 1);
        assertEquals("News One", names(again));
        // In the favourites view the heart removes the entry, and the view empties.
        row(again, 0).findViewById(R.id.favoriteButton).performClick();
        await(() -> again.mediaAdapter.getItemCount() == 0);
        // Removing the last favourite stores an empty JSON array instead of dropping the key.
        assertEquals("[]", prefs.getString("favorites-" + again.serverKey, ""));
    }
}
