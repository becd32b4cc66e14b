package cn.dalbenor.finditalarm;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.data.TagRangeStatus;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.locate_service.LocationService;
import cn.dalbenor.finditalarm.utils.GetDeviceSettingInfoUtils;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

/**
 * Runs while the app runs: keeps the saved tags connected, raises the alarms (disconnect, out of
 * safe range, find phone) through AlertThread, and keeps the phone's place up to date.
 */
public class MainService extends Service implements OnTagEventHandler {
    private static MainService _sharedInstance = null;
    static Activity _currentActivity = null;

    public static LocationService _locationService = null;
    /**
     * These hold the last known phone place. They stay zero and empty until LocationService
     * reports one, and every lost record copies them.
     */
    public static double _phoneLatNow = 0;
    public static double _phoneLngNow = 0;
    public static String _phoneAddrNow = "";

    AlertThread _alertThread;
    boolean _isBTReady = false;
    boolean _isLocateServiceRunning = false;
    // off while a screen (camera, video, audio) uses the tag's button
    boolean _isFindPhoneEnabled = true;

    public static MainService sharedInstance() {
        return _sharedInstance;
    }

    public static void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _sharedInstance = this;

        // Created before tag events are listened to, because every alarm goes through it.
        _alertThread = new AlertThread();
        _alertThread.init(this);

        // false while BTClass.init refuses (e.g. expired); the service then runs without Bluetooth
        _isBTReady = BT.init(this, true, 3000);
        if (_isBTReady) {
            BT.addScanFilter_tagNameEqual(BT.getTagDefaultDisplayName());
            // the same periods Activity_addTag.StopScan goes back to
            BT.setScanPeriodTimeLength(3000, 5000);
            BT.listenTagEvent(this, true);
            // Every saved tag is marked to be connected again each time the service starts.
            for (DeviceInfo dev : DBTable_MyTags.getAll()) {
                BT.setNeedConnect(dev._mac, true);
            }
        } else {
            Log.d("DalbenorLog", "MainService: Bluetooth not available");
        }

        _locationService = new LocationService(this);
        // Tried here as well. Without the permission, the phone place stays zero until a later
        // call succeeds.
        ensureLocateServiceRunning();
    }

    @Override
    public void onDestroy() {
        BT.listenTagEvent(this, false);
        _alertThread._timer.cancel();
        _alertThread.clearAlert();
        _locationService.stopLocate();
        // Cleared so that static callers see no location service once the service is gone.
        _locationService = null;
        _sharedInstance = null;
        super.onDestroy();
    }

    /**
     * LocationService.startLocate does nothing without the location permission, so this is tried
     * again on every resume until the permission is granted.
     */
    public void ensureLocateServiceRunning() {
        if (_isLocateServiceRunning) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            _locationService.startLocate();
            // Set only after the permission check passes, so a refused permission leaves later
            // calls free to try again.
            _isLocateServiceRunning = true;
        }
    }

    public void showPendingAlert() {
        _alertThread.showNextPendingAlertDialogIfNoDialogIsShownAndAppIsInForeground();
    }

    public void EnableFindPhone(boolean enable) {
        _isFindPhoneEnabled = enable;
    }

    @Override
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
        // A link lost by itself goes Connected -> Disconnected; a disconnect asked for by the app
        // goes through Disconnecting and raises no alarm.
        if (oldStatus == TagConnectStatus.Connected && newStatus == TagConnectStatus.Disconnected
                && DBTable_MyTags.needAlert(mac)) {
            String title = String.format(getString(R.string.alert_tag_disconnected), DBTable_MyTags.getTagName(mac));
            _alertThread.appendAlert(mac, title, GetDeviceSettingInfoUtils.getAlertTimeSet(mac), false);

            // Keeps where the phone was when the link dropped. The place is zero if no location
            // has arrived yet.
            DBTable_Lost.insert(new LostInfo(mac, System.currentTimeMillis(), _phoneLatNow, _phoneLngNow, _phoneAddrNow));
            sendBroadcast(new Intent("RECIRE_LOCATION"));
        }
    }

    @Override
    public void onTagData(String mac, byte[] data, String text) {
        // "Alert=True" from a tag is its button: find the phone
        if (_isFindPhoneEnabled && text.equalsIgnoreCase("Alert=True") && DBTable_MyTags.exist(mac)) {
            String title = String.format(getString(R.string.alert_find_phone), DBTable_MyTags.getTagName(mac));
            _alertThread.appendAlert(mac, title, GetDeviceSettingInfoUtils.getAlertTimeSet(mac), true);
        }
    }

    @Override
    public void onTagRssiChanged(String mac, int oldRssi, int newRssi) {
        // A reading from a tag that is not connected, or that has alarms off, changes neither the
        // alarm nor the stored range state.
        if (!BT.isTagConnected(mac) || !DBTable_MyTags.needAlert(mac)) {
            return;
        }
        // the same distance as Activity_tagDetail.updateDisplay_distance shows
        double meter = BT.calculateDistance(-60, 3.1f, newRssi);
        boolean inRange = meter <= GetDeviceSettingInfoUtils.getPresetDistanceSet(mac);
        // one alarm each time the tag crosses from inside to outside its safe distance
        if (!inRange && TagRangeStatus.isTagInRange(mac)) {
            String title = String.format(getString(R.string.alert_tag_out_of_range), DBTable_MyTags.getTagName(mac));
            _alertThread.appendAlert(mac, title, GetDeviceSettingInfoUtils.getAlertTimeSet(mac), false);
        }
        // Stored after the check, so the next reading compares against this one. A tag that stays
        // outside raises no further alarm.
        TagRangeStatus.setTagInRange(mac, inRange);
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent) {}

    @Override
    public void onDataSentToTag(String mac, byte[] data, String text) {}
}
