// Stand-in for Google sign-in's GoogleSignInApi (play-services-auth). The sign-in page answers with the
// name of the account the user accepted (AccountManager.KEY_ACCOUNT_NAME in the result data); that account
// gets the scopes of the request the page answered, and is kept as the signed-in account on this machine.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // A null data intent is not handled here; the library answers it with a failed result.
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        GoogleSignInClient request = GoogleSignInClient.pending;
        if (name == null || request == null) return new GoogleSignInResult(null);
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(name, "com.google")).requestExtraScopes(request.options.getScopeArray());
        GoogleSignIn.save(request.context, account);
        return new GoogleSignInResult(account);
    }
}
