/*
 * Opens MainActivity on a list file written to a temporary folder, taps the first item and builds
 * the PlayerActivity that the tap starts. The tests then check channel up, the favourite toggle,
 * an interstitial that is due without a unit id, and giving up on an item that keeps failing. open
 * is the shared setup: its three items point at files that never exist, and the last test relies
 * on that to get its error. MainActivity keeps state in statics, so tearDown destroys both
 * activities and resets those statics for the next test.
 */
package net.cyravio.free.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Player;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The browse screen opens a tapped item in PlayerActivity; channel up and the favourite button there. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<PlayerActivity> player;

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        main.pause().stop().destroy();
        MainActivity.dataStore = null; // statics outlive the activity; the next test is a new start of the program
        MainActivity.refreshPending = false;
        MainActivity.adsInitialized.set(false);
        MainActivity.nextAdTime = 0;
    }

    /**
     * idleFor moves Robolectric's clock 100 ms each round, so delayed main-thread posts come due;
     * after 10 seconds of real time the assertion fails with the given message.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Builds one list entry as JSON where only the id, name and URL vary; every item uses
     * mainPlayer with empty headers and user agent.
     */
    private static String item(String id, String name, String url) {
        return "{\"categoryId\":\"c1\",\"categoryName\":\"News\",\"mediaId\":\"" + id + "\",\"mediaName\":\"" + name + "\","
                + "\"mediaDescription\":\"\",\"mediaLogo\":\"\",\"mediaUrl\":\"" + url + "\",\"mediaType\":\"\","
                + "\"playerType\":\"mainPlayer\",\"playerControl\":\"true\",\"openType\":\"direct\",\"patternText\":\"\","
                + "\"staticText\":\"\",\"linkIndex\":\"\",\"headers\":\"\",\"userAgent\":\"\"}";
    }

    /**
     * Returns the URI of the media item the ExoPlayer currently holds.
     */
    private static String playing(PlayerActivity activity) {
        return activity.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Loads a list of three items from a file into the browse screen, taps the first and opens the player it starts. */
    private PlayerActivity open() throws Exception {
        // No a.mp4, b.mp4 or c.mp4 is ever written to this folder.
        File dir = Files.createTempDirectory("media").toFile();
        File list = new File(dir, "list.json");
        Files.write(list.toPath(), ("{\"mediaList\":[" + item("a", "First", dir + "/a.mp4") + "," + item("b", "Second", dir + "/b.mp4") + ","
                + item("c", "Third", dir + "/c.mp4") + "]}").getBytes(StandardCharsets.UTF_8));
        // mediaServerUrl is set to the list file's local path, which the browse screen loads.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.license_agreement_LastUpdate), true)
                .putString("mediaServerUrl", list.getPath()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity browse = main.get();
        await("list loaded", () -> browse.mediaAdapter.getItemCount() == 3);
        // The RecyclerView is measured and laid out by hand so that the first row exists as a
        // child to click.
        browse.mediaRecyclerView.measure(480, 800);
        browse.mediaRecyclerView.layout(0, 0, 480, 800);
        browse.mediaRecyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The tap must start PlayerActivity, and that intent is then used to build the player.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = player.get();
        // The player's own channel list must also hold all three items before the first is checked
        // as playing.
        await("channel list filled", () -> activity.mediaAdapter.items.size() == 3);
        assertEquals(dir + "/a.mp4", playing(activity));
        return activity;
    }

    @Test
    public void playsTheTappedItemChannelUpPlaysTheNextAndTheHeartTogglesAFavourite() throws Exception {
        PlayerActivity activity = open();
        activity.findViewById(R.id.channelUpButton).performClick();
        // The footer shows an index and a name; for the second item the index shown is 1.
        assertEquals("1 - Second", activity.footerName.getText().toString());
        // After 1500 ms of looper time, the footer must be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.footerLayout.getVisibility());
        assertTrue(playing(activity).endsWith("/b.mp4"));
        assertEquals("Second", activity.infoTitle.getText().toString());

        // The heart adds b to MainActivity.favoriteIds and stores the favourites as a JSON array
        // under favorites- plus serverKey; a second click removes b and leaves [] stored.
        activity.favoriteButton.performClick();
        assertTrue(MainActivity.favoriteIds.contains("b"));
        assertEquals("[\"b\"]", activity.prefs.getString("favorites-" + activity.serverKey, null));
        activity.favoriteButton.performClick();
        assertFalse(MainActivity.favoriteIds.contains("b"));
        assertEquals("[]", activity.prefs.getString("favorites-" + activity.serverKey, null));
    }

    @Test
    public void anInterstitialDueWithoutAUnitIdLetsTheNextChannelPlay() throws Exception {
        PlayerActivity activity = open();
        // the start-up request turned interstitials on without a unit id, and the ads SDK has started
        activity.interstitialEnabled = true;
        MainActivity.adsInitialized.set(true);
        // With interstitials on and no unit id, channel up must still switch to b.
        activity.findViewById(R.id.channelUpButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(playing(activity).endsWith("/b.mp4"));
    }

    @Test
    public void anItemThatFailsThreeTimesInARowIsGivenUpWithAMessage() throws Exception {
        PlayerActivity activity = open(); // its file is missing
        // a.mp4 does not exist, so playback fails until the activity shows the player_Error toast.
        await("error shown", () -> activity.getString(R.string.player_Error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState()); // no further retry
    }
}
