// Stand-in for the store's billing library, which is not served here: no purchase can complete on this
// machine, so every purchase flow is answered unpaid. Only a test's own call to setPaid changes that.
package billing;

import android.app.Activity;
import android.widget.Toast;

public class PurchaseState {
    private boolean paid;

    /** Buy is offered, and ads are enabled, while unpaid. */
    public boolean isAvailable() {
        return !paid;
    }

    /** The bar of other games shows while unpaid. */
    public boolean isVisible() {
        return !paid;
    }

    public void purchase(Activity activity) {
        Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_SHORT).show();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
