// Stand-in for the rating-dialog library that the program calls as proxy.RatingDialog: a plain
// AlertDialog with the Builder's texts and colours and a RatingBar. It shows on every sessionCount-th
// show() until it has been answered or declined with "never"; a rating at or above the threshold
// opens storeUrl, a lower one opens the rating form, whose text goes to the ratingListener; the
// feedbackListener hears each rating chosen.
package proxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public final class RatingDialog {

    public interface RatingListener {
        void onFormSubmitted(String feedback);
    }

    public interface FeedbackListener {
        void onRatingSelected(float rating, boolean thresholdCleared);
    }

    public static final class Builder {
        public int sessionCount = 1;
        public float threshold = 1.0F;
        public String storeUrl;
        public String title;
        public String laterText;
        public String neverText;
        public String formTitle;
        public String submitText;
        public String cancelText;
        public String formHint;
        public int titleColor;
        public int laterTextColor;
        public int neverTextColor;
        public int ratingBarColor;
        public FeedbackListener feedbackListener;
        public RatingListener ratingListener;
    }

    public final Context context;
    public final Builder builder;
    public final SharedPreferences prefs;

    public RatingDialog(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
        this.prefs = context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    public void show() {
        if (prefs.getBoolean("answered", false)) {
            return;
        }
        int sessions = prefs.getInt("sessions", 0) + 1;
        if (sessions < builder.sessionCount) {
            prefs.edit().putInt("sessions", sessions).apply();
            return;
        }
        prefs.edit().putInt("sessions", 0).apply();

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        TextView titleView = new TextView(context);
        titleView.setText(builder.title);
        if (builder.titleColor != 0) titleView.setTextColor(ContextCompat.getColor(context, builder.titleColor));
        layout.addView(titleView);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1.0F);
        if (builder.ratingBarColor != 0) ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, builder.ratingBarColor)));
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(builder.laterText, null)
                .setNegativeButton(builder.neverText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        prefs.edit().putBoolean("answered", true).apply();
                    }
                })
                .create();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                boolean thresholdCleared = rating >= builder.threshold;
                prefs.edit().putBoolean("answered", true).apply();
                dialog.dismiss();
                if (builder.feedbackListener != null) {
                    builder.feedbackListener.onRatingSelected(rating, thresholdCleared);
                }
                if (thresholdCleared) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.storeUrl)));
                    } catch (Exception ignored) {
                    }
                } else {
                    showForm();
                }
            }
        });
        dialog.show();
        if (builder.laterTextColor != 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, builder.laterTextColor));
        if (builder.neverTextColor != 0) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, builder.neverTextColor));
    }

    public void showForm() {
        final EditText feedbackInput = new EditText(context);
        feedbackInput.setHint(builder.formHint);
        new AlertDialog.Builder(context)
                .setTitle(builder.formTitle)
                .setView(feedbackInput)
                .setPositiveButton(builder.submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String feedback = feedbackInput.getText().toString().trim();
                        if (!feedback.isEmpty() && builder.ratingListener != null) {
                            builder.ratingListener.onFormSubmitted(feedback);
                        }
                    }
                })
                .setNegativeButton(builder.cancelText, null)
                .show();
    }
}
