/*
 * Lets the user browse, search, reorder, add and edit a list of servers, each with a number, name,
 * description, date and URL. onCreate reads the list as a JSON array from ServerList.txt in app
 * storage. If that file is missing, it uses the "ServerListJsonData" preference and writes that
 * back to the file. The parsed entries fill the servers and positionKeys lists handed to
 * ServerListAdapter. Row taps arrive as broadcasts carrying "onItem" and "position": a click
 * checks the server on a worker thread, and a long click offers Edit or Remove. The sort menu item
 * toggles edit mode, which enables dragging and hides search; leaving edit mode reloads the list
 * on a background thread through ServerListLoader.
 */
package net.cyravio.free.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import shared.common.base.support.ui.utils.AppUtils;

import player.app.core.listeners.AccountInfoCallback;
import player.app.core.listeners.DialogCancelListeners;
import player.app.core.listeners.ImportSourceListener;
import player.app.core.listeners.MenuCancelListeners;
import player.app.core.listeners.ResetExitFlagTask;
import player.app.core.listeners.ServerCheckTask;
import player.app.core.listeners.ServerEditConfirmListener;
import player.app.core.listeners.ServerItemMenuListener;
import player.app.core.listeners.ServerListLoader;
import player.app.core.listeners.ShowIntroTask;
import player.app.core.adapters.ServerEntry;
import player.app.core.adapters.ServerListAdapter;
import player.app.core.utils.MediaPlaybackStarter;

