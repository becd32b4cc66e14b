package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test-side access for the tag list and tag detail tests to package-private parts of BT. */
public final class TdetailAccess {

    private TdetailAccess() {}

    /** The texts queued for a tag by BT.appendDataToSend, oldest first. */
    public static List<String> queued(String mac) {
        List<String> texts = new ArrayList<>();
        for (BTSendingTask t : BTSendingTaskMgr.sharedInstance()._tasks)
            if (t._tagMac.equals(mac)) texts.add(new String(t._data, StandardCharsets.UTF_8));
        return texts;
    }

    /** Text arriving from the tag on its TX characteristic, as the GATT callback gets it. */
    public static void tagSays(String mac, String text) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BT._bt._adapter.getRemoteDevice(mac));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), 0, 0);
        tx.setValue(text.getBytes(StandardCharsets.UTF_8));
        BT._bt.OnGattCallback.onCharacteristicChanged(gatt, tx);
    }
}
