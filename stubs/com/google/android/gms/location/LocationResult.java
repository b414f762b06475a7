/*
 * Stand-in for the fused location provider of Google Play services, which no machine here has;
 * the work is handed on to Android's own LocationManager. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The newest fix, the last of the list.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
