package androidx.media3.exoplayer.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.drm.FeedbackPostTask;

import proxy.RatingDialog;

/**
 * Listener whose kind picks what it does with preferences and context.
 */
public final class RatingFeedbackListener implements RatingDialog.RatingListener {
    public final int kind;
    public final Object preferences;
    public final Object context;

    public RatingFeedbackListener(int kind, Object preferences, Object context) {
        this.kind = kind;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public final void onFormSubmitted(String feedback) {
        // Only kind 11 does anything. Any other kind drops the submitted text.
        switch (kind) {
            case 11:
                // The rating form's text is posted with the stored device details, off the UI
                // thread.
                new Thread(new FeedbackPostTask((SharedPreferences) preferences, (Context) context, feedback, 1)).start();
                break;
        }
    }
}
