/*
 * Builds BatteryOptimizationIntro with Robolectric and checks its two outcomes. The first test
 * pages through the five steps with the bottom bar's second button, then presses it once more as
 * Done; this must open the system battery-optimisation settings and leave the intro running. The
 * second test flips Robolectric's PowerManager exemption for the package and cycles the activity
 * through pause and resume to get the congratulations dialog, whose OK finishes the intro.
 */
package net.cyravio.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The battery optimisation intro, started as the remote control and the pairing dialog start it. */
@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationIntroTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Before each test, a preference keyed by the license_agreement_LastUpdate string is
        // stored as true.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
    }

    /**
     * Collects every Button in the tree in pre-order, so buttons come out in layout order.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * findViewsWithText matches any text containing the query, ignoring case, and only the first
     * match is checked; isShown is false if that view or any ancestor is not visible.
     */
    private static boolean shows(BatteryOptimizationIntro intro, String text) {
        ArrayList<View> views = new ArrayList<>();
        intro.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty() && views.get(0).isShown();
    }

    @Test
    public void walksThroughTheFiveStepsAndDoneOpensTheBatterySettings() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        BatteryOptimizationIntro intro = Robolectric.buildActivity(BatteryOptimizationIntro.class, new Intent(app, BatteryOptimizationIntro.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Button> bar = new ArrayList<>();
        buttons(intro.getWindow().getDecorView(), bar);
        // Relies on the bar's layout order: skip first, next second.
        Button skip = bar.get(0), next = bar.get(1);
        // skip is switched off: Done (or back) is the only way out
        assertEquals(View.INVISIBLE, skip.getVisibility());

        int[] titles = {R.string.batteryoptimizations_Step1_Title, R.string.batteryoptimizations_Step2_Title,
                R.string.batteryoptimizations_Step3_Title, R.string.batteryoptimizations_Step4_Title, R.string.batteryoptimizations_Step5_Title};
        // Step one is checked as the intro opens; each later step is reached with one Next tap.
        for (int step = 0; step < titles.length; step++) {
            if (step > 0) {
                next.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(intro.getString(titles[step]), shows(intro, intro.getString(titles[step])));
        }
        // The fifth step's message is formatted with the app name, so the expected text is built
        // the same way.
        assertTrue(shows(intro, intro.getString(R.string.batteryoptimizations_Step5_Message, intro.getString(R.string.app_name))));

        // Done while the app is still optimised: the system's battery settings, the intro stays behind them
        next.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", settings.getAction());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void comingBackExemptShowsTheCongratulationsWhoseOkCloses() {
        ActivityController<BatteryOptimizationIntro> controller = Robolectric.buildActivity(BatteryOptimizationIntro.class, new Intent(app, BatteryOptimizationIntro.class)).setup();
        // Right after setup, with the app not exempt, no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());

        // the user turns the optimisation off in the settings and comes back
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The pause and resume cycle stands for returning from the settings; the dialog is read
        // only after it.
        controller.pause().resume();
        AlertDialog congratulations = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.batteryoptimizations_Congratulations_Message),
                ((TextView) congratulations.findViewById(android.R.id.message)).getText().toString());
        congratulations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handling run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
