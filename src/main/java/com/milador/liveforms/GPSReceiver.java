/*
 * Tracks the device location while the "enableGps" preference is on, and hands out a location only
 * if it is recent. The constructor registers for preference changes and starts location updates at
 * once if the preference is already true; later toggles start or stop them. onLocationChanged
 * stores each fix in lastKnownLocation. getRecentLocation prefers that cached fix and falls back
 * to the provider's own last known location, and it returns null unless the chosen fix is at most
 * UPDATE_INTERVAL old.
 */
package com.milador.liveforms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

/**
 * Abstraction to gain access to the current GPS location latitude and longitude.
 */
public class GPSReceiver implements LocationListener, OnSharedPreferenceChangeListener {
    /**
     * Used in milliseconds both as the minimum time between requested updates and as the maximum
     * age of a usable fix, so 60000 means one minute.
     */
    private static final int UPDATE_INTERVAL = 60000;
    private static final String TAG = "PenPusher.GPSReceiver";
    /**
     * Written only by onLocationChanged and null until the first update arrives; its age is
     * checked when it is read, not when it is stored.
     */
    private Location lastKnownLocation;
    private LocationManager locationManager;


    /**
     * Preference key; a missing value reads as false, so updates start only once the setting has
     * been turned on.
     */
    private static final String ENABLE_GPS = "enableGps";

    /**
     * Constructor
     */
    public GPSReceiver() {
        locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // Registering here is what lets later changes to the setting call start or stop without a
        // restart.
        prefs.registerOnSharedPreferenceChangeListener(this);
        if (prefs.getBoolean(ENABLE_GPS, false)) {
            start();
        }
    }

    /**
     * Start listening for location updates
     */
    private void start() {
        Log.i(TAG, "Requesting location updates");
        // The provider is chosen once per start call, so if GPS is switched on afterwards, updates
        // keep coming from the network provider until start runs again.
        String locationProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The 10 is the minimum distance in metres between updates, so a fix only arrives after
        // both a minute and at least that much movement.
        locationManager.requestLocationUpdates(locationProvider, UPDATE_INTERVAL, 10, this);
    }

    /**
     * Stop listening for location updates
     */
    private void stop() {
        Log.i(TAG, "Stopped listening for location updates");
        // Removing this listener ends its updates from whichever provider start picked.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "Location Changed");
        lastKnownLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "Disabled provider: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "Enabled provider: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v(TAG, "Status changed for provider '" + provider + "': " + status);
    }

    /**
     * Get the most recent location we have. In particular we will return null if
     * the last location we saw was more than UPDATE_INTERVAL ago.
     *
     * @return the recent location, or null if none is recent enough
     */
    @SuppressWarnings("MissingPermission")
    public Location getRecentLocation() {
        Location newLocation;
        // A recent cached fix wins; otherwise the provider is asked directly, again GPS first and
        // network when GPS is disabled.
        if (isValidLocation(lastKnownLocation)) {
            newLocation = lastKnownLocation;
        } else {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                newLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // A stale provider fix is also rejected, so callers get null rather than an old
            // position.
            if (!isValidLocation(newLocation)) {
                newLocation = null;
            }
        }

        return newLocation;
    }

    /**
     * Test whether a GPS location is recent or not
     *
     * @param location - GPS location
     * @return true if and only if this location is from within the last UPDATE_INTERVAL
     * (measured in ms)
     */
    private boolean isValidLocation(Location location) {
        boolean validLocation;
        if (location == null) {
            validLocation = false;
        } else {
            // From API 17 the check uses the elapsed-realtime clock, which does not jump when the
            // wall clock is changed; for example, a fix at 5,000,000,000,000 ns read at
            // 5,030,000,000,000 ns is 30,000 ms old and passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                long locationTime = location.getElapsedRealtimeNanos();
                long now = SystemClock.elapsedRealtimeNanos();
                long age = nanosToMillis(now - locationTime);
                // The absolute value lets a fix stamped up to 60000 ms ahead of now pass as well.
                validLocation = Math.abs(age) <= UPDATE_INTERVAL;
            } else {
                // Older releases compare the fix's wall-clock time with the current wall-clock
                // time instead.
                long locationTime = location.getTime();
                long now = new Date().getTime();
                long age = now - locationTime;
                validLocation = age <= UPDATE_INTERVAL;
            }
        }
        return validLocation;
    }

    private long nanosToMillis(long nanos) {
        // Integer division truncates, so 59,999,999 ns becomes 59 ms.
        return nanos / 1000000L;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other preference are ignored.
        if (key.equals(ENABLE_GPS)) {
            Log.d(TAG, "GPS preference changed");
            // The new value is read from the changed preferences, so true starts updates and false
            // stops them.
            if (sharedPreferences.getBoolean(ENABLE_GPS, false)) {
                start();
            } else {
                stop();
            }
        }
    }
}
