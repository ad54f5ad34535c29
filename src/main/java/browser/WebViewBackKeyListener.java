package browser;

import android.view.KeyEvent;
import android.view.View;

import net.cyravio.free.mediaservice.WebViewActivity;

/** WebViewActivity's Back key: goes back in the page history, or closes the screen at its start. */
public final class WebViewBackKeyListener implements View.OnKeyListener {
    public final WebViewActivity activity;

    public WebViewBackKeyListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down of Back is handled; false lets every other key, and Back's key-up,
        // reach the view's normal handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
        return true;
    }
}
