/*
 * Exercises RecordsActivity against real folders under the app's Records directory. Each test
 * first builds record folders with record, which writes a media file and an info.txt JSON. It then
 * opens the activity, taps a row and picks an entry from its eight-item menu, and checks the
 * files, preferences, toasts and started activities or services afterwards. Asynchronous effects
 * such as deletion, conversion and casting are awaited with the local await, which idles the main
 * looper against a real-time deadline.
 */
package net.cyravio.free.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.HlsRecordService;
import net.cyravio.free.cast.LocalMediaService;
import net.cyravio.free.mediaservice.PlayerActivity;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.proxy.FileUtils;
import app.ui.list.ItemInfo;

/** RecordsActivity lists the recordings in Records and acts on one from its menu, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File records;

    @Before
    public void setUp() {
        // Sets the licence flag in the same "DB" preferences as MainScreen.choose, before each
        // activity is built.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        // Root that every record folder lives in; its name must match the "/Records/" prefix that
        // record writes into playlistUrl.
        records = new File(FileUtils.getAppDir(app), "Records");
    }

    /** A record folder as the record services leave it: the media and an info.txt that points at it. */
    private File record(String folder, String name, String media) throws Exception {
        File dir = new File(records, folder);
        dir.mkdirs();
        // The media is written only when absent, so a file prepared beforehand, such as the ffmpeg
        // playlist, is kept and only info.txt is (re)written.
        if (!new File(dir, media).exists()) Files.write(new File(dir, media).toPath(), new byte[]{1, 2, 3, 4});
        // playlistUrl is relative to the app directory, e.g. folder "1700000001" with media
        // "clip.mp4" gives "/Records/1700000001/clip.mp4"; recordId becomes "id" plus the folder
        // name.
        JSONObject info = new JSONObject().put("recordId", "id" + folder).put("recordName", name).put("recordDescription", "Cyravio")
                .put("recordDate", "01.02.2024 10:00:00").put("playlistUrl", "/Records/" + folder + "/" + media);
        Files.write(new File(dir, "info.txt").toPath(), info.toString().getBytes());
        return dir;
    }

    /**
     * Unlike MainScreen.await, this waits up to 8 s of real time and returns the outcome instead
     * of asserting, so callers wrap it in assertTrue.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 8000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private ListView open() {
        RecordsActivity activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recordListView);
    }

    /** Taps the record at position and picks choice from the menu that opens. */
    private static void choose(ListView list, int position, int choice) {
        // getChildAt takes an on-screen child index, which equals the adapter position here only
        // because the list starts scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu always has 8 entries. The tests use index 0 to play, 1 to cast, 4 to move to
        // the gallery, 5 to share, 6 to rename and 7 to remove.
        assertEquals(8, menu.getListView().getCount());
        menu.getListView().performItemClick(null, choice, choice);
    }

    private static String name(ListView list, int position) {
        // Reads the adapter's ItemInfo rather than a rendered row, so no layout is needed.
        return ((ItemInfo) list.getAdapter().getItem(position)).name;
    }

    @Test
    public void listsTheRecordsInFolderOrderAndRenamesOneFromItsMenu() throws Exception {
        // The folders are created out of order, so the expected order proves the list follows
        // folder names and not creation order.
        record("1700000002", "Late show", "clip.mp4");
        File first = record("1700000001", "Morning news", "clip.mp4");
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning news", name(list, 0));
        assertEquals("Late show", name(list, 1));

        choose(list, 0, 6);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = rename.findViewById(R.id.recordName);
        assertEquals("Morning news", field.getText().toString());
        // The surrounding spaces are expected to be trimmed, as the next assertion shows.
        field.setText(" Evening news ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Evening news", name(list, 0));
        JSONObject info = new JSONObject(FileUtils.readFile(first + "/info.txt"));
        assertEquals("Evening news", info.getString("recordName"));
        // Renaming rewrites recordName only; playlistUrl must survive the rewrite of info.txt.
        assertEquals("/Records/1700000001/clip.mp4", info.getString("playlistUrl"));
    }

    @Test
    public void skipsABrokenInfoAndClearsAwayAFolderWithoutOne() throws Exception {
        record("1700000001", "Kept", "clip.mp4");
        File broken = record("1700000002", "Broken", "clip.mp4");
        // Truncated JSON that cannot be parsed; keyless below parses but lacks the other keys.
        // Both are left out of the list yet kept on disk.
        Files.write(new File(broken, "info.txt").toPath(), "{\"recordName\":\"Broken\"".getBytes());
        File keyless = record("1700000003", "Keyless", "clip.mp4");
        Files.write(new File(keyless, "info.txt").toPath(), "{\"recordName\":\"Keyless\"}".getBytes());
        // A folder with a segment but no info.txt, which the activity deletes on its own; the
        // deletion is awaited below.
        File bare = new File(records, "1700000004");
        bare.mkdirs();
        Files.write(new File(bare, "10000.ts").toPath(), new byte[]{1});
        ListView list = open();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kept", name(list, 0));
        assertTrue(await(() -> !bare.exists()));
        assertTrue(broken.exists() && keyless.exists());
    }

    @Test
    public void removingTheRecordBeingRecordedStopsTheRecordingAndDeletesItsFolder() throws Exception {
        File dir = record("1700000001", "Live", "playlist.m3u8");
        // A recordMediaPath equal to this folder marks it as the recording in progress.
        app.getSharedPreferences("DB", 0).edit().putString("recordMediaPath", "/Records/1700000001").commit();
        ListView list = open();

        // the menu's Remove asks as a long press does
        choose(list, 0, 7);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion and the list refresh happen asynchronously, so both are awaited together.
        assertTrue(await(() -> !dir.exists() && list.getAdapter().getCount() == 0));
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent, because the record service need not be the first
        // one stopped.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.contains(HlsRecordService.class.getName()));
        // The path is cleared to an empty string, not removed, so the null default would make this
        // fail.
        assertEquals("", app.getSharedPreferences("DB", 0).getString("recordMediaPath", null));
    }

    @Test
    public void playingAnUnendedHlsRecordClosesAndConvertsItThenOpensThePlayer() throws Exception {
        File dir = new File(records, "1700000001");
        dir.mkdirs();
        // Needs an ffmpeg binary on the PATH. It writes a 2 s test pattern as 1 s HLS segments
        // numbered from 10000, so the first segment is media_10000.ts.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=5",
                "-c:v", "mpeg2video", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-start_number", "10000",
                "-hls_segment_filename", dir + "/media_%05d.ts", dir + "/playlist.m3u8").redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        // a recording cut off before its end: the list does not end
        File playlist = new File(dir, "playlist.m3u8");
        // Removing the end tag leaves the playlist open-ended, which is the case that must be
        // closed before conversion.
        Files.write(playlist.toPath(), FileUtils.readFile(playlist.getPath()).replace("#EXT-X-ENDLIST", "").getBytes());
        // an earlier export is replaced
        Files.write(new File(dir, "export.mp4").toPath(), new byte[]{1});
        record("1700000001", "Cut off", "playlist.m3u8");
        ListView list = open();

        choose(list, 0, 0);
        // Conversion runs in the background, so the test waits until a started activity appears
        // before reading it.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        File export = new File(dir, "export.mp4");
        assertEquals(export.getAbsolutePath(), player.getStringExtra("mediaUrl"));
        assertTrue(export.length() > 1);
        // After conversion the playlist and its segments are gone, and info.txt now points at
        // export.mp4.
        assertFalse(playlist.exists() || new File(dir, "media_10000.ts").exists());
        assertEquals("/Records/1700000001/export.mp4", new JSONObject(FileUtils.readFile(dir + "/info.txt")).getString("playlistUrl"));
    }

    @Test
    public void movingToTheGalleryMovesTheFileToDownloadsAndDropsTheRecord() throws Exception {
        File dir = record("1700000001", "Clip", "clip.mp4");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The target name is recordDate with its space and colons turned into underscores, plus
        // ".mp4".
        File moved = new File(downloads, "01.02.2024_10_00_00.mp4");
        ListView list = open();

        choose(list, 0, 4);
        assertTrue(await(() -> list.getAdapter().getCount() == 0));
        // The four bytes record wrote must arrive unchanged, and the record folder must be gone.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(moved.toPath()));
        assertFalse(dir.exists());
        assertEquals(app.getString(R.string.open_menu_MoveToGallery_Success, moved.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingHandsTheFileToTheChooserThroughTheFileProvider() throws Exception {
        record("1700000001", "Clip", "clip.mp4");
        ListView list = open();

        choose(list, 0, 5);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.cyravio.free.fileProvider", stream.getAuthority());
        // the provider finds the record's file behind the uri
        try (Cursor file = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("clip.mp4", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void castingHandsTheRecordToTheTvThroughTheLocalMediaServer() throws Exception {
        File dir = record("1700000001", "Clip", "clip.mp4");
        // the stand-in TV that discovery finds, connected as MainActivity's device picker leaves it
        DiscoveryManager.init(app);
        DiscoveryManager discovery = DiscoveryManager.getInstance();
        discovery.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        discovery.start();
        assertTrue(await(() -> !discovery.getAllDevices().isEmpty()));
        ConnectableDevice tv = discovery.getAllDevices().values().iterator().next();
        tv.connect();
        CastCommunicationService.connectedDevice = tv;
        // Left null until the service is built, so finally destroys only a service that exists.
        ServiceController<LocalMediaService> server = null;
        try {
            ListView list = open();
            choose(list, 0, 1);
            // Android starts the local media server the program asks for (the controller's steps would run the cast first)
            Intent start = shadowOf(app).getNextStartedService();
            server = Robolectric.buildService(LocalMediaService.class, start);
            server.get().onCreate();
            server.get().onStartCommand(start, 0, 1);
            for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
                try (Socket ignored = new Socket("127.0.0.1", 3489)) {
                    break;
                } catch (IOException notYet) {
                    // the server binds its port on its own thread
                }
            }
            // A one-slot array so the listener callback can hand its result out of the lambda.
            // Each await round sends a fresh getMediaInfo request until one succeeds.
            MediaInfo[] playing = new MediaInfo[1];
            assertTrue(await(() -> {
                tv.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
                    public void onSuccess(MediaInfo info) {
                        playing[0] = info;
                    }

                    public void onError(ServiceCommandError error) {
                    }
                });
                return playing[0] != null;
            }));
            assertEquals("Clip", playing[0].getTitle());
            // The URL must end with ":3489" followed by the clip's absolute path, so the local
            // server exposes files by their full path.
            assertTrue(playing[0].getUrl(), playing[0].getUrl().endsWith(":3489" + dir + "/clip.mp4"));
        } finally {
            // Resets the static device and the discovery singleton so later tests start without a
            // connected TV.
            CastCommunicationService.connectedDevice = null;
            DiscoveryManager.destroy();
            if (server != null) server.destroy();
        }
    }
}
