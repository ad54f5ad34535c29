/*
 * Starts ProxyService with the media URL, headers and user agent as intent extras, then casts a
 * URL on this device instead of the media URL itself. Each field is fixed at construction and read
 * once in run. run touches the Activity, so it must execute where that is allowed.
 */
package app.proxy;

import android.app.Activity;
import android.content.Intent;

import com.connectsdk.core.SubtitleInfo;

import net.cyravio.free.cast.ProxyService;

public final class PlayerLaunchTask implements Runnable {
    public final Activity activity;
    public final String mediaName;
    public final String mediaUrl;
    public final String headers;
    public final String userAgent;
    public final String description;
    public final String logoUrl;
    public final String mimeType;
    public final String path;
    public final SubtitleInfo subtitle;
    public final CastHelper.PlayerEventListener eventListener;

    public PlayerLaunchTask(Activity activity, String mediaName, String mediaUrl, String headers, String userAgent, String description, String logoUrl, String mimeType, String path, CastHelper.PlayerEventListener eventListener) {
        this.activity = activity;
        this.mediaName = mediaName;
        this.mediaUrl = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
        this.description = description;
        this.logoUrl = logoUrl;
        this.mimeType = mimeType;
        this.path = path;
        // subtitle is always null, so no subtitle is cast.
        subtitle = null;
        this.eventListener = eventListener;
    }

    @Override
    public final void run() {
        Intent service = new Intent(activity, ProxyService.class);
        service.putExtra("mediaName", mediaName);
        service.putExtra("mediaUrl", mediaUrl);
        service.putExtra("headers", headers);
        service.putExtra("userAgent", userAgent);
        // The service is started before casting, so the cast request is made only after the proxy
        // service has been asked to run.
        MediaUtils.startServiceCompat(activity, service);
        String url = "http://" + MediaUtils.getLocalAddress() + ":3490" + path;
        CastHelper.startCasting(activity, mediaName, description, logoUrl, url, mimeType, subtitle, eventListener);
    }

}
