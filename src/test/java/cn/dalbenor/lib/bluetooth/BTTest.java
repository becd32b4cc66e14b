/*
 * Drives the BT singleton through BTAccess and Robolectric's Bluetooth shadows. Each
 * OnTagEventHandler callback is recorded as a short string in events, so a test can assert the
 * whole sequence in order. setUp prepares the Bluetooth helper, lets scans pass only tags named
 * JW-ALARM and registers the listener; tearDown undoes the helper. The tests cover scan filtering,
 * connecting, ordered sending, reconnecting and removing, RSSI reads with smoothing plus the
 * distance and grade helpers, the rotation of RSSI reads, and init being refused.
 */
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
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** BT scan filters, connecting and keeping connected, sending in order, RSSI, removing a tag. */
@RunWith(RobolectricTestRunner.class)
public class BTTest {
    static final String MAC = "C0:11:22:33:44:55";
    /**
     * An AD structure of length 9 and type 9 (Complete Local Name): one type byte plus the 8 bytes
     * of JW-ALARM.
     */
    static final byte[] REC = record(9, 9, 'J', 'W', '-', 'A', 'L', 'A', 'R', 'M');
    final List<String> events = new ArrayList<>();

    final OnTagEventHandler listener = new OnTagEventHandler() {
        // Each callback is recorded in a short form such as "rssi -60>-70" or
        // "Connecting>Connected".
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
        // The RSSI limit is inclusive: -80 passes, while -81 below is dropped; Other is dropped by
        // its name.
        scan(MAC, "JW-ALARM", -80, REC);
        scan("C0:11:22:33:44:56", "Other", -60, REC);
        scan("C0:11:22:33:44:57", "JW-ALARM", -81, REC);
        // A newly seen tag starts at -255, so its first RSSI event goes from -255 to the scanned
        // value.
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

        // The tag at this MAC is not connected, so its text stays queued without holding up the
        // texts for MAC.
        BT.appendDataToSend("C0:11:22:33:44:66", "Bat?"); // its tag is not connected: waits, holds up no other tag
        BT.appendDataToSend(MAC, "Alert=True");
        BT.appendDataToSend(MAC, "Bat?");
        // Waits until the second text to MAC has been sent, which also means the first one went
        // out before it.
        BTAccess.waitFor(() -> events.contains("sent Bat?"));
        assertEquals(Arrays.asList("Bat?"), BTAccess.queued("C0:11:22:33:44:66"));

        // A link loss; setNeedConnect is still true, so BT connects again with a new gatt.
        BT._bt.OnGattCallback.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_DISCONNECTED);
        BTAccess.waitFor(() -> BT.getTag(MAC)._gatt != gatt && BT.getTag(MAC)._gatt != null);
        // No longer wanting the link turns the pending connect into Disconnecting and then
        // Disconnected.
        BT.setNeedConnect(MAC, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected", "sent Alert=True", "sent Bat?",
                "Connected>Disconnected", "Disconnected>Connecting", "Connecting>Disconnecting",
                "Disconnecting>Disconnected"), events);

        // removeTag drops the tag from BT, so getTag no longer finds it.
        BT.removeTag(MAC);
        assertNull(BT.getTag(MAC));
    }

    @Test
    public void rssiReadSmoothedAndGraded() throws Exception {
        // connectGatt is called directly with BT's callback, so each readRemoteRssi reports to BT
        // without BTThread.
        BluetoothGatt gatt = scan(MAC, "JW-ALARM", -60, REC).connectGatt(RuntimeEnvironment.getApplication(), false, BT._bt.OnGattCallback);
        shadowOf(gatt).setRssi(-70);
        gatt.readRemoteRssi();
        shadowOf(gatt).setRssi(-75);
        gatt.readRemoteRssi();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the smoother, each reading passes through unchanged.
        assertEquals(Arrays.asList("rssi -255>-60", "scan " + MAC + " true", "rssi -60>-70", "rssi -70>-75"), events);

        // Two weights, so the smoother averages the last two readings.
        BT.enableRssiSmoother(true, new float[]{0.5f, 0.5f});
        shadowOf(gatt).setRssi(-60);
        gatt.readRemoteRssi();
        assertEquals(-60, BT.getTag(MAC).getRssiNew()); // one reading, before the cache is full
        for (int rssi : new int[]{-80, -90}) {
            shadowOf(gatt).setRssi(rssi);
            gatt.readRemoteRssi();
        }
        // The cache now holds -80 and -90, so 0.5 × -80 + 0.5 × -90 = -85; the -60 has dropped
        // out.
        assertEquals(-85, BT.getTag(MAC).getRssiNew());

        // These inputs fit 10^((-60 + 91) / (10 × 3.1)) = 10^1 = 10.
        assertEquals(10.0, BT.calculateDistance(-60, 3.1f, -91), 0.01);
        // -83 lies about halfway between -107 and -60 and grades 3; -50, stronger than -60, gives
        // 5; -120, weaker than -107, gives 0.
        assertEquals(3, BT.calculateSignalGrid(-60, -107, -83));
        assertEquals(5, BT.calculateSignalGrid(-60, -107, -50));
        assertEquals(0, BT.calculateSignalGrid(-60, -107, -120));
    }

    @Test
    public void rssiReadsGoOnRoundTheOtherTagsWhenTheLastReadOneDisconnects() {
        BTThread thread = new BTThread(); // not scheduled: the test takes the turns
        thread._bt = BT._bt;
        for (int i = 1; i <= 3; i++) {
            Tag t = new Tag("C0:11:22:33:44:0" + i);
            t._device = BT._bt._adapter.getRemoteDevice(t._mac);
            t._gatt = ShadowBluetoothGatt.newInstance(t._device);
            // Marking the tag Connected goes through the method that raises events, as a real
            // connection would.
            t.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
            t._timeOfCurrentConnectStatus -= 4000; // past the wait after connecting
            BT._bt._tagMgr.setTag(t);
        }
        // The tag just picked disconnects; the next two picks must be the two remaining tags, both
        // different, so the rotation does not stall on the lost one.
        BT.getTag(thread.getNextTagMacToReedRssi()).OnDisconnected();
        Set<String> next = new HashSet<>(Arrays.asList(thread.getNextTagMacToReedRssi(), thread.getNextTagMacToReedRssi()));
        assertEquals(2, next.size());
    }

    @Test
    public void initRefusesAfter2020AndLeavesNothingBehind() {
        // Undoes setUp, so BT starts uninitialised.
        BTTestHelper.tearDown();
        // Refused: init returns false and shows the expiry toast.
        assertFalse(BT.init(RuntimeEnvironment.getApplication(), true, 3000));
        assertEquals("DalbenorLib expired!!!", ShadowToast.getTextOfLatestToast());
        // A refused init leaves no BT instance behind.
        assertNull(BT._bt);
        BT.setTimeLengthToScan(0); // does nothing before init, like the other calls
        BT.appendTimeLengthToScan(1000);

        BT._bt = new BTClass(); // its managers' timers are stopped by tearDown
        assertFalse(BT._bt.init(RuntimeEnvironment.getApplication(), true));
        assertFalse(BT._bt.init(RuntimeEnvironment.getApplication(), true)); // a refused init is not taken as done
    }
}
