// Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump), which is not
// served here. The consent state is kept on this machine in the shared preferences file "ump_consent",
// key "consent_status": 1 not required, 2 required, 3 obtained; 0 (no answer) makes the update fail.
// With nothing stored the state is 1.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public int getConsentStatus() {
        // With nothing stored this gives 1 (not required), whereas UMP reports 0 (unknown) until
        // an update has run.
        return prefs.getInt("consent_status", 1);
    }

    void setConsentStatus(int status) {
        prefs.edit().putInt("consent_status", status).apply();
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() >= 2;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        int status = getConsentStatus();
        return status == 0 ? PrivacyOptionsRequirementStatus.UNKNOWN
                : status == 1 ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == 1 || status == 3;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // Ignores params and asks no server, unlike UMP; the result depends only on the stored
        // state.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() == 0) {
                onFailure.onConsentInfoUpdateFailure(new FormError(2, "No consent information for this device."));
            } else {
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }
}
