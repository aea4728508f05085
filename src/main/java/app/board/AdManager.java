package app.board;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.karmangames.freecell.MainActivity;

import app.freecell.screen.Settings;

/**
 * Handles consent and ad SDK start-up. A throttle window of timeoutMs starts at consentRequestTime.
 */
public class AdManager {
    public MainActivity activity;
    public ConsentInformation consentInfo;
    private ConsentCallbacks callbacks;
    private long consentRequestTime;
    /**
     * 60 s window, measured from consentRequestTime, within which consent forms are held back
     * until consentInfoUpdated is set.
     */
    private final int timeoutMs = 60_000;
    private AdHost pendingCallback;
    private boolean consentInfoUpdated;
    private boolean showRequested = false;
    private boolean blocked;
    private boolean retryScheduled;
    private boolean sdkInitialized;
    private final Handler handler;
    private final Runnable retryTask;

    private class ConsentCallbacks implements ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener, ConsentForm.OnConsentFormDismissedListener {
        private ConsentCallbacks() {}

        @Override
        public void onConsentInfoUpdateSuccess() {
            // A successful consent update clears any pending retry and lifts both the throttle and
            // the block.
            cancelRetryCallbacks();
            consentInfoUpdated = true;
            blocked = false;
            retryScheduled = false;
            // With a show requested, a form available and a consent status of 2, the form is shown
            // only while the host is shown. Otherwise the consent state is applied.
            if (showRequested && consentInfo.isConsentFormAvailable() && consentInfo.getConsentStatus() == 2) {
                if (pendingCallback.isShown()) {
                    retryScheduled = true;
                    showConsentForm();
                }
            } else {
                applyDataCollectionConsent();
                loadAdsIfConsented();
            }
        }

        @Override
        public void onConsentInfoUpdateFailure(FormError error) {
            cancelRetryCallbacks();
            consentInfoUpdated = true;
            blocked = false;
            retryScheduled = false;
            applyDataCollectionConsent();
            loadAdsIfConsented();
        }

        @Override
        public void onConsentFormDismissed(FormError error) {
            // Any error sets blocked, and requestConsent then returns true at once.
            if (error != null) {
                blocked = true;
            }
            applyDataCollectionConsent();
            loadAdsIfConsented();
        }
    }

    private void loadAdsIfConsented() {
        // The SDK starts on a worker thread when no host waits, and inline otherwise. The waiting
        // host is notified once and then cleared.
        if (consentInfo.canRequestAds()) {
            if (pendingCallback == null) {
                new Thread(() -> initializeSdk()).start();
            } else {
                initializeSdk();
            }
        }
        retryScheduled = false;
        AdHost callback = pendingCallback;
        if (callback != null) {
            pendingCallback = null;
            callback.onConsentReady();
        }
    }

    private void applyDataCollectionConsent() {
        boolean collectionAllowed = false;
        if (consentInfo != null && consentInfo.getConsentStatus() == 3) {
            String key = activity.getApplicationContext().getPackageName() + "_preferences";
            String consentValue = activity.getSharedPreferences(key, Context.MODE_PRIVATE).getString("IABTCF_PublisherConsent", null);
            // The stored publisher consent must be at least 10 characters long, with "111"
            // starting at index 7.
            if (consentValue != null && consentValue.length() >= 10 && consentValue.substring(7).startsWith("111")) {
                collectionAllowed = true;
            }
        } else {
            collectionAllowed = consentInfo.getConsentStatus() == 1;
        }
        if (collectionAllowed) {
            activity.ageSignalChecker.checkAgeSignal();
        } else {
            activity.analytics.setAnalyticsCollectionEnabled(false);
        }
    }

    private void scheduleRetry() {
        handler.removeCallbacks(retryTask);
        // The delay is the rest of the window: a request 45 s ago gives 15 s. A backwards clock jump
        // clamps elapsed time to 0, giving the full 60 s.
        handler.postDelayed(retryTask, Math.max(0L, timeoutMs - Math.max(0L, System.currentTimeMillis() - consentRequestTime)));
    }

    private void cancelRetryCallbacks() {
        handler.removeCallbacks(retryTask);
    }

    private synchronized void initializeSdk() {
        // Runs once per manager; later calls return at once.
        if (sdkInitialized) {
            return;
        }
        sdkInitialized = true;
        MobileAds.initialize(activity.getApplicationContext());
        AdsHelper.configureTestDevices();
        MobileAds.setAppVolume(MessageSink.volumeFraction(Settings.soundVolume));
    }

    public AdManager(MainActivity activity) {
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper and shows the form only while the activity is in the
                // foreground and the host is shown. Otherwise it releases the retry slot.
                if (!activity.inBackground && pendingCallback.isShown()) {
                    showConsentForm();
                } else {
                    retryScheduled = false;
                }
            }
        };
        this.consentInfoUpdated = false;
        this.blocked = false;
        this.retryScheduled = false;
        this.sdkInitialized = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
    }

    public void initConsent() {
        // Starting the throttle here means a form requested within 60 s of init is deferred.
        consentRequestTime = System.currentTimeMillis();
        callbacks = new ConsentCallbacks();
        consentInfo = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInfo.requestConsentInfoUpdate(activity, params, callbacks, callbacks);
        if (consentInfo.canRequestAds()) {
            new Thread(() -> initializeSdk()).start();
        }
    }

    public void showConsentForm() {
        // Until consentInfoUpdated is set, a call within 60 s of consentRequestTime does nothing.
        if (!consentInfoUpdated && consentRequestTime + timeoutMs > System.currentTimeMillis()) {
            return;
        }
        if (consentInfo != null && consentInfo.getConsentStatus() == 2) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, callbacks);
        } else {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, callbacks);
        }
    }

    /**
     * True lets the caller go on at once. False means the host was stored and gets onConsentReady
     * from a later consent callback.
     */
    public boolean requestConsent(AdHost callback) {
        if (blocked || (consentInfo != null && consentInfo.canRequestAds())) {
            return true;
        }
        pendingCallback = callback;
        // Only one request is in flight; a repeat call just replaces the stored host.
        if (retryScheduled) {
            return false;
        }
        retryScheduled = true;
        showRequested = true;
        if (consentInfo == null) {
            initConsent();
        }
        if (!consentInfoUpdated && consentRequestTime + timeoutMs > System.currentTimeMillis()) {
            scheduleRetry();
        } else {
            showConsentForm();
        }
        return false;
    }

    public boolean isConsentRequired() {
        return activity.purchaseState.isAvailable()
                && consentInfo != null
                && consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void refresh() {
        if (requestConsent(activity.uiLayout)) {
            activity.uiLayout.onConsentReady();
        }
    }
}
