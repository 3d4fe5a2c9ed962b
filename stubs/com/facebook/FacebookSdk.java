// Stand-in for the Facebook SDK's FacebookSdk (not served): there is no SDK to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
