/*
 * Starts each of the program's local HTTP servers on its fixed loopback port and talks to it with
 * HttpURLConnection, the way a TV would. The three kinds of request are a byte range of a
 * shared-storage file, a relay whose origin checks request headers, and AES-128 HLS segments that
 * must come back decrypted. Origins are JDK com.sun.net.httpserver servers on a free port. start()
 * records the server under test, so that tearDown stops it and the origin after every test and
 * frees the fixed ports 3489–3491 for the next one.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The program's local HTTP servers, each driven over loopback as a TV would. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackServersTest {
    /**
     * Robolectric's application context; its files directory is the app's private storage that the
     * media server must refuse.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private com.sun.net.httpserver.HttpServer origin;

    /**
     * Both fields are checked because a test may start only one of them. stop(0) closes the origin
     * without waiting for open exchanges.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (origin != null) {
            origin.stop(0);
        }
    }

    /**
     * Because 7 is odd, (i * 7) mod 256 takes 256 distinct values in any 256 consecutive indexes,
     * so a wrong offset shows up in array comparisons; for example, data[10] is 70 and data[40] is
     * 280 mod 256 = 24.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /**
     * The field is assigned before start(), so tearDown stops the server even if the wait fails.
     * The loop polls the port up to 50 times, 100 ms apart, and returns silently if it never
     * opens; the test's first request then fails instead.
     */
    private void start(HttpServer server, int port) throws Exception {
        this.server = server;
        server.start();
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Port 0 lets the OS choose a free port, and backlog 0 takes the system default. The returned
     * base has no path, and the context path matches by prefix, so every request under path
     * reaches the handler.
     */
    private String origin(String path, HttpHandler handler) throws Exception {
        origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext(path, handler);
        origin.start();
        return "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    /**
     * The length passed is the exact body size. For an empty body, length 0 makes the JDK server
     * send an empty chunked body.
     */
    private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * getInputStream throws for status 400 and above, so call this only after a success code has
     * been checked.
     */
    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void localMediaServerAnswersARangeOfALocalFileButNoPrivateFile() throws Exception {
        // The shared-storage file must be served, while the settings file in the app's private
        // files directory must be refused, even though both hold the same bytes.
        File file = File.createTempFile("record", ".mp4", Environment.getExternalStorageDirectory());
        byte[] data = bytes(256);
        Files.write(file.toPath(), data);
        File settings = File.createTempFile("settings", ".xml", context.getFilesDir());
        Files.write(settings.toPath(), data);
        start(new LocalMediaServer(context), 3489);

        // LocalMediaServer takes the file's absolute path as the URL path.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3489" + file.getAbsolutePath()).openConnection();
        // The range is inclusive, so 10-19 is 10 bytes. The expected header is "bytes 10-19/256"
        // with Content-Length 10, and the body is data[10..19], which holds 70 up to 133.
        connection.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 10-19/256", connection.getHeaderField("Content-Range"));
        assertEquals("10", connection.getHeaderField("Content-Length"));
        byte[] expected = new byte[10];
        System.arraycopy(data, 10, expected, 0, 10);
        assertArrayEquals(expected, read(connection));
        // the app's private data stays on the phone
        assertEquals(403, ((HttpURLConnection) new URL("http://127.0.0.1:3489" + settings.getAbsolutePath()).openConnection()).getResponseCode());
    }

    @Test
    public void encodeUrlSendsAPathAsItIsNamed() {
        // The spaces become %20, while the %20 already present stays as it is and is not escaped
        // again to %2520.
        assertEquals("http://h/My%20Movies/a%20b.mp4", MediaUtils.encodeUrl("http://h/My Movies/a%20b.mp4"));
    }

    @Test
    public void mediaProxyServerRelaysAStreamWithTheHeadersTheOriginChecks() throws Exception {
        byte[] data = bytes(4000);
        // The origin answers 403 with an empty body unless both X-Token and User-Agent match. A
        // 200 therefore shows that the proxy sent the JSON header map and the user agent.
        String base = origin("/live/", exchange -> {
            boolean allowed = "secret".equals(exchange.getRequestHeaders().getFirst("X-Token"))
                    && "TestAgent/1".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            answer(exchange, allowed ? 200 : 403, allowed ? data : new byte[0]);
        });
        start(new MediaProxyServer(context, base + "/live/index.m3u8", "{\"X-Token\":\"secret\"}", "TestAgent/1"), 3490);

        // A request for /live/stream.ts on the proxy reaches the origin's /live/ context, which
        // answers any path under it with the same data.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3490/live/stream.ts").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertArrayEquals(data, read(connection));
    }

    @Test
    public void hlsProxyServerServesAes128SegmentsInClear() throws Exception {
        // 188 * 20 = 3760 bytes is a whole number of 188-byte MPEG-TS packets and also a multiple
        // of 16, so PKCS5 padding adds a full block and each encrypted segment is 3776 bytes.
        byte[] key = bytes(16);
        byte[] clear = bytes(188 * 20);
        // segment 0 has the tag's IV 9; segments 1 and 2 share a tag without IV, so each has its
        // own sequence number as IV
        byte[][] encrypted = new byte[3][];
        for (int i = 0; i < 3; i++) {
            byte[] iv = new byte[16];
            // The IV is 16 bytes big-endian, with the number in the last byte. With
            // MEDIA-SEQUENCE:0, segments 1 and 2 carry sequence numbers 1 and 2.
            iv[15] = (byte) (i == 0 ? 9 : i);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            encrypted[i] = cipher.doFinal(clear);
        }
        // The second EXT-X-KEY tag has no IV attribute and applies to every segment after it.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000009\n"
                + "#EXTINF:4.0,\nsegment0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4.0,\nsegment1.ts\n#EXTINF:4.0,\nsegment2.ts\n#EXT-X-ENDLIST\n";
        String base = origin("/hls/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("index.m3u8")) {
                answer(exchange, 200, playlist.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("key.bin")) {
                answer(exchange, 200, key);
            } else if (path.matches(".*segment[0-2]\\.ts")) {
                // The fourth character from the end is the digit before ".ts"; for example,
                // "segment2.ts" picks encrypted[2].
                answer(exchange, 200, encrypted[path.charAt(path.length() - 4) - '0']);
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        // "{}" passes an empty header map, and the last argument is null.
        start(new HlsProxyServer(context, base + "/hls/index.m3u8", "{}", "TestAgent/1", null), 3491);

        // The HLS proxy serves the whole playlist as one stream at /stream.mpeg. The expected body
        // is the three decrypted segments back to back, 3 * 3760 = 11280 bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:3491/stream.mpeg").openConnection();
        assertEquals(200, connection.getResponseCode());
        byte[] expected = new byte[clear.length * 3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(clear, 0, expected, i * clear.length, clear.length);
        }
        assertArrayEquals(expected, read(connection));
    }
}
