package consent;

import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Logs a failed consent information update; ads then stay as consent allowed before.
 */
public final class ConsentErrorListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        // Only logged at info level; nothing is retried or shown to the user.
        Log.i("export", error.getErrorCode() + ": " + error.getMessage());
    }
}
