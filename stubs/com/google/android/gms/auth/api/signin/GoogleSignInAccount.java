// Stand-in for Google Play Services' GoogleSignInAccount (not served): the signed-in account as its
// server auth code, which the app's server exchanges for the user.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
