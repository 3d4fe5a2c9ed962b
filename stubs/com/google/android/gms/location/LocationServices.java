// Stand-in for Google Play Services' LocationServices (not served): the location API and its fused
// provider, which hands on to the framework LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    private LocationServices() {
    }

    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
