/*
 * Checks which local server, port and URL the TV is handed for each kind of source. The TV is a
 * DLNA device that SSDP discovery must find within await's ten seconds, and the origin serves
 * /live/ only to requests that carry the token header. setUp connects the first device found and
 * starts CastCommunicationService, whose static fields hold the connected device, the current
 * media and the play state. tearDown destroys every service controller and resets those statics.
 * Services that castMedia starts are run by hand through run(), and awaitPlaying polls the statics
 * until the TV reports the expected URL.
 */
package net.cyravio.free.cast;

import static net.cyravio.free.cast.CastTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.proxy.CastHelper;
import app.proxy.MediaUtils;

/** What CastHelper.castMedia hands the TV, by source. */
@RunWith(RobolectricTestRunner.class)
public class CastRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service built here is added to this list so that tearDown destroys it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * 188 * 40 = 7520 zero bytes, a whole number of MPEG-TS packets.
     */
    private final byte[] media = new byte[188 * 40];
    private HttpServer origin;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the origin serves /live/ only to a request with the token header
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/live/", exchange -> {
            boolean allowed = "secret".equals(exchange.getRequestHeaders().getFirst("X-Token"));
            // Without the token the body is empty and the status is 403. Any .m3u8 path gets a
            // one-segment playlist, and every other path gets the media bytes.
            byte[] body = !allowed ? new byte[0] : exchange.getRequestURI().getPath().endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8) : media;
            exchange.sendResponseHeaders(allowed ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();

        // the TV is found and connected as the device picker does, and the cast service runs
        DiscoveryManager.init(app);
        DiscoveryManager discovery = DiscoveryManager.getInstance();
        discovery.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        discovery.start();
        await("TV found", () -> !discovery.getAllDevices().isEmpty());
        // The first device in the map's iteration order is the one cast to.
        ConnectableDevice tv = discovery.getAllDevices().values().iterator().next();
        // The static field is set before connect() and before the service starts.
        CastCommunicationService.connectedDevice = tv;
        tv.connect();
        // startCommand(0, 1) passes flags 0 and start id 1.
        services.add(Robolectric.buildService(CastCommunicationService.class).create().startCommand(0, 1));
        // A bare Activity serves as the context castMedia needs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        CastCommunicationService.connectedDevice = null;
        CastCommunicationService.playState = 0;
        CastCommunicationService.currentMedia = null;
        DiscoveryManager.destroy();
        origin.stop(0);
    }

    /**
     * Runs the service the program started, as Android would, and waits for its local server. The main
     * looper stays still meanwhile (a service controller would idle it), so the TV is handed the URL only then.
     */
    private void run(Class<? extends Service> type, int port) throws Exception {
        Intent started = null;
        // The next started service is polled up to 100 times, 50 ms apart, which is about 5 s. If
        // nothing arrives, started stays null and the next line throws.
        for (int i = 0; i < 100 && started == null; i++, Thread.sleep(50)) started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(type, started);
        services.add(service);
        // Calling onCreate and onStartCommand directly, rather than the controller's create() and
        // startCommand(), keeps the main looper from being idled here.
        service.get().onCreate();
        service.get().onStartCommand(started, 0, 1);
        // The port is polled up to 100 times, 50 ms apart, and the loop stops at the first
        // accepted connection; a port that never opens ends the loop without an error.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
            }
        }
    }

    @Test
    public void aServerServiceStartedAgainStopsTheServerAndLocksOfItsFirstStart() throws Exception {
        // LocalMediaService starts without extras, while ProxyService gets a mediaUrl on the
        // origin.
        ServiceController<LocalMediaService> local = Robolectric.buildService(LocalMediaService.class).create().startCommand(0, 1);
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class,
                new Intent(app, ProxyService.class).putExtra("mediaUrl", base + "/live/clip.mp4")).create().startCommand(0, 1);
        services.add(local);
        services.add(proxy);
        // The first servers and locks are saved here because the second start replaces these
        // service fields.
        app.proxy.HttpServer[] first = {local.get().mediaServer, proxy.get().proxyServer};
        PowerManager.WakeLock[] wakeLocks = {local.get().wakeLock, proxy.get().wakeLock};
        WifiManager.WifiLock[] wifiLocks = {local.get().wifiLock, proxy.get().wifiLock};
        // A non-null serverSocket means the server is listening.
        await("both servers listen", () -> first[0].serverSocket != null && first[1].serverSocket != null);

        // another cast starts both services again: their new servers take the ports
        local.startCommand(0, 2);
        proxy.startCommand(0, 2);
        await("the new servers listen", () -> local.get().mediaServer.serverSocket != null && proxy.get().proxyServer.serverSocket != null);
        // Index 0 is the local media service and index 1 the proxy; each first server's socket
        // must be closed and its wake and Wi-Fi locks released.
        for (int i = 0; i < 2; i++) {
            assertTrue(first[i].serverSocket.isClosed());
            assertFalse(wakeLocks[i].isHeld());
            assertFalse(wifiLocks[i].isHeld());
        }
    }

    /**
     * Waits up to ten seconds until currentMedia's URL equals url and playState equals 2.
     */
    private void awaitPlaying(String url) throws InterruptedException {
        await("TV plays " + url, () -> CastCommunicationService.currentMedia != null
                && url.equals(CastCommunicationService.currentMedia.getUrl()) && CastCommunicationService.playState == 2);
    }

    @Test
    public void streamsWithHeadersGoThroughTheLocalProxiesAndFilesThroughTheLocalServer() throws Exception {
        // The URLs handed to the TV use the phone's local address from MediaUtils, not 127.0.0.1.
        String local = "http://" + MediaUtils.getLocalAddress();
        String token = "{\"X-Token\":\"secret\"}";

        // HLS with headers: PlaybackService's HlsProxyServer (3491) serves it as one stream
        CastHelper.castMedia(activity, "Live", "", null, base + "/live/index.m3u8", "application/vnd.apple.mpegurl", token, null);
        run(PlaybackService.class, 3491);
        // The TV gets the proxy's single stream at /stream.mpeg rather than the origin's playlist,
        // which only answers requests with the token.
        awaitPlaying(local + ":3491/stream.mpeg");

        // any other stream with headers: ProxyService's MediaProxyServer (3490) relays its path
        CastHelper.castMedia(activity, "Clip", "", null, base + "/live/clip.mp4?q=1", "video/mp4", token, null);
        run(ProxyService.class, 3490);
        // The proxy URL keeps the origin's path and its query string ?q=1.
        awaitPlaying(local + ":3490/live/clip.mp4?q=1");

        // a file in shared storage: LocalMediaService's LocalMediaServer (3489) serves it by its path
        File file = File.createTempFile("record", ".mp4", Environment.getExternalStorageDirectory());
        Files.write(file.toPath(), media);
        // No mime type and no headers are passed for the file.
        CastHelper.castMedia(activity, "Record", "", null, file.getAbsolutePath(), null, null, null);
        run(LocalMediaService.class, 3489);
        awaitPlaying(local + ":3489" + file.getAbsolutePath());
        // Although castMedia got a null mime type, the media handed to the TV carries video/mp4.
        assertEquals("video/mp4", CastCommunicationService.currentMedia.getMimeType());
    }
}
