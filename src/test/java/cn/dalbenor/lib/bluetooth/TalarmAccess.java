package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

/** Test-side access for the app's alarm tests to package-private parts of BT._bt. */
public final class TalarmAccess {

    private TalarmAccess() {}

    public static List<String> tagNameFilters() {
        return BT._bt._scanFilter_tagNameEqual;
    }

    /** Text arriving from the tag on its TX characteristic, as the GATT callback gets it. */
    public static void tagSays(String mac, String text) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BT._bt._adapter.getRemoteDevice(mac));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), 0, 0);
        tx.setValue(text.getBytes());
        BT._bt.OnGattCallback.onCharacteristicChanged(gatt, tx);
    }
}
