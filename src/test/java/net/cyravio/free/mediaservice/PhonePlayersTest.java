/*
 * Calls PhonePlayer.play with items whose playerType picks a popup player service, a background
 * player service or WebViewActivity, then runs what was started by hand under Robolectric. The
 * stream URL points at a loopback socket that never accepts, so the players stay waiting and no
 * real media is fetched. runAndStop checks a service's foreground notification and that the
 * notification's first action stops the service. The other tests check that a second start
 * releases the first player and popup, and that the web player passes on the item's headers and
 * user agent.
 */
package net.cyravio.free.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import app.proxy.PhonePlayer;
import app.ui.list.MediaEntry;

/** The players that PhonePlayer.play starts for an item's playerType, besides PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain Activity serves as the context that PhonePlayer starts from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // a stream origin that takes the connection and never answers, so the players keep waiting for it
    private final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    /**
     * The socket is never accepted from, so connections wait in its backlog of 5.
     */
    private final String url = "http://127.0.0.1:" + origin.getLocalPort() + "/live.mp3";

    /**
     * Declares the IOException that the ServerSocket field can throw when it is created.
     */
    public PhonePlayersTest() throws IOException {
    }

    @After
    public void tearDown() throws IOException {
        origin.close();
    }

    private MediaEntry item(String playerType) {
        // The headers JSON and user agent here are the values the web player test expects on its
        // WebView.
        return new MediaEntry("c1", "m1", "Radio", "", "", url, "audio/mpeg", playerType,
                "true", "direct", "", "", "", "{\"X-Token\":\"secret\"}", "TestAgent/1", 0);
    }

    /** Runs the service that PhonePlayer started; then its notification's Stop action asks Android to stop it. */
    private void runAndStop(Class<? extends Service> type, int notificationId) throws Exception {
        // Reads the start request PhonePlayer made and creates the service from that same intent,
        // because Robolectric does not run it by itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Each player service has its own foreground id: the tests pass 2 for the popup and 1 for
        // the background player.
        assertEquals(notificationId, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Radio", notification.extras.getString(Notification.EXTRA_TITLE));

        // No stop request exists yet, so the one found after the action must come from it.
        assertNull(shadowOf(app).getNextStoppedService());
        // Fires the first action's PendingIntent; idling the main looper lets the service handle
        // it.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void popupPlayerAsksForTheOverlayPermissionFirstThenRunsUntilItsStopAction() throws Exception {
        // Without the overlay permission, play opens the system settings screen and starts no
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        PhonePlayer.play(activity, item("popupPlayer"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        PhonePlayer.play(activity, item("popupPlayer"));
        runAndStop(PopupPlayerService.class, 2);
    }

    @Test
    public void backgroundPlayerRunsUntilItsStopAction() throws Exception {
        PhonePlayer.play(activity, item("backgroundPlayer"));
        runAndStop(BackgroundPlayerService.class, 1);
    }

    @Test
    public void aSecondStartReleasesThePlayerAndPopupOfTheFirst() {
        PhonePlayer.play(activity, item("backgroundPlayer"));
        ServiceController<BackgroundPlayerService> background = Robolectric.buildService(BackgroundPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ExoPlayer first = background.get().player;
        // A second onStartCommand on the same service must release the ExoPlayer made by the
        // first.
        background.startCommand(0, 2);
        assertTrue(first.isReleased());
        background.destroy();

        ShadowSettings.setCanDrawOverlays(true);
        PhonePlayer.play(activity, item("popupPlayer"));
        ServiceController<PopupPlayerService> popup = Robolectric.buildService(PopupPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        first = popup.get().player;
        // The first popup's view must be detached from its window after the second start.
        View window = popup.get().popupView;
        popup.startCommand(0, 2);
        // Idles so that work posted to the main thread has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isReleased());
        assertFalse(window.isAttachedToWindow());
        popup.destroy();
    }

    @Test
    public void webPlayerLoadsTheUrlWithTheItemsHeadersAndUserAgent() {
        PhonePlayer.play(activity, item("webPlayer"));
        // setup runs the activity up to resumed, by which point the WebView must have loaded the
        // URL.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowWebView shadow = shadowOf(web.webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The headers JSON becomes a map of extra request headers on the load.
        assertEquals(Collections.singletonMap("X-Token", "secret"), shadow.getLastAdditionalHttpHeaders());
        assertEquals("TestAgent/1", web.webView.getSettings().getUserAgentString());
    }
}
