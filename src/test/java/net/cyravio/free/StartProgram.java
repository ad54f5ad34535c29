/*
 * Launches activities one after another in Robolectric, alternating main-looper time with real
 * time so that delayed posts and background threads both make progress. The loop stops once ten
 * rounds in a row, counting the round that launched the last activity, start nothing new, which is
 * 5 s of looper time after that start. The last activity built is then the screen that is printed
 * and drawn. A dialog is drawn over a dim layer only if ShadowDialog's latest dialog is still
 * showing.
 */
package net.cyravio.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The program's start, not a test: `mvn -B -q test -Pstart` runs it. It starts the manifest's launcher
 * activity the way Android does, follows the activities it starts once the splash delay has passed,
 * prints the screen that comes up (activity, texts, open dialog) and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // each started activity runs until it has shown its screen; background work gets a few seconds
        for (int idle = 0; idle < 50 && (intent != null || idle < 10); idle++) {
            if (intent != null) {
                // The class comes from the intent's component name; asSubclass throws
                // ClassCastException if that class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start, resume and visible, as a
                // launch would.
                activity = Robolectric.buildActivity(type, intent).setup().get();
                // Resetting the count gives each new activity its own full set of rounds.
                idle = 0;
            }
            // Advancing the looper clock by 500 ms runs delayed tasks such as a splash timer. The
            // real sleep lets background threads finish, and idle() then runs whatever they
            // posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the queue and returns null when
            // nothing new was started.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Activity: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(screen, canvas, 480, 800, 0);
        if (dialog != null && dialog.isShowing()) {
            // A black fill at alpha 0x80 dims the screen before the dialog is drawn on top.
            canvas.drawColor(0x80000000);
            draw(dialog.getWindow().getDecorView(), canvas, 440, 700, 20);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    /**
     * The width is exact and the height is at most the given height. The vertical centring within
     * 800 applies only when offset is positive: a dialog measured 300 high is drawn at (20, 250),
     * since (800 - 300) / 2 = 250, while the screen, at offset 0, is drawn at (0, 0).
     */
    private static void draw(View view, Canvas canvas, int width, int height, int offset) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        int top = Math.max(0, (800 - view.getMeasuredHeight()) / 2) * (offset > 0 ? 1 : 0);
        canvas.save();
        canvas.translate(offset, top);
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children. Non-empty TextView
     * texts, which include Buttons, are printed depth-first in child order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
