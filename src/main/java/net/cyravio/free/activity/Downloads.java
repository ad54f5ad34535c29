/*
 * Lists saved recordings from the Records subfolder of app storage. Each subfolder with an
 * info.txt becomes a RecordEntry read from that JSON file, and each subfolder without one is
 * deleted. Folders are read in FileNameComparator order and shown in a ListView through
 * RecordListAdapter; the click and long-click listeners receive the same records list and the
 * storage path. Each change to the search text builds a new RecordFilter over all records. If
 * storage or the Records folder cannot be found, the activity finishes; a toast is shown only when
 * storage is missing.
 */
package net.cyravio.free.activity;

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

import shared.common.base.support.ui.utils.AppUtils;

import player.app.core.listeners.FileNameComparator;
import player.app.core.listeners.RecordClickListener;
import player.app.core.listeners.RecordLongClickListener;
import player.app.core.adapters.RecordEntry;
import player.app.core.adapters.RecordListAdapter;
import player.app.core.utils.MediaPlaybackStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.cyravio.free.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity
{
    public static final int defaultFlag = 0;

    public RecordListAdapter adapter;
    public EditText searchBox = null;
    public SharedPreferences prefs;
    public boolean darkTheme;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        if (darkTheme)
        {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_downloads);

        AppUtils.setFullScreen(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String storagePath = MediaPlaybackStarter.getStoragePath(Downloads.this);
        // "error" is the sentinel getStoragePath returns when no storage is available.
        if (!storagePath.equals("error"))
        {
            String recordsDir = MediaPlaybackStarter.getSubfolder(storagePath, "Records");
            if (!recordsDir.equals("error"))
            {
                ArrayList<RecordEntry> records = new ArrayList<>();

                File dir = new File(recordsDir);

                // listFiles returns null when the path is not a readable directory, in which case
                // the list is simply shown empty.
                File[] recordFolders = dir.listFiles();

                if (recordFolders != null)
                {
                    // Sorting happens before the loop, so the list order follows the comparator.
                    Arrays.sort(recordFolders, FileNameComparator.comparator);
                    for (File recordFolder : recordFolders)
                    {
                        if (recordFolder.isDirectory())
                        {
                            File infoFile = new File(recordFolder.getAbsolutePath() + "/info.txt");
                            if (infoFile.exists())
                            {
                                String jsonData = MediaPlaybackStarter.readTextFile(infoFile.getAbsolutePath());
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(jsonData);
                                    // The thumbnail is always taken as thumb.jpg inside the
                                    // folder. The playlist path has every occurrence of the
                                    // storage path removed, so storagePath/Records/a/list.m3u
                                    // becomes /Records/a/list.m3u.
                                    records.add(new RecordEntry(
                                            jsonObject.getString("RecordNo"),
                                            jsonObject.getString("RecordName"),
                                            jsonObject.getString("Description"),
                                            jsonObject.getString("RecordDate"),
                                            recordFolder.getAbsolutePath() + "/thumb.jpg",
                                            jsonObject.getString("PlaylistFile").replace(storagePath, "")
                                    ));
                                }
                                catch (JSONException e)
                                {
                                    // A folder whose info.txt cannot be parsed or lacks a key is
                                    // skipped but kept on disk, unlike a folder with no info.txt.
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                // A folder without info.txt is deleted together with everything
                                // inside it.
                                MediaPlaybackStarter.deleteDirectory(infoFile.getParent());
                            }
                        }
                    }
                }

                adapter = new RecordListAdapter(this, records, darkTheme);

                ListView recordListView = findViewById(R.id.recordList);
                recordListView.setAdapter(adapter);
                recordListView.setEmptyView(findViewById(R.id.recordListEmpty));
                recordListView.setOnItemClickListener(new RecordClickListener(Downloads.this, storagePath, records));

                recordListView.setOnItemLongClickListener(new RecordLongClickListener(Downloads.this, records, storagePath));
                // Returning here skips finish(), so reaching finish() means storage or the Records
                // folder was unavailable; a missing Records folder closes the screen without any
                // message.
                return;
            }
        }
        else
        {
            Toast toast = Toast.makeText(Downloads.this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG);
            toast.show();
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_Search);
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
                // Resetting visibleRecords to allRecords and building a new RecordFilter makes
                // every query filter the full list rather than the previous result.
                adapter.activeFilter = null;
                adapter.visibleRecords = adapter.allRecords;

                adapter.activeFilter = adapter.new RecordFilter(null);

                adapter.activeFilter.filter(query);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
