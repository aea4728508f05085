// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms.common). The served one looks
// for the Play services app, which these machines lack; here the services are the stand-ins in stubs/,
// which come with the app, so they are always available.
package app.variants;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int status) {
        return status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_INVALID;
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        // Completes at once; the Play services version may first show a dialog to install or
        // enable the services.
        return Tasks.forResult(null);
    }
}
