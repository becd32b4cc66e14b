package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Test access for the media screens' tests: text arriving from a tag, through BT._bt's GATT callback. */
public final class TmediaAccess {

    private TmediaAccess() {}

    public static void tagSays(String mac, String text) {
        BluetoothGatt gatt = BT._bt._adapter.getRemoteDevice(mac).connectGatt(BT._bt._context, false, BT._bt.OnGattCallback);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.setValue(text);
        BT._bt.OnGattCallback.onCharacteristicChanged(gatt, tx);
    }
}
