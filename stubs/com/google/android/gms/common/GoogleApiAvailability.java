// Stand-in for Google Play Services' GoogleApiAvailability (not served): the stand-in Play Services
// host is always present, so every check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike Play Services, which can report the service missing or outdated.
        return ConnectionResult.SUCCESS;
    }
}
