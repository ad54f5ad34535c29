// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentInformation: an
// update always succeeds with the status "consent not required", after which ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private volatile boolean consentNotRequired;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentNotRequired = true;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    // False until an update has told the status.
    public boolean canRequestAds() {
        // This status lasts only as long as the process, while the UMP SDK keeps the last status
        // across launches.
        return consentNotRequired;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
