/*
 * Stand-in for the fused location provider of Google Play services, which no machine here has;
 * the work is handed on to Android's own LocationManager. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

/**
 * The settings check passed: a location provider is on.
 */
public class LocationSettingsResponse {
}
