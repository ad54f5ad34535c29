/*
 * Shared helpers for Robolectric tests of MainActivity. choose writes the licence flag and a
 * server URL into the "DB" preferences before open builds the activity and polls until its adapter
 * holds the expected count. row and names force a fixed layout on the activity's RecyclerView so
 * that view holders exist and their media names can be read. await is also imported by other tests
 * as their polling helper.
 */
package net.cyravio.free.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.cyravio.free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts MainActivity on a chosen server past the licence, and reads its list. */
public final class MainScreen {
    private MainScreen() {
    }

    /**
     * Polls at most 50 rounds. Each round advances the main looper's clock by 100 ms and sleeps 50
     * ms of real time so background threads can progress, which bounds the wait at about 5 s of
     * looper time. The final assertTrue fails the test if the condition never held.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Accepts the licence as DialogClickListener does and stores the server as ServerListActivity does. */
    public static void choose(String mediaServerUrl) {
        Context app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so both values are on disk before a later open builds the
        // activity.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.license_agreement_LastUpdate), true)
                .putString("mediaServerUrl", mediaServerUrl).commit();
    }

    /** Starts MainActivity and waits until its list shows the given number of items. */
    public static MainActivity open(int items) throws InterruptedException {
        // setup() drives the activity through create, start and resume before the adapter count is
        // polled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.mediaAdapter.getItemCount() == items);
        return activity;
    }

    /**
     * Under Robolectric nothing lays the list out, so it is measured and laid out at an exact
     * 480×800 first; without this findViewHolderForAdapterPosition returns null. A position whose
     * row falls outside those 800 px still has no holder, and the itemView access throws.
     */
    public static View row(MainActivity activity, int position) {
        RecyclerView list = activity.mediaRecyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins every row's mediaName text with commas, e.g. two rows "A" and "B" give "A,B", and an
     * empty list gives "".
     */
    public static String names(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < activity.mediaAdapter.getItemCount(); i++) {
            names.append(i > 0 ? "," : "").append(((TextView) row(activity, i).findViewById(R.id.mediaName)).getText());
        }
        return names.toString();
    }
}
