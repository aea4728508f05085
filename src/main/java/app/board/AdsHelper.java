package app.board;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Collections;

public abstract class AdsHelper {
    // Registers the test device with the ads SDK.
    public static void configureTestDevices() {
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(
                Collections.singletonList("3C7145CDD54465B3A6CC0C17EFCBA0B9")).build());
    }

    /**
     * Passes the context and width in dp straight through, with no caching or checks here.
     */
    public static AdSize createBannerView(Context context, int widthDp) {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, widthDp);
    }
}
