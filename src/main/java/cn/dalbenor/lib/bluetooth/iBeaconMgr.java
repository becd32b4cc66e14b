/*
 * Tracks the latest scan of each iBeacon by MAC address and tells handlers on the main looper when
 * a beacon is scanned or has gone unseen. Each scan replaces the stored object with a new one that
 * carries the previous RSSI as its old value. A timer that runs every 1000 ms from start removes
 * entries older than the shared timeout and reports each removal once. Both paths share the
 * concurrent map, whose iterator allows removal while scans add entries.
 */
package cn.dalbenor.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class iBeaconMgr {

    volatile ConcurrentHashMap<String, iBeacon> _beacons = new ConcurrentHashMap<>();

    BTClass _bt;
    iBeaconMgr(BTClass bt){
        _bt = bt;

        StartTimer_RemoveNotScanedBeacons();
    }

    Timer _timerRemoveNotScanedBeacons;
    void StartTimer_RemoveNotScanedBeacons() {
        if (_timerRemoveNotScanedBeacons == null) {
            _timerRemoveNotScanedBeacons = new Timer();
            _timerRemoveNotScanedBeacons.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // 检测已超时的设备，并删除
                    Iterator<iBeacon> it = _beacons.values().iterator();
                    while(it.hasNext()) {
                        final iBeacon beacon = it.next();

                        // Strictly greater than the timeout; a beacon exactly at the timeout
                        // survives until the next tick, 1000 ms later.
                        if (System.currentTimeMillis() - beacon._miliSecTimeOfLatestScaned >  _bt._tag_beacon_notScanned_timeout_ms) {
                            // The MAC is copied before removal because the event runs later on the
                            // main thread.
                            final String mac = beacon._mac;
                            it.remove();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Handlers are read when the event runs, not when the beacon
                                    // was removed.
                                    List<OniBeaconEventHandler> handlers = _bt.getBeaconEventHandler();
                                    for (OniBeaconEventHandler handler : handlers)
                                        handler.onBeaconNotScanned(mac);
                                }
                            });
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    public void OnBeaconScanned(iBeacon beacon) {
        iBeacon last = _beacons.get(beacon._mac);   // one read: the timer may remove the entry at any time
        if(last != null) {
            beacon._rssiOld = last._rssiNew;       // get old rssi value from last beacon
        } else {
            // A beacon seen for the first time, or again after the timer removed it, starts with
            // -95 as its old RSSI.
            beacon._rssiOld = -95;
        }

        // The new object replaces the old one, so handlers get a fresh instance on each scan and
        // the old one is no longer tracked.
        _beacons.put(beacon._mac, beacon);      // add or update
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<OniBeaconEventHandler> handlers = _bt.getBeaconEventHandler();
                for (OniBeaconEventHandler handler : handlers)
                    handler.onBeaconScanned(beacon._mac, beacon);
            }
        });

    }
}
