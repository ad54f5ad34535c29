package androidx.media3.exoplayer.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.exoplayer.drm.DrmErrorOrFeedbackTask;

import proxy.RatingDialog;

/**
 * Listener whose kind picks what it does with a and b.
 */
public final class i_2 implements RatingDialog.RatingListener {
    public final int kind;
    public final Object a;
    public final Object b;

    public i_2(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void onFormSubmitted(String feedback) {
        switch (kind) {
            case 11:
                // The rating form's text is posted with the stored device details, off the UI
                // thread.
                new Thread(new DrmErrorOrFeedbackTask((SharedPreferences) a, (Context) b, feedback, 1)).start();
                break;
        }
    }
}
