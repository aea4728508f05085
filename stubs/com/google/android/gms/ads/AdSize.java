// Stand-in for the Google Mobile Ads SDK's AdSize (com.google.android.gms.ads), which is not served here:
// an anchored adaptive banner is 50 dp high per 320 dp of width, at least 50 dp and at most 90 dp or
// 15% of the screen height.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int maxHeight = Math.min(90, Math.round(context.getResources().getConfiguration().screenHeightDp * 0.15f));
        return new AdSize(widthDp, Math.max(50, Math.min(maxHeight, Math.round(widthDp * 50 / 320f))));
    }

    public int getWidthInPixels(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
