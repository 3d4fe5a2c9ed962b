// Stand-in for Google Play Services' GoogleSignInApi (not served): no network. The sign-in Intent
// carries the account to sign in as: its server auth code, from the run's system property
// signin.google.code (default "g-1001"). A test hands that Intent back as the activity result data;
// null data or data without the code is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_AUTH_CODE = "signin.google.code";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_AUTH_CODE, System.getProperty("signin.google.code", "g-1001"));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        return new GoogleSignInResult(code == null || code.isEmpty() ? null : new GoogleSignInAccount(code));
    }
}
