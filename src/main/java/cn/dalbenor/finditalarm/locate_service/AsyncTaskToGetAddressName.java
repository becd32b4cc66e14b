/*
 * Looks up a readable address for one location off the main thread and hands it to the app.
 * doInBackground asks Geocoder for a single result and joins the country name and every address
 * line with commas. It keeps the failed-location string for a null location, no result or an
 * IOException. onPostExecute then stores the text in MainService._phoneAddrNow and posts a loop
 * over the location service's listeners to the main looper.
 */
package cn.dalbenor.finditalarm.locate_service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.OnPhoneLocationChangedEventListener;
import cn.dalbenor.finditalarm.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class AsyncTaskToGetAddressName extends AsyncTask<String, Void, String>
{
    private Context mContext;
    private Location mLocation;

    AsyncTaskToGetAddressName(Context context, Location location) {
        mContext = context;
        mLocation = location;
    }

    @Override
    protected String doInBackground(String... params)
    {
        // Starting from the failure text means a null location, or a null or empty geocoder list,
        // returns it unchanged.
        String addrName = mContext.getString(R.string.failed_get_location_information);
        if (null != mLocation) {
            double longitude = mLocation.getLongitude();
            double latitude = mLocation.getLatitude();

            Geocoder gc = new Geocoder(mContext, Locale.getDefault());
            try {
                List<Address> listAddresses = gc.getFromLocation(latitude, longitude, 1);
                if (null != listAddresses && listAddresses.size() > 0) {
                    Address address = listAddresses.get(0);
                    addrName = address.getCountryName() + ",";
                    // getMaxAddressLineIndex is the last valid index, hence the <= bound; country
                    // X with lines A and B (max index 1) yields X,A,B, with no comma after the
                    // final line.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addrName += address.getAddressLine(i);
                        if (i < address.getMaxAddressLineIndex()) {
                            addrName += ",";
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                addrName = mContext.getString(R.string.failed_get_location_information);
            }
        }

        return addrName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);

        // Stored before the listeners run, so each onPhoneLocationChanged call can read the new
        // address.
        MainService._phoneAddrNow = result;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Notify listeners on the main thread
                for (OnPhoneLocationChangedEventListener eventListener : MainService._locationService.onPhoneLocationChangedEventHandler) {
                    eventListener.onPhoneLocationChanged();
                }
            }
        });
    }
}
