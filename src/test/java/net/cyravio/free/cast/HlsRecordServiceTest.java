/*
 * Runs HlsRecordService under Robolectric against a loopback origin that serves whatever the files
 * map holds, then checks the segments, playlist and info.txt it writes under Records. Each test
 * fills files with playlists, keys and segment bytes. record then starts the service, waits for
 * its stop request and returns the single record folder. The expected output numbers segments from
 * 10000 whatever the source's media sequence is, keeps each duration and closes the playlist with
 * EXT-X-ENDLIST. A missing playlist, key or segment ends the recording early. The last test adds a
 * second context that holds back each segment until the recording has been stopped.
 */
package net.cyravio.free.cast;

import static net.cyravio.free.cast.CastTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.proxy.FileUtils;

/** HlsRecordService records a playlist from a loopback origin into Records, as PlayerActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class HlsRecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body; the origin answers any path missing from the map
     * with 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer origin;

    @After
    public void tearDown() {
        // stop(0) stops at once, without waiting for open exchanges to finish.
        if (origin != null) origin.stop(0);
    }

    private String serve() throws Exception {
        // No executor is set, so exchanges run one at a time on the server's own thread.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A missing body gets 404 with length -1 and no body; a stored body gets 200 with its
            // exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        origin.start();
        return "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    private static byte[] bytes(int length, int seed) {
        // Byte i is i*seed cut to eight bits, so different seeds give different contents; for
        // example, byte 100 of bytes(3000, 5) is 500, which reads as 244 unsigned.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (i * seed);
        return data;
    }

    /** Starts the service as RecordStartTask does and waits until it asks to be stopped; returns its record folder. */
    private File record(String url) throws Exception {
        // Sets the license preference before the start, as FileDownloadServiceTest also does.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        Intent intent = new Intent(app, HlsRecordService.class)
                .putExtra("mediaId", "m1").putExtra("mediaName", "News").putExtra("mediaUrl", url)
                .putExtra("headers", "{}").putExtra("userAgent", "TestAgent/1");
        ServiceController<HlsRecordService> controller = Robolectric.buildService(HlsRecordService.class, intent).create().startCommand(0, 1);
        Intent stop = null;
        // Polls for up to 5 seconds without idling the looper, so the service must reach its stop
        // request from its own threads.
        for (long deadline = System.currentTimeMillis() + 5000; stop == null && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            stop = shadowOf(app).getNextStoppedService();
        }
        assertNotNull("the service ends its recording", stop);
        // Runs the service's onDestroy before the test reads the folder.
        controller.destroy();
        File[] folders = new File(FileUtils.getAppDir(app) + "/Records").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recordsAnEndedPlaylistIntoRecordsWithItsInfo() throws Exception {
        // The source numbers its segments 7 and 8; the service is expected to save them as
        // 10000.ts and 10001.ts.
        files.put("/live/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXTINF:2.0,\nseg7.ts\n#EXTINF:2.0,\nseg8.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/live/seg7.ts", bytes(5000, 3));
        files.put("/live/seg8.ts", bytes(3000, 5));
        File folder = record(serve() + "/live/index.m3u8");

        JSONObject info = new JSONObject(read(new File(folder, "info.txt")));
        assertEquals("m1", info.getString("recordId"));
        assertEquals("News", info.getString("recordName"));
        assertEquals("/Records/" + folder.getName() + "/playlist.m3u8", info.getString("playlistUrl"));
        assertArrayEquals(files.get("/live/seg7.ts"), Files.readAllBytes(new File(folder, "10000.ts").toPath()));
        assertArrayEquals(files.get("/live/seg8.ts"), Files.readAllBytes(new File(folder, "10001.ts").toPath()));
        String playlist = read(new File(folder, "playlist.m3u8"));
        // The written playlist restarts at media sequence 10000, keeps target duration 2, puts a
        // discontinuity before the first segment and keeps each EXTINF value.
        assertTrue(playlist, playlist.contains("#EXT-X-MEDIA-SEQUENCE:10000\n#EXT-X-TARGETDURATION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\n10000.ts\n#EXTINF:2.0,\n10001.ts\n#EXT-X-ENDLIST"));
        // no recording stands as running once the service has ended
        assertEquals("", app.getSharedPreferences("DB", 0).getString("recordMediaPath", null));
    }

    @Test
    public void recordsTheBestVariantOfAMasterPlaylistWithItsAes128SegmentsInClear() throws Exception {
        // The key bytes run 0, 11, 22 and so on up to 165.
        byte[] key = bytes(16, 11);
        byte[][] clear = {bytes(6000, 7), bytes(4000, 13)};
        // Bandwidth 900000 beats 100000, so the high variant is the one expected; the low
        // variant's playlist is not in the map and would get 404.
        files.put("/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // The key URI is relative and resolves against /high/index.m3u8 to /high/key.bin.
        files.put("/high/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\nseg5.ts\n#EXTINF:4.0,\nseg6.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/high/key.bin", key);
        for (int i = 0; i < 2; i++) {
            // no IV in the key tag: each segment's media sequence number (5, 6) is its IV
            byte[] iv = new byte[16];
            // The sequence number fills the IV as a big-endian number, and 5 and 6 fit in its last
            // byte alone.
            iv[15] = (byte) (5 + i);
            // Both clear sizes, 6000 and 4000, are multiples of 16, so PKCS5 adds a full block and
            // gives 6016 and 4016 bytes; the service must strip that padding for its output to
            // equal clear.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            files.put("/high/seg" + (5 + i) + ".ts", cipher.doFinal(clear[i]));
        }
        File folder = record(serve() + "/master.m3u8");

        assertArrayEquals(clear[0], Files.readAllBytes(new File(folder, "10000.ts").toPath()));
        assertArrayEquals(clear[1], Files.readAllBytes(new File(folder, "10001.ts").toPath()));
        assertTrue(read(new File(folder, "playlist.m3u8")).endsWith("10001.ts\n#EXT-X-ENDLIST\n"));
    }

    @Test
    public void aSegmentTheOriginDoesNotHaveEndsTheRecordingWithWhatCameBefore() throws Exception {
        // There is no media sequence tag, and gone.ts has no entry, so the second segment gets
        // 404.
        files.put("/live/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\ngone.ts\n"
                + "#EXTINF:2.0,\nseg2.ts\n").getBytes(StandardCharsets.UTF_8));
        files.put("/live/seg0.ts", bytes(1000, 3));
        files.put("/live/seg2.ts", bytes(1000, 5));
        File folder = record(serve() + "/live/index.m3u8");

        String playlist = read(new File(folder, "playlist.m3u8"));
        // Only seg0 is kept, as 10000.ts, and the playlist is still closed; seg2, which the origin
        // does have, must not appear as 10002.ts.
        assertTrue(playlist, playlist.endsWith("#EXTINF:2.0,\n10000.ts\n#EXT-X-ENDLIST\n"));
        assertFalse(playlist.contains("10002.ts"));
    }

    @Test
    public void aPlaylistOrKeyTheOriginDoesNotHaveEndsTheRecordingWithNothingRecorded() throws Exception {
        String base = serve();
        // A 404 on the playlist itself leaves a record folder with no playlist in it.
        assertFalse(new File(record(base + "/live/missing.m3u8"), "playlist.m3u8").exists());

        // Clears Records so that record's check for a single folder holds on the second run.
        FileUtils.deleteRecursive(FileUtils.getAppDir(app) + "/Records");
        // The playlist and its segment exist, but the key URI gets 404, so again no playlist is
        // written.
        files.put("/live/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"gone.key\"\n"
                + "#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/live/seg0.ts", bytes(1024, 3));
        assertFalse(new File(record(base + "/live/index.m3u8"), "playlist.m3u8").exists());
    }

    @Test
    public void aRecordingStoppedWhileSegmentsRemainFetchesNoFurtherSegment() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        // The segment URIs are absolute paths, so they resolve to /slow/ on the same origin.
        for (int i = 0; i < 5; i++) playlist.append("#EXTINF:2.0,\n/slow/seg").append(i).append(".ts\n");
        files.put("/live/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        String base = serve();
        List<String> asked = new CopyOnWriteArrayList<>();
        CountDownLatch stopped = new CountDownLatch(1);
        // HttpServer sends each request to the context with the longest matching prefix, so /slow/
        // paths reach this handler instead of the map.
        origin.createContext("/slow/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            try {
                stopped.await(5, TimeUnit.SECONDS); // each segment is sent once the user has stopped the recording
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes(1000, 3));
            }
        });
        // Starts with only a name and a URL, with no mediaId, headers or user agent extras.
        ServiceController<HlsRecordService> controller = Robolectric.buildService(HlsRecordService.class,
                new Intent(app, HlsRecordService.class).putExtra("mediaName", "News").putExtra("mediaUrl", base + "/live/index.m3u8")).create().startCommand(0, 1);
        // Waits until the service's request for seg0 is held in the handler.
        await("the first segment is asked for", () -> !asked.isEmpty());
        // Destroying the service while seg0 is still pending is the stop under test; only after
        // that does the latch let seg0 finish.
        controller.destroy();
        stopped.countDown();
        // Gives the service a second to ask for seg1; asked must still hold only seg0.
        Thread.sleep(1000);
        assertEquals(List.of("/slow/seg0.ts"), asked);
    }
}
