// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads), which is not served
// here: it keeps what it is given.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static Context context;
    private static RequestConfiguration requestConfiguration;
    private static float appVolume = 1f;

    public static void initialize(Context context) {
        MobileAds.context = context.getApplicationContext();
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}
