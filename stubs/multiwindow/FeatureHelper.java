// Stand-in for a vendor multi-window SDK's activity helper, not served here: the multi-window state is the
// platform's.
package multiwindow;

import android.app.Activity;

public class FeatureHelper {
    private final Activity activity;
    private Callback callback;

    public FeatureHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isMultiWindow() {
        return activity.isInMultiWindowMode();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
    }
}
