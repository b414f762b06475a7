/*
 * Stand-in for the fused location provider of Google Play services, which no machine here has;
 * the work is handed on to Android's own LocationManager. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Fixes come no faster than the interval here, so this is only accepted.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Both providers are used whatever the priority, so this is only accepted.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    long getInterval() {
        return interval;
    }

    int getNumUpdates() {
        return numUpdates;
    }
}
