package net.cyravio.free.mediaservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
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
        SharedPreferences sp = getSharedPreferences("DB", 0);
        if (sp.getBoolean("useDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.agsuh);
        // 128 keeps the screen on and 1024 hides the status bar with fullscreen. 2048 is the
        // opposing force-not-fullscreen flag, cleared so it cannot override that.
        getWindow().addFlags(128);
        getWindow().addFlags(1024);
        getWindow().clearFlags(2048);
        if (sp.getBoolean("playerSensorLandscape", false)) {
            // 6 is SENSOR_LANDSCAPE: either landscape side, following the sensor.
            setRequestedOrientation(6);
        }
        Intent intent = getIntent();
        String mediaUrl = intent.getStringExtra("mediaUrl");
        String headers = intent.getStringExtra("headers");
        String userAgent = intent.getStringExtra("userAgent");
        WebView webView = findViewById(R.id.webView);
        this.webView = webView;
        webView.clearCache(true);
        this.webView.clearFormData();
        this.webView.clearHistory();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        } catch (Exception ignored) {
        }
        // 2 is LOAD_NO_CACHE. Together with clearCache above, every page is fetched fresh.
        this.webView.getSettings().setCacheMode(2);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        if (userAgent != null && !userAgent.isEmpty()) {
            this.webView.getSettings().setUserAgentString(userAgent);
        }
        this.webView.setScrollbarFadingEnabled(false);
        // 33554432 is SCROLLBARS_OUTSIDE_OVERLAY.
        this.webView.setScrollBarStyle(33554432);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setOnKeyListener(new WebViewBackKeyListener(this));
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                WebViewActivity.this.swipeRefreshLayout.setRefreshing(false);
            }

            // Returning true cancels navigation, so links are followed only while the network is
            // connected. When offline, a click does nothing.
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                return !AppUtils.isNetworkAvailable(WebViewActivity.this);
            }
        });
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout = swipeRefreshLayout;
        swipeRefreshLayout.setOnRefreshListener(new MultiListener(this, 17));
        // Extra request headers arrive as a JSON object
        HashMap<String, String> hashHeaders = new HashMap<>();
        // Malformed JSON is ignored and the page loads with no extra headers. Non-string values
        // are sent as their toString form.
        if (headers != null && !headers.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(headers);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    hashHeaders.put(key, jsonObject.get(key).toString());
                }
            } catch (Exception ignored) {
            }
        }
        if (mediaUrl != null) {
            this.webView.loadUrl(mediaUrl, hashHeaders);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.webView.onPause();
        this.webView.pauseTimers();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.webView.onResume();
        this.webView.resumeTimers();
    }
}
