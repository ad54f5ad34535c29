/*
 * Drives ServerListActivity as a user would, through its menu items, rows, info-button menu,
 * server form dialog and search view. Servers are seeded through store, which writes
 * serverListData into the "DB" preferences, and each result is checked both on screen and in what
 * the activity saved back, read by storedNames. Saves can land after the UI updates, so stored
 * state is polled with MainScreen.await. The account test runs a local HttpServer to answer the
 * panel API.
 */
package net.cyravio.free.ui;

import static net.cyravio.free.ui.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server list, driven through its menu, rows, dialogs and search view. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void acceptLicence() {
        // Sets the licence flag before each test, the same flag MainScreen.choose sets.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
    }

    /** Servers saved earlier, each at http://127.0.0.1:1/ plus its name. */
    private void store(String... names) throws Exception {
        JSONArray list = new JSONArray();
        for (String name : names) {
            // serverId equals the name, and port 1 is used so no real server answers these URLs.
            list.put(new JSONObject().put("serverId", name).put("serverName", name).put("serverDescription", "")
                    .put("serverUrl", "http://127.0.0.1:1/" + name));
        }
        prefs.edit().putString("serverListData", list.toString()).commit();
    }

    private String storedNames() {
        // Pulls each serverName from the raw JSON with a non-greedy match and joins them with
        // commas, e.g. stored A, B, C gives "A,C" after B is removed.
        Matcher name = Pattern.compile("\"serverName\":\"(.*?)\"").matcher(prefs.getString("serverListData", ""));
        StringBuilder names = new StringBuilder();
        while (name.find()) {
            names.append(names.length() > 0 ? "," : "").append(name.group(1));
        }
        return names.toString();
    }

    /**
     * A null playlistUrl is a plain start; a path makes the activity open the server form at once,
     * as the last test shows.
     */
    private ServerListActivity start(String playlistUrl) {
        Intent intent = new Intent(app, ServerListActivity.class).putExtra("playlistUrl", playlistUrl);
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Same forced 480×800 layout as MainScreen.row, so view holders exist for the visible rows.
     */
    private static View row(ServerListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.serverRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(ServerListActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.serverName)).getText().toString();
    }

    /** Fills the open server form and presses OK. */
    private static void save(String name, String url) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.serverName)).setText(name);
        ((EditText) dialog.findViewById(R.id.serverUrl)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseRow(int which) {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog's list is never laid out, so a freshly built row view is passed for the
        // click.
        rows.performItemClick(rows.getAdapter().getView(which, null, rows), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addAServerThenConnectToItWithALongPress() throws Exception {
        ServerListActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.action_AddList);
        save("Home", "http://127.0.0.1:1/list.m3u");
        assertEquals("Home", name(activity, 0));
        // The visible row is asserted at once, but the stored list is polled because it may be
        // written later.
        await(() -> storedNames().equals("Home"));

        // A long press connects directly: it stores mediaServerUrl, starts MainActivity and
        // finishes this activity, with no account dialog.
        row(activity, 0).performLongClick();
        assertEquals("http://127.0.0.1:1/list.m3u", prefs.getString("mediaServerUrl", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapConnectsOnlyThroughTheAccountDialog() throws Exception {
        // Port 0 lets the OS pick a free port. The handler answers 200 only for the exact query
        // "username=u&password=p" and 403 otherwise, always with the same JSON body, written with
        // single quotes and swapped to double quotes.
        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/player_api.php", exchange -> {
            byte[] body = ("{'user_info':{'username':'u','password':'p','is_trial':'0','status':'Active','message':'',"
                    + "'active_cons':'0','max_connections':'1','created_at':'1700000000','exp_date':'1800000000'},"
                    + "'server_info':{'timestamp_now':'1700000000','timezone':'UTC'}}").replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("username=u&password=p".equals(exchange.getRequestURI().getQuery()) ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        try {
            store("Plain");
            ServerListActivity activity = start(null);
            // no credentials in the URL: only the error toast, no connection
            row(activity, 0).performClick();
            assertEquals(app.getString(R.string.accountinfo_Error), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());

            // The credentials sit in a get.php URL, but the server answers only /player_api.php on
            // the same host and port, so the account lookup must go there.
            String url = "http://127.0.0.1:" + panel.getAddress().getPort() + "/get.php?username=u&password=p";
            shadowOf(activity).clickMenuItem(R.id.action_AddList);
            save("Panel", url);
            row(activity, 1).performClick();
            String connect = app.getString(R.string.accountinfo_Connect);
            // Waits until the account dialog's positive button reads Connect, i.e. the account
            // request has completed; nothing may have started before that button is pressed.
            await(() -> connect.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            assertNull(shadowOf(app).getNextStartedActivity());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, prefs.getString("mediaServerUrl", ""));
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            panel.stop(0);
        }
    }

    @Test
    public void editAndRemoveThroughTheInfoButtonAreStored() throws Exception {
        store("A", "B", "C");
        ServerListActivity activity = start(null);
        // In the info-button menu, row 1 removes the server and row 0 opens the edit form.
        row(activity, 1).findViewById(R.id.infoButton).performClick();
        chooseRow(1);
        assertEquals("C", name(activity, 1));
        await(() -> storedNames().equals("A,C"));

        row(activity, 1).findViewById(R.id.infoButton).performClick();
        chooseRow(0);
        // The edit form opens prefilled with the chosen server's URL.
        assertEquals("http://127.0.0.1:1/C", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.serverUrl)).getText().toString());
        save("C2", "http://127.0.0.1:1/C2");
        await(() -> storedNames().equals("A,C2"));
        // The edit also updates the activity's in-memory servers list, not just the preferences.
        assertEquals("http://127.0.0.1:1/C2", activity.servers.get(1).url);
    }

    @Test
    public void aReorderedListKeepsItsOrderOnTheNextStart() throws Exception {
        store("A", "B", "C");
        ServerListActivity activity = start(null);
        // The first Sort shows the drag handles and the second leaves sort mode; the reordered
        // list is saved after that.
        shadowOf(activity).clickMenuItem(R.id.action_Sort);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.dragLogo).getVisibility());
        // what the ItemTouchHelper's ServerDragCallback reports when A is dragged below C
        activity.serverAdapter.onItemMoved(0, 2);
        shadowOf(activity).clickMenuItem(R.id.action_Sort);
        await(() -> storedNames().equals("B,C,A"));

        // A second activity reads the saved order back.
        ServerListActivity again = start(null);
        assertEquals("B", name(again, 0));
        assertEquals("A", name(again, 2));
    }

    @Test
    public void searchFoldsTheTurkishIAndShowsTheEmptyText() throws Exception {
        // "İ" is the dotted capital I. The query "IZMIR" must match both "İzmir TV" and "izmir 2"
        // but not "Ankara", and the matches keep their stored order.
        store("İzmir TV", "Ankara", "izmir 2");
        ServerListActivity activity = start(null);
        activity.searchItem.expandActionView();
        SearchView search = (SearchView) activity.searchItem.getActionView();
        search.setQuery("IZMIR", false);
        await(() -> activity.serverAdapter.getItemCount() == 2);
        assertEquals("izmir 2", name(activity, 1));

        search.setQuery("Bursa", false);
        await(() -> activity.serverAdapter.getItemCount() == 0);
        // With no matches the status text becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusTextView).getVisibility());
    }

    @Test
    public void aHandedInFileOpensTheFormWithItsPathLockedAndANameByDefault() throws Exception {
        // A handed-in path prefills the URL field and disables it; pressing OK with the name left
        // empty stores the default "New Playlist".
        ServerListActivity activity = start("/sdcard/list.m3u");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.serverUrl);
        assertEquals("/sdcard/list.m3u", url.getText().toString());
        assertFalse(url.isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> storedNames().equals("New Playlist"));

        // a form without a URL saves nothing
        shadowOf(activity).clickMenuItem(R.id.action_AddList);
        // An empty URL is rejected, so servers still holds only the handed-in playlist.
        save("Empty", "");
        assertEquals(1, activity.servers.size());
    }
}
