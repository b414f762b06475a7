/*
 * Keeps one process-wide device location, fed by the Google Play services fused location client,
 * and hands it to Unity as JSON. getUserLastLocation returns whatever is already cached, while the
 * asynchronous last-location lookup and location update it starts only refill the static
 * lastKnownLocation for later calls. requestLocationUpdate registers a short high-accuracy request
 * only when the cache lacks nonzero coordinates, and its callback can restart it on availability
 * events. askForLocationService checks the device settings and then starts updates, asks the user
 * to change the settings, or tells Unity the service is already on.
 */
package com.veldatro.plugins.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

/**
 * All state is static, so every caller and every Context share one client, one cached location and
 * one callback reference.
 */
public class RGFuseLocationService {

	/**
	 * Created once by initialize from the first Context passed to it, then reused whatever Context
	 * later calls supply.
	 */
	private static FusedLocationProviderClient fusedLocationClient;
	/**
	 * Latest fix from either getLastLocation or an update callback, null until one arrives;
	 * requestLocationUpdate treats nonzero latitude and longitude here as good enough to skip new
	 * requests.
	 */
	private static Location lastKnownLocation;
	/**
	 * Time of the last re-request made from onLocationAvailability; it starts at 0, so the first
	 * availability event always passes the 30-second check.
	 */
	private static long lastLocationRequestMillis;
	private static LocationCallback locationCallback;

	private static void initialize(Context context) {
		if (fusedLocationClient == null) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		}
	}

	public static void startLocationUpdates(Context context) {
		if (isLocationPermissionGranted(context) && isLocationServiceEnabled(context)) {
			initialize(context);
			requestLocationUpdate(context);
		}
	}

	/**
	 * The lookup started below finishes asynchronously, so the JSON is normally built from what
	 * lastKnownLocation already held, and a fresh fix shows up only on a later call; without
	 * permission an empty RGLocation is returned.
	 */
	public static String getUserLastLocation(Context context) {
		RGLocation rgLocation = new RGLocation();
		if (isLocationPermissionGranted(context)) {
			initialize(context);
			requestUserLastLocation(context);
			if (lastKnownLocation != null) {
				rgLocation = new RGLocation(lastKnownLocation);
			}
		}
		// Called even without permission; requestLocationUpdate checks the cache, permission and
		// service itself and does nothing if any check fails.
		requestLocationUpdate(context);
		return new Gson().toJson(rgLocation);
	}

	/**
	 * A null result from getLastLocation, meaning the system has no cached fix, leaves the
	 * previous cache untouched.
	 */
	public static void requestUserLastLocation(final Context context) {
		if (isLocationPermissionGranted(context)) {
			initialize(context);

			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location != null) {
								lastKnownLocation = location;
								printLog("requestUserLastLocation()->>LastKnownLocation: " + lastKnownLocation.toString());
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							printLog("requestUserLastLocation()->>Fail to get Location");
						}
					});
		}
	}

	/**
	 * The settings check uses the same request as the updates, so success means high accuracy can
	 * be served; if the service is already enabled, Unity is told at once with an empty payload.
	 */
	public static void askForLocationService(final Context context) {
		if (!isLocationServiceEnabled(context)) {
			initialize(context);
			final LocationRequest locationRequest = getLocationRequest();
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest);
			Task<LocationSettingsResponse> task =
					LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
			task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
					printLog("onSuccessListener, Now Requesting Location Updates");
					requestLocationUpdate(context);
				}
			});
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					if (e instanceof ResolvableApiException) {
						try {
							ResolvableApiException resolvable = (ResolvableApiException) e;
							// startResolutionForResult needs an Activity; a Context of any other
							// kind throws on this cast, and the catch below only prints the trace.
							resolvable.startResolutionForResult((Activity) context, 10005);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		} else {
			UnityController.sendMessageToUnity("RGLocationManager", "OnLocationServiceNativeCallback", "");
		}
	}

	/**
	 * The service counts as enabled when either the GPS or the network provider is on; a missing
	 * LocationManager or a provider check that throws counts as off for that provider.
	 */
	public static boolean isLocationServiceEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;

		if (lm != null) {
			try {
				gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean isLocationServiceEnable = gpsEnabled || networkEnabled;
		printLog("isLocationServiceEnabled(0->>Result: " + isLocationServiceEnable);
		return isLocationServiceEnable;
	}

	/**
	 * A cached fix with latitude 12.5 and longitude 0 still counts as missing, because both
	 * coordinates must be nonzero to skip the request.
	 */
	public static void requestLocationUpdate(final Context context) {
		boolean isLookupLatLng = true;
		if (lastKnownLocation != null &&
				lastKnownLocation.getLatitude() != 0 &&
				lastKnownLocation.getLongitude() != 0) {
			isLookupLatLng = false;
			printLog("requestLocationUpdate()->>Last Location is not null so not calling location update");
		}
		if (isLookupLatLng && isLocationPermissionGranted(context) && isLocationServiceEnabled(context)) {
			LocationRequest locationRequest = getLocationRequest();
			// Stored statically; each call replaces the previous reference, and each callback
			// removes itself.
			locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					printLog("requestLocationUpdate()->>onLocationResult Called");
					if (locationResult != null && locationResult.getLastLocation() != null) {
						lastKnownLocation = locationResult.getLastLocation();
						printLog("requestLocationUpdate()->>onLocationResult, LastKnownLocation: " + lastKnownLocation.toString());
					} else {
						printLog("requestLocationUpdate()->>onLocationResult, locationResult or last location is Null");
					}
					// Unregisters after the first result, so this request stops there even though
					// it allows two updates.
					if (locationCallback != null) {
						fusedLocationClient.removeLocationUpdates(this);
					}
				}

				@Override
				public void onLocationAvailability(LocationAvailability locationAvailability) {
					printLog("requestLocationUpdate()->>onLocationAvailability, Is Location Available:" + locationAvailability.isLocationAvailable());
					if (locationAvailability.isLocationAvailable()) {
						// Re-requests when more than 30000 ms have passed since the last
						// re-request, or when the cached fix has a zero coordinate; the nested
						// call still returns early if the cache already holds nonzero coordinates.
						if (System.currentTimeMillis() > (lastLocationRequestMillis + 30000) ||
								(lastKnownLocation != null && (lastKnownLocation.getLatitude() == 0 || lastKnownLocation.getLongitude() == 0))) {
							requestLocationUpdate(context);
							lastLocationRequestMillis = System.currentTimeMillis();
						}
					}
				}
			};

			fusedLocationClient.requestLocationUpdates(locationRequest,
					locationCallback, null);
		}
	}

	/**
	 * Updates every 1000 ms at high accuracy, with at most 2 updates per request.
	 */
	private static LocationRequest getLocationRequest() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setNumUpdates(2);
		return locationRequest;
	}

	/**
	 * Below API 23, permissions are granted at install, so this returns true; above that, only
	 * fine location counts, and coarse alone reads as not granted.
	 */
	private static boolean isLocationPermissionGranted(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean isGranted = Util.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
			printLog("RGLocationManager()->>isLocationPermissionGranted: " + isGranted);
			return isGranted;
		}
		return true;
	}

	private static void printLog(String message) {
		RGPluginsLog.d("RGLocationManager()->>" + message);
	}
}