import java.util.ArrayList;
import java.util.List;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeServer extends AppCompatActivity
{
    public static final int defaultFlag = 0;

    public ServerListAdapter adapter;
    public SharedPreferences prefs;
    public String serverListData;
    public DragListView serverDragList;
    public MenuItem addServerItem;
    public MenuItem searchItem;
    public MenuItem sortItem;
    public TextView emptyView;

    /**
     * Built in step with servers in onCreate, pairing each entry's load index with an empty
     * string; its size decides whether the empty view is shown.
     */
    public final ArrayList<Pair<Long, String>> positionKeys = new ArrayList<>();
    public final List<ServerEntry> servers = new ArrayList<>();
    /**
     * Set by the first back press outside edit mode; a second press while it is still set finishes
     * the activity.
     */
    public boolean exitPending = false;
    /**
     * Holds the current search text; setEditMode clears it whenever edit mode is entered or left.
     */
    public String searchQuery = "";
    /**
     * These stay null until showServerDialog opens a dialog, and afterwards refer to the views of
     * the most recently opened dialog.
     */
    public EditText serverNoInput = null;
    public EditText serverNameInput = null;
    public EditText descriptionInput = null;
    public EditText serverDateInput = null;
    public EditText serverUrlInput = null;
    /**
     * Read once from "UseDarkTheme" in onCreate and passed to the adapter, the drag item and the
     * dialog styling.
     */
    public boolean darkTheme = false;


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onCreate stopped before registering it; the catch keeps onDestroy from crashing.
            unregisterReceiver(serverReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives row events sent to the action formed by the package name plus ".receiver.Server";
     * it acts only on "Clicked" and "LongClicked" values.
     */
    public BroadcastReceiver serverReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String onItem = intent.getStringExtra("onItem");
            // A missing position defaults to 0, and the bounds check drops positions that no
            // longer exist, such as position 5 when only 3 servers remain.
            int position = intent.getIntExtra("position", 0);
            if (onItem != null && position >= 0 && position < servers.size())
            {
                switch (onItem)
                {
                    case "Clicked":
                        ServerEntry clickedItem = servers.get(position);
                        // Clicks are ignored while dragging is enabled, so a tap in edit mode does
                        // not start a server check.
                        if (!serverDragList.isDragEnabled())
                        {
                            checkServer(clickedItem.serverUrl.trim());
                        }
                        break;

                    case "LongClicked":
                        ServerEntry longClicked = servers.get(position);
                        // List.indexOf returns the first equal entry, which is position itself
                        // unless an earlier entry compares equal to this one.
                        int originalPosition = servers.indexOf(longClicked);
                        if (!serverDragList.isDragEnabled())
                        {
                            ArrayList<CharSequence> items = new ArrayList<>();
                            items.add(getString(R.string.changeserver_event_Edit));
                            items.add(getString(R.string.changeserver_event_Remove));

                            // The menu order fixes the indices ServerItemMenuListener receives: 0
                            // for Edit and 1 for Remove.
                            CharSequence[] sequenceItems = items.toArray(new CharSequence[items.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ChangeServer.this);
                            builder.setTitle(longClicked.serverName);
                            builder.setItems(sequenceItems, new ServerItemMenuListener(ChangeServer.this, longClicked, originalPosition));
                            builder.show();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All of this screen's settings live in the private "DB" preferences file.
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        // setTheme has to come before setContentView, otherwise the layout is inflated with the
        // default theme.
        if (darkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_changeserver);

        AppUtils.setFullScreen(true, getWindow());

        // getStoragePath returns the string "error" when no storage path is available; the file is
        // then neither read nor written, so serverListData stays null and the preference fallback
        // below applies.
        String storagePath = MediaPlaybackStarter.getStoragePath(this);
        if (!storagePath.equals("error"))
        {
            serverListData = MediaPlaybackStarter.readTextFile(storagePath + "/ServerList.txt");
        }

        // With no usable file (null or "error"), the preference copy is used, and an absent
        // preference gives "[]", an empty list. Writing that copy to ServerList.txt lets later
        // starts read the file.
        if (serverListData == null || serverListData.equals("error"))
        {
            serverListData = prefs.getString("ServerListJsonData", "[]");
            if (!storagePath.equals("error"))
            {
                MediaPlaybackStarter.writeTextFile(storagePath + "/ServerList.txt", serverListData);
            }
        }

        adapter = new ServerListAdapter(this, positionKeys, servers, R.layout.serverdraglistlistviewrow, R.id.DragLogo, false, darkTheme);

        serverDragList = findViewById(R.id.serverDragList);

        serverDragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        serverDragList.setAdapter(adapter, true);
        serverDragList.setCanDragHorizontally(false);
        // ServerDragItem builds the floating copy of a row that follows the finger during a drag.
        serverDragList.setCustomDragItem(new ServerDragItem(this, R.layout.serverdraglistlistviewrow, darkTheme));
        // Dragging starts off; only setEditMode(true) turns it on.
        serverDragList.setDragEnabled(false);

        serverDragList.setLayoutManager(new LinearLayoutManager(this));
        serverDragList.setDragListListener(new DragListView.DragListListenerAdapter()
        {
            @Override
            public void onItemDragStarted(int position)
            {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition)
            {
                // This keeps servers in the dropped order by shifting the entries in between. For
                // example, dragging from 4 to 1 moves the entries at 1 to 3 down to 2 to 4 and
                // puts the dragged item at 1; dragging from 1 to 4 moves the entries at 2 to 4 up
                // to 1 to 3. positionKeys is not touched here.
                if (fromPosition != toPosition)
                {
                    ServerEntry item = servers.get(fromPosition);
                    if (fromPosition > toPosition)
                    {
                        for (int position = fromPosition; position > toPosition; position--)
                        {
                            servers.set(position, servers.get(position - 1));
                        }
                    }
                    else
                    {
                        for (int position = fromPosition; position < toPosition; position++)
                        {
                            servers.set(position, servers.get(position + 1));
                        }
                    }
                    servers.set(toPosition, item);
                }
            }
        });

        emptyView = findViewById(R.id.serverDragListEmpty);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".receiver.Server");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; ContextCompat applies the
        // flag on the Android versions that require it.
        ContextCompat.registerReceiver(this, serverReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        try
        {
            positionKeys.clear();
            servers.clear();

            // Malformed JSON or a missing key throws at that entry and ends parsing, so only the
            // entries before it are kept; the exception is only logged.
            JSONArray jsonArray = new JSONArray(serverListData);
            for (int index = 0; index < jsonArray.length(); index++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(index);

                servers.add(new ServerEntry(jsonObject.getString("ServerNo"), jsonObject.getString("ServerName"), jsonObject.getString("Description"), jsonObject.getString("ServerDate"), jsonObject.getString("ServerUrl")));
                positionKeys.add(new Pair<>((long) index, ""));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The empty view is shown only when parsing produced no entries.
        if (positionKeys.size() > 0)
        {
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
        }

        // AddServerFrom Url
        String intentMediaUrl = getIntent().getStringExtra("PlaylistUrl");
        // A "PlaylistUrl" extra opens the server dialog straight away: it edits the server that
        // already has this URL, or, with position -1, creates a new entry with an empty name.
        if (intentMediaUrl != null)
        {
            int position = -1;
            int index = 0;
            // Search for Server
            for (ServerEntry server : servers)
            {
                // The loop does not break, so when several servers share the URL, the last match
                // is the one edited.
                if (server.serverUrl.equals(intentMediaUrl))
                {
                    position = index;
                }
                index++;
            }
            showServerDialog(ChangeServer.this, "", intentMediaUrl, position);
        }

        // The intro is shown unless "ShowIntro_ChangeServer" has been set to false; it is posted
        // 500 ms later on the main thread.
        if (prefs.getBoolean("ShowIntro_ChangeServer", true))
        {
            // Show Info Screen
            new Handler(Looper.getMainLooper()).postDelayed(new ShowIntroTask(this), 500);
        }
    }


    public void InfoButton(View view)
    {
        // The tapped view's parent and grandparent are expected to be a LinearLayout inside the
        // row's RelativeLayout; the casts throw if the row layout's nesting changes.
        LinearLayout downloadLayout = (LinearLayout) view.getParent();
        RelativeLayout serverLayout = (RelativeLayout) downloadLayout.getParent();
        String mediaPath = ((TextView) serverLayout.findViewById(R.id.ServerUrl)).getText().toString();

        AccountInfoCallback askCallback = new AccountInfoCallback(this, mediaPath);

        // The URL read from the row is passed with AccountInfoCallback to connectAndShowInfo,
        // along with a connect message and a cancel label.
        MediaPlaybackStarter.connectAndShowInfo(this, mediaPath, getString(R.string.accountinfo_Connect), askCallback, getString(android.R.string.cancel), null, prefs);
    }

    // Show ServerDialog
    public final void showServerDialog(final Context context, String serverName, String serverUrl, int position)
    {
        
        // Everything sits in a try block, so a missing view id, which makes findViewById return
        // null, is logged and leaves the dialog partly filled rather than crashing.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setView(R.layout.dialog_changeserver);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new ServerEditConfirmListener(ChangeServer.this, position));
            builder.setNegativeButton(android.R.string.cancel, DialogCancelListeners.cancelListener);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

            // The views are looked up only after show(), because AlertDialog inflates the setView
            // layout when it is shown.
            serverNoInput = alertDialog.findViewById(R.id.ServerNo);
            serverNameInput = alertDialog.findViewById(R.id.ServerName);
            descriptionInput = alertDialog.findViewById(R.id.Description);
            serverDateInput = alertDialog.findViewById(R.id.ServerDate);
            serverUrlInput = alertDialog.findViewById(R.id.ServerUrl);

            // Only the name, description and URL fields get the dark background; the number and
            // date fields keep the default look.
            if (darkTheme) {
                serverNameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
                descriptionInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
                serverUrlInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
            }

            String currentDate = MediaPlaybackStarter.getCurrentDate();
            // A non-negative position copies the existing entry into the fields; a new entry gets
            // a number from AppUtils.nextServerNo for today's date, today's date, the given name
            // and an empty description.
            if (position >= 0) {
                serverNoInput.setText(servers.get(position).serverNo);
                serverNameInput.setText(servers.get(position).serverName);
                descriptionInput.setText(servers.get(position).description);
                serverDateInput.setText(servers.get(position).serverDate);
                serverUrlInput.setText(servers.get(position).serverUrl);
            } else {
                serverNoInput.setText(AppUtils.nextServerNo(currentDate));
                serverNameInput.setText(serverName);
                descriptionInput.setText("");
                serverDateInput.setText(currentDate);
                serverUrlInput.setText(serverUrl);
            }

            // Disable URL Field on local File
            if (serverUrl.startsWith("/")) {
                // A URL starting with "/" is treated as a local file path and locked. The test
                // uses the serverUrl argument, not the stored entry's URL.
                serverUrlInput.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Show Add Server Menu
    public final void showAddMenu()
    {
        ArrayList<CharSequence> items = new ArrayList<>();

        // The order fixes the indices ImportSourceListener receives: 0 for local and 1 for web.
        items.add(getString(R.string.changeserver_from_Local));
        items.add(getString(R.string.changeserver_from_Web));

        CharSequence[] sequenceItems = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChangeServer.this);
        builder.setTitle(R.string.changeserver_from_Title);
        builder.setItems(sequenceItems, new ImportSourceListener(ChangeServer.this));
        builder.setNegativeButton(android.R.string.cancel, MenuCancelListeners.cancelListener);

        builder.show();
    }

    // Set Edit Mode
    public final void setEditMode(boolean value)
    {
        // searchItem is assigned in onCreateOptionsMenu, so this must not run before the menu
        // exists. Clearing the query and collapsing search means the list is never left filtered
        // across a mode change.
        searchQuery = "";
        searchItem.collapseActionView();

        if (value)
        {
            serverDragList.setDragEnabled(true);

            searchItem.setVisible(false);
            // The sort item stays visible in edit mode so the same item can switch edit mode off
            // again.
            sortItem.setVisible(true);

            adapter.editMode = true;
        }
        else
        {
            serverDragList.setDragEnabled(false);

            searchItem.setVisible(true);

            adapter.editMode = false;

            // The reload runs on another thread, so the notify and rebuild below act on the
            // current list before the loader finishes.
            reloadServers();
        }

        // notifyDataSetChanged runs before rebuildItems, so the adapter first redraws with the new
        // editMode flag and then rebuilds its items.
        adapter.notifyDataSetChanged();
        adapter.rebuildItems();
    }

    // Reload Servers
    public final void reloadServers()
    {
        // Each call starts a new thread; nothing stops two loads from overlapping.
        Thread serverListLoaderThread = new Thread(new ServerListLoader(ChangeServer.this));
        serverListLoaderThread.start();
    }

    // Check Server
    public final void checkServer(final String serverUrl)
    {
        // The indeterminate progress dialog is handed to ServerCheckTask, which runs the check on
        // its own thread.
        final ProgressDialog progress = ProgressDialog.show(ChangeServer.this, "", getString(R.string.changeserver_Checking), true);
        progress.show();

        Thread serverCheckTaskThread = new Thread(new ServerCheckTask(ChangeServer.this, serverUrl, progress));
        serverCheckTaskThread.start();
    }

    // Exit
    @Override
    public void onBackPressed()
    {
        // In edit mode, back leaves edit mode instead of starting the exit sequence.
        if (serverDragList.isDragEnabled())
        {
            setEditMode(false);
        }
        else
        {
            if (exitPending)
            {
                finish();
            }
            else
            {
                exitPending = true;
                Toast toast = Toast.makeText(ChangeServer.this, R.string.main_exit_Message, Toast.LENGTH_SHORT);
                toast.show();
                // ResetExitFlagTask is posted 2000 ms later, so a second back press is only
                // counted as an exit while exitPending is still set.
                new Handler(Looper.getMainLooper()).postDelayed(new ResetExitFlagTask(ChangeServer.this), 2000);
            }
        }
    }


    // Create Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.changeserver_menu, menu);

        addServerItem = menu.findItem(R.id.action_AddServer);
        sortItem = menu.findItem(R.id.action_Sort);

        searchItem = menu.findItem(R.id.action_Search);
        // Expanding search hides the add and sort items, and collapsing shows both again, even
        // when edit mode is off.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                addServerItem.setVisible(false);
                sortItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                addServerItem.setVisible(true);
                sortItem.setVisible(true);
                return true;
            }
        });

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                // Each keystroke stores the query, rebuilds the adapter's items and then filters
                // them.
                searchQuery = query;
                adapter.rebuildItems();
                adapter.getFilter().filter(searchQuery);
                return false;
            }
        });

        return true;
    }

    // Menu Clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Add opens the source menu, and Sort flips edit mode from the current drag state; both
        // cases still fall through to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_AddServer:
                showAddMenu();
                break;

            case R.id.action_Sort:
                setEditMode(!serverDragList.isDragEnabled());
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    // Menu Key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // The hardware menu key opens the add-server menu rather than the options menu.
            case KeyEvent.KEYCODE_MENU:
                showAddMenu();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the floating drag view by copying the images, texts and theme background of the row
     * being dragged.
     */
    public static class ServerDragItem extends DragItem
    {
        public final boolean darkTheme;

        public ServerDragItem(Context context, int layoutId, boolean dark)
        {
            super(context, layoutId);
            this.darkTheme = dark;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView)
        {
            // The row's image views carry their drawable resource id in their tag; a missing tag
            // makes the cast to int throw.
            int dragLogoId = (int) clickedView.findViewById(R.id.DragLogo).getTag();
            int infoLogoId = (int) clickedView.findViewById(R.id.InfoLogo).getTag();
            int serverLogoId = (int) clickedView.findViewById(R.id.ServerLogo).getTag();

            String serverNo = ((TextView) clickedView.findViewById(R.id.ServerNo)).getText().toString();
            String serverName = ((TextView) clickedView.findViewById(R.id.ServerName)).getText().toString();
            String description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String serverDate = ((TextView) clickedView.findViewById(R.id.ServerDate)).getText().toString();
            String serverUrl = ((TextView) clickedView.findViewById(R.id.ServerUrl)).getText().toString();

            ((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(dragLogoId);
            ((ImageView) dragView.findViewById(R.id.InfoLogo)).setImageResource(infoLogoId);
            ((ImageView) dragView.findViewById(R.id.ServerLogo)).setImageResource(serverLogoId);

            ((TextView) dragView.findViewById(R.id.ServerNo)).setText(serverNo);
            ((TextView) dragView.findViewById(R.id.ServerName)).setText(serverName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(description);
            ((TextView) dragView.findViewById(R.id.ServerDate)).setText(serverDate);
            ((TextView) dragView.findViewById(R.id.ServerUrl)).setText(serverUrl);

            // The floating copy gets a solid background matching the theme: colorDark for the dark
            // theme and colorLight otherwise.
            if (this.darkTheme) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }
        }
    }
}
