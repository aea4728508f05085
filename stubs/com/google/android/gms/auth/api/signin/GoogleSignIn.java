// Stand-in for Google sign-in's GoogleSignIn (play-services-auth), whose sign-in needs the Play services
// app that these machines lack. The signed-in account (its name and granted scopes) is kept on this
// machine in the shared preferences file "signin".
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("signin", Context.MODE_PRIVATE);
        String name = prefs.getString("account", null);
        if (name == null) return null;
        List<Scope> scopes = new ArrayList<>();
        for (String uri : TextUtils.split(prefs.getString("scopes", ""), " ")) scopes.add(new Scope(uri));
        return GoogleSignInAccount.fromAccount(new Account(name, "com.google")).requestExtraScopes(scopes.toArray(new Scope[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // Tests the requested scopes, which getLastSignedInAccount rebuilds from the stored list;
        // the library tests the account's granted scopes.
        return account != null && account.getRequestedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Keeps the account as the signed-in one; null signs out. */
    static void save(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences("signin", Context.MODE_PRIVATE).edit().clear();
        if (account != null) editor.putString("account", account.getEmail()).putString("scopes", TextUtils.join(" ", account.getRequestedScopes()));
        editor.commit();
    }
}
