/*
 * Tests the app's start-up path under Robolectric by following which activity each screen starts.
 * In the first test, the splash screen hands over to StartupActivity, which shows a licence dialog
 * and starts nothing until it is accepted. Accepting stores a flag in the preferences and restarts
 * StartupActivity, which then opens ServerListActivity with no playlist. The second test sets that
 * flag beforehand and checks that a VIEW intent holding a document URI from either of two
 * providers reaches ServerListActivity with the file's path as "playlistUrl".
 */
package net.cyravio.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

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

    /**
     * Polls for the next started activity, since the next screen does not start at once; returns
     * its intent, or null when none came. For millis 4000 it tries 41 times (waited 0 to 4000), so
     * it covers about 4.1 s of looper time.
     */
    private Intent next(Application app, long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 100) {
            // idleFor moves the looper's fake clock forward, so work that was posted with a delay
            // runs without any real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // A real pause gives threads outside the looper time to post their results before the
            // next try.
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

        // The activity is built from the intent that the splash screen sent, so it gets any extras
        // passed along.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        // nothing goes on behind the agreement
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so they have to run before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false makes the assertion fail when nothing was stored under the key.
        assertTrue(activity.preferences.getBoolean(activity.getString(R.string.license_agreement_LastUpdate), false));
        // The restart is read at once with no polling, because it follows directly from the click
        // that just ran.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(StartupActivity.class, restart).setup();
        Intent servers = next(app, 10000);
        assertNotNull(servers);
        assertEquals(ServerListActivity.class.getName(), servers.getComponent().getClassName());
        // A start without data must not pass a playlist on.
        assertFalse(servers.hasExtra("playlistUrl"));
    }

    @Test
    public void aPlaylistPickedInTheDocumentPickerOpensByItsPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is already set when StartupActivity is built
        // and the start goes on without the licence.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        String storage = Environment.getExternalStorageDirectory().getPath();
        // Each row holds the authority, the document id and the expected file path. A "primary:"
        // id is relative to external storage, while a "raw:" id carries the full path itself.
        String[][] picks = {{"com.android.externalstorage.documents", "primary:Movies/list.m3u", storage + "/Movies/list.m3u"},
                {"com.android.providers.downloads.documents", "raw:" + storage + "/Download/list.m3u", storage + "/Download/list.m3u"}};
        for (String[] pick : picks) {
            // the provider that the picker's URI names
            ProviderInfo provider = new ProviderInfo();
            provider.authority = pick[0];
            provider.packageName = pick[0];
            provider.name = pick[0] + ".Provider";
            shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
            // The PROVIDER_INTERFACE filter marks the authority as a documents provider, which
            // DocumentsContract.isDocumentUri checks for.
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(pick[0], provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

            Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(pick[0], pick[1]))).setup();
            Intent servers = next(app, 10000);
            assertEquals(ServerListActivity.class.getName(), servers.getComponent().getClassName());
            assertEquals(pick[2], servers.getStringExtra("playlistUrl"));
        }
    }
}
