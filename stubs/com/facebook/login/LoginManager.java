// Stand-in for the Facebook SDK's LoginManager (not served): no network. A sign-in succeeds at once
// as the Facebook user named by the run's system property signin.facebook.id (default "1001"),
// with a fresh random token; the callback hears of it on the main thread.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The stand-in's sign-in, which LoginButton's click starts. */
    public void logIn(final FacebookCallback<LoginResult> callback) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                System.getProperty("signin.facebook.id", "1001"));
        AccessToken.setCurrentAccessToken(token);
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        // Only the token is cleared; the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
