/*
 * Static facade over a single BTClass instance that scans for Bluetooth tags and beacons, tracks
 * their connection state and delivers their events. init must succeed before the instance exists.
 * Until then, the wrappers that use it do nothing or return a default such as null, an empty list,
 * false, an empty string, Disconnected or -1. Outgoing data can take two routes: the
 * appendDataToSend methods queue it in the BTSendingTaskMgr singleton, which is used even before
 * init, while the package-private send methods go straight to the instance. calculateDistance and
 * calculateSignalGrid are pure helpers that use no state.
 */
package cn.dalbenor.lib.bluetooth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

//
// !!! Must init BT after (Mobile phone) bluetooth is enabled by user.
//
// !!! Watch out for multithreading
//

public class BT {
    /**
     * Volatile so a BTClass created on one thread is seen by others; set by init only once it is ready.
     */
    static volatile BTClass _bt;

    public static double calculateDistance(int rssi, float n, int abs_txPower) {
        // Signs are dropped from both rssi and abs_txPower, so -59 and 59 give the same result;
        // with rssi -59 and a power of 59 the exponent is 0 and the distance is 1.0.
        int abs_rssi = Math.abs(rssi);
//    iBeacon: RSSI = -10n*log10(d) + A   (A is the iBeacon broadcast power, 1m away)
//        log10(d) = (A - RSSI) / 10n
//        d = 10^((A - RSSI) / 10n)
        double log = ((Math.abs(abs_txPower) - abs_rssi)/(10.0F * n));
        return Math.pow(10.0, log);
    }

    public static int calculateSignalGrid(int near, float far, int rssi) {
        // 5: 信号非常强
        // 0: 没有信号

        float s = (rssi - near) / (far - near);
        int grid = (int)Math.round(5 *(1 - s));

        if (grid < 0) {
            grid = 0;
        } else if (grid > 5) {
            grid = 5;
        }

        return grid;
    }

    public static void clearSendingBuffer() {
        BTSendingTaskMgr.sharedInstance().clearAllTasks();
    }

    // 初始化蓝牙，使用前先初始化，初始化后不用再初始化
    public static synchronized boolean init(Context context, boolean calculate_distance, int tag_beacon_notScanned_timeout_ms) {
        // Synchronized, so concurrent first calls build one instance; later calls return true and
        // ignore their new context, flag and timeout.
        if (_bt == null) {
            // init
            BTClass bt = new BTClass();
            // The timeout is set before bt.init so it is already in place while that init runs;
            // after a refused init a later call can retry.
            bt._tag_beacon_notScanned_timeout_ms = tag_beacon_notScanned_timeout_ms;
            if (bt.init(context, calculate_distance)) {
                _bt = bt; // published only when ready; a refused init leaves nothing behind
                return true;
            }
            return false;
        }

        return true;
    }

    public static void setScanFilter_rssi(int rssiThreshold) {
        if (_bt == null) { return; }

        _bt.setScanFilter_rssi(rssiThreshold);
    }

    public static void setTagBeaconNotScannedTimeoutTimeLength(int timeoutTimeLength_ms) {
        if (_bt == null) { return; }

        // Writes the field directly, so the new timeout takes effect wherever BTClass next reads
        // it.
        _bt._tag_beacon_notScanned_timeout_ms = timeoutTimeLength_ms;
    }

    // 本身的iBeacon，即 Tag
    public static void addScanFilter_tagNameEqual(String filter) {
        if (_bt == null) { return; }

        _bt.addScanFilter_tagNameEqual(filter);
    }

    // 自定义iBeacon，将信标的已知信息添加到过滤器列表
    public static void addScanFilter_beaconFilter(iBeaconFilter filter) {
        if (_bt == null) { return; }

        _bt.addScanFilter_beaconFilter(filter);
    }

    public static void clearBeaconScanFilter() {
        if (_bt == null) { return; }

        _bt.clearBeaconScanFilter();
    }

    // 本身的iBeacon，即 Tag
    public static void removeScanFilter_tagNameEqual(String filter) {
        if (_bt == null) { return; }

        _bt.removeScanFilter_tagNameEqual(filter);
    }

    // 自定义iBeacon
    public static void removeScanFilter_beaconFilter(iBeaconFilter filter) {
        if (_bt == null) { return; }

        _bt.removeScanFilter_beaconFilter(filter);
    }

    public static void doDisconnectTagOnce(String tagMac) {
        if (_bt == null) { return; }

        _bt.disconnectTag(tagMac);
    }

    public static Tag getTag(String tagMac) {
        if (_bt == null) { return null; }

        return _bt.getTag(tagMac);
    }

    // 需要连接但当前未连接的设备
    public static ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedNow() {
        // A fresh empty list rather than null, so callers can iterate without a null check, unlike
        // getTagEventHandlers below.
        if (_bt == null) { return new ArrayList<Tag>(); }

        return _bt.getTagsWhoNeedConnectButDisconnectedNow();
    }

