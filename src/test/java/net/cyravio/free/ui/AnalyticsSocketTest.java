/*
 * Opens MainActivity, keeps the socket it built and swaps the activity's analyticsSocket field for
 * a subclass whose emit only records the event name and first argument. Each socket event is then
 * simulated by calling, with no arguments, the listeners MainActivity registered on the original
 * socket. After that, the recorded emissions, the proxy's requests and the started activity are
 * checked in turn. The sent list is indexed by order, so connect must come first and the two
 * ip2Location calls next.
 */
package net.cyravio.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The analytics socket's events, as the socket would deliver them to the listeners MainActivity
 * registered; no socket.io server is at hand, so what they send goes to a recording socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSocketTest {

    @Test
    public void connectRegistersTheDeviceIp2LocationAnswersAndShutdownRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreen.choose("/nonexistent.m3u");
        // The device id and hash are stored before the activity opens, so the connect handler has
        // known values to send.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putLong("deviceId", 42).putString("deviceHash", "h").commit();
        MainActivity activity = MainScreen.open(0);
        Socket socket = activity.analyticsSocket;
        List<Object[]> sent = new ArrayList<>();
        // The replacement shares the original socket's manager; the assertions rely on the
        // handlers emitting through this field as it is when they run, not through the socket they
        // were registered on.
        activity.analyticsSocket = new Socket(socket.io(), "/", new IO.Options()) {
            @Override
            public Emitter emit(String event, Object... args) {
                sent.add(new Object[]{event, args[0]});
                return this;
            }
        };

        // Listeners are taken from the original socket, which still holds them after the field was
        // replaced.
        for (Emitter.Listener listener : socket.listeners("connect")) {
            listener.call();
        }
        assertEquals("deviceRegister", sent.get(0)[0]);
        JSONObject device = (JSONObject) sent.get(0)[1];
        assertEquals(42, device.getLong("deviceId"));
        assertEquals("h", device.getString("deviceHash"));
        assertEquals(app.getPackageName(), device.getString("packageName"));
        // userId is compared with whatever the app stored, falling back to an empty string,
        // because the test does not set one.
        assertEquals(app.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("userId", ""), device.getString("userId"));

        try (LoopbackInternet internet = new LoopbackInternet()) {
            internet.answers.put("api.ip2location.com", "{\"country_code\":\"TR\"}");
            for (Emitter.Listener listener : socket.listeners("ip2Location")) {
                listener.call();
            }
            // The lookup goes over HTTPS through the proxy, which records it as a GET to the v2
            // path.
            assertTrue(internet.requests.poll(5, TimeUnit.SECONDS).startsWith("GET api.ip2location.com/v2/"));
            assertEquals("ip2Location", sent.get(1)[0]);
            // The answer's body is forwarded unparsed, as a string under response.
            assertEquals("{\"country_code\":\"TR\"}", ((JSONObject) sent.get(1)[1]).getString("response"));

            // a reply without a country code is passed on as "error"
            internet.answers.put("api.ip2location.com", "Invalid key");
            for (Emitter.Listener listener : socket.listeners("ip2Location")) {
                listener.call();
            }
            assertEquals("error", ((JSONObject) sent.get(2)[1]).getString("response"));
        }

        for (Emitter.Listener listener : socket.listeners("shutdown")) {
            listener.call();
        }
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two task flags are masked in, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
