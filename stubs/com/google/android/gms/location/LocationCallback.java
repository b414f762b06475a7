/*
 * Stand-in for the fused location provider of Google Play services, which no machine here has;
 * the work is handed on to Android's own LocationManager. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
