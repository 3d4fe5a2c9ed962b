// Stand-in for Google Play Services' Plus (not served): only its API name, which the sign-in
// client is built with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    private Plus() {
    }

    public static final Api<Void> API = new Api<>();
}
