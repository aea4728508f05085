// Stand-in for the User Messaging Platform (com.google.android.ump), which is not served here. Its
// consent form is a plain AlertDialog whose button sets the stored state to obtained and writes the
// publisher consent string (IABTCF_PublisherConsent) into the app's default preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == 2) {
            showForm(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, listener);
        } else {
            listener.onConsentFormDismissed(new FormError(1, "Privacy options form is not required."));
        }
    }

    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // A plain dialog with only a consent button replaces UMP's server-loaded form, so refusing
        // or choosing per purpose is not possible.
        new AlertDialog.Builder(activity)
                .setMessage("This app asks for your consent to use your data for ads and analytics.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    getConsentInformation(activity).setConsentStatus(3);
                    activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                            .putString("IABTCF_PublisherConsent", "1111111111").apply();
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
