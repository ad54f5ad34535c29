package net.cyravio.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent next(Application app, long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void splashThenLicenceThenServerList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent startup = next(app, 4000);
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());

        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        // nothing goes on behind the agreement
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.preferences.getBoolean(activity.getString(R.string.license_agreement_LastUpdate), false));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(StartupActivity.class, restart).setup();
        Intent servers = next(app, 10000);
        assertNotNull(servers);
        assertEquals(ServerListActivity.class.getName(), servers.getComponent().getClassName());
        assertFalse(servers.hasExtra("playlistUrl"));
    }
}
