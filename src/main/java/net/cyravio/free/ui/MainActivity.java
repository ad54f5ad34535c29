/*
 * Hosts the app's main screen. It shows a list or grid of media entries from a shared channel
 * store, filtered by category, favorites or a search query. It also runs Connect SDK device
 * discovery, pairing and connection so that chosen media can be cast to a TV. Settings, favorites
 * and hidden categories are read from and written to one SharedPreferences file, keyed by a hash
 * of the media server address. Several lists and flags are static, so every instance of the
 * activity shares them. onCreate must run before anything else, because it builds the adapters,
 * dialogs and discovery manager that the other methods use, while the toolbar items only exist
 * after onCreateOptionsMenu.
 */
package net.cyravio.free.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.BackgroundTask;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.ads.PermissionCheck;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import consent.ConsentErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import player.RatingLogListener;

import net.cyravio.free.R;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.cast.FfmpegTranscodeService;
import net.cyravio.free.cast.LocalMediaService;
import net.cyravio.free.cast.ProxyService;
import net.cyravio.free.cast.PlaybackService;

import org.json.JSONArray;
import org.json.JSONException;

import app.callback.MainMenuClickListener;
import app.callback.PairingDialogListener;
import app.callback.PickerCancelListener;
import app.callback.MenuClickListener;
import app.callback.MainViewClickListener;
import app.callback.DisconnectEventListener;
import app.callback.DeviceInfoEventHandler;
import app.callback.StartActivityEventHandler;
import app.callback.ListItemLongClickListener;
import app.callback.ListItemClickListener;
import app.callback.ItemClickHandler;
import app.callback.PlayRequestHandler;
import app.callback.ListLoader;

import app.ui.list.CategoryToggleAdapter;
import app.ui.list.FavoritesAdapter;
import app.ui.list.MediaCategory;
import app.ui.list.MediaEntry;
import app.ui.list.ServerDragCallback;

import proxy.RatingDialog;
import app.proxy.AppUtils;
import app.proxy.MediaUtils;
import app.proxy.ChannelFilter;
import app.proxy.LocalStorage;
import app.proxy.CastHelper;
import app.proxy.LinkResolver;

import socket.ConnectTask;
import io.socket.client.Socket;
import io.socket.client.IO;

import task.SocketTask;

import io.socket.thread.EventThread;

