/*
 * Shows the saved playlist servers in a RecyclerView with search, a sort mode with drag handling,
 * and an add/edit dialog. The servers are stored as a JSON array under serverListData in the "DB"
 * preferences. onCreate parses that array into servers, sorts it and wires ServerAdapter with its
 * listeners. Later view updates go through filterList with the current searchQuery and the same
 * servers list, either directly or via refreshServers. showServerDialog keeps the dialog's
 * EditText fields in public fields and attaches a PlaylistSaveListener built from this activity
 * and the edited index. saveMediaServerUrl stores a chosen URL and replaces this screen with
 * MainActivity.
 */
package net.cyravio.free.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.BackgroundTask;
import androidx.media3.datasource.cache.ServerOrderComparator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.PlaylistSaveListener;
import app.callback.PlaylistItemCallback;
import app.callback.IntKeyExtractor;
import app.callback.ServerSelectListener;

import app.ui.list.ServerDragCallback;
import app.ui.list.PlaylistEntry;
import app.ui.list.ServerAdapter;

public class ServerListActivity extends AppCompatActivity
{
    /**
     * Every filterList call in this class receives this full list together with searchQuery.
     */
    public final ArrayList<PlaylistEntry> servers = new ArrayList<>();

    /**
     * Set by a back press when no exit is pending; while it is true, the next back press finishes
     * the activity.
     */
    public boolean exitPending = false;
    public boolean darkTheme = false;

    public String searchQuery = "";

    /**
     * Reassigned each time showServerDialog runs, so these refer to the fields of the most
     * recently shown dialog.
     */
    public EditText idInput = null;
    public EditText nameInput = null;
    public EditText descriptionInput = null;
    public EditText urlInput = null;
    public MenuItem addItem = null;
    /**
     * Assigned in onCreateOptionsMenu, so these stay null until the options menu has been created.
     */
    public MenuItem searchItem = null;
    public MenuItem sortItem = null;
    public ServerAdapter serverAdapter = null;
    public SharedPreferences prefs = null;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = (getSharedPreferences("DB", Context.MODE_PRIVATE));
        darkTheme = prefs.getBoolean("useDarkTheme", false);

        if (darkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.agmav);

