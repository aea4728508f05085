// Stand-in for Google sign-in's GoogleSignInClient (play-services-auth). The sign-in intent asks for the
// options' scopes (extra "config"); the page's answer is read by Auth.GoogleSignInApi. Silent sign-in
// gives the account kept on this machine when it holds the scopes, else fails with SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The client whose sign-in page is open. */
    static GoogleSignInClient pending;
    final Context context;
    final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.context = activity.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        pending = this;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("config", options);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) return Tasks.forResult(account);
        // Decided from the stored account alone; the library may also reach the server to renew
        // the sign-in before answering.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.save(context, null);
        return Tasks.forResult(null);
    }
}
