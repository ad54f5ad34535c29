/*
 * Shows no layout of its own; after 3000 ms on the main thread, it runs ScreenTask with this
 * activity and 17.
 */
package net.cyravio.free.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.constraintlayout.helper.widget.ScreenTask;

public class SplashActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Splash Screen
        new Handler(Looper.getMainLooper()).postDelayed(new ScreenTask(this, 17), 3000L);
    }
}
