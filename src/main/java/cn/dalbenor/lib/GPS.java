/*
 * Static location tracker shared across the app. Init stores the context, tries to switch the GPS
 * provider on, picks the best enabled fine-accuracy provider and subscribes to its fixes. Each fix
 * is kept both raw (WGS84) and converted to GCJ-02 through GPSConvert, then pushed to the handlers
 * registered with ListenEvent. The getters return the latest stored fixes, which stay null until
 * the first update arrives. turnOn and turnOff rebind the context and toggle the provider, which
 * only takes effect when the app holds WRITE_SECURE_SETTINGS.
 */
package cn.dalbenor.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GPS {
    static Context               _context;
    static LocationManager       _locationMgr;
    static String                _bestProvider;
    static Location              _locationWgs84; //监听取回的原始位置信息
    static Location              _locationGcj02; //转换为国内变换坐标系的Location对象
    /**
     * Handlers are notified on each fix in registration order; ListenEvent keeps duplicates out of
     * this list.
     */
    static List<OnGPSEventHandler> _evtHandler  = new ArrayList<OnGPSEventHandler>();
    
    public  static  void    showActivity_selectLocationMode(Activity activity) {
        // Opens the system location-source settings screen with request code 0, so the user can
        // enable GPS manually.
        activity.startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                0);
    }
    
    public  static  boolean turnOn(Context context)  {
        if (context == null) { return false; }
        _context        = context;
        _locationMgr    = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns true for any non-null context, even when turnOnOff returns early for lack of the
        // permission.
        turnOnOff(true);
        return true;
    }
    
    public  static  boolean turnOff(Context context) {
        if (context == null) { return false; }
        _context        = context;
        _locationMgr    = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        turnOnOff(false);
        return true;
    }
    
    public  static  void    Init(Context context) {
        _context        = context;
        _locationMgr    = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        turnOnOff(true);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        // The criteria ask for fine accuracy at low power, with no altitude, bearing or speed;
        // passing enabledOnly as true makes getBestProvider consider only providers that are
        // currently enabled.
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        _bestProvider   = _locationMgr.getBestProvider(criteria, true);

        // This listener is registered just below with a 1000 ms minimum interval and zero minimum
        // distance, so fixes are not filtered by how far the device moved.
        LocationListener lis_gps_changed = new LocationListener() {
            
            @Override  public  void onStatusChanged(String provider, int status, Bundle extras) { }           
            @Override  public  void onProviderEnabled(String provider)  { }           
            @Override  public  void onProviderDisabled(String provider) { }
            @Override  public  void onLocationChanged(Location loc) {
                // The toast appears only for the first non-null fix, while _locationWgs84 is still
                // null.
                if (_locationWgs84 == null && loc != null) {
                    Toast.makeText(_context, "GPS ", Toast.LENGTH_SHORT).show();
                }
                _locationWgs84  = loc;
                // Both fields are written before the handlers run, so the handlers and the getters
                // see the same pair.
                _locationGcj02  = GPSConvert.wgs84ToGcj02(_locationWgs84);
                
                //此处触发了接口调用
                for (OnGPSEventHandler evtHandler : _evtHandler) {
                    evtHandler.onLocationChanged(_locationWgs84, _locationGcj02);
                }
            }
        };

        //此处监听了位置变化
        _locationMgr.requestLocationUpdates(_bestProvider,
                                            1000, 
                                            (float) 0.0,
                                            lis_gps_changed);
    } // public  static  void    Init(Context context) {

    public  static  boolean isTurnedOn(Context context) {
        // Reads the secure-settings flag for the GPS provider only, not for network location.
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),
                                                LocationManager.GPS_PROVIDER);
    }
    
    //按需切换GPS开关状态
    private static void     turnOnOff(boolean isToOpen) {
        // Only apps holding WRITE_SECURE_SETTINGS may switch GPS; others leave it to the user
        // (showActivity_selectLocationMode).
        if (_context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) { return; }
        boolean gpsIsOn = Settings.Secure.isLocationProviderEnabled(  _context.getContentResolver(),
                                                           LocationManager.GPS_PROVIDER);
        // The setting is written only when it differs from the requested state.
        if (isToOpen == false && gpsIsOn) {
            Settings.Secure.setLocationProviderEnabled(_context.getContentResolver(),
                                              LocationManager.GPS_PROVIDER,
                                              false);
        }
        else if (isToOpen && gpsIsOn == false) {
            Settings.Secure.setLocationProviderEnabled(_context.getContentResolver(),
                                              LocationManager.GPS_PROVIDER,
                                              true);
        }
    }
    
    //取得GPS数据
    public  static  Location  GetLocationWgs84() { return _locationWgs84; }
    public  static  Location  GetLocationGcj02() { return _locationGcj02; }

    //供外部接受GPS定位事件
    public  static  void    ListenEvent(OnGPSEventHandler evtHandler, boolean isListen) {
        // Adding ignores null and handlers that are already present; removing needs no such check,
        // and removing an absent handler does nothing.
        if  (isListen == true && evtHandler != null && _evtHandler.contains(evtHandler) == false) {
            _evtHandler.add(evtHandler);
        }
        else if (isListen == false) {
            _evtHandler.remove(evtHandler);
        }
    }
}
