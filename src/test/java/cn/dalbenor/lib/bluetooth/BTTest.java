package cn.dalbenor.lib.bluetooth;

import static cn.dalbenor.lib.bluetooth.BTAccess.record;
import static cn.dalbenor.lib.bluetooth.BTAccess.scan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 24: BT scan filters, connecting and keeping connected, sending in order, RSSI, removing a tag. */
@RunWith(RobolectricTestRunner.class)
public class BTTest {
    static final String MAC = "C0:11:22:33:44:55";
    static final byte[] REC = record(9, 9, 'J', 'W', '-', 'A', 'L', 'A', 'R', 'M');
    final List<String> events = new ArrayList<>();

    final OnTagEventHandler listener = new OnTagEventHandler() {
        public void onTagRssiChanged(String mac, int oldRssi, int newRssi) { events.add("rssi " + oldRssi + ">" + newRssi); }
        public void onTagConnectStatusChanged(String mac, TagConnectStatus o, TagConnectStatus n) { events.add(o + ">" + n); }
        public void onTagScanStatusChanged(TagScanEvent e) { events.add("scan " + e.tagMac + " " + e.isScanned); }
        public void onTagData(String mac, byte[] data, String text) { events.add("data " + text); }
        public void onDataSentToTag(String mac, byte[] data, String text) { events.add("sent " + text); }
    };

    @Before
    public void setUp() {
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 10000);
        BT.addScanFilter_tagNameEqual("JW-ALARM");
        BT.listenTagEvent(listener, true);
    }

    @After
    public void tearDown() {
        BTTestHelper.tearDown();
    }

    @Test
    public void scanPassesOnlyTagsOfTheNameAndStrongEnough() {
        BT.setScanFilter_rssi(-80);
        scan(MAC, "JW-ALARM", -80, REC);
        scan("C0:11:22:33:44:56", "Other", -60, REC);
        scan("C0:11:22:33:44:57", "JW-ALARM", -81, REC);
        assertEquals(Arrays.asList("rssi -255>-80", "scan " + MAC + " true"), events);
        assertNull(BT.getTag("C0:11:22:33:44:56"));
        assertNull(BT.getTag("C0:11:22:33:44:57"));
    }

    @Test
    public void connectSendInOrderReconnectAfterLinkLossThenDisconnectAndRemove() throws Exception {
        scan(MAC, "JW-ALARM", -60, REC);
        events.clear();
        BluetoothGatt gatt = BTAccess.connect(MAC);
        assertTrue(BT.isTagConnected(MAC));

        BT.appendDataToSend(MAC, "Alert=True");
        BT.appendDataToSend(MAC, "Bat?");
        BTAccess.waitFor(() -> events.contains("sent Bat?"));

        BT._bt.OnGattCallback.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_DISCONNECTED);
        BTAccess.waitFor(() -> BT.getTag(MAC)._gatt != gatt && BT.getTag(MAC)._gatt != null);
        BT.setNeedConnect(MAC, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected", "sent Alert=True", "sent Bat?",
                "Connected>Disconnected", "Disconnected>Connecting", "Connecting>Disconnecting",
                "Disconnecting>Disconnected"), events);

        BT.removeTag(MAC);
        assertNull(BT.getTag(MAC));
    }

    @Test
    public void rssiReadSmoothedAndGraded() throws Exception {
        BluetoothGatt gatt = scan(MAC, "JW-ALARM", -60, REC).connectGatt(RuntimeEnvironment.getApplication(), false, BT._bt.OnGattCallback);
        shadowOf(gatt).setRssi(-70);
        gatt.readRemoteRssi();
        shadowOf(gatt).setRssi(-75);
        gatt.readRemoteRssi();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("rssi -255>-60", "scan " + MAC + " true", "rssi -60>-70", "rssi -70>-75"), events);

        BT.enableRssiSmoother(true, new float[]{0.5f, 0.5f});
        shadowOf(gatt).setRssi(-60);
        gatt.readRemoteRssi();
        assertEquals(-60, BT.getTag(MAC).getRssiNew()); // one reading, before the cache is full
        for (int rssi : new int[]{-80, -90}) {
            shadowOf(gatt).setRssi(rssi);
            gatt.readRemoteRssi();
        }
        assertEquals(-85, BT.getTag(MAC).getRssiNew());

        assertEquals(10.0, BT.calculateDistance(-60, 3.1f, -91), 0.01);
        assertEquals(3, BT.calculateSignalGrid(-60, -107, -83));
        assertEquals(5, BT.calculateSignalGrid(-60, -107, -50));
        assertEquals(0, BT.calculateSignalGrid(-60, -107, -120));
    }

    @Test
    public void initRefusesAfter2020AndLeavesNothingBehind() {
        BTTestHelper.tearDown();
        assertFalse(BT.init(RuntimeEnvironment.getApplication(), true, 3000));
        assertEquals("DalbenorLib expired!!!", ShadowToast.getTextOfLatestToast());
        assertNull(BT._bt);
    }
}