/**
 * Also acts as the pull-to-refresh listener, so a swipe on swipeRefreshLayout calls onRefresh
 * here.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    // Local storage
    public LocalStorage dataLoader;
    /**
     * Opened as the private "DB" file in onCreate. It holds the server URL, ad settings, layout
     * and theme choices, auto-connect data and per-server favorites.
     */
    public SharedPreferences preferences;
    public AlertDialog devicePickerDialog;
    public androidx.appcompat.app.AlertDialog pairingInfoDialog;
    public androidx.appcompat.app.AlertDialog pairingCodeDialog;
    public androidx.appcompat.app.AlertDialog ffmpegDialog;
    public DiscoveryManager discoveryManager;
    public DevicePicker devicePicker;
    /**
     * Read from the "mediaServerUrl" preference. Its normalized form is hashed into serverKey.
     */
    public String mediaServerUrl;
    /**
     * Hash of the server address used as a suffix on per-server preference keys ("favorites-" and
     * "invisibleCategories-"). Each server address keeps its own favorites and hidden categories.
     */
    public String serverKey;
    /**
     * Set by the first back press on the unfiltered list. While it is true, the next back press
     * finishes the activity.
     */
    public boolean exitPending = false;
    public int adCounter = 0;
    /**
     * Loaded from preferences with defaults of 5 and 0, respectively.
     */
    public int adsPeriod;
    public int adsTimeout;
    public String adBannerUnitId;
    public boolean adsBannerEnabled = false;
    public String adInterstitialUnitId;
    public boolean adsInterstitialEnabled = false;
    public RelativeLayout categoryLayout;
    public ListView categoryListView = null;
    public String pageTitle;
    public boolean useDarkTheme = false;
    public MenuItem castMenuItem;
    public MenuItem favoriteMenuItem;
    public MenuItem searchMenuItem;
    public Handler uiHandler;
    public Runnable searchRunnable;
    public String searchQuery = "";
    public MediaEntry selectedMedia = null;
    public CategoryToggleAdapter categoryAdapter = null;
    public FavoritesAdapter mediaAdapter = null;
    /**
     * Static, so the list is shared by every instance of the activity. onCreate clears it, and
     * rebuildCategories refills it with an "all" entry followed by dataStore.sources.
     */
    public static final ArrayList categoryItems = new ArrayList();
    /**
     * Backing list handed to mediaAdapter.setItems. It is cleared and refilled on each filter
     * change, never edited in place.
     */
    public static final ArrayList mediaItems = new ArrayList();
    /**
     * Favorite ids loaded from JSON per server. The same list object is given to
     * mediaAdapter.favoriteIds, so changes are visible to the adapter without copying.
     */
    public static final ArrayList favoriteIds = new ArrayList();
    /**
     * Active filter: "" shows every allowed channel, "*" shows favorites, and any other value is a
     * group name passed to dataStore.channelsInGroup.
     */
    public static String currentFilter = "";
    /**
     * Hidden category names, persisted as JSON per server. The same object is installed as
     * categoryAdapter.hiddenCategories.
     */
    public static final ArrayList invisibleCategories = new ArrayList();
    /**
     * When set to true, the next onResume resets it and reloads the current list once.
     */
    public static boolean refreshPending = false;
    /**
     * showAllMedia, showFavorites, refreshMediaList and rebuildCategories all dereference this
     * store, so it has to be assigned before any of them runs.
     */
    public static ChannelFilter dataStore = null;
    public TextView statusTextView;
    public ConsentInformation consentInfo;
    /**
     * Static flag that makes MobileAds.initialize and the first banner load happen once per
     * process, even when the activity is recreated.
     */
    public static final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    public AdView bannerAdView;
    public RelativeLayout adContainer;
    /**
     * Single listener instance, so the same object can be removed from the connected device in
     * onDestroy.
     */
    public final DeviceListener deviceListener = new DeviceListener();
    public final DiscoveryListener discoveryListener = new DiscoveryListener();
    public static long nextAdTime = 0L;
    public Socket analyticsSocket = null;
    public RecyclerView mediaRecyclerView = null;
    /**
     * Column count in portrait grid mode. Landscape uses twice this value.
     */
    public int gridSpanCount = 3;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ImageButton categoryButton;
    public ImageButton recordButton;
    public ImageButton sleepModeButton;
    public ImageButton changeServerButton;
    public ImageButton accountInfoButton;
    public ImageButton settingsButton;


    /**
     * Builds the whole screen. It applies the theme, then shows the rating dialog, derives
     * serverKey, starts ads after consent and loads saved favorites and hidden categories. After
     * that it wires the adapters, discovery, dialogs and buttons, and finally opens the analytics
     * socket. Later methods depend on these fields being set here.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_SECURE stops the window from appearing in screenshots and screen recordings.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        useDarkTheme = preferences.getBoolean("useDarkTheme", false);
        // The theme has to be set before setContentView, or the inflated views keep the default
        // theme.
        if (useDarkTheme) setTheme(R.style.BlackTheme);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Rate dialog
        RatingDialog.Builder ratingBuilder = new RatingDialog.Builder();
        // Several builder fields are assigned twice, and each keeps its second value. The dialog
        // is therefore built with sessionCount 15, threshold 4.0 and the https store URL.
        ratingBuilder.sessionCount = 1;
        ratingBuilder.threshold = 1.0F;
        ratingBuilder.storeUrl = "market://details?id=" + getPackageName();
        ratingBuilder.title = getString(R.string.rating_dialog_experience);
        ratingBuilder.laterText = getString(R.string.rating_dialog_maybe_later);
        ratingBuilder.neverText = getString(R.string.rating_dialog_never);
        ratingBuilder.formTitle = getString(R.string.rating_dialog_feedback_title);
        ratingBuilder.submitText = getString(R.string.rating_dialog_submit);
        ratingBuilder.cancelText = getString(R.string.rating_dialog_cancel);
        ratingBuilder.formHint = getString(R.string.rating_dialog_suggestions);
        ratingBuilder.sessionCount = 15;
        ratingBuilder.threshold = 4.0F;
        ratingBuilder.title = getString(R.string.rating_dialog_experience);
        ratingBuilder.titleColor = R.color.colorBlack;
        ratingBuilder.laterText = getString(R.string.rating_dialog_maybe_later);
        ratingBuilder.neverText = getString(R.string.rating_dialog_never);
        ratingBuilder.laterTextColor = R.color.colorBlack;
        ratingBuilder.neverTextColor = R.color.grey_500;
        ratingBuilder.formTitle = getString(R.string.rating_dialog_feedback_title);
        ratingBuilder.formHint = getString(R.string.rating_dialog_feedback_hint);
        ratingBuilder.submitText = getString(R.string.rating_dialog_submit);
        ratingBuilder.cancelText = getString(R.string.rating_dialog_cancel);
        ratingBuilder.ratingBarColor = R.color.colorYellow;
        ratingBuilder.storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        ratingBuilder.feedbackListener = new RatingLogListener();
        ratingBuilder.ratingListener = new androidx.media3.exoplayer.analytics.RatingFeedbackListener(11, preferences, this);
        new RatingDialog(this, ratingBuilder).show();

        // get media settings
        uiHandler = new Handler(Looper.getMainLooper());
        // An empty or malformed value makes the URL constructor throw, so the catch branch hashes
        // the raw string instead.
        mediaServerUrl = preferences.getString("mediaServerUrl", "");
        try {
            java.net.URL url = new java.net.URL(mediaServerUrl);
            String urlString = url.getProtocol() + "://" + url.getHost();
            // getPort returns -1 when the URL names no port, and in that case no ":port" is added.
            if (url.getPort() != -1) urlString += ":" + url.getPort();
            urlString += url.getPath();
            serverKey = AppUtils.hash(urlString);
        } catch (Exception e) {
            serverKey = AppUtils.hash(mediaServerUrl);
        }
        adsPeriod = preferences.getInt("adsPeriod", 5);
        adsTimeout = preferences.getInt("adsTimeout", 0);

        // ads
        adBannerUnitId = preferences.getString("adMobBannerAdUnitId", "");
        adsBannerEnabled = preferences.getBoolean("adMobBannerAdStatus", false);
        adInterstitialUnitId = preferences.getString("adMobInterstitialAdUnitId", "");
        adsInterstitialEnabled = preferences.getBoolean("adMobInterstitialAdStatus", false);

        // initialize ads
        if (adsBannerEnabled || adsInterstitialEnabled) {
            // Request consent information
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
            consentInfo = UserMessagingPlatform.getConsentInformation(this);
            // Asks the User Messaging Platform for a consent update. The success and failure
            // callbacks are handled by ItemClickHandler index 3 and ConsentErrorListener.
            consentInfo.requestConsentInfoUpdate(this, params, new ItemClickHandler(this, 3), new ConsentErrorListener());
            // canRequestAds reflects the consent status known at this moment, so ads start here
            // only if consent already allows them.
            if (consentInfo.canRequestAds()) {
                // Initialize the Mobile Ads SDK
                if (!adsInitialized.getAndSet(true)) {
                    MobileAds.initialize(this);
                    loadBannerAd();
                }
            }
        }

        // media data
        currentFilter = "";
        pageTitle = getString(R.string.app_name);
        // The static lists survive from any earlier instance, so they are emptied before the saved
        // data is loaded.
        categoryItems.clear();
        mediaItems.clear();
        favoriteIds.clear();
        invisibleCategories.clear();
        try {
            // A missing key yields "[]". Stored JSON that fails to parse throws before any entry
            // is added, which leaves favoriteIds empty.
            JSONArray jArray = new JSONArray(preferences.getString("favorites-" + serverKey, "[]"));
            for (int i = 0; i < jArray.length(); i++) {
                favoriteIds.add(jArray.get(i).toString());
            }
        } catch (JSONException ignored) {
        }
        try {
            JSONArray jArray = new JSONArray(preferences.getString("invisibleCategories-" + serverKey, "[]"));
            for (int i = 0; i < jArray.length(); i++) {
                invisibleCategories.add(jArray.get(i).toString());
            }
        } catch (JSONException ignored) {
        }
        dataLoader = new LocalStorage(this);

        // category adapter
        categoryAdapter = new CategoryToggleAdapter(this, categoryItems, useDarkTheme);
        // The adapter works on the same list object as invisibleCategories, so
        // toggleCategoryVisibility changes reach it directly.
        categoryAdapter.hiddenCategories = invisibleCategories;
        categoryAdapter.toggleListener = new PlayRequestHandler(this, 2);

        // category layout
        categoryLayout = findViewById(R.id.categoryLayout);
        categoryListView = findViewById(R.id.categoryListView);
        categoryListView.setAdapter(categoryAdapter);
        // Taps and long presses on categories are routed to this activity through listener
        // objects. The index 0 passed to ListItemClickListener separates this use from the device
        // picker's index 1.
        categoryListView.setOnItemClickListener(new ListItemClickListener(this, 0));
        categoryListView.setOnItemLongClickListener(new ListItemLongClickListener(this));

        // Grid column count on tablets
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridSpanCount = 3;
        }

        // media adapter
        boolean useGridView = preferences.getBoolean("useGridView", false);
        statusTextView = findViewById(R.id.statusTextView);
        // Row layout follows the saved "useGridView" choice. toggleLayout later swaps itemLayout
        // and the layout manager together.
        mediaAdapter = new FavoritesAdapter(useGridView ? R.layout.item_media_grid : R.layout.item_media_list, useDarkTheme);
        mediaAdapter.favoriteIds = favoriteIds;
        // Starts with an empty list. The real channels are filled in once dataStore is available,
        // through the refresh methods.
        mediaAdapter.setItems(searchQuery, new ArrayList<>());
        mediaAdapter.favoriteClickListener = new ItemClickHandler(this, 0);
        mediaAdapter.itemSelectListener = new PlayRequestHandler(this, 0);
        mediaAdapter.itemLongClickListener = new ItemClickHandler(this, 1);
        mediaAdapter.statusView = statusTextView;
        mediaAdapter.moveListener = new PlayRequestHandler(this, 1);
        mediaRecyclerView = findViewById(R.id.mediaRecyclerView);
        mediaRecyclerView.setAdapter(mediaAdapter);
        // Enables the cast, favorite and search menu items only while the list is idle, so they
        // cannot be used in the middle of a scroll.
        mediaRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                boolean menuEnabled;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    menuEnabled = true;
                } else {
                    menuEnabled = false;
                }
                castMenuItem.setEnabled(menuEnabled);
                favoriteMenuItem.setEnabled(menuEnabled);
                searchMenuItem.setEnabled(menuEnabled);
            }
        });
        if (useGridView) {
            // Landscape doubles the columns. With gridSpanCount 3, portrait shows 3 columns and
            // landscape shows 6.
            mediaRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? gridSpanCount * 2 : gridSpanCount));
        } else {
            mediaRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // set up drag and swipe listeners
        if (mediaRecyclerView == null) {
            mediaAdapter.itemTouchHelper = null;
        } else {
            // Connects drag gestures to the adapter through ServerDragCallback. The adapter keeps
            // the helper so it can start drags itself.
            mediaAdapter.itemTouchHelper = new ItemTouchHelper(new ServerDragCallback(mediaAdapter));
            mediaAdapter.itemTouchHelper.attachToRecyclerView(mediaRecyclerView);
        }

        // Initialize Connect SDK
        DiscoveryManager.init(this);

        // Get the discovery manager instance
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(discoveryListener);

        // Enable pairing level
        discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);

        // Register services
        discoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
        discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        discoveryManager.registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
        discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);

        // Initialize DevicePicker
        devicePicker = new DevicePicker(this);

        // Create device picker dialog
        devicePickerDialog = devicePicker.getPickerDialog(getString(R.string.devicepicker_Title), new ListItemClickListener(this, 1));

        // Setup pairing Info dialog box if needed
        pairingInfoDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Pairing with TV").setMessage("Please confirm the connection on your TV").setPositiveButton("Okay", null).setNegativeButton("Cancel", new MainMenuClickListener(this, 3)).create();

        // Setup pairing code dialog box if needed
        EditText etInput = new EditText(this);
        etInput.setInputType(InputType.TYPE_CLASS_TEXT);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The OK button receives the text field and the input method manager, so it can read the
        // entered code and close the keyboard. Cancel gets the same objects through
        // PickerCancelListener.
        pairingCodeDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Enter Pairing Code on TV").setView(etInput).setPositiveButton(android.R.string.ok, new PairingDialogListener(0, etInput, imm)).setNegativeButton(android.R.string.cancel, new PickerCancelListener(this, imm, etInput)).create();

        // Delayed startup task
        new Handler(Looper.getMainLooper()).postDelayed(new ListLoader(this, 0), 2000);

        // Reattach the listener to an already selected device
        ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;
        // CastCommunicationService.connectedDevice is static and outlives a recreated activity.
        // Clearing its listeners drops any earlier DeviceListener before this instance's listener
        // is added.
        if (connectedDevice != null) {
            connectedDevice.getListeners().clear();
            CastCommunicationService.connectedDevice.addListener(deviceListener);
        }

        // Setup SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting to the view runs the task after the layout has been attached and laid out.
        swipeRefreshLayout.post(new ListLoader(this, 1));

        // FFmpeg loading dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
        // Cannot be dismissed by touch or back, so it stays until ResultHandler dismisses it or
        // the Cancel button is pressed.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.ffmpeg_starting_Title));
        builder.setMessage(getString(R.string.ffmpeg_starting_Message));
        builder.setNegativeButton(android.R.string.cancel, new MainMenuClickListener(this, 0));
        ffmpegDialog = builder.create();

        // Category button
        categoryButton = findViewById(R.id.nav_Category);
        // The bottom buttons share two listener classes. The integer picks the action, so each
        // index has to stay paired with its button.
        categoryButton.setOnClickListener(new MainViewClickListener(this, 1));

        // Record button
        recordButton = findViewById(R.id.nav_Record);
        recordButton.setOnClickListener(new MenuClickListener(this, 0));

        // Sleep mode button
        sleepModeButton = findViewById(R.id.nav_SleepMode);
        sleepModeButton.setOnClickListener(new MainViewClickListener(this, 2));

        // Change server button
        changeServerButton = findViewById(R.id.nav_ChangeServer);
        changeServerButton.setOnClickListener(new MenuClickListener(this, 1));

        // Account info button
        accountInfoButton = findViewById(R.id.nav_AccountInfo);
        accountInfoButton.setOnClickListener(new MainViewClickListener(this, 3));

        // Settings button
        settingsButton = findViewById(R.id.nav_Settings);
        settingsButton.setOnClickListener(new MenuClickListener(this, 2));

        // Request notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionCheck.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 22);
        }

        // Show main intro if enabled
        if (preferences.getBoolean("showMainIntro", true)) {
            // Delayed 500 ms while "showMainIntro" is still true, which is its default.
            new Handler(Looper.getMainLooper()).postDelayed(new ListLoader(this, 6), 500);
        }

        // Setup analytics socket
        try {
            // reconnection retries dropped connections, secure requests TLS, and forceNew gives
            // this socket its own manager instead of a shared one.
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.secure = true;
            options.forceNew = true;
            // Any exception here, such as a bad URI, is swallowed and leaves analyticsSocket null,
            // which onDestroy checks for.
            analyticsSocket = IO.socket("https://analytics." + getString(R.string.app_host) + ":8443", options);
            analyticsSocket.on("connect", new DeviceInfoEventHandler(this, 1));
            analyticsSocket.on("disconnect", new DisconnectEventListener());
            analyticsSocket.on("ip2Location", new DeviceInfoEventHandler(this, 0));
            analyticsSocket.on("shutdown", new StartActivityEventHandler(this));
            // The connect call runs on Socket.IO's event thread rather than the UI thread.
            EventThread.exec(new ConnectTask(analyticsSocket));
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases what onCreate acquired: the analytics socket, the banner, the picker dialog, this
     * activity's device listener and the discovery manager. The cast device itself stays
     * connected.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Release the analytics socket
        if (analyticsSocket != null) {
            // The socket task runs on the Socket.IO event thread. The field is nulled at once so
            // nothing else here uses it.
            EventThread.exec(new SocketTask(analyticsSocket, 3));
            analyticsSocket = null;
        }

        // Destroy ad views
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }

        // Dismiss device picker
        if (devicePickerDialog != null) {
            devicePickerDialog.dismiss();
        }
        // Only the listener is removed. The static connected device stays in place for the next
        // activity instance.
        if (CastCommunicationService.connectedDevice != null) {
            CastCommunicationService.connectedDevice.removeListener(deviceListener);
        }
        // discoveryManager still holds the instance fetched in onCreate, so the calls that follow
        // act on that object.
        DiscoveryManager.destroy();
        if (discoveryManager != null) {
            discoveryManager.removeListener(discoveryListener);
            // Stops discovery unless a connected device reports exactly "FireTV" as its connected
            // service names. Because equals is used, a device with more than one connected service
            // still stops discovery.
            if (CastCommunicationService.connectedDevice == null || !CastCommunicationService.connectedDevice.isConnected() || !CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("FireTV")) {
                // do not stop discovery if FireTV is connected
                discoveryManager.stop();
            }
            discoveryManager.onDestroy();
            discoveryManager = null;
        }
    }

    // The menu key goes to onKeyDown; the Toolbar's action bar would take it first.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_MENU ? event.dispatch(this, null, this) : super.dispatchKeyEvent(event);
    }

    /**
     * Back steps out one level at a time: category list, then sort mode, then the active filter,
     * then a two-press exit. The menu key opens a dialog that lists the toolbar and bottom-bar
     * actions.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCategoryListVisible()) {// back to channels list
                showMediaView();
            } else if (mediaAdapter.sortMode) {// disable sort mode
                setSortEnabled(false);
            } else if (!currentFilter.isEmpty()) {// back to full channel list
                showAllMedia();
            } else {// exit
                // The first press only arms exitPending, posts a task 2000 ms later and shows a
                // toast. A later press while the flag is still set finishes the activity.
                if (exitPending) {
                    finish();
                } else {
                    // While the search view is expanded the press does not arm the exit, so back
                    // only collapses the search.
                    if (!searchMenuItem.isActionViewExpanded()) {
                        exitPending = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new ListLoader(this, 2), 2000);
                        Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // AlertDialog.setItems reports the tapped position, so MainMenuClickListener index 1
            // relies on this exact order of nine entries.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.action_Favorites));
            items.add(getString(R.string.action_Category));
            items.add(getString(R.string.action_Record));
            items.add(getString(R.string.action_SleepMode));
            items.add(getString(R.string.open_menu_Refresh));
            items.add(getString(R.string.action_ChangeServer));
            items.add(getString(R.string.action_AccountInfo));
            items.add(getString(preferences.getBoolean("useGridView", false) ? R.string.open_menu_ListView : R.string.open_menu_GridView));
            items.add(getString(R.string.action_Settings));
            // Sized to the list so toArray fills this array instead of allocating a new one.
            CharSequence[] arrayItems = new CharSequence[items.size()];
            // show alert options
            androidx.appcompat.app.AlertDialog.Builder menuBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            menuBuilder.setTitle(getString(R.string.open_menu_Title));
            menuBuilder.setItems(items.toArray(arrayItems), new MainMenuClickListener(this, 1));
            menuBuilder.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hides the category panel and shows the media list, then restores the title saved in
     * pageTitle.
     */
    public final void showMediaView() {
        categoryListView.clearFocus();
        categoryLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        setTitle(pageTitle);
    }

    /**
     * Resets the filter and reloads every allowed channel, applying the current search query.
     */
    public final void showAllMedia() {
        currentFilter = "";
        mediaItems.clear();
        mediaItems.addAll(dataStore.allowedChannels());
        mediaAdapter.setItems(searchQuery, mediaItems);
        if (!isCategoryListVisible()) {
            // The title is stored in pageTitle even though it is only shown when the category
            // panel is hidden, so showMediaView can restore it later.
            setTitle(pageTitle = getString(R.string.app_name));
        }
    }

    public final boolean isCategoryListVisible() {
        return categoryLayout.getVisibility() == View.VISIBLE;
    }

    public final void showFavorites() {
        // "*" is the marker for the favorites filter that refreshMediaList, setSortEnabled and the
        // Favorite menu action check.
        currentFilter = "*";

        mediaItems.clear();
        // sortByIndex receives the favorite id list, and its result replaces the visible items.
        mediaItems.addAll(dataStore.sortByIndex(favoriteIds));
        mediaAdapter.setItems(searchQuery, mediaItems);
        if (!isCategoryListVisible()) {
            setTitle(pageTitle = getString(R.string.action_Favorites));
        }
    }

    /**
     * Reloads whichever view currentFilter selects. For example, "*" goes through showFavorites
     * and "News" goes to channelsInGroup("News").
     */
    public final void refreshMediaList() {
        if (currentFilter.isEmpty()) {
            showAllMedia();
        } else if (currentFilter.equals("*")) {
            showFavorites();
        } else {
            mediaItems.clear();
            mediaItems.addAll(dataStore.channelsInGroup(currentFilter));
            mediaAdapter.setItems(searchQuery, mediaItems);
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. The banner is rebuilt for
     * the new width, and the grid gets a new span count.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Remove previous ad view
        if (bannerAdView != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAdView);
            bannerAdView.destroy();
            bannerAdView = null;
        }

        // Load new ad banner
        if (adsBannerEnabled) {
            // adContainer is only set inside loadBannerAd, so this requires that a banner was
            // loaded once after ads were initialized.
            if (adContainer != null && adsInitialized.get()) {
                loadBannerAd();
            }
        }

        if (preferences.getBoolean("useGridView", false)) {
            // A list layout keeps its LinearLayoutManager. Only the grid needs a new column count,
            // for example 3 in portrait and 6 in landscape.
            mediaRecyclerView.setLayoutManager(new GridLayoutManager(MainActivity.this, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? gridSpanCount * 2 : gridSpanCount));
        }
    }

    /**
     * Does nothing unless banners are enabled and a unit id is set. It builds an adaptive banner
     * for the current width, adds it to the ad container and requests an ad.
     */
    public final void loadBannerAd() {
        if (adsBannerEnabled && adBannerUnitId != null && !adBannerUnitId.isEmpty()) {
            bannerAdView = new AdView(this);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The adaptive size takes the width in dp. A screen 1080 px wide at density 2.625
            // gives (int) 411.4, so 411.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));
            bannerAdView.setAdSize(adSize);
            bannerAdView.setAdUnitId(adBannerUnitId);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container stays hidden until an ad has actually loaded.
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // On a failed load, a task is posted 300000 ms (five minutes) later.
                    new Handler(Looper.getMainLooper()).postDelayed(new androidx.constraintlayout.helper.widget.ScreenTask(MainActivity.this, 15), 300000);
                }
            });
            // The container is looked up on every call, so the field also points at the current
            // view after a configuration change.
            adContainer = findViewById(R.id.adMobView);
            adContainer.addView(bannerAdView);
            bannerAdView.loadAd(MediaUtils.buildAdRequest(preferences));
        }
    }

    /**
     * Creates the toolbar items and saves them in fields used by the scroll listener, the sort
     * mode and the back handling. It also wires the search view with a debounce.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // this adds items to the app bar
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Initialize menu items
        castMenuItem = menu.findItem(R.id.action_Cast);
        favoriteMenuItem = menu.findItem(R.id.action_Favorite);
        searchMenuItem = menu.findItem(R.id.action_Search);
        // Needs castMenuItem, so it can only run once the menu has been inflated.
        updateCastIcon();

        // Set up expand/collapse listener
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                favoriteMenuItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                favoriteMenuItem.setVisible(true);
                return true;
            }
        });

        // Set up search listener
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // getActionView can return null if the menu item has no action view, so search wiring is
        // skipped in that case.
        if (searchView != null) {
            searchView.setOnQueryTextFocusChangeListener(new com.google.android.material.datepicker.SearchFocusListener(this, 1));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true consumes submit, so the search view takes no default action.
                    // Filtering happens only in onQueryTextChange.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Cancel any pending search
                    searchQuery = newText;
                    // Debounce: each keystroke cancels the pending task and schedules a new one
                    // after 250 ms. Typing "abc" quickly leads to one run, 250 ms after the "c",
                    // with searchQuery already set to "abc".
                    if (searchRunnable != null) {
                        uiHandler.removeCallbacks(searchRunnable);
                    }

                    // Create new search task
                    searchRunnable = new androidx.constraintlayout.helper.widget.ScreenTask(MainActivity.this, 14);
                    uiHandler.postDelayed(searchRunnable, 250);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Cast toggles the connection. Favorite first closes the category panel, then switches between
     * the favorites and the full list.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_Cast) {
            // Handle the Cast action
            onCastClicked();
        } else if (id == R.id.action_Favorite) {
            // Handle the Favorite action
            if (isCategoryListVisible()) showMediaView();
            // Pressing Favorite while favorites are shown returns to the full list, so the button
            // works as a toggle.
            if (currentFilter.equals("*")) {
                showAllMedia();
            } else {
                showFavorites();
            }
        }
        // Calling super leaves other items, such as the search action, to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the cast service is running, it is stopped. Otherwise a connected device is disconnected,
     * and with no device the picker is shown. The saved "lastDeviceId" is cleared only on the
     * first two paths, which keeps onDeviceAdded from reconnecting on its own afterwards.
     */
    public final void onCastClicked() {
        if (AppUtils.isServiceRunning(this, CastCommunicationService.class)) {
            // Stop the running service if it's active
            Intent serviceIntent = new Intent(this, CastCommunicationService.class);
            stopService(serviceIntent);
        } else {
            ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;
            if (connectedDevice == null) {
                // With no discovered devices, discovery is stopped, a task is posted 2000 ms later
                // and an error dialog is shown. The early return keeps lastDeviceId as it is.
                if (discoveryManager.getAllDevices().isEmpty()) {
                    discoveryManager.stop();
                    new Handler(Looper.getMainLooper()).postDelayed(new ListLoader(this, 3), 2000);
                    AppUtils.showDialog(this, getString(R.string.discovery_error_Title), getString(R.string.discovery_error_Message), getString(android.R.string.ok), null, null, null);
                    return;
                }
                devicePickerDialog.show();
                return;
            }
            // Resets the shared static state so isCastConnected reports false and the play state
            // starts again at 0.
            connectedDevice.disconnect();
            CastCommunicationService.connectedDevice = null;
            CastCommunicationService.playState = 0;
        }
        preferences.edit().putString("lastDeviceId", "").apply();
    }

    /**
     * True only when a device is stored and reports itself as connected.
     */
    public static boolean isCastConnected() {
        ConnectableDevice connectedDevice = CastCommunicationService.connectedDevice;
        return connectedDevice != null && connectedDevice.isConnected();
    }

    public final void updateCastIcon() {
        if (isCastConnected()) {
            // Cast is connected
            castMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.baseline_cast_connected_24));
        } else {
            // Cast is disconnected
            Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.baseline_cast_24);
            if (originalDrawable != null) {
                // Tint the drawable based on device availability
                int tintColor = (discoveryManager != null && !discoveryManager.getAllDevices().isEmpty()) ? R.color.colorWhite : R.color.colorRed;
                DrawableCompat.setTint(originalDrawable, ContextCompat.getColor(this, tintColor));

                // Set the icon
                castMenuItem.setIcon(originalDrawable);
            }
        }
    }

    /**
     * Switches between list and grid. It swaps the adapter's row layout and the layout manager,
     * then saves the choice in "useGridView".
     */
    public final void toggleLayout() {
        final SharedPreferences.Editor editor = preferences.edit();
        if (preferences.getBoolean("useGridView", false)) {
            mediaAdapter.itemLayout = R.layout.item_media_list;
            mediaRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Setting the adapter again throws away the existing views, so rows are recreated with
            // the new itemLayout.
            mediaRecyclerView.setAdapter(mediaAdapter);
            editor.putBoolean("useGridView", false);
        } else {
            mediaAdapter.itemLayout = R.layout.item_media_grid;
            mediaRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? gridSpanCount * 2 : gridSpanCount));
            mediaRecyclerView.setAdapter(mediaAdapter);
            editor.putBoolean("useGridView", true);
        }
        editor.apply();
    }

    /**
     * Sort mode is allowed only on the favorites list. Other filters just show a toast and leave
     * the state unchanged.
     */
    public final void setSortEnabled(boolean enabled) {
        if (currentFilter.equals("*")) {// Favorite list is required
            favoriteMenuItem.setVisible(!enabled);
            searchMenuItem.setVisible(!enabled);
            swipeRefreshLayout.setEnabled(!enabled);
            // While sorting, Favorite and Search are hidden and pull-to-refresh is off, so the
            // list cannot be replaced during a drag.
            mediaAdapter.sortMode = enabled;
            mediaAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, getString(R.string.open_menu_Sort_Alert), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the name if absent and removes it if present. It then saves the list for this server
     * and rebuilds both the categories and the visible media.
     */
    public final void toggleCategoryVisibility(String category) {
        if (invisibleCategories.contains(category)) {
            invisibleCategories.remove(category);
        } else {
            invisibleCategories.add(category);
        }
        // The saved value is a JSON array of the names, the same format onCreate reads back under
        // "invisibleCategories-" plus serverKey.
        final JSONArray jArray = new JSONArray(invisibleCategories);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("invisibleCategories-" + serverKey, jArray.toString());
        editor.apply();
        // Categories are rebuilt before the media list is refreshed, so both reflect the new
        // hidden set.
        rebuildCategories();
        refreshMediaList();
    }

    /**
     * On the full list, a Snackbar asks before updating. Filtered lists are only reloaded from the
     * local store.
     */
    @Override
    public final void onRefresh() {
        if (currentFilter.isEmpty()) {
            // Ask before updating the full list
            Snackbar snackbar = Snackbar.make(swipeRefreshLayout, getString(R.string.main_Update_Message), Snackbar.LENGTH_LONG);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // If the Snackbar goes away for any reason other than its action, the spinner
                    // is stopped here. The action listener handles the update path.
                    if (event != DISMISS_EVENT_ACTION) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                }
            });
            // MainViewClickListener index 0 handles the confirmed update.
            snackbar.setAction(getString(R.string.main_Update), new MainViewClickListener(this, 0));
            snackbar.show();
        } else {
            // No confirmation is needed for a filtered list, so it reloads at once and the spinner
            // stops.
            refreshMediaList();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one request leads to one reload.
        if (refreshPending) {
            refreshPending = false;
            refreshMediaList();
        }
    }

    /**
     * Rebuilds the category list with an entry whose first and third values are empty, followed by
     * every entry in dataStore.sources.
     */
    public final void rebuildCategories() {
        categoryItems.clear();
        categoryItems.add(new MediaCategory("", getString(R.string.menu_AllCategories), ""));
        categoryItems.addAll(dataStore.sources);
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Without a network, only a toast is shown. Otherwise the four media services are stopped and
     * the entry's link is resolved, with the result sent to PlayRequestHandler index 3.
     */
    public final void launchMediaSession(MediaEntry media) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Stopping these services first keeps a new session from running beside the previous
            // transcode, proxy or playback service.
            stopService(new Intent(this, FfmpegTranscodeService.class));
            stopService(new Intent(this, LocalMediaService.class));
            stopService(new Intent(this, ProxyService.class));
            stopService(new Intent(this, PlaybackService.class));
            new LinkResolver().resolve(MainActivity.this, media, new PlayRequestHandler(this, 3));
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.main_internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives connection events for the device in CastCommunicationService.connectedDevice. It
     * saves the device for auto-connect, opens pairing dialogs and starts the cast service once
     * the device is ready.
     */
    private final class DeviceListener implements ConnectableDeviceListener {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.i("connectableDevice", "onDeviceReady: " + device.getFriendlyName());
            // The stored id is what DiscoveryListener.onDeviceAdded compares against to reconnect
            // automatically.
            preferences.edit().putString("lastDeviceId", device.getId()).apply();
            if (pairingInfoDialog.isShowing()) pairingInfoDialog.dismiss();
            if (pairingCodeDialog.isShowing()) pairingCodeDialog.dismiss();
            // Determine the application ID based on the device services
            String appId = null;
            // The first matching service name wins, in this order. One branch also passes its id
            // to CastService before the web app is launched.
            if (device.getServiceByName("webOS TV") != null) {
                appId = getString(R.string.applicationID_WebOS);
            } else if (device.getServiceByName("Chromecast") != null) {
                appId = getString(R.string.applicationID_Chromecast);
                CastService.setApplicationID(appId);
            } else if (device.getServiceByName("AirPlay") != null) {
                appId = "http://www.example.com/";
            }

            // A device without a matching service gets no web app, and the cast service is started
            // at once.
            if (appId == null) {
                // MediaPlayer, no app available
                if (!AppUtils.isServiceRunning(MainActivity.this, CastCommunicationService.class)) {
                    Intent serviceIntent = new Intent(MainActivity.this, CastCommunicationService.class);
                    MediaUtils.startServiceCompat(MainActivity.this, serviceIntent);
                }
                updateCastIcon();
            } else {
                // Launch the web app and start the service
                WebAppLauncher webAppLauncher = device.getCapability(WebAppLauncher.class);
                // Devices without a WebAppLauncher capability, and failed launches, fall through
                // without starting the service.
                if (webAppLauncher != null) {
                    webAppLauncher.launchWebApp(appId, false, new WebAppSession.LaunchListener() {
                        @Override
                        public void onSuccess(WebAppSession session) {
                            // Launch the service
                            if (!AppUtils.isServiceRunning(MainActivity.this, CastCommunicationService.class)) {
                                Intent serviceIntent = new Intent(MainActivity.this, CastCommunicationService.class);
                                MediaUtils.startServiceCompat(MainActivity.this, serviceIntent);
                            }
                            updateCastIcon();
                        }

                        // A launch error is ignored, so the service is not started and the icon is
                        // not updated.
                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });
                }
            }
        }

        /**
         * Only the icon is refreshed here. The shared connectedDevice is left unchanged.
         */
        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.i("connectableDevice", "onDeviceDisconnected: " + device.getFriendlyName());
            updateCastIcon();
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.i("connectableDevice", "onPairingRequired: " + device.getFriendlyName());
            // FIRST_SCREEN only needs confirmation on the TV, so the info dialog is shown.
            // PIN_CODE and MIXED need a code typed on the phone. NONE needs no dialog.
            switch (pairingType) {
                case FIRST_SCREEN:
                    pairingInfoDialog.show();
                    break;

                case PIN_CODE:
                case MIXED:
                    pairingCodeDialog.show();
                    break;

                case NONE:
                default:
                    break;
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            Log.i("connectableDevice", "onCapabilityUpdated: " + device.getFriendlyName());
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.i("connectableDevice", "onConnectionFailed: " + device.getFriendlyName());
            // The service is stopped only when the failing device is the shared current one, not
            // for other devices.
            if (CastCommunicationService.connectedDevice == device) {
                stopService(new Intent(MainActivity.this, CastCommunicationService.class));
            }
            // A task is posted after a 500 ms delay.
            new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(MainActivity.this, 12), 500);
        }
    }

    /**
     * Watches discovery. It reconnects to the last used device when it appears and stops the cast
     * service when the current device disappears.
     */
    private final class DiscoveryListener implements DiscoveryManagerListener {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("connectableDevice", "onDeviceAdded: " + device.getFriendlyName());
            // Check for auto-connect based on SharedPreferences
            if (preferences.getBoolean("autoConnect", true) && preferences.getString("lastDeviceId", "").equals(device.getId()) && CastCommunicationService.connectedDevice == null) {
                if (devicePickerDialog.isShowing()) {
                    devicePickerDialog.dismiss();
                }
                // Auto-connect happens only if "autoConnect" is on (default true), the id matches
                // the saved "lastDeviceId" and nothing is connected yet.
                CastCommunicationService.connectedDevice = device;
                // Existing listeners on the device are dropped so this activity's listener is the
                // only one added here.
                device.getListeners().clear();
                CastCommunicationService.connectedDevice.addListener(deviceListener);
                // Pairing type NONE is set before connect, so a reconnect does not ask for
                // pairing.
                CastCommunicationService.connectedDevice.setPairingType(DeviceService.PairingType.NONE);
                CastCommunicationService.connectedDevice.connect();
                // Marks the device as chosen in the picker, just as if the user had picked it.
                devicePicker.pickDevice(CastCommunicationService.connectedDevice);
            }

            // A task is posted 500 ms after every added device, whether or not auto-connect ran.
            new Handler(Looper.getMainLooper()).postDelayed(new androidx.constraintlayout.helper.widget.ScreenTask(MainActivity.this, 13), 500);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("connectableDevice", "onDeviceUpdated: " + device.getFriendlyName());
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("connectableDevice", "onDeviceRemoved: " + device.getFriendlyName());
            // Removing the current device stops the cast service, and a task is posted 500 ms
            // later either way.
            if (CastCommunicationService.connectedDevice == device) {
                stopService(new Intent(MainActivity.this, CastCommunicationService.class));
            }
            new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(MainActivity.this, 13), 500);
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            Log.i("connectableDevice", "onDiscoveryFailed");
        }
    }

    /**
     * Receives results on the given Handler's thread. It closes the FFmpeg dialog and either casts
     * the prepared media or stops the transcode service.
     */
    public final class ResultHandler extends ResultReceiver {
        public ResultHandler(Handler handler) {
            super(handler);
        }

        @Override
        public final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results that arrive while the activity is finishing are ignored, so no dialog or
            // service is touched then.
            if (!isFinishing()) {
                ffmpegDialog.dismiss();
                final String status = resultData.getString("status");
                // Only "ok" and "onFailure" lead to casting or stopping the service. Any other
                // status just dismisses the dialog. Casting needs a connected device, and without
                // one the transcode service is stopped.
                if ("ok".equals(status) || "onFailure".equals(status)) {
                    if (isCastConnected()) {
                        CastHelper.castMedia(MainActivity.this, resultData.getString("mediaName"), resultData.getString("mediaDescription"), resultData.getString("mediaLogo"), resultData.getString("mediaUrl"), resultData.getString("mediaMimeType"), resultData.getString("headers"), resultData.getString("userAgent"));
                    } else {
                        stopService(new Intent(MainActivity.this, FfmpegTranscodeService.class));
                    }
                }
            }
        }
    }
}
