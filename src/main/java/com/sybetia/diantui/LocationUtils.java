/*
 * Keeps one process-wide latest location in static fields. startLocation seeds it from each
 * enabled provider's last known fix and subscribes the shared listener to updates from every such
 * provider. stopLocation unsubscribes through the stored manager, so start and stop are meant to
 * be called in pairs.
 */
package com.sybetia.diantui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// 界面显示期间请求位置更新，保存最近一次定位
public class LocationUtils {
    static LocationManager locationManager;
    static Location location;

    static LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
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

    public static void startLocation(Context context) {
        // Without fine-location permission nothing starts, and location keeps whatever it already
        // held.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // When several providers have a fix, the last non-null one in getProviders order
                // wins.
                location = last;
            }
            // Each provider reports at most every 60000 ms, and only after a move of at least 100
            // m.
            locationManager.requestLocationUpdates(provider, 60000, 100, listener);
        }
    }

    public static void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            // Clearing the reference makes a second stop a no-op; the last location itself is
            // kept.
            locationManager = null;
        }
    }
}
