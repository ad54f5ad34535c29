/*
 * Opens SettingsActivity the way the main screen does and checks what its switches change.
 * openSettings builds MainActivity, clicks the Settings navigation item and builds
 * SettingsActivity from the intent that click started. toggleAndRestart clicks a switch and builds
 * MainActivity from the restart intent it produced, so the result shows the new preference in
 * effect. Each test starts from a missing local playlist so the main screen opens with zero items.
 */
package net.cyravio.free.ui;

import static net.cyravio.free.ui.MainScreen.await;
import static net.cyravio.free.ui.MainScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.sun.net.httpserver.HttpServer;

import net.cyravio.free.R;
import net.cyravio.free.aacrk.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The settings screen, opened from the main screen, and what its switches change there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void chooseAServer() {
        // A path that does not exist, so open(0) can finish as soon as the empty list loads.
        MainScreen.choose("/nonexistent.m3u");
    }

    private SettingsFragment openSettings() throws InterruptedException {
        MainActivity main = open(0);
        main.findViewById(R.id.nav_Settings).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is found in android.R.id.content, the container it is expected to
        // occupy.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks a switch and starts the activity that the click started, as Android would. */
    private MainActivity toggleAndRestart(SettingsFragment settings, String key) {
        ((SwitchPreferenceCompat) settings.findPreference(key)).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Masks out other flags and requires both NEW_TASK and CLEAR_TASK, so the old task is
        // cleared on restart.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Building from the captured intent lets the new activity pick up the changed preference
        // during setup.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static int primaryColour(Activity activity) {
        TypedArray values = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Falls back to 0 when the theme has no colorPrimary. recycle returns the TypedArray to
        // its pool.
        int colour = values.getColor(0, 0);
        values.recycle();
        return colour;
    }

    @Test
    public void theDarkThemeSwitchRestartsTheMainScreenDark() throws Exception {
        SettingsFragment settings = openSettings();
        int black = app.getColor(R.color.colorBlack);
        // Before the switch the settings screen must not be black, so the later equality proves a
        // change.
        assertFalse(primaryColour(settings.requireActivity()) == black);

        MainActivity main = toggleAndRestart(settings, "useDarkTheme");
        assertTrue(prefs.getBoolean("useDarkTheme", false));
        assertEquals(black, primaryColour(main));
        // A freshly opened settings screen must also use the dark theme, not only the restarted
        // main screen.
        assertEquals(black, primaryColour(openSettings().requireActivity()));
    }

    @Test
    public void theGridSwitchRestartsTheMainScreenAsAGrid() throws Exception {
        MainActivity main = toggleAndRestart(openSettings(), "useGridView");
        assertTrue(prefs.getBoolean("useGridView", false));
        // A grid of 3 spans, and the adapter switched to the grid item layout.
        assertEquals(3, ((GridLayoutManager) main.mediaRecyclerView.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.item_media_grid, main.mediaAdapter.itemLayout);
    }

    @Test
    public void aCustomUserAgentShowsWithItsSwitchAndIsSentForTheList() throws Exception {
        SettingsFragment settings = openSettings();
        EditTextPreference agent = settings.findPreference("defaultUserAgent");
        // The agent field stays hidden until its switch is turned on.
        assertFalse(agent.isVisible());
        ((SwitchPreferenceCompat) settings.findPreference("useCustomUserAgent")).performClick();
        assertTrue(agent.isVisible());
        agent.setText("Custom/1");

        // Each request's User-Agent is queued, and the handler replies 404 with no body (length
        // -1). Capacity 4 bounds how many requests it can record.
        BlockingQueue<String> agents = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // Overrides the URL from setup so the list request goes to the local server.
            MainScreen.choose("http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u");
            open(0);
            await(() -> !agents.isEmpty());
            // peek checks the first request's agent, which must be the custom value just set.
            assertEquals("Custom/1", agents.peek());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void autoStopAsksForThePhoneStateAndHidesOnceItIsGranted() throws Exception {
        SettingsFragment settings = openSettings();
        SwitchPreferenceCompat autoStop = settings.findPreference("autoStop");
        assertTrue(autoStop.isVisible());
        autoStop.performClick();
        // Turning on autoStop requests READ_PHONE_STATE from the settings activity.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(settings.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, a reopened settings screen hides the switch while the
        // preference stays true.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingsFragment again = openSettings();
        assertFalse(((SwitchPreferenceCompat) again.findPreference("autoStop")).isVisible());
        assertTrue(prefs.getBoolean("autoStop", false));
    }
}
