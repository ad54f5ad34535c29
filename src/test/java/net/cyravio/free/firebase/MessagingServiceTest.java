/*
 * Feeds RemoteMessage bundles straight into MessagingService.onMessageReceived and reads the
 * notifications it posts through Robolectric's notification manager shadow. Data messages name
 * their notification with setNotificationID and carry a title, text and an optional URI, and the
 * test looks each one up by the hashCode of that string. A notification message made of gcm.n keys
 * is looked up under the empty id. The last test runs a loopback report server to see which
 * received and opened reports the messages ask for.
 */
package net.cyravio.free.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A push message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test instance, and messages reach it by direct calls to
     * onMessageReceived.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Arguments must come in key, value pairs; a key without a value makes the loop throw.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted(String id) {
        // The notification id is the hashCode of the setNotificationID string; for example, "1"
        // gives 49. The call returns null when nothing was posted under that id.
        return notifications.getNotification(id.hashCode());
    }

    private static Intent opens(Notification notification) {
        // The Intent saved in the notification's content PendingIntent, which is what a tap
        // starts.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dataAndNotificationMessagesArePostedWithTheirTitleAndText() {
        receive("setNotificationID", "news", "setContentTitle", "Tonight", "setContentText", "Ten new channels");
        Notification data = posted("news");
        assertEquals("Tonight", data.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten new channels", data.extras.getString(Notification.EXTRA_TEXT));
        // With no setUri, a tap opens StartupActivity.
        assertEquals(StartupActivity.class.getName(), opens(data).getComponent().getClassName());

        receive("setNotificationID", "page", "setContentTitle", "Read", "setUri", "https://example.org/news");
        // A setUri value becomes the data of the tap intent.
        assertEquals("https://example.org/news", opens(posted("page")).getDataString());

        receive("gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "From the server"); // a notification message
        // This message has no setNotificationID, so its notification is looked up under the empty
        // id.
        Notification plain = posted("");
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From the server", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(StartupActivity.class.getName(), opens(plain).getComponent().getClassName());
    }

    @Test
    public void aMessageNamingAPackageIsShownOnlyWhereThatPackageIsInstalledAsPackageExistsAsks() {
        String installed = app.getPackageName();
        // The assertions below pin the rule: with packageExists true, the message shows only if
        // the package is installed, and without it, only if it is not; so 1 and 3 are posted, and
        // 2 and 4 are not.
        receive("setNotificationID", "1", "setContentTitle", "T", "package", installed, "packageExists", "true");
        receive("setNotificationID", "2", "setContentTitle", "T", "package", installed);
        receive("setNotificationID", "3", "setContentTitle", "T", "package", "com.example.absent");
        receive("setNotificationID", "4", "setContentTitle", "T", "package", "com.example.absent", "packageExists", "true");
        assertEquals("T", posted("1").extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted("2"));
        assertEquals("T", posted("3").extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted("4"));
        // Exactly two notifications remain from the four messages.
        assertEquals(2, notifications.size());
    }

    @Test
    public void openingTheAppFromANotificationReportsItOnlyWhereTheMessageAsksForIt() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request body is queued so the test can poll for the reports that were sent.
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // reportServerUrl points reports at the loopback server, and the license flag is set
            // as well.
            app.getSharedPreferences("DB", 0).edit()
                    .putString("reportServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/report")
                    .putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
            receive("setNotificationID", "news", "openedReport", "true", "receivedReport", "true", "setUri", "startApp");
            // The received report arrives without a tap, carrying mediaId=news and
            // status=received.
            String received = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(received, received.contains("mediaId=news") && received.contains("status=received"));
            // This message has no report flags, so opening it must send nothing.
            receive("setNotificationID", "quiet", "setUri", "startApp");

            // quiet is opened before news, so the next report to arrive must be the opened report
            // for news, and the two-second poll after it must find nothing more.
            Robolectric.buildActivity(StartupActivity.class, opens(posted("quiet"))).create();
            Robolectric.buildActivity(StartupActivity.class, opens(posted("news"))).create();
            String opened = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(opened, opened.contains("mediaId=news") && opened.contains("status=opened"));
            assertNull(reports.poll(2, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
