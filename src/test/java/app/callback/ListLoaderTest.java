/*
 * Robolectric tests that run MainActivity against a local HttpServer. Each test sets the status
 * and body that /list returns, opens the activity through MainScreen and checks the loaded items
 * and categories. A new server is started before each test and stopped after it, and
 * MainScreen.choose points the app at that server. Reloads go through the pull gesture and the
 * snackbar's update action.
 */
package app.callback;

import static net.cyravio.free.ui.MainScreen.await;
import static net.cyravio.free.ui.MainScreen.names;
import static net.cyravio.free.ui.MainScreen.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.ui.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.ui.list.MediaEntry;

/** ListLoader over HTTP: the M3U and both JSON forms it parses, and lists that fail to load. */
@RunWith(RobolectricTestRunner.class)
public class ListLoaderTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and body, which the test thread
     * changes between requests.
     */
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list", exchange -> {
            // Each test sets body before its first open, because a null body would throw here.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the response ends
            // where the client expects.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        MainScreen.choose("http://127.0.0.1:" + server.getAddress().getPort() + "/list");
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, freeing its port and thread before the next
        // test.
        server.stop(0);
    }

    /** Pulls to refresh (the layout spins, then calls its listener) and takes the snackbar's update action. */
    private static void refresh(MainActivity activity, int items) throws InterruptedException {
        activity.swipeRefreshLayout.setRefreshing(true);
        // setRefreshing alone does not call the listener, so onRefresh is called by hand.
        activity.onRefresh();
        // Idling the main looper lets the snackbar appear before its action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Waits until the spinner stops and the adapter holds the expected count, so the asserts
        // read the new list.
        await(() -> !activity.swipeRefreshLayout.isRefreshing() && activity.mediaAdapter.getItemCount() == items);
    }

    private static MediaEntry item(int index) {
        // Reads the shared static list, so the index follows the loaded order.
        return (MediaEntry) MainActivity.mediaItems.get(index);
    }

    private static String json(String list, String... objects) {
        // For example, json("mediaList", "{}") gives {"mediaList":[{}]}.
        return "{\"" + list + "\":[" + String.join(",", objects) + "]}";
    }

    @Test
    public void anM3uEntryTakesItsGroupLogoTitleAndUrl() throws Exception {
        // The blank line, the #EXTVLCOPT line and the spaces around the URL test that they are
        // skipped or trimmed.
        body = "#EXTM3U\n\n#EXTINF:-1 tvg-id=\"x\" tvg-logo=\"http://127.0.0.1:1/a.png\" group-title=\"Films\",First Film\n"
                + "#EXTVLCOPT:http-referrer=http://127.0.0.1:1/\n  http://127.0.0.1:1/first.mp4  \n";
        MainActivity activity = open(1);
        MediaEntry first = item(0);
        assertEquals("First Film", first.mediaName);
        assertEquals("Films", first.mediaDescription);
        assertEquals("http://127.0.0.1:1/a.png", first.mediaLogo);
        assertEquals("http://127.0.0.1:1/first.mp4", first.mediaUrl);
        // An M3U entry names no player type, so the default mainPlayer is expected.
        assertEquals("mainPlayer", first.playerType);
        // Category 0 is the catch-all entry, so the list's first group sits at index 1.
        assertEquals("Films", activity.categoryAdapter.categories.get(1).name);
        assertEquals(first.categoryId, activity.categoryAdapter.categories.get(1).id);
    }

    @Test
    public void bothJsonFormsAreReadAndTheOldNamesAreRenamed() throws Exception {
        // The camelCase form under "mediaList": values pass through as they are, headers included
        // as an escaped JSON string.
        body = json("mediaList", "{\"categoryId\":\"c1\",\"categoryName\":\"Films\",\"mediaId\":\"m1\",\"mediaName\":\"New One\","
                + "\"mediaDescription\":\"d\",\"mediaLogo\":\"\",\"mediaUrl\":\"http://127.0.0.1:1/new.m3u8\",\"mediaType\":\"\","
                + "\"playerType\":\"popupPlayer\",\"playerControl\":\"true\",\"openType\":\"direct\",\"patternText\":\"\","
                + "\"staticText\":\"\",\"linkIndex\":\"0\",\"headers\":\"{\\\"X-Token\\\":\\\"t\\\"}\",\"userAgent\":\"Agent/1\"}");
        MainActivity activity = open(1);
        assertEquals("New One", names(activity));
        assertEquals("popupPlayer", item(0).playerType);
        assertEquals("{\"X-Token\":\"t\"}", item(0).headers);
        assertEquals("Films", activity.categoryAdapter.categories.get(1).name);

        // The capitalised "MediaList" form: the asserts below expect defaultserviceplayer to
        // become backgroundPlayer, defaultplayer mainPlayer, staticpattern staticPattern and
        // jsonitem jsonItem.
        body = json("MediaList", "{\"CategoryNo\":\"7\",\"CategoryName\":\"Old\",\"MediaNo\":\"9\",\"MediaName\":\"Old One\","
                + "\"Description\":\"d\",\"MediaLogo\":\"\",\"MediaUrl\":\"http://127.0.0.1:1/old.ts\",\"MediaType\":\"video/mp2t\","
                + "\"PlayerType\":\"defaultserviceplayer\",\"PlayerControl\":\"false\",\"OpenType\":\"staticpattern\","
                + "\"PatternText\":\"p\",\"StaticText\":\"s\",\"LinkIndex\":\"1\",\"Headers\":\"\",\"UserAgent\":\"\"}",
                "{\"CategoryNo\":\"7\",\"CategoryName\":\"Old\",\"MediaNo\":\"10\",\"MediaName\":\"Old Two\","
                + "\"Description\":\"\",\"MediaLogo\":\"\",\"MediaUrl\":\"http://127.0.0.1:1/two\",\"MediaType\":\"\","
                + "\"PlayerType\":\"defaultplayer\",\"PlayerControl\":\"true\",\"OpenType\":\"jsonitem\","
                + "\"PatternText\":\"\",\"StaticText\":\"\",\"LinkIndex\":\"0\",\"Headers\":\"\",\"UserAgent\":\"\"}");
        refresh(activity, 2);
        assertEquals("Old One,Old Two", names(activity));
        assertEquals("backgroundPlayer", item(0).playerType);
        assertEquals("staticPattern", item(0).openType);
        assertEquals("mainPlayer", item(1).playerType);
        assertEquals("jsonItem", item(1).openType);
        // CategoryNo is read as categoryId.
        assertEquals("7", item(1).categoryId);
        // one category for the two items that share it, after "All"
        assertEquals(2, activity.categoryAdapter.categories.size());
    }

    @Test
    public void aFailedLoadKeepsTheServersLastListAndABrokenOneWhatWasReadBeforeTheFault() throws Exception {
        String good = "{\"categoryId\":\"c\",\"categoryName\":\"C\",\"mediaId\":\"m%s\",\"mediaName\":\"%s\",\"mediaDescription\":\"\","
                + "\"mediaLogo\":\"\",\"mediaUrl\":\"http://127.0.0.1:1/x\",\"mediaType\":\"\",\"playerType\":\"mainPlayer\","
                + "\"playerControl\":\"true\",\"openType\":\"direct\",\"patternText\":\"\",\"staticText\":\"\",\"linkIndex\":\"0\","
                + "\"headers\":\"\",\"userAgent\":\"\"}";
        body = json("mediaList", String.format(good, 1, "One"), String.format(good, 2, "Two"));
        MainActivity activity = open(2);

        status = 500;
        // A 500 reply leaves the two items of the last good load in place.
        refresh(activity, 2);
        assertEquals("One,Two", names(activity));

        status = 200;
        // The middle object has only categoryId, so reading stops there: Three, read before it, is
        // kept and Four, after it, is dropped.
        body = json("mediaList", String.format(good, 3, "Three"), "{\"categoryId\":\"c\"}", String.format(good, 4, "Four"));
        refresh(activity, 1);
        assertEquals("Three", names(activity));

        // another server whose list fails shows none of this one's
        status = 404;
        // Holds the current store, so the wait below can tell when the other server's load
        // replaces it.
        Object shown = MainActivity.dataStore;
        // status is now 404, so the load from this other URL fails whichever handler answers it.
        MainScreen.choose(activity.mediaServerUrl + "-other");
        open(0);
        await(() -> MainActivity.dataStore != shown);
        // Zero items: the store now belongs to the other URL.
        assertEquals(0, MainActivity.mediaItems.size());
    }
}
