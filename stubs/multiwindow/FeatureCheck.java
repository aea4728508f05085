// Stand-in for a vendor multi-window SDK's feature check, not served here. Feature 1 (multi-window) is
// enabled when the device declares the vendor's multi-window system feature.
package multiwindow;

import android.content.Context;

public class FeatureCheck {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public boolean isFeatureEnabled(int feature) {
        return feature == 1 && context.getPackageManager().hasSystemFeature("com.sec.feature.multiwindow");
    }
}
