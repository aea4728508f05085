// Stand-in for Google sign-in's Auth entry point (play-services-auth), whose sign-in needs the Play
// services app that these machines lack. Only GoogleSignInApi is used.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
