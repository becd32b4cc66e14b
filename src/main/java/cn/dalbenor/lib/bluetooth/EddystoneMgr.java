/*
 * Keeps the Eddystone beacons seen by scanning, one entry per MAC, and tells the handlers from
 * _bt.getEddystoneEventHandlers() when one is scanned or lost. onEddystoneScanned merges each
 * parsed frame into the stored entry and posts a scanned event. A timer every 3 s lowers the RSSI
 * of entries not seen for 5 s and removes those past _bt._tag_beacon_notScanned_timeout_ms,
 * posting a lost event. Events go through the main looper, so handlers run on the UI thread while
 * the map is touched from the scan and timer threads.
 */
package cn.dalbenor.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

class EddystoneMgr {

    volatile Eddystones _eddystones = new Eddystones();

    BTClass _bt;
    Timer _timerDetectEddystoneNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate;

    EddystoneMgr(BTClass bt) {
        _bt = bt;

        // Every instance starts its own timer on construction.
        startTimer_removeNotScannedEddystones();
    }

    void startTimer_removeNotScannedEddystones() {
        if (_timerDetectEddystoneNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate == null) {
            _timerDetectEddystoneNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate = new Timer();
            _timerDetectEddystoneNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // getAll returns a copy, so removing entries inside the loop does not disturb
                    // it.
                    for (Eddystone e : _eddystones.getAll()) {
                        long cu = System.currentTimeMillis();
                        synchronized (e) { // the scan thread updates the same entry's RSSI
                            // Example: new -60 becomes -62 with old -60, average -61; the next
                            // tick gives -64 and -62.
                            if ( (cu - e._miliSecTimeOfLatestScaned) > 5000 ) {
                                // 5秒内没有扫描到了，逐渐降低它的rssi
                                e.updateRssi(e._rssiNew -2 );
                            }
                        }
                        // not scanned within the timeout: dropped and reported once, as iBeaconMgr does
                        if ( (cu - e._miliSecTimeOfLatestScaned) > _bt._tag_beacon_notScanned_timeout_ms ) {
                            // An entry removed here and seen again is recreated by
                            // get_createNewInstanceIfNotExist with default values.
                            _eddystones.remove(e._mac);
                            final String mac = e._mac;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    EddystoneScanEvent evt = new EddystoneScanEvent();
                                    evt._isScanned = false;
                                    evt._mac = mac;
                                    for (OnEddystoneEventHandler ejh: _bt.getEddystoneEventHandlers()) {
                                        ejh.onEddystoneScanStatusChanged(evt);
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    public void onEddystoneScanned(final Eddystone e) {

        // 将新扫描到的 eddystone 信息融合进内部
        final Eddystone oldE = _eddystones.get_createNewInstanceIfNotExist(e._mac);
        oldE.updateLatestScanedTime(System.currentTimeMillis());
        oldE.updateRssi(e._rssiNew);
        // Each parsed frame fills only its own frame type's fields, so only non-empty ones
        // overwrite, keeping a stored URL while UID frames arrive.
        if (e._urlType != null && !e._urlType.isEmpty()) {
            oldE._urlType = e._urlType;
        }
        if (e._url != null && !e._url.isEmpty()) {
            oldE._url = e._url;
        }
        if (e._uidNamespace != null && !e._uidNamespace.isEmpty()) {
            oldE._uidNamespace = e._uidNamespace;
        }
        if (e._uidInstance != null && !e._uidInstance.isEmpty()) {
            oldE._uidInstance = e._uidInstance;
        }
        if (e._appMeasuredRssi != -255) {
            oldE._appMeasuredRssi = e._appMeasuredRssi;
        }
        if (e._temperatureOfIC != -255) {
            oldE._temperatureOfIC = e._temperatureOfIC;
        }

        // The event carries the merged stored entry, not the parsed frame.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EddystoneScanEvent evt = new EddystoneScanEvent();
                evt._isScanned = true;
                evt._mac = e._mac;
                evt._eddystone = oldE;

                for (OnEddystoneEventHandler ejh: _bt.getEddystoneEventHandlers()) {
                    ejh.onEddystoneScanStatusChanged(evt);
                }
            }
        });
    }

    /**
     * Replaces any stored entry for the MAC as a whole rather than merging fields.
     */
    public boolean set(Eddystone e) {
        if (e == null) {
            return false;
        }
        if (e._mac == null) {
            return false;
        }
        if (e._mac.isEmpty() ) {
            return false;
        }

        _eddystones.add_or_update(e);

        return true;
    }

    public Eddystone remove(String mac) {
        return _eddystones.remove(mac);
    }

    public Eddystone get(String mac)  {
        return _eddystones.get(mac);
    }

}
