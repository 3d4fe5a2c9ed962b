// Stand-in for Google Play Services' LocationResult (not served): the fixes carried by a location
// update Intent, read from its EXTRA_LOCATIONS list of Location.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public final class LocationResult {
    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        List<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return list == null ? null : new LocationResult(list);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
