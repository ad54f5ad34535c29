package player;

import android.util.Log;

import proxy.RatingDialog;

/**
 * Logs the rating chosen in the rating dialog.
 */
public final class RatingLogListener implements RatingDialog.FeedbackListener {
    @Override
    public void onRatingSelected(float rating, boolean thresholdCleared) {
        Log.i("export", "rating: " + rating + ", threshold cleared: " + thresholdCleared);
    }
}
