/*
 * Lists saved recordings by scanning the Records subfolder of the app directory, with one entry
 * for each subfolder that holds an info.txt JSON file. The user can filter the list through the
 * toolbar search field. onCreate builds a single ItemInfo list and passes that same list to
 * RecordAdapter and to both click listeners, together with the app folder and the preferences. If
 * the app directory or the Records folder cannot be obtained, the activity finishes before any
 * list view is wired up.
 */
package net.cyravio.free.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.extractor.metadata.mp4.NameOrPositionComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.cyravio.free.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.FileCleanupTask;
import app.callback.RecordItemClickListener;
import app.callback.RecordItemLongClickListener;

import app.ui.list.ItemInfo;
import app.ui.list.RecordAdapter;

import app.proxy.FileUtils;

public class RecordsActivity extends AppCompatActivity
{
    public String searchQuery = "";

    public EditText searchInput = null;
    public RecordAdapter recordsAdapter = null;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the inflated views use it; the same
        // "DB" preferences and darkTheme flag are later handed to the list listeners.
        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        boolean darkTheme = prefs.getBoolean("useDarkTheme", false);

        if (darkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.agmqo);

        Toolbar toolbar;
        ActionBar actionBar;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        String appFolder = FileUtils.getAppDir(this);
        // FileUtils reports failure with the string "error" rather than null, so each result is
        // compared against it; finishing and returning here skips building the list.
        if (appFolder.equals("error"))
        {
            Toast.makeText(this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String recordFolder = FileUtils.createSubDir(appFolder, "Records");
        // A failed Records subfolder finishes silently, unlike the app folder case above, which
        // shows a toast first.
        if (recordFolder.equals("error"))
        {
            finish();
            return;
        }

        final ArrayList<ItemInfo> items = new ArrayList<>();
        File folderFile = new File(recordFolder);
        // listFiles returns null when the path cannot be listed as a directory; the list then
        // stays empty and the empty view is shown.
        File[] recordsFolders = folderFile.listFiles();

        if (recordsFolders != null)
        {
            Arrays.sort(recordsFolders, new NameOrPositionComparator(1));
            for (File recordFolderFile : recordsFolders)
            {
                // Plain files in the Records folder are ignored; only subfolders are treated as
                // recordings.
                if (recordFolderFile.isDirectory())
                {
                    File recordInfoFile = new File(recordFolderFile.getAbsolutePath() + "/info.txt");
                    if (recordInfoFile.exists())
                    {
                        try
                        {
                            // getString throws JSONException for any missing key, so a record with
                            // malformed or incomplete info is skipped without notice. The
                            // thumbnail path is derived from the folder, for example /x/Records/r1
                            // gives /x/Records/r1/thumb.jpg, and the file's existence is not
                            // checked.
                            JSONObject jsonFileData = new JSONObject(FileUtils.readFile(recordInfoFile.getAbsolutePath()));

                            items.add(new ItemInfo(jsonFileData.getString("recordId"), jsonFileData.getString("recordName"), jsonFileData.getString("recordDescription"), jsonFileData.getString("recordDate"), recordInfoFile.getParent() + "/thumb.jpg", jsonFileData.getString("playlistUrl")));
                        }
                        catch (JSONException ignored)
                        {
                        }
                    }
                    else
                    {
                        // Record folders without an info file are handled in the background
                        new Thread(new FileCleanupTask(recordFolderFile, 0)).start();
                    }
                }
            }
        }

        recordsAdapter = new RecordAdapter(this, items);

        ListView recordListView = findViewById(R.id.recordListView);
        recordListView.setAdapter(recordsAdapter);
        // emptyTextView is shown in place of the list whenever the adapter reports no rows.
        recordListView.setEmptyView(findViewById(R.id.emptyTextView));
        recordListView.setOnItemClickListener(new RecordItemClickListener(this, items, appFolder, prefs, darkTheme));
        recordListView.setOnItemLongClickListener(new RecordItemLongClickListener(this, items, appFolder, prefs));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.aikrk, menu);

        MenuItem searchItem = menu.findItem(R.id.action_Search);

        // If the menu item has no SearchView action view, the item still appears, but no filtering
        // is attached.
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
                    // The query is kept on the activity and filtering runs on every text change;
                    // submit returns true, so it is consumed without doing anything further.
                    RecordsActivity.this.searchQuery = searchQuery;
                    recordsAdapter.getFilter().filter(RecordsActivity.this.searchQuery);
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // The home arrow closes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
