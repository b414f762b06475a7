/*
 * Stand-in for the fused location provider of Google Play services, which no machine here has;
 * the work is handed on to Android's own LocationManager. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

public class LocationAvailability {

    private final boolean isLocationAvailable;

    LocationAvailability(boolean isLocationAvailable) {
        this.isLocationAvailable = isLocationAvailable;
    }

    public boolean isLocationAvailable() {
        return isLocationAvailable;
    }
}