    public static void listenEddystoneEvent(OnEddystoneEventHandler e, boolean listen) {
        if (_bt == null) { return; }

        _bt.listenEddystoneEvent(e, listen);
    }

    // iBeacon 事件
    public static void listenBeaconEvent(OniBeaconEventHandler b, boolean listen) {
        if (_bt == null) { return; }

        _bt.listenBeaconEvent(b, listen);
    }

    // tag 事件
    public static void listenTagEvent(OnTagEventHandler t, boolean listen) {
        if (_bt == null) { return; }

        _bt.listenTagEvent(t, listen);
    }

    // 手机蓝牙适配器有没有打开
    public static boolean isBluetoothEnabled() {
        if (_bt == null) { return false; }

        return _bt.isBluetoothEnabled();
    }

    // tag 是否已连接
    public static boolean isTagConnected(String tagMac) {
        TagConnectStatus connectStatus = BT.getTagConnectStatus(tagMac);
        if (TagConnectStatus.Connected == connectStatus) {
            return true;
        }
        return false;
    }

    static List<OnTagEventHandler> getTagEventHandlers() {
        // Null, not an empty list, when uninitialized; callers must check.
        if (_bt == null) { return null; }

        return _bt.getTagEventHandlers();
    }

    static List<OnEddystoneEventHandler> getEddystoneEventHandlers() {
        if (_bt == null) { return null; }

        return _bt.getEddystoneEventHandlers();
    }

    // package-private, not meant to be used by an App
    static boolean sendBytesToTag(String tagMac, byte[] data) {
        // Sends immediately, bypassing the queue used by appendDataToSend.
        if (_bt == null) { return false; }

        return _bt.sendBytesToTag(tagMac, data);
    }

    static boolean sendStringToTag(String tagMac, String data) {
        if (_bt == null) { return false; }

        return _bt.sendStringToTag(tagMac, data);
    }

    // queued through the sending task manager
    public static void appendDataToSend(String tagMac, byte[] data) {
        // No initialization check: data is queued in the manager even when no BTClass exists yet.
        BTSendingTaskMgr.sharedInstance().addTask(tagMac, data);
    }

    public static void appendDataToSend(String tagMac, String data) {
        BTSendingTaskMgr.sharedInstance().addTask(tagMac, data);
    }

    //设置tag需要连接的状态
    public static void setNeedConnect(String tagMac, boolean needConnect) {
        if (_bt == null) { return; }
        _bt.setNeedConnect(tagMac, needConnect);
    }

    public static TagConnectStatus getTagConnectStatus(String tagMac) {
        // A missing instance and an unknown tag both report Disconnected, which is why
        // isTagConnected needs no null check of its own.
        Tag t = BT.getTag(tagMac);

        if (t == null) {
            return TagConnectStatus.Disconnected;
        } else {
            return t.getConnectStatus();
        }
    }

    // display tag default device name
    public static void setTagDefaultDisplayName(String tagDisplayName) {
        if (_bt == null) { return; }
        _bt.setTagDefaultDisplayName(tagDisplayName);
    }
    public static String getTagDefaultDisplayName() {
        if (_bt == null) { return ""; }
        return _bt.getTagDefaultDisplayName();
    }

    public static void removeTag(String tagMac) {
        if (_bt == null) { return; }
        _bt.removeTag(tagMac);
    }

    // RSSI 平滑
    public static void enableRssiSmoother(boolean enable, float[] weights) {
        if (_bt == null) { return; }
        _bt.enableRssiSmoother(enable, weights);
    }
    public static boolean isRssiSmootherEnabled() {
        // The smoother object may be absent even after init, and that also counts as disabled.
        if (_bt == null || _bt._rssiSmoother == null) { return false; }
        return _bt._rssiSmoother.isEnabled();
    }

    public static void forceScanNow() {
        if (_bt == null) { return; }
        _bt.forceScanNow();
    }

    // 0: stop scanning
    public static void setTimeLengthToScan(long timeLength_ms) {
        if (_bt == null) { return; }
        // Replaces the remaining scan time; appendTimeLengthToScan adds to it instead.
        _bt.setTimeLengthToScan(timeLength_ms);
    }

    public static void appendTimeLengthToScan(long timeLength_ms) {
        if (_bt == null) { return; }
        _bt.appendTimeLengthToScan(timeLength_ms);
    }

    static public void setScanPeriodTimeLength(long scanPeriod_ms, long scanInterval_ms) {
        if (_bt == null) { return; }
        _bt.setScanPeriodTimeLength(scanPeriod_ms, scanInterval_ms);
    }

    // -1 when not initialized
    public static long getScanPeriodTimeLength_ms() {
        if (_bt == null) { return -1L; }
        return _bt.getScanPeriodTimeLength_ms();
    }
    public static long getScanIntervalTimeLength_ms() {
        if (_bt == null) { return -1L; }
        return _bt.getScanIntervalTimeLength_ms();
    }
}
