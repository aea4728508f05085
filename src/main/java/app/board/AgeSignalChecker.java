/*
 * Decides whether analytics collection may run and switches it on or off itself instead of
 * returning a result. Outside the gated case, or when the provider call fails or returns a nonzero
 * code, collection is enabled. Otherwise it is enabled only if the reported upper age bound is
 * unknown or above 13.
 */
package app.board;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.karmangames.freecell.MainActivity;

/**
 * Checks the store's age signal and reports whether data collection is allowed.
 * Only queries the provider when the location state is TX and the store's age verification provider is present.
 */
public class AgeSignalChecker {
    private final MainActivity activity;
    /**
     * Stops a second checkAgeSignal call from starting while one is in progress; every path that
     * finishes the check clears it again.
     */
    private boolean running = false;

    public AgeSignalChecker(MainActivity activity) {
        this.activity = activity;
    }

    private boolean hasAgeVerificationProvider(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    "com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
            // The store app's metadata must hold a provider version of at least 1.0. A missing
            // package makes getApplicationInfo throw, and that is caught as false.
            return appInfo.metaData != null
                    && appInfo.metaData.getFloat("com.sec.android.app.samsungapps.AccountabilityActProvider.version", 0f) >= 1.0f;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isTexasLocation(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            String state = Settings.Secure.getString(contentResolver, "gs_location_state");
            return "TX".equals(state);
        } catch (Exception ignored) {}
        return false;
    }

    public void checkAgeSignal() {
        if (running) return;
        running = true;

        if (!hasAgeVerificationProvider(activity) || !isTexasLocation(activity)) {
            activity.analytics.setAnalyticsCollectionEnabled(true);
            running = false;
            return;
        }

        ContentResolver resolver = activity.getContentResolver();
        Bundle result = null;
        try {
            // Any failure of the provider call, such as the provider not being there, leaves
            // result null, and the fallback at the end then enables collection.
            result = resolver.call(
                    Uri.parse("content://com.sec.android.app.samsungapps.provider.ASAA/settings"),
                    "getAgeSignalResult", null, null);
        } catch (Exception ignored) {}

        running = false;
        // A result_code key that is absent defaults to 1, so it counts as a failure.
        if (result != null && result.getInt("result_code", 1) == 0) {
            Integer upperBound = null;
            try {
                // An empty or non-numeric ageUpper leaves upperBound null, which enables
                // collection. For example "12" and "13" disable it and "17" enables it.
                upperBound = Integer.valueOf(result.getString("ageUpper", ""));
            } catch (Exception ignored) {}
            activity.analytics.setAnalyticsCollectionEnabled(upperBound == null || upperBound > 13);
            return;
        }

        activity.analytics.setAnalyticsCollectionEnabled(true);
        running = false;
    }
}
