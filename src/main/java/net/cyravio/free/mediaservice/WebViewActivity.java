/*
 * Shows a URL in a full-screen WebView and sends along the user agent and JSON-encoded headers
 * from the starting intent. onCreate applies the theme and window flags from the DB preferences,
 * then clears the WebView's cache, form data and history. It sets up cookies, caching and
 * JavaScript and loads the URL once with the parsed headers. The WebViewClient stops the
 * swipe-refresh spinner when a page finishes, and onPause and onResume pause and resume the
 * WebView together with its timers.
 */
package net.cyravio.free.mediaservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.MultiListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Iterator;

import net.cyravio.free.R;

import org.json.JSONObject;

import browser.WebViewBackKeyListener;

import app.proxy.AppUtils;

public class WebViewActivity extends Activity {

    public SwipeRefreshLayout swipeRefreshLayout = null;
    public WebView webView = null;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences sp = getSharedPreferences("DB", MODE_PRIVATE);
        // The theme must be set before setContentView so the inflated views use it.
        if (sp.getBoolean("useDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.agsuh);
        // FLAG_FORCE_NOT_FULLSCREEN is cleared so it cannot override FLAG_FULLSCREEN.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (sp.getBoolean("playerSensorLandscape", false)) {
            // Either landscape side, following the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        Intent intent = getIntent();
        String mediaUrl = intent.getStringExtra("mediaUrl");
        String headers = intent.getStringExtra("headers");
        String userAgent = intent.getStringExtra("userAgent");
        this.webView = findViewById(R.id.webView);
        this.webView.clearCache(true);
        this.webView.clearFormData();
        this.webView.clearHistory();
        // Exceptions from cookie setup are swallowed so the page still loads.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        } catch (Exception ignored) {
        }
        // Together with clearCache above, every page is fetched fresh.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // An absent or empty user agent keeps the WebView default.
        if (userAgent != null && !userAgent.isEmpty()) {
            this.webView.getSettings().setUserAgentString(userAgent);
        }
        this.webView.setScrollbarFadingEnabled(false);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setOnKeyListener(new WebViewBackKeyListener(this));
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // swipeRefreshLayout is assigned after this client is set, but before loadUrl, so
                // it already exists when a page finishes.
                WebViewActivity.this.swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // When AppUtils.isNetworkAvailable returns false, this returns true, which cancels
                // the navigation and keeps the current page; otherwise the WebView follows the
                // link itself.
                return !AppUtils.isNetworkAvailable(WebViewActivity.this);
            }
        });
        this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(new MultiListener(this, 17));
        // Extra request headers arrive as a JSON object
        HashMap<String, String> hashHeaders = new HashMap<>();
        if (headers != null && !headers.isEmpty()) {
            try {
                // For example, {"X-Token":"a","Retry":3} yields X-Token=a and Retry=3, with every
                // value turned into a string; invalid JSON throws here, leaving the map empty, so
                // the URL loads without extra headers.
                JSONObject jsonObject = new JSONObject(headers);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    hashHeaders.put(key, jsonObject.get(key).toString());
                }
            } catch (Exception ignored) {
            }
        }
        // With no URL, the WebView stays blank.
        if (mediaUrl != null) {
            this.webView.loadUrl(mediaUrl, hashHeaders);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.webView.onPause();
        // pauseTimers acts on all WebViews in the process, so it is paired with resumeTimers in
        // onResume.
        this.webView.pauseTimers();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.webView.onResume();
        this.webView.resumeTimers();
    }
}
