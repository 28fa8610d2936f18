/*
 * Gets a device position as an RxJava Single by asking for fine-location permission through a
 * BaseActivity, then listening to the GPS and network providers until a fix is accurate enough.
 * GetLocation starts the request and hands the emitter to the listener built by
 * getLocationListener. That listener keeps the most accurate fix in bestLocation and completes the
 * Single once it is tighter than 50 m. getBestAttemptLocation reads the same shared bestLocation,
 * so callers can take a looser fix gathered so far. The static getLocationString and
 * getLocationFromString convert a Location to and from a text form.
 */
package com.evnerel.nuftechforms.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;

import com.evnerel.nuftechforms.activities.BaseActivity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationManager {

    android.location.LocationManager mLocationManager;
    /**
     * Most accurate fix seen so far, where a smaller accuracy value is better. GetLocation, the
     * listener and getBestAttemptLocation all share it, and it persists between calls to
     * GetLocation.
     */
    Location bestLocation;
    private Context mContext;

    /**
     * Fixes at or above 100 m accuracy are never returned by getBestAttemptLocation.
     */
    private final double MINIMUM_GPS_ACCURACY = 100d;
    /**
     * A fix must be strictly under 50 m before the listener emits it and stops updates.
     */
    private final double DESIRED_GPS_ACCURACY = 50d;
    private final boolean allowCachedLocations = true;

    public LocationManager(Context context) {
        mContext = context;
        mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public Single<Location> GetLocation() {

        return Single.create(emitter -> {
            // The permission check is only reachable through a BaseActivity, so any other context
            // fails at once with IllegalArgumentException.
            if (mContext instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mContext;

                activity.checkPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new BaseActivity.IPermissionListener() {
                    @Override
                    public void permissionGranted() {
                        if (!emitter.isDisposed()) {
                            Boolean isGPSEnabled = mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                            Boolean isNetworkEnabled = mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

                            // With both providers off, no listener is registered and the Single
                            // fails straight away.
                            if (!isGPSEnabled && !isNetworkEnabled) {
                                emitter.onError(new IllegalStateException("Location services disabled"));
                            } else {
                                LocationListener listener = getLocationListener(emitter);

                                // First get last known location from GPS - if enabled
                                if (isGPSEnabled) {
                                    // This assigns even when the result is null, which clears a
                                    // fix left over from an earlier call. Updates are requested
                                    // every 1000 ms with no minimum distance, so each new fix
                                    // reaches the listener.
                                    bestLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                                    mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, listener);
                                }

                                // Then get last known location from network - if enabled
                                if (isNetworkEnabled) {
                                    Location networkLocation;
                                    networkLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                                    // The cached network fix is used only when GPS supplied none,
                                    // even if the network fix is more accurate. A cached seed
                                    // never completes the Single on its own: a fresh fix must
                                    // arrive through onLocationChanged.
                                    if (networkLocation != null && bestLocation == null) {
                                        bestLocation = networkLocation;
                                    }

                                    // Both providers share one listener, so removing it stops both.
                                    mLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
                                }

                                // Runs when the Single succeeds or its subscriber goes.
                                emitter.setCancellable(() -> mLocationManager.removeUpdates(listener));
                            }
                        }
                    }

                    @Override
                    public void permissionDenied() {
                        if (!emitter.isDisposed()) {
                            emitter.onError(new SecurityException("Location permission disabled"));
                        }
                    }
                });

            } else {
                emitter.onError(new IllegalArgumentException("Context not valid"));
            }
        });
    }
    public LocationListener getLocationListener(SingleEmitter<Location> emitter) {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                LogHelper.info("Got new location: " + LocationManager.getLocationString(location));

                // Example: a stored 80 m fix is replaced by an incoming 30 m fix, but not by a 120
                // m one.
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }

                // Example: fixes of 80 m and then 40 m arrive. The first is stored but not
                // emitted. The second replaces it and, being under 50, is emitted.
                if (bestLocation.getAccuracy() < DESIRED_GPS_ACCURACY) {
                    // Removed before emitting, so this listener stops even when the subscriber is
                    // already disposed; this removes it from both providers.
                    mLocationManager.removeUpdates(this);

                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(bestLocation);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }


    public static String getLocationString(Location location) {
        if (location == null) {
            return null;
        }
        // Locale.US keeps '.' as the decimal separator, so the comma between the coordinates stays
        // unambiguous and Double.parseDouble can read the text back.
        DecimalFormat df = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
        StringBuilder locationText = new StringBuilder();
        locationText.append("(");
        locationText.append(df.format(location.getLatitude()));
        locationText.append(", ");
        locationText.append(df.format(location.getLongitude()));
        locationText.append(")");

        // Example: latitude 51.5, longitude -0.12 and accuracy 12.4 give "(51.500000, -0.120000) ±
        // 12m". Accuracy is rounded, so its fraction is lost on a round trip.
        locationText.append(" \u00b1 ");
        locationText.append(Math.round(location.getAccuracy()));
        locationText.append("m");

        return locationText.toString();
    }

    public static Location getLocationFromString(String location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }

        try {
            // Reverses getLocationString. "(51.500000, -0.120000) ± 12m" is stripped to
            // "51.500000,-0.120000±12" and split into the coordinates and "12". Malformed text
            // throws, and the catch turns that into null.
            String[] sections = location.replace("(", "").replace(")", "").replace(" ", "").replace("m", "").split("\u00b1");
            String latitude = sections[0].split(",")[0];
            String longitude = sections[0].split(",")[1];
            String accuracy = sections[1];
            // The result carries an empty provider name and only latitude, longitude and accuracy.
            Location result = new Location("");
            result.setLatitude(Double.parseDouble(latitude));
            result.setLongitude(Double.parseDouble(longitude));
            result.setAccuracy(Float.parseFloat(accuracy));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public Location getBestAttemptLocation() {
        // Example: a stored 75 m fix is returned, while a fix of 100 m or more, or no fix at all,
        // gives null.
        if (bestLocation == null || bestLocation.getAccuracy() >= MINIMUM_GPS_ACCURACY) {
            return null;
        } else {
            return bestLocation;
        }
    }
}
