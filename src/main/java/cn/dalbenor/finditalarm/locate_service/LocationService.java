/*
 * Follows the phone's position through the GPS and network providers and keeps MainService's
 * latitude, longitude and address fields current. startLocate registers a GNSS status callback and
 * one listener per provider. Each accepted fix passes through
 * updatePhoneLocation_tryToGetAddressName, which writes the coordinates at once and starts an
 * AsyncTaskToGetAddressName that fills in the address and notifies
 * onPhoneLocationChangedEventHandler. GPS fixes are used only while the satellite count from the
 * latest GNSS report is at least three. The manager is fetched only in the constructor and
 * stopLocate nulls it, so startLocate needs an instance that has not been stopped.
 */
package cn.dalbenor.finditalarm.locate_service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.OnPhoneLocationChangedEventListener;
import cn.dalbenor.finditalarm.R;

import java.util.ArrayList;
import java.util.List;

public class LocationService
{
    /**
     * Iterated on the main looper by AsyncTaskToGetAddressName after every address lookup.
     */
    public List<OnPhoneLocationChangedEventListener> onPhoneLocationChangedEventHandler = new ArrayList<OnPhoneLocationChangedEventListener>();
    private LocationManager _locationMgr = null;
    private boolean _isGPSEnabled = false;
    private boolean _isNetworkEnabled = false;
    private LocationListener _locationListenerForGPS = new LocationListener() {
        // The count comes from the GNSS callback and stays 0 until its first report, so GPS fixes
        // arriving before then are dropped.
        public void onLocationChanged(Location location) {
            // Only trust GPS fixes that use at least 3 satellites
            if (_countOfSatelliteWhichAreUsedInFix >= 3) {
                updatePhoneLocation_tryToGetAddressName(location, mContext);
            }
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    private LocationListener _locationListenerForNetwork = new LocationListener() {
        // Network fixes pass through with no satellite check.
        public void onLocationChanged(Location location) {
            updatePhoneLocation_tryToGetAddressName(location, mContext);
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    private Context mContext;
    /**
     * Shared between the GNSS callback, which overwrites it on each report, and the GPS listener,
     * which reads it.
     */
    int _countOfSatelliteWhichAreUsedInFix = 0;
    GnssStatus.Callback _gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Recounted from zero on each report; a status with 8 satellites of which 5 are
            // flagged usedInFix stores 5.
            int countOfSatelliteWhichAreUsedInFix = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    countOfSatelliteWhichAreUsedInFix++;
                }
            }
            _countOfSatelliteWhichAreUsedInFix = countOfSatelliteWhichAreUsedInFix;
        }
    };


    public LocationService(Context context) {
        mContext = context;
        if(null == _locationMgr) {
            _locationMgr = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Haversine great-circle distance; 3958.75 is the Earth's radius in miles, so the result is in
     * miles. Example: from 0,0 to 1,0 gives dLat 0.017453 rad, c 0.017453 and about 69.09 miles.
     */
    public static double distance (double aStartLat, double aStartLng, double aEndLat, double aEndLng) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(aEndLat-aStartLat);
        double dLng = Math.toRadians(aEndLng-aStartLng);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(aStartLat)) * Math.cos(Math.toRadians(aEndLat)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        return dist;
    }

    public void startLocate() {
        // Without fine-location permission nothing is registered and the MainService fields keep
        // their previous values.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            _isGPSEnabled = _locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            _isNetworkEnabled  = _locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // GpsStatus listeners throw on API 31+
            _locationMgr.registerGnssStatusCallback(_gnssStatusCallback);
            // Both providers report at most every 5000 ms and only after 3 m of movement.
            _locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 3, _locationListenerForGPS);
            _locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            _locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 3, _locationListenerForNetwork);
            // Only the network provider's last known fix seeds the position right away; the GPS
            // result above is not kept.
            Location location = _locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(null != location) {
                updatePhoneLocation_tryToGetAddressName(location, mContext);
            }
        }
    }

    /**
     * A second call does nothing because the null check fails once the manager is cleared.
     */
    public void stopLocate() {
        if (_locationMgr != null) {
            _locationMgr.removeUpdates(_locationListenerForGPS);
            _locationMgr.removeUpdates(_locationListenerForNetwork);
            _locationMgr.unregisterGnssStatusCallback(_gnssStatusCallback);
            _locationMgr = null;
        }
    }

    private void updatePhoneLocation_tryToGetAddressName(Location location, Context context) {
        MainService._phoneLatNow = location.getLatitude();
        MainService._phoneLngNow = location.getLongitude();
        // Coordinates change immediately, while the address reads as the failure text until the
        // background lookup finishes.
        MainService._phoneAddrNow = mContext.getString(R.string.failed_get_location_information);

        if (location != null) {
            AsyncTaskToGetAddressName getAddressTask = new AsyncTaskToGetAddressName(context, location);
            // The string arguments are not read by doInBackground.
            getAddressTask.execute(new String[]{"", "", ""});
        }
    }
}
