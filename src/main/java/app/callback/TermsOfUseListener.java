/*
 * Link transform filter that discards the matched text and always returns the terms page on the
 * www host read from the app_host string resource.
 */
package app.callback;

import android.text.util.Linkify;

import java.util.regex.Matcher;

import net.cyravio.free.R;
import net.cyravio.free.ui.StartupActivity;

public final class TermsOfUseListener implements Linkify.TransformFilter {
    public final StartupActivity activity;

    public TermsOfUseListener(StartupActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public String transformUrl(Matcher match, String url) {
        return "https://www." + activity.getString(R.string.app_host) + "/terms_and_conditions.html";
    }
}
