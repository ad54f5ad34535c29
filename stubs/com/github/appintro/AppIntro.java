// Stand-in for AppIntro 6's com.github.appintro.AppIntro: a plain intro activity, built in code, that
// shows one added slide at a time above a bar with a Skip and a Next button; Next on the last slide
// reads Done and calls onDonePressed, Skip calls onSkipPressed, each with the slide shown.
package com.github.appintro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AppIntro 6, which pages its slides in a swipeable pager with a progress indicator, this
 * stub shows one slide fragment at a time in a plain container, so the slide changes only through
 * the Next button and there is no indicator.
 */
public abstract class AppIntro extends AppCompatActivity {
    // A fixed id, so that a recreated activity finds the container its restored slide belongs to.
    private static final int CONTAINER_ID = android.R.id.tabcontent;

    private final List<Fragment> slides = new ArrayList<>();
    private int currentSlide;
    private LinearLayout bar;
    private View separator;
    private Button skipButton;
    private Button nextButton;
    private boolean vibrate;
    private long vibrateDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) currentSlide = savedInstanceState.getInt("currentSlide");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(getResources().getDisplayMetrics().density))));
        bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> {
            vibrate();
            onSkipPressed(slides.get(currentSlide));
        });
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> {
            vibrate();
            if (currentSlide < slides.size() - 1) {
                currentSlide++;
                showSlide();
            } else {
                onDonePressed(slides.get(currentSlide));
            }
        });
        bar.addView(nextButton);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    // The subclass adds its slides in onCreate, so the first one is shown after that.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) showSlide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentSlide", currentSlide);
    }

    private void showSlide() {
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(currentSlide)).commit();
        nextButton.setText(currentSlide < slides.size() - 1 ? "Next" : "Done");
    }

    private void vibrate() {
        if (vibrate) ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateDuration);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateDuration(long duration) {
        vibrateDuration = duration;
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