        Toolbar toolbar;
        ActionBar actionBar;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        // Each stored object needs serverId, serverName, serverDescription and serverUrl. A
        // missing key makes getString throw, and the catch ends parsing with the entries read so
        // far kept and unsorted. For example, if the third object lacks serverUrl, the first two
        // entries stay and neither sort runs.
        try
        {
            JSONArray jsonServerListData = new JSONArray(prefs.getString("serverListData", "[]"));

            servers.clear();

            for (int i = 0; i < jsonServerListData.length(); ++i)
            {
                JSONObject jsonServer = jsonServerListData.getJSONObject(i);

                // The loop index i, which is the entry's position in the stored array, is passed
                // as the fourth constructor argument.
                servers.add(new PlaylistEntry(jsonServer.getString("serverId"), jsonServer.getString("serverName"), jsonServer.getString("serverDescription"), i, jsonServer.getString("serverUrl")));
            }

            // Comparator.comparingInt requires API 24, so older devices sort with
            // ServerOrderComparator instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Collections.sort(servers, Comparator.comparingInt(new IntKeyExtractor(0)));
            }
            else
            {
                Collections.sort(servers, new ServerOrderComparator(3));
            }
        }
        catch (Exception ignored)
        {
        }

        serverAdapter = new ServerAdapter(darkTheme);

        serverAdapter.filterList(searchQuery, servers);

        serverAdapter.statusTextView = findViewById(R.id.statusTextView);
        // Taps and long presses share ServerSelectListener, told apart by codes 0 and 1, while
        // separate PlaylistItemCallback instances serve info taps and moves.
        serverAdapter.clickListener = new ServerSelectListener(this, 0);
        serverAdapter.infoClickListener = new PlaylistItemCallback(this);
        serverAdapter.longClickListener = new ServerSelectListener(this, 1);
        serverAdapter.moveListener = new PlaylistItemCallback(this);

        RecyclerView serverRecyclerView = findViewById(R.id.serverRecyclerView);

        serverRecyclerView.setAdapter(serverAdapter);
        serverRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // Search and sort are disabled while the list is being dragged or settling, and
                // they are enabled again once scrolling is idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    searchItem.setEnabled(true);
                }
                else
                {
                    searchItem.setEnabled(false);
                }
                sortItem.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        RecyclerView.LayoutManager serverLayoutManager = new LinearLayoutManager(this);

        serverRecyclerView.setLayoutManager(serverLayoutManager);

        // The ItemTouchHelper is stored on the adapter and attached to the RecyclerView, and its
        // ServerDragCallback works on that same adapter.
        serverAdapter.itemTouchHelper = new ItemTouchHelper(new ServerDragCallback(serverAdapter));
        serverAdapter.itemTouchHelper.attachToRecyclerView(serverRecyclerView);

        String playlistUrl;

        playlistUrl = getIntent().getStringExtra("playlistUrl");
        // A playlistUrl extra opens the dialog for the server with a matching URL. If several
        // match, the last one wins because editIndex is overwritten, so URLs [a, b, a] with extra
        // a give editIndex 2. With no match, editIndex stays -1 and a new entry is prefilled with
        // that URL.
        if (playlistUrl != null)
        {
            int index = 0;
            int editIndex = -1;

            for (PlaylistEntry playlist : servers)
            {
                if (playlist.url.equals(playlistUrl))
                {
                    editIndex = index;
                }
                index++;
            }

            showServerDialog(this, playlistUrl, editIndex);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.aijgy, menu);

        addItem = menu.findItem(R.id.action_AddList);
        searchItem = menu.findItem(R.id.action_Search);
        sortItem = menu.findItem(R.id.action_Sort);

        // Expanding search hides the add and sort actions, and collapsing it shows them again.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(@NonNull MenuItem menuItem)
            {
                addItem.setVisible(false);
                sortItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull MenuItem menuItem)
            {
                addItem.setVisible(true);
                sortItem.setVisible(true);
                return true;
            }
        });

        final SearchView searchView = (SearchView)searchItem.getActionView();
        if (searchView != null)
        {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String searchQuery)
                {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String searchQuery)
                {
                    ServerListActivity.this.searchQuery = searchQuery;
                    serverAdapter.filterList(ServerListActivity.this.searchQuery, servers);
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_AddList)
        {
            showServerDialog(this, "", -1);
            refreshServers(false);
        }
        else if (itemId == R.id.action_Sort)
        {
            // Each press flips the adapter's sort mode, and refreshServers rebuilds the filtered
            // view.
            refreshServers(!serverAdapter.sortMode);
        }
        else if (itemId == R.id.action_Search)
        {
            refreshServers(false);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // The menu key goes to onKeyDown; the Toolbar's action bar would take it first.
    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event)
    {
        return event.getKeyCode() == android.view.KeyEvent.KEYCODE_MENU ? event.dispatch(this, null, this) : super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            // Back is always consumed here. It leaves sort mode first; otherwise it finishes if an
            // exit is pending; otherwise it arms the exit, unless the search field is expanded.
            if (serverAdapter.sortMode)
            {
                refreshServers(false);
            }
            else if (exitPending)
            {
                finish();
            }
            else if (!searchItem.isActionViewExpanded())
            {
                // A second back press within two seconds closes the activity
                exitPending = true;
                // ScreenTask with code 11 is posted to the main looper and runs two seconds later.
                new Handler(Looper.getMainLooper()).postDelayed(new androidx.constraintlayout.helper.widget.ScreenTask(this, 11), 2000);
                Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else if (keyCode == android.view.KeyEvent.KEYCODE_MENU)
        {
            // The hardware menu key, routed here by dispatchKeyEvent, opens an empty add dialog
            // just like the add action.
            showServerDialog(this, "", -1);
            refreshServers(false);
            return true;
        }
        else if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH)
        {
            // The search key toggles the search field, and refreshServers(false) also leaves sort
            // mode.
            if (searchItem.isActionViewExpanded())
            {
                searchItem.collapseActionView();
            }
            else
            {
                searchItem.expandActionView();
            }
            refreshServers(false);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A negative index opens an empty dialog for a new server; any other index must be a valid
     * position in servers. The layout's views exist only after show(), which is why they are
     * looked up afterwards. Any exception, such as an out-of-range index, is discarded, and the
     * dialog may stay partly filled.
     */
    public final void showServerDialog(final Context context, final String playlistUrl, final int index)
    {
        try
        {
            final AlertDialog.Builder alertDialog;

            alertDialog = new AlertDialog.Builder(context);
            // Because the dialog is not cancelable, only its buttons close it; OK passes the index
            // to PlaylistSaveListener, and Cancel has no listener.
            alertDialog.setCancelable(false);
            alertDialog.setView(R.layout.agutm);
            alertDialog.setPositiveButton(android.R.string.ok, new PlaylistSaveListener(this, index));
            alertDialog.setNegativeButton(android.R.string.cancel, null);

            AlertDialog alertDialogShown = alertDialog.create();

            alertDialogShown.show();

            idInput = alertDialogShown.findViewById(R.id.serverId);
            nameInput = alertDialogShown.findViewById(R.id.serverName);
            descriptionInput = alertDialogShown.findViewById(R.id.serverDescription);
            urlInput = alertDialogShown.findViewById(R.id.serverUrl);

            // Only the three editable fields get the dark background; idInput is left unchanged.
            if (darkTheme)
            {
                nameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.afdmz));
                descriptionInput.setBackground(ContextCompat.getDrawable(context, R.drawable.afdmz));
                urlInput.setBackground(ContextCompat.getDrawable(context, R.drawable.afdmz));
            }

            if (index < 0)
            {
                // A new server's id is the current time in milliseconds as a string, and its URL
                // is the passed playlistUrl, which is empty when the dialog is opened from the
                // menu.
                idInput.setText(String.valueOf(System.currentTimeMillis()));
                nameInput.setText("");
                descriptionInput.setText("");
                urlInput.setText(playlistUrl);
            }
            else
            {
                idInput.setText(servers.get(index).id);
                nameInput.setText(servers.get(index).name);
                descriptionInput.setText(servers.get(index).description);
                urlInput.setText(servers.get(index).url);
            }

            // Local file paths cannot be edited
            if (playlistUrl.startsWith("/"))
            {
                urlInput.setEnabled(false);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public final void refreshServers(boolean sortMode)
    {
        // The mode is set before filterList runs, so the adapter rebuilds its view under the new
        // mode.
        serverAdapter.sortMode = sortMode;

        serverAdapter.filterList(searchQuery, servers);

        if (!sortMode)
        {
            // BackgroundTask with code 10 runs on a new thread only when sort mode is off.
            new Thread(new BackgroundTask(this, 10)).start();
        }
    }

    public final void saveMediaServerUrl(String mediaServerUrl)
    {
        // commit() writes synchronously, so MainActivity starts only after the URL has been
        // stored; if the write fails, this screen stays open.
        if (prefs.edit().putString("mediaServerUrl", mediaServerUrl).commit())
        {
            // finish() after startActivity removes this screen, so going back from MainActivity
            // does not return here.
            Intent intent = new Intent(ServerListActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
