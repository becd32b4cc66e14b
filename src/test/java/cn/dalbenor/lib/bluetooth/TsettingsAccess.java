package cn.dalbenor.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

/** Test-side access for the settings tests: a tag that BTThread connects over (shadow) GATT. */
public final class TsettingsAccess {

    private TsettingsAccess() {}

    /** Lets BTThread connect the tag, then answers as the tag does; returns its GATT. */
    public static BluetoothGatt connect(String mac) throws InterruptedException {
        shadowOf(BT._bt._adapter).setEnabled(true);
        BT.setNeedConnect(mac, true);
        BT.setScanPeriodTimeLength(200, 200);
        for (int i = 0; i < 50 && BT.getTag(mac)._gatt == null; i++) Thread.sleep(100);
        BluetoothGatt gatt = BT.getTag(mac)._gatt;
        BluetoothGattService svc = new BluetoothGattService(UUIDs.SVC_UART(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UUIDs.CCCD(), BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(tx);
        svc.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.CHAR_RX(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(svc);
        BT._bt.OnGattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        BT._bt.OnGattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return gatt;
    }
}
