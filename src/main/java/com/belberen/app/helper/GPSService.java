/*
 * Wraps LocationManager and Geocoder for one Activity. getLocation picks a cached fix,
 * getLocationAddress turns that fix into a country text, and closeGPS forgets it. Nothing asks for
 * fresh updates, so a device with no last known fix gets no location. getFromLocation blocks until
 * the lookup ends, so the caller waits for it.
 */
package com.belberen.app.helper;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

//-----------------------------------------------------------------------------
// The device's last known location and its country
//-----------------------------------------------------------------------------
public class GPSService {

    Activity activity;
    LocationManager locationManager;
    Location location;

    /**
     * Set by getLocation: true when a last known location was found.
     */
    public boolean isLocationAvailable = false;

    public GPSService(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the last known location of the enabled GPS or network provider, GPS first. Without
     * one, or without the location permission, isLocationAvailable stays false.
     */
    public void getLocation() {
        location = null;
        try {
            // GPS is tried before network. A disabled provider is skipped, and a null fix from GPS
            // falls through to network.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null)
                        break;
                }
            }
        } catch (SecurityException e) {
            Log.d("wini", "no location permission");
        }
        isLocationAvailable = location != null;
    }

    /**
     * "Country_ISO" of the location, e.g. "Россия_RU", in the default locale's language; a text
     * starting with "error_" when there is no location or the geocoder finds no country.
     */
    public String getLocationAddress() {
        if (location == null)
            return "error_no location";
        if (!Geocoder.isPresent())
            return "error_no geocoder";
        try {
            List<Address> addresses = new Geocoder(activity)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty())
                return "error_no address";
            Address address = addresses.get(0);
            // The pair needs both parts, so if either is null an error text is returned.
            if (address.getCountryName() == null || address.getCountryCode() == null)
                return "error_no country";
            return address.getCountryName() + "_" + address.getCountryCode();
        } catch (Exception e) {
            Log.d("wini", "geocoder " + e);
            // Any geocoder failure, such as an IOException when the service cannot be reached,
            // becomes "error_" plus its message, which gives "error_null" when the message is
            // null.
            return "error_" + e.getMessage();
        }
    }

    /**
     * Drops the location; getLocation must run again before the next address.
     */
    public void closeGPS() {
        location = null;
        isLocationAvailable = false;
    }
}
