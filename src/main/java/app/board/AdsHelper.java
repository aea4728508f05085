package app.board;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.Collections;

public abstract class AdsHelper {
    // Registers the test device with the ads SDK.
    public static void configureTestDevices() {
        MobileAds.d(new y0.t_2.a_2().b(
                Collections.singletonList("3C7145CDD54465B3A6CC0C17EFCBA0B9")).a());
    }

    /**
     * Passes the context and size resource id straight through, with no caching or checks here.
     */
    public static y0.h_2 createBannerView(Context context, int adSizeResId) {
        return y0.h_2.a(
                context, adSizeResId);
    }
}
