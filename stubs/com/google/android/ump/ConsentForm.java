// Stand-in for the User Messaging Platform's ConsentForm (com.google.android.ump), which is not served here.
package com.google.android.ump;

/**
 * Lacks UMP's show(Activity, listener) method.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
