package com.miroro.udriver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the last location from the LocationManager's updates, and its address from the Geocoder.
 * Both stay null until they are known.
 */
public class LocationInfoManager implements LocationListener {
    private final Context mContext;
    private volatile Location mCurrentLocation;
    private volatile String mCurrentAddress;

    public LocationInfoManager(Context context) {
        mContext = context;
        requestLocationUpdates();
    }

    /**
     * Starts the updates of every enabled provider; without the location permission it does
     * nothing, and is called again once the permission is granted.
     */
    public void requestLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 5000, 10, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public String getCurrentAddress() {
        return mCurrentAddress;
    }

    @Override
    public void onLocationChanged(final Location location) {
        mCurrentLocation = location;
        // The Geocoder may block on the network, so the address is looked up off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(mContext, Locale.KOREA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        mCurrentAddress = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
