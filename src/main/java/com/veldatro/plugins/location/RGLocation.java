package com.veldatro.plugins.location;

import android.location.Location;

/**
 * The fix that Unity reads, as JSON: latitude and longitude, both 0 when there is no fix.
 */
public class RGLocation {

    private double latitude;
    private double longitude;

    public RGLocation() {
    }

    public RGLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
