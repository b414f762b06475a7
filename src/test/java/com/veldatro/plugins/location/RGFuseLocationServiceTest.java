/*
 * Robolectric tests of RGFuseLocationService's static helpers against a shadowed LocationManager
 * whose providers, last known fixes and listeners each test sets or reads. The service keeps its
 * client, cached fix and request time in static fields, which setUp clears by reflection. A
 * typical test calls the service, then idles the main looper so posted callbacks run. It then
 * checks the JSON answer, the listener count or the callback messages.
 */
package com.veldatro.plugins.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.veldatro.plugins.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RGFuseLocationServiceTest {

    /**
     * The answer the tests expect while no usable fix is cached: both coordinates 0.0.
     */
    private static final String EMPTY = "{\"latitude\":0.0,\"longitude\":0.0}";

    private Activity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        // Static fields outlive one test. Without this reset, a fix cached earlier, such as 51.5,
        // -0.12, would break another test's EMPTY assertions.
        ReflectionHelpers.setStaticField(RGFuseLocationService.class, "fusedLocationClient", null);
        ReflectionHelpers.setStaticField(RGFuseLocationService.class, "lastKnownLocation", null);
        ReflectionHelpers.setStaticField(RGFuseLocationService.class, "lastLocationRequestMillis", 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Above zero means updates were requested; zero means none were, or all were removed again.
     */
    private int listeners() {
        return locationManager.getLocationUpdateListeners().size();
    }

    @Test
    public void lastLocationIsCachedForTheNextCall() {
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12));

        // A last known fix exists, yet the first call still answers EMPTY. The fix is expected to
        // be cached only once the main looper runs, and to be served on the next call.
        assertEquals(EMPTY, RGFuseLocationService.getUserLastLocation(activity));
        shadowOf(getMainLooper()).idle();

        assertEquals("{\"latitude\":51.5,\"longitude\":-0.12}", RGFuseLocationService.getUserLastLocation(activity));
    }

    @Test
    public void locationUpdatesCacheTheFirstFixThenStop() {
        RGFuseLocationService.startLocationUpdates(activity);
        assertTrue(listeners() > 0);

        // One GPS fix reaches each registered listener. After idling, the listener is expected to
        // be gone and 48.85, 2.35 to be served from the cache.
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.85, 2.35));
        shadowOf(getMainLooper()).idle();

        assertEquals(0, listeners());
        assertEquals("{\"latitude\":48.85,\"longitude\":2.35}", RGFuseLocationService.getUserLastLocation(activity));
    }

    @Test
    public void withoutPermissionNothingIsAsked() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 20));

        // With permission denied, neither a listener nor the GPS fix 10, 20 may be used, so the
        // answer stays EMPTY before and after idling.
        RGFuseLocationService.startLocationUpdates(activity);
        assertEquals(EMPTY, RGFuseLocationService.getUserLastLocation(activity));
        shadowOf(getMainLooper()).idle();

        assertEquals(0, listeners());
        assertEquals(EMPTY, RGFuseLocationService.getUserLastLocation(activity));
    }

    @Test
    public void cachedFixWithAZeroCoordinateIsLookedUpAgain() {
        // A cached 10, 20 has both coordinates nonzero, so no listener is registered.
        ReflectionHelpers.setStaticField(RGFuseLocationService.class, "lastKnownLocation", fix(LocationManager.GPS_PROVIDER, 10, 20));
        RGFuseLocationService.startLocationUpdates(activity);
        assertEquals(0, listeners());

        // Latitude 0 counts as no fix even though longitude is 20, so the same call now registers
        // a listener.
        ReflectionHelpers.setStaticField(RGFuseLocationService.class, "lastKnownLocation", fix(LocationManager.GPS_PROVIDER, 0, 20));
        RGFuseLocationService.startLocationUpdates(activity);
        assertTrue(listeners() > 0);
    }

    @Test
    public void askingForLocationServiceOpensItsSettingsOnlyWhenItIsOff() {
        // One enabled provider, here network, is enough for the service to count as on.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(RGFuseLocationService.isLocationServiceEnabled(activity));

        // While the service is on, asking sends one empty-string callback at once and opens
        // nothing.
        RGFuseLocationService.askForLocationService(activity);
        assertEquals(Collections.singletonList(""), UnityMessages.to("RGLocationManager", "OnLocationServiceNativeCallback"));

        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(RGFuseLocationService.isLocationServiceEnabled(activity));
        ShadowActivity game = shadowOf(activity);
        assertNull(game.getLastIntentSenderRequest());

        // With both providers off, the settings request comes from a posted task, hence the idle,
        // and it carries request code 10005.
        RGFuseLocationService.askForLocationService(activity);
        shadowOf(getMainLooper()).idle();

        ShadowActivity.IntentSenderRequest request = game.getLastIntentSenderRequest();
        assertEquals(10005, request.requestCode);
        // Sending the pending intent opens the location source settings. The callback list still
        // holds only the first message, so this path sends none yet.
        request.send();
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(1, UnityMessages.to("RGLocationManager", "OnLocationServiceNativeCallback").size());
    }
}
