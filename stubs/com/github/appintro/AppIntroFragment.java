// Stand-in for AppIntro 6's com.github.appintro.AppIntroFragment: a slide, built in code, that shows
// a title, an image and a description on a background colour, the colours given as resources.
package com.github.appintro;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Unlike AppIntro 6's slide, which inflates the library's own layout and also takes typeface
 * options, this stub lays the slide out in code, with fixed text sizes and padding, and takes only
 * these six arguments.
 */
public final class AppIntroFragment extends Fragment {

    public static AppIntroFragment createInstance(String title, String description, int imageDrawable, int backgroundColorRes, int titleColorRes, int descriptionColorRes) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageDrawable", imageDrawable);
        args.putInt("backgroundColorRes", backgroundColorRes);
        args.putInt("titleColorRes", titleColorRes);
        args.putInt("descriptionColorRes", descriptionColorRes);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(args.getString("title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(context, args.getInt("titleColorRes")));
        layout.addView(title);

        ImageView image = new ImageView(context);
        image.setImageResource(args.getInt("imageDrawable"));
        image.setAdjustViewBounds(true);
        image.setPadding(0, padding, 0, padding);
        layout.addView(image);

        TextView description = new TextView(context);
        description.setText(args.getString("description"));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setGravity(Gravity.CENTER);
        description.setTextColor(ContextCompat.getColor(context, args.getInt("descriptionColorRes")));
        layout.addView(description);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(ContextCompat.getColor(context, args.getInt("backgroundColorRes")));
        scrollView.addView(layout);
        return scrollView;
    }
}
