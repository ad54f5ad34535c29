/*
 * Drives MainActivity under Robolectric after writing the ad and rating settings straight into
 * SharedPreferences, then checks what the user ends up seeing or starting. The two ad tests set
 * MainActivity's static ad fields, tap the only row and check that PlayerActivity is still started
 * when no ad can be shown. The rating test feeds a low star count to the dialog's listener and
 * reads the feedback post that LoopbackInternet records. Main-looper tasks run only when a test
 * idles the looper, so each action is followed by an idle before its effects are asserted.
 */
package net.cyravio.free.ui;

import static net.cyravio.free.ui.MainScreen.open;
import static net.cyravio.free.ui.MainScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import net.cyravio.free.R;
import net.cyravio.free.mediaservice.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Ads and consent reach their no-ad paths without holding up playback; the rating dialog's feedback. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {
    /**
     * The test's Robolectric application, used for its preferences, strings and the record of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first, pre-order search of a view tree: the root itself is tested first, then each
     * child subtree in index order, and the first match wins; returns null when nothing in the
     * tree matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        // The instanceof check sits in the loop condition, so a leaf view runs no iterations and
        // is never cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes a one-entry M3U list to a new temp file and makes it the chosen list, so the screen
     * opens with a single row to tap; the tests only check which activity a tap starts, not
     * whether the film's address answers.
     */
    private static void chooseAListOfOneFilm() throws Exception {
        File list = File.createTempFile("list", ".m3u");
        Files.write(list.toPath(), "#EXTM3U\n#EXTINF:-1,Film\nhttp://127.0.0.1:1/film.mp4\n".getBytes(StandardCharsets.UTF_8));
        MainScreen.choose(list.getAbsolutePath());
    }

    @Test
    public void withoutAnAdTheBannerStaysHiddenAndTheTappedItemStillPlays() throws Exception {
        chooseAListOfOneFilm();
        // the start-up request turned both kinds of ads on, as androidx.core.content.res.MainThreadTask stores them
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putBoolean("adMobBannerAdStatus", true)
                .putString("adMobBannerAdUnitId", "banner").putBoolean("adMobInterstitialAdStatus", true)
                .putString("adMobInterstitialAdUnitId", "interstitial").commit();
        // a fresh process: the ads SDK is not started and no interstitial has run yet
        MainActivity.adsInitialized.set(false);
        // With zero, the first tap counts as due for an interstitial, and that is what brings up
        // the wait dialog checked below.
        MainActivity.nextAdTime = 0;

        // In every test here the argument matches the number of rows the chosen list holds: one
        // film, or none for a missing file.
        MainActivity activity = open(1);
        // consent was settled, so the SDK started and a banner was asked for, which failed
        assertTrue(MainActivity.adsInitialized.get());
        AdView banner = activity.bannerAdView;
        // The banner lives inside the adMobView container, and it is the container that is hidden
        // once the load fails.
        assertSame(activity.findViewById(R.id.adMobView), banner.getParent());
        assertEquals(View.GONE, activity.findViewById(R.id.adMobView).getVisibility());

        row(activity, 0).performClick();
        // Runs the tasks the tap posted to the main looper, so the interstitial attempt, its wait
        // dialog and the start of the player all finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // the wait for the interstitial came and went
        Dialog wait = ShadowDialog.getLatestDialog();
        String loading = app.getString(R.string.admob_loading);
        // The latest dialog is identified as the wait dialog by finding a TextView with the
        // admob_loading text anywhere in its window.
        assertNotNull(find(wait.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(loading)));
        assertFalse(wait.isShowing());
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the next plays of the period go without an ad
        row(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object as before means the second tap created no new wait dialog.
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // five minutes after the failure the banner is asked for again, in a new view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(activity.bannerAdView);
        // A different AdView instance shows that the retry built a fresh view instead of reloading
        // the old one.
        assertNotSame(banner, activity.bannerAdView);
    }

    @Test
    public void anInterstitialWithoutAUnitIdLetsTheTappedItemPlay() throws Exception {
        chooseAListOfOneFilm();
        // The interstitial is switched on but has an empty unit id; the banner settings are left
        // unset in this test.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putBoolean("adMobInterstitialAdStatus", true)
                .putString("adMobInterstitialAdUnitId", "").commit();
        MainActivity.nextAdTime = 0;

        MainActivity activity = open(1);
        assertTrue(MainActivity.adsInitialized.get());
        row(activity, 0).performClick();
        // No dialog is inspected here: the only check is that the player is started once the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLowRatingLeadsToTheFeedbackFormWhoseTextIsPosted() throws Exception {
        // A list path that does not exist, so the screen opens with no rows and the rating dialog
        // is the only thing under test.
        MainScreen.choose("/nonexistent.m3u");
        // fourteen earlier sessions: the dialog shows on the fifteenth
        app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putInt("sessions", 14).commit();
        // The proxy answers only apps.localhost, with plain "ok"; the feedback request is recorded
        // as method, host and path plus a body line.
        try (LoopbackInternet internet = new LoopbackInternet()) {
            internet.answers.put("apps.localhost", "ok");
            open(0);
            AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
            RatingBar bar = (RatingBar) find(rating.getWindow().getDecorView(), v -> v instanceof RatingBar);
            // what the bar reports when the user touches its second star
            bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2, true);
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(rating, form);
            ((EditText) find(form.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Too many ads");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The post travels off the main thread through LoopbackInternet, so this waits up to
            // five seconds for it to be recorded.
            String post = internet.requests.poll(5, TimeUnit.SECONDS);
            // The recorded line holds the method, host and path, with the package name and version
            // inside the path, followed by the form-encoded body.
            assertTrue(post, post.startsWith("POST apps.localhost/" + app.getPackageName() + "/6.0.0/feedback.php\n"));
            // Form encoding turns the spaces in the typed text into plus signs.
            assertTrue(post, post.contains("message=Too+many+ads"));
            // The email field carries a fixed marker rather than an address the user typed.
            assertTrue(post, post.contains("email=RateMe+Form"));
        }
    }
}
