/*
 * Drives FileDownloadService under Robolectric against a loopback HTTP origin and checks what it
 * leaves in the app's Records folder. serve builds the origin. The origin answers only requests
 * that carry the X-Token and User-Agent values that start puts in the intent, so the file and
 * stream tests also show that those headers reach it. start sets the license preference and starts
 * the service, await idles the main looper while it polls a condition, and recordFolder expects
 * exactly one folder under Records. The stream test needs an ffmpeg executable on the test machine
 * to make its source. tearDown cancels FFmpeg and releases the latch so that the origin's stream
 * loop ends before the server stops.
 */
package net.cyravio.free.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.proxy.FileUtils;

/** FileDownloadService saves a file directly or records a stream through FFmpeg, as HideControlsTask starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    /**
     * A new folder for each test; only the stream test writes its generated source file here.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays at one while a test runs; tearDown counts it down, which ends the stream loop in serve
     * at its next check.
     */
    private final CountDownLatch live = new CountDownLatch(1);
    /**
     * Set by serve; tearDown checks for null because a test can fail before it calls serve.
     */
    private HttpServer origin;

    @After
    public void tearDown() {
        FFmpeg.cancel();
        live.countDown();
        if (origin != null) origin.stop(0);
    }

    /** An origin, for the item's headers only, with a file, a live stream and nothing else. */
    private String serve(byte[] file, byte[] stream) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL; a
        // backlog of 0 takes the system default.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool so that the long-running stream handler does not hold up other requests to
        // the same origin.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Both headers must match what start sends, X-Token from the headers JSON and the
            // userAgent extra; any other request gets 403, so a download that drops either header
            // gets nothing.
            boolean allowed = "t".equals(exchange.getRequestHeaders().getFirst("X-Token"))
                    && "TestAgent/1".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            try (OutputStream out = exchange.getResponseBody()) {
                if (!allowed) {
                    // Length -1 sends headers with no body; the try block still closes the
                    // response stream.
                    exchange.sendResponseHeaders(403, -1);
                } else if (path.equals("/files/clip.mp4")) {
                    // A fixed length lets the client know where the file ends.
                    exchange.sendResponseHeaders(200, file.length);
                    out.write(file);
                } else if (path.equals("/live/stream.ts")) {
                    // Length 0 means a chunked response with no set end, as a live stream has.
                    exchange.sendResponseHeaders(200, 0);
                    // a live stream: its first 100 KB at once, then the rest as it comes
                    for (int at = 0, n; at < stream.length && live.getCount() > 0; at += n, Thread.sleep(50)) {
                        n = Math.min(stream.length - at, at == 0 ? 100000 : 752);
                        out.write(stream, at, n);
                        out.flush();
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception ignored) {
                // the reader hung up
            }
        });
        origin.start();
        // The base URL has no trailing slash; callers append a path that starts with one.
        return "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    /**
     * Sets the license preference in the DB preferences, then starts the service with item m2,
     * whose headers and user agent the origin demands; startCommand(0, 1) passes flags 0 and start
     * id 1, and the returned controller lets a test read and destroy the service.
     */
    private ServiceController<FileDownloadService> start(String url) {
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        Intent intent = new Intent(app, FileDownloadService.class)
                .putExtra("mediaId", "m2").putExtra("mediaName", "Clip").putExtra("mediaUrl", url)
                .putExtra("headers", "{\"X-Token\":\"t\"}").putExtra("userAgent", "TestAgent/1");
        return Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls every 50 ms for up to 8 seconds and idles the main looper before each check so that
     * work posted to the main thread runs; on timeout it returns false, so the caller's assertTrue
     * fails instead of hanging.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 8000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private File recordFolder() {
        // listFiles returns null if Records does not exist, and that null makes the next line
        // throw.
        File[] folders = new File(FileUtils.getAppDir(app) + "/Records").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    private static String read(File file) {
        return FileUtils.readFile(file.getAbsolutePath());
    }

    @Test
    public void recordsAStreamThroughFfmpegUntilTheStatusBarsStopButton() throws Exception {
        File source = new File(temp.getRoot(), "source.ts");
        // Makes a 60-second test pattern at 64x48 and 5 frames per second as an MPEG-TS file; a
        // non-zero exit fails the test before any service starts.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=60:size=64x48:rate=5",
                "-c:v", "mpeg2video", "-f", "mpegts", source.getAbsolutePath()).redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        // The file body is empty because this test fetches only the stream path.
        String base = serve(new byte[0], Files.readAllBytes(source.toPath()));
        // The main screen must exist so that its download status bar can show the running
        // recording.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = main.findViewById(R.id.downloadStatusRelativeLayout);

        ServiceController<FileDownloadService> service = start(base + "/live/stream.ts");
        // Idles the looper so that the service's update reaches the status bar before its
        // visibility and name are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Clip", ((TextView) bar.findViewById(R.id.mediaName)).getText().toString());
        File folder = recordFolder();
        // FFmpeg's progress lines mark the recording as started
        assertTrue(await(() -> service.get().started && read(new File(folder, "playlist.m3u8")).contains("media_10000.ts")));

        // The bar's control button must both ask Android to stop the service and hide the bar;
        // getNextStoppedService reads that recorded stop request.
        bar.findViewById(R.id.controlButton).performClick();
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, bar.getVisibility());
        // Robolectric does not destroy a stopped service by itself, so the test runs onDestroy
        // here.
        service.destroy();
        // the stopped FFmpeg run closes its playlist
        assertTrue(await(() -> read(new File(folder, "playlist.m3u8")).endsWith("#EXT-X-ENDLIST")));
        // info.txt holds JSON whose playlistUrl is a path under the app directory, starting at
        // /Records.
        assertEquals("/Records/" + folder.getName() + "/playlist.m3u8", new JSONObject(read(new File(folder, "info.txt"))).getString("playlistUrl"));
    }

    @Test
    public void savesAPlainFileUnderItsOwnName() throws Exception {
        byte[] clip = new byte[10000];
        // Byte i is i*13 cut to eight bits, so a shifted or shortened copy fails
        // assertArrayEquals; for example, byte 20 is 260, which is stored as 4.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 13);
        ServiceController<FileDownloadService> service = start(serve(clip, new byte[0]) + "/files/clip.mp4");
        // A plain file needs no button: the service must ask to be stopped on its own once the
        // download finishes.
        assertTrue(await(() -> shadowOf(app).getNextStoppedService() != null));
        service.destroy();

        File folder = recordFolder();
        assertArrayEquals(clip, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
        JSONObject info = new JSONObject(read(new File(folder, "info.txt")));
        assertEquals("Clip", info.getString("recordName"));
        assertEquals("/Records/" + folder.getName() + "/clip.mp4", info.getString("playlistUrl"));
    }

    @Test
    public void aFileTheOriginDoesNotHaveEndsTheDownloadWithNothingRecorded() throws Exception {
        // The path matches no case in serve, so the origin answers 404.
        ServiceController<FileDownloadService> service = start(serve(new byte[0], new byte[0]) + "/files/missing.mp4");
        assertTrue(await(() -> shadowOf(app).getNextStoppedService() != null));
        service.destroy();

        // The single record folder is still created, but it gets no info.txt, and recordMediaPath
        // stays empty.
        assertFalse(new File(recordFolder(), "info.txt").exists());
        assertEquals("", app.getSharedPreferences("DB", 0).getString("recordMediaPath", ""));
    }
}
