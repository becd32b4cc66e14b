package cn.dalbenor.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test side of BT: feeds scan records and GATT callbacks into BT._bt (package-private there). */
public final class BTAccess {

    private BTAccess() {}

    /** A 62-byte legacy scan record: flags, then the given AD structures, then zeros. */
    public static byte[] record(int... ad) {
        // 62 bytes: 31 of advertising data plus 31 of scan response. The flags AD is length 2,
        // type 1, value 6. More than 59 values overflow the array.
        byte[] r = new byte[62];
        r[0] = 2; r[1] = 1; r[2] = 6;
        for (int i = 0; i < ad.length; i++) r[3 + i] = (byte) ad[i];
        return r;
    }

    public static BluetoothDevice scan(String mac, String name, int rssi, byte[] record) {
        BluetoothDevice device = BT._bt._adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Calls BT's scan callback directly, then idles so events posted to the main looper are
        // delivered.
        BT._bt.OnLeScanCallback.onLeScan(device, rssi, record);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** Lets BTThread connect the tag (connectGatt), then brings the link and the UART service up. */
    public static BluetoothGatt connect(String mac) throws InterruptedException {
        shadowOf(BT._bt._adapter).setEnabled(true);
        BT.setNeedConnect(mac, true);
        // Short scan periods let BTThread reach its connect step within the wait below.
        BT.setScanPeriodTimeLength(200, 200);
        // Waits up to 60 × 50 ms, 3 s, for BTThread to call connectGatt.
        for (int i = 0; i < 60 && BT.getTag(mac)._gatt == null; i++) Thread.sleep(50);
        BluetoothGatt gatt = BT.getTag(mac)._gatt;
        BluetoothGattService uart = new BluetoothGattService(UUIDs.SVC_UART(), 0);
        // Property 16 is notify and permission 1 is read. The CCCD descriptor gets 17, read and
        // write. RX gets property 8, write, and permission 16, write.
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), 16, 1);
        tx.addDescriptor(new BluetoothGattDescriptor(UUIDs.CCCD(), 17));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.CHAR_RX(), 8, 16));
        // Made discoverable so that service discovery after connecting finds UART.
        shadowOf(gatt).addDiscoverableService(uart);
        // Status 0 is GATT_SUCCESS.
        BT._bt.OnGattCallback.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** The tag notifies text on its TX characteristic. */
    public static void tagSends(BluetoothGatt gatt, String text) {
        BluetoothGattCharacteristic tx = gatt.getService(UUIDs.SVC_UART()).getCharacteristic(UUIDs.CHAR_TX());
        tx.setValue(text);
        BT._bt.OnGattCallback.onCharacteristicChanged(gatt, tx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds, for up to 5 s (BTThread works on its own timer). */
    public static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Returns silently after 100 × 50 ms, about 5 s, so a timeout is reported by the caller's
        // assertion.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> tagNameFilters() {
        return BT._bt._scanFilter_tagNameEqual;
    }

    /** The texts queued for a tag by BT.appendDataToSend, oldest first. */
    public static List<String> queued(String mac) {
        List<String> texts = new ArrayList<>();
        for (BTSendingTask t : BTSendingTaskMgr.sharedInstance()._tasks)
            if (t._tagMac.equals(mac)) texts.add(new String(t._data, StandardCharsets.UTF_8));
        return texts;
    }

    /** Text arriving from the tag on its TX characteristic, as the GATT callback gets it. */
    public static void tagSays(String mac, String text) {
        // Uses a fresh GATT for the device, so no connect is needed beforehand.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BT._bt._adapter.getRemoteDevice(mac));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), 0, 0);
        tx.setValue(text.getBytes(StandardCharsets.UTF_8));
        BT._bt.OnGattCallback.onCharacteristicChanged(gatt, tx);
    }
}
