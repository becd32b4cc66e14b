package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;

/**
 * Starts tests behind the expiry check in BTClass.init: setUp builds BT._bt the way BT.init and
 * BTClass.init do after that check (context, BluetoothManager, adapter, a started BTThread).
 * Scan records and GATT callbacks are then fed in through BT._bt.OnLeScanCallback and
 * BT._bt.OnGattCallback.
 */
public final class BTTestHelper {

    private BTTestHelper() {}

    /**
     * Call once before each test and pair it with tearDown; every call installs a new BTClass
     * rather than reusing one.
     */
    public static void setUp(Context context, int tag_beacon_notScanned_timeout_ms) {
        BTClass bt = new BTClass();
        bt._tag_beacon_notScanned_timeout_ms = tag_beacon_notScanned_timeout_ms;
        BT._bt = bt;

        bt._context = context;
        bt._bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bt._adapter = bt._bluetoothManager.getAdapter();

        BTThread thread = new BTThread();
        // The field is private, so it is set through reflection.
        setBtThread(bt, thread);
        thread.init(bt);
    }

    /** Stops the timers BTClass, its managers and its BTThread started, and clears BT._bt and the send queue. */
    public static void tearDown() {
        BTClass bt = BT._bt;
        if (bt != null) {
            // Read before BT._bt is cleared below, because btThread finds the thread through
            // BT._bt.
            BTThread thread = btThread();
            if (thread != null && thread._timer != null) {
                thread._timer.cancel();
            }
            // Cancelled so no timer of this test fires into the next one, which builds its own
            // BTClass.
            bt._tagMgr._timerDetectTagNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate.cancel();
            bt._beaconMgr._timerRemoveNotScanedBeacons.cancel();
            bt._eddystoneMgr._timerDetectEddystoneNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate.cancel();
        }
        BT._bt = null;
        // The send queue is held in a static field, so it is reset here or sends queued in one
        // test would reach the next.
        BTSendingTaskMgr._instance = null;
    }

    /** The BTThread of BT._bt (a private field of BTClass). */
    static BTThread btThread() {
        // Any reflection failure, including Field.get on a null BT._bt, is rethrown unchecked and
        // fails the test.
        try {
            Field f = BTClass.class.getDeclaredField("_btThread");
            f.setAccessible(true);
            return (BTThread) f.get(BT._bt);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setBtThread(BTClass bt, BTThread thread) {
        try {
            Field f = BTClass.class.getDeclaredField("_btThread");
            f.setAccessible(true);
            f.set(bt, thread);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
