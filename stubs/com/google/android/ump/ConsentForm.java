// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm: only its
// dismissal callback, which the program implements; no form exists here.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
