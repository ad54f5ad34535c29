/*
 * Shows a web page for a media URL passed in the launching Intent, inside a full-screen WebView
 * wrapped in a pull-to-refresh layout. onCreate applies the saved theme and orientation
 * preferences, turns off caching, accepts cookies, applies an optional user agent and optional
 * JSON-encoded request headers, and loads the URL only when a network is available. The
 * WebViewClient closes the activity on a load error and blocks in-page navigation while offline.
 * Pull-to-refresh reloads the page, and the lifecycle methods pause, resume and destroy the
 * WebView along with the activity.
 */
package net.cyravio.free.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.util.AppUtils;

import player.listener.WebViewKeyListener;

import java.util.HashMap;

import net.cyravio.free.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayer extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	public WebView webView;
	public SwipeRefreshLayout refreshLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences are read before setContentView because a theme set with setTheme only
		// applies to views inflated after it.
		SharedPreferences sharedPref = getSharedPreferences("DB", Context.MODE_PRIVATE);
		// 启用深色模式
		if(sharedPref.getBoolean("UseDarkTheme", false)) {
			setTheme(R.style.BlackTheme);
		}
		setContentView(R.layout.activity_webplayer);
		AppUtils.configureWindow(true, getWindow());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Either the app-wide or the player-only preference forces sensor landscape, so both must
		// be false to leave orientation free.
		if(sharedPref.getBoolean("APP_SENSOR_LANDSCAPE", false) || sharedPref.getBoolean("PLAYER_SENSOR_LANDSCAPE", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		Intent intent = this.getIntent();
		// Headers, if present, is a JSON object string, and UserAgent is optional; an empty or
		// missing value keeps the WebView default.
		final String mediaUrl = intent.getStringExtra("MediaUrl");
		String headers = intent.getStringExtra("Headers");
		String userAgent = intent.getStringExtra("UserAgent");

		webView = findViewById(R.id.webBrowser);

		WebSettings webSettings = webView.getSettings();
		// Caching is disabled and the cache is cleared below, so each open fetches the page from
		// the network rather than from storage.
		webSettings.setAppCacheEnabled(false);//关掉缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setLoadWithOverviewMode(true);
		
		// Cookie setup sits in a try block, so if it fails the trace is printed and the page still
		// loads, just without this cookie setup.
		try {
			CookieSyncManager.createInstance(this);
			CookieManager.setAcceptFileSchemeCookies(true);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeExpiredCookie();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				cookieManager.setAcceptThirdPartyCookies(webView, true);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		if(userAgent != null && !userAgent.equals(""))
			webSettings.setUserAgentString(userAgent);

		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();

		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setOnKeyListener(new WebViewKeyListener(this));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Flushes the accepted cookies after each page finish, and stops the refresh
				// spinner for both the first load and every reload.
				CookieSyncManager.getInstance().sync();
				refreshLayout.setRefreshing(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any reported load error closes the player instead of leaving an error page on
				// screen.
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation, so links are only blocked while offline;
				// when online, false lets the WebView follow them itself.
				return !AppUtils.isNetworkAvailable(WebPlayer.this);
			}
		});

		// Each top-level key becomes a header, with its value converted by toString, so {"X-N":5}
		// sends "5". Malformed JSON clears any entries already added, and the page then loads
		// without extra headers.
		final HashMap<String, String> headerMap = new HashMap<>();
		if (headers != null && !headers.equals("")) {
			try {
				JSONObject jsObject = new JSONObject(headers);
				JSONArray keys = jsObject.names();
				for(int i = 0; i < jsObject.length(); ++i) {
					if (keys != null) headerMap.put(keys.getString(i), jsObject.get(keys.getString(i)).toString());
				}
			}catch(JSONException je){
				headerMap.clear();
			}
		}
		// With no network at start the activity closes without loading anything.
		if(AppUtils.isNetworkAvailable(this)) {
			if (headerMap.size() > 0)
				webView.loadUrl(mediaUrl, headerMap);
			else
				webView.loadUrl(mediaUrl);
		}else{
			finish();
		}

		// A swipe calls onRefresh, which reloads the page; onPageFinished then hides the spinner.
		refreshLayout = findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
	}
	
	@Override
    public void onDestroy() {  
        super.onDestroy();
        webView.destroy();
    }
  
    @Override
    public void onPause() {  
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, which is why
        // onResume must call resumeTimers.
        webView.pauseTimers();
    }

	@Override
	public void onRefresh() {
		webView.reload();
	}

    @Override
    public void onResume() {  
        super.onResume();
        webView.onResume();
        webView.resumeTimers();

    }
}
