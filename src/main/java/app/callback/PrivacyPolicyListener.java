/*
 * Link transform filter that ignores the matched text and always returns the privacy policy page
 * on the www host read from the app_host string resource.
 */
package app.callback;

import android.text.util.Linkify;

import java.util.regex.Matcher;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

public final class PrivacyPolicyListener implements Linkify.TransformFilter {
    public final StartupActivity activity;

    public PrivacyPolicyListener(StartupActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public String transformUrl(Matcher match, String url) {
        return "https://www." + activity.getString(R.string.app_host) + "/privacy_policy.html";
    }
}
