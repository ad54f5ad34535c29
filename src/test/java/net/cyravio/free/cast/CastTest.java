/*
 * Drives the browse screen, the device picker, the controller bar fragment and the remote-control
 * activity against a DLNA TV found by discovery. A JDK origin serves a one-item JSON list and a
 * three-segment playlist. setUp writes the list URL, and a true boolean under the
 * license_agreement_LastUpdate string key, to the "DB" preferences before MainActivity is built,
 * so the activity loads the one item that castItem waits for. Each test reads the TV's own state
 * through tvState() after a UI action, and tearDown resets the statics of MainActivity and
 * CastCommunicationService that outlive a test. await, which CastRoutingTest also uses, polls a
 * condition while advancing the main looper.
 */
package net.cyravio.free.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.VolumeProvider;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;
import net.cyravio.free.aacrk.CastControllerFragment;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.ui.PlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The browse screen casts a tapped item to the TV picked in the device picker; the controller bar and the remote control. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    // 4 + 4 + 4.5 s of segments: the TV reads 12.5 s from the playlist
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:5\n"
            + "#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:4.5,\nc.ts\n#EXT-X-ENDLIST\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer origin;
    private String base;
    private ActivityController<MainActivity> main;
    private ActivityController<PlaybackActivity> remote;
    private ServiceController<CastCommunicationService> castService;

    @Before
    public void setUp() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The origin answers /hls/index.m3u8 with the playlist and /list.json with a one-item
            // list. Every other path gets null, which becomes a 404 with an empty body. The item's
            // mediaUrl points back at the origin's playlist and its headers field is empty.
            String body = path.equals("/hls/index.m3u8") ? PLAYLIST : !path.equals("/list.json") ? null
                    : "{\"mediaList\":[{\"categoryId\":\"c1\",\"categoryName\":\"News\",\"mediaId\":\"m1\",\"mediaName\":\"Clip\","
                    + "\"mediaDescription\":\"\",\"mediaLogo\":\"\",\"mediaUrl\":\"" + base + "/hls/index.m3u8\",\"mediaType\":\"\","
                    + "\"playerType\":\"mainPlayer\",\"playerControl\":\"true\",\"openType\":\"direct\",\"patternText\":\"\","
                    + "\"staticText\":\"\",\"linkIndex\":\"\",\"headers\":\"\",\"userAgent\":\"\"}]}";
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
        // commit() writes synchronously, so the values are in place before MainActivity reads them
        // during setup.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.license_agreement_LastUpdate), true)
                .putString("mediaServerUrl", base + "/list.json").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // remote exists only in the test that opened the remote control.
        if (remote != null) remote.pause().stop().destroy();
        main.pause().stop().destroy();
        MainActivity.dataStore = null; // statics outlive the activity; the next test is a new start of the program
        MainActivity.refreshPending = false;
        if (castService != null) castService.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        CastCommunicationService.connectedDevice = null;
        CastCommunicationService.playState = 0;
        CastCommunicationService.currentMedia = null;
        origin.stop(0);
    }

    /**
     * The deadline is 10 s. Each round advances the main looper's clock by 100 ms, so delayed
     * posts run, and sleeps 50 ms of real time for network threads. The condition is checked once
     * more after the loop, so a timeout fails with the message in what.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The play-state listener is called back through the main looper, and idle() runs that
     * callback. The result is null if the TV answered with an error or not at all.
     */
    private static MediaControl.PlayStateStatus tvState() {
        MediaControl.PlayStateStatus[] state = new MediaControl.PlayStateStatus[1];
        CastCommunicationService.connectedDevice.getCapability(MediaControl.class).getPlayState(new MediaControl.PlayStateListener() {
            @Override public void onSuccess(MediaControl.PlayStateStatus status) { state[0] = status; }
            @Override public void onError(ServiceCommandError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return state[0];
    }

    /**
     * idle() runs whatever the click posted to the main looper, so the caller sees its effects at
     * once.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the TV in the device picker, taps the list's item and waits for the controller bar to show it. */
    private CastControllerFragment castItem() throws Exception {
        MainActivity browse = main.get();
        await("TV found and list loaded", () -> !DiscoveryManager.getInstance().getAllDevices().isEmpty()
                && browse.mediaAdapter.getItemCount() == 1);
        // With a device found, the cast menu item opens the picker dialog.
        shadowOf(browse).clickMenuItem(R.id.action_Cast);
        shadowOf(Looper.getMainLooper()).idle();
        // The device list is the first child of the dialog's custom view.
        ListView devices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Position 0 picks the first device found.
        devices.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a device starts CastCommunicationService, which is then built from that exact
        // intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CastCommunicationService.class.getName(), service.getComponent().getClassName());
        castService = Robolectric.buildService(CastCommunicationService.class, service).create().startCommand(0, 1);

        // The rows must be measured and laid out before getChildAt(0) returns the item's view.
        browse.mediaRecyclerView.measure(480, 800);
        browse.mediaRecyclerView.layout(0, 0, 480, 800);
        click(browse.mediaRecyclerView.getChildAt(0));
        CastControllerFragment bar = (CastControllerFragment) browse.getSupportFragmentManager().findFragmentById(R.id.castControllerRelativeLayout);
        await("controller bar shown", () -> bar.castControllerLayout.getVisibility() == View.VISIBLE);
        return bar;
    }

    @Test
    public void castsTheTappedItemToThePickedTvPausesItFromTheBarAndDisconnects() throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.action_Cast); // before discovery has found the TV
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // With no device found yet, the menu item shows the discovery error message instead of the
        // picker.
        assertEquals(app.getString(R.string.discovery_error_Message), message.getText().toString());

        CastControllerFragment bar = castItem();
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState());
        // The item has no headers, so the TV gets the origin's playlist URL unchanged and no local
        // proxy is involved.
        assertEquals(base + "/hls/index.m3u8", CastCommunicationService.currentMedia.getUrl());
        assertEquals("Clip", bar.mediaNameView.getText().toString());
        // The bar's control button pauses the playing TV.
        click(bar.controlButton);
        assertEquals(MediaControl.PlayStateStatus.Paused, tvState());

        // the cast button stops the running cast service, which stops the TV and lets it go
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CastCommunicationService.class);
        // Setting the ActivityManager shadow's services makes CastCommunicationService appear to
        // be running when the cast button checks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        while (shadowOf(app).getNextStoppedService() != null) { } // the services that launching the item stopped
        shadowOf(main.get()).clickMenuItem(R.id.action_Cast);
        // This time the cast menu item stops the service instead of opening the picker.
        assertEquals(CastCommunicationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller runs onDestroy, which the following assertions depend on: the
        // TV is disconnected, the static is cleared and lastDeviceId becomes an empty string.
        castService.destroy();
        castService = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tv.isConnected());
        assertNull(CastCommunicationService.connectedDevice);
        assertEquals("", main.get().preferences.getString("lastDeviceId", null));
    }

    @Test
    public void remoteControlShowsTheDurationPausesSeeksPlaysAndStops() throws Exception {
        // Tapping the bar starts PlaybackActivity, whose intent is then taken from the
        // started-activity queue.
        click(castItem().castControllerLayout);
        remote = Robolectric.buildActivity(PlaybackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlaybackActivity control = remote.get();
        // The 12.5 s playlist is shown as 00:13.
        await("duration shown", () -> "00:13".equals(control.durationText.getText().toString()));

        click(control.playButton);
        assertEquals(MediaControl.PlayStateStatus.Paused, tvState());
        // The drag is replayed through the SeekBar's listener: start tracking, set progress 6,
        // stop tracking, after which the position must read 00:06.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(control.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(control.seekBar);
        control.seekBar.setProgress(6);
        drag.onStopTrackingTouch(control.seekBar);
        await("position shown", () -> "00:06".equals(control.positionText.getText().toString()));
        click(control.playButton);
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState());

        // Stop leaves the TV idle and finishes the remote-control activity.
        shadowOf(control).clickMenuItem(R.id.action_stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Idle, tvState());
        assertTrue(control.isFinishing());
    }

    @Test
    public void aTvThatTellsNeitherItsMediaNorItsVolumeTakesVolumeKeysFromThreeAndSurvivesASecondStart() throws Exception {
        float[] sent = {-1};
        // This DLNA service drops three capabilities (media info get, volume get and volume
        // subscribe) and records the volume it is asked to set instead of sending it.
        CastCommunicationService.connectedDevice = new ConnectableDevice("127.0.0.1", new DLNAService() {
            @Override
            public boolean hasCapability(String capability) {
                return super.hasCapability(capability) && !Arrays.asList("MediaPlayer.MediaInfo.Get", "VolumeControl.Get", "VolumeControl.Subscribe").contains(capability);
            }

            @Override
            public void setVolume(float volume, ResponseListener<Object> listener) {
                sent[0] = volume;
            }
        });
        CastCommunicationService.connectedDevice.connect();
        castService = Robolectric.buildService(CastCommunicationService.class).create().startCommand(0, 1);
        CastCommunicationService service = castService.get();
        // volume up on the 3 that the system shows
        VolumeProvider volume = ReflectionHelpers.getField(service.mediaSession.getMediaSession(), "mVolumeProvider");
        // With no volume readable from the TV, one step up from the 3 that the system shows is
        // expected to send 4 / 25 = 0.16.
        volume.onAdjustVolume(1);
        assertEquals(4 / 25f, sent[0], 0.0001f);

        // Without MediaInfo.Get the service stops polling, and mediaInfoTimer becomes null.
        await("media poll given up", () -> service.mediaInfoTimer == null);
        // The locks of the first start are saved here, since the second start may replace these
        // fields.
        PowerManager.WakeLock wakeLock = service.wakeLock;
        WifiManager.WifiLock wifiLock = service.wifiLock;
        // A second start of the same service must release the first start's wake and Wi-Fi locks.
        castService.startCommand(0, 2);
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
    }
}
