/*
 * Filters location updates until the longitude holds steady, then fixes it to an average. Before
 * stability, each update compares the new longitude with the previous reading. A change under
 * 0.000555556 degrees adds the reading to a 20-slot buffer, a larger change restarts the count,
 * and a longitude of exactly zero clears the state. Once 20 steady readings collect, their mean
 * becomes the longitude and later updates are ignored until resetGPS clears the static state
 * shared by all instances.
 */
package cyrivan;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * This class uses the Android LocationListener interface
 * and defines the code needed to determine whether or not
 * the devices GPS receiver is finding a normal and steady signal.
 */

public class gpsListener implements LocationListener {
    private static int GPS_SIGNAL_STABLE = 20;
    private static double longitude = 0.0;
    private static double latitude = 0.0;
    private static double lastLongitude = 0.0;
    private static double longitudeArray[] = new double[GPS_SIGNAL_STABLE];
    private static int longitudeCount = 0;
    public static boolean foundStableGPS = false;
    public static boolean foundAGPS = false;
    boolean GPSisEnabled = false;
    boolean NetworkisEnabled = false;

    @Override
    public void onLocationChanged(Location location) {
        // Once stable, updates are skipped so the averaged longitude stays fixed.
        if (foundStableGPS == false) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            if (Math.abs(longitude) > 0) {
                foundAGPS = true;
                // if the signal is steady enough, within about two arc seconds
                if (Math.abs(lastLongitude - longitude) < 0.000555556 && (Math.abs(longitude) > 0)) {
                    // Any jump resets the count, so the buffer refills from slot 0. The first
                    // update is compared against 0.0 and so normally starts no run.
                    longitudeArray[longitudeCount] = longitude;
                    longitudeCount++;
                } else longitudeCount = 0;
                // Only a full run of 20 consecutive steady readings is averaged.
                if (longitudeCount == GPS_SIGNAL_STABLE) {
                    // an approximate result is found
                    double longAvg = 0;
                    for (int n = 0; n < GPS_SIGNAL_STABLE; n++) {
                        longAvg += longitudeArray[n];
                    }
                    longAvg = longAvg / GPS_SIGNAL_STABLE;
                    foundStableGPS = true;
                    longitude = longAvg;
                }
                // After averaging this holds the mean rather than the last raw reading.
                lastLongitude = longitude;
            } else {
                foundAGPS = false;
                foundStableGPS = false;
                longitudeCount = 0;
                lastLongitude = longitude;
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

    public static double getLongitude() {
        return longitude;
    }

    public static double getLatitude() {
        return latitude;
    }

    public boolean gpsSignalStable() {
        return foundStableGPS;
    }

    public void resetGPS() {
        foundStableGPS = false;
        foundAGPS = false;
        longitudeCount = 0;
        longitude = 0.0;
        lastLongitude = longitude;
        // Longitude is already 0.0 here, so latitude is zeroed too.
        latitude = longitude;
    }

    public boolean gpsFound() {
        return foundAGPS;
    }

}
