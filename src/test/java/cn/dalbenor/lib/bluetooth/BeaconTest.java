/*
 * Checks through Robolectric that scan records fed into BT produce beacon events. An iBeacon must
 * pass a UUID and major-range filter before it is reported, and Eddystone frames from one address
 * merge into one Eddystone object. setUp builds BT with a 500 ms not-scanned timeout and adds both
 * listeners to one shared events list, so each test can check the order events arrive in. tearDown
 * stops the timers so the next test starts fresh.
 */
package cn.dalbenor.lib.bluetooth;

import static cn.dalbenor.lib.bluetooth.BTAccess.record;
import static cn.dalbenor.lib.bluetooth.BTAccess.scan;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** iBeacon (through a filter) and Eddystone found and not scanned anymore. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Two addresses, so a test can tell an accepted device from one that is filtered out.
     */
    static final String A = "C0:00:00:00:00:0A", B = "C0:00:00:00:00:0B";
    final List<String> events = new ArrayList<>();
    Eddystone eddystone;

    @Before
    public void setUp() {
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 500);
        BT.listenBeaconEvent(new OniBeaconEventHandler() {
            public void onBeaconScanned(String mac, iBeacon b) {
                events.add("found " + mac + " " + b._uuid + " " + b._major + " " + b._minor + " " + b._txPower + " " + b._rssiNew);
            }
            public void onBeaconNotScanned(String mac) { events.add("lost " + mac); }
        }, true);
        // Every Eddystone event overwrites this field, so a test reads the merged fields of the
        // latest report after each scan.
        BT.listenEddystoneEvent(e -> { events.add(e._mac + " " + e._isScanned); eddystone = e._eddystone; }, true);
    }

    @After
    public void tearDown() {
        BTTestHelper.tearDown();
    }

    /** Apple iBeacon: UUID e2c56db5-dffb-48d2-b060-d0f5a71096e0, the given major and minor, txPower -59. */
    static byte[] iBeacon(int major, int minor) {
        // Each 16-bit value is split high byte first: major 258 gives 0x01, 0x02 and minor 7 gives
        // 0x00, 0x07.
        return record(0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15, 0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2,
                0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0, major >> 8, major & 0xFF, minor >> 8, minor & 0xFF, 0xC5);
    }

    @Test
    public void iBeaconPassingTheFilterIsFoundThenLost() throws Exception {
        iBeaconFilter filter = new iBeaconFilter();
        filter._uuid = "{E2C56DB5DFFB48D2B060D0F5A71096E0}";
        filter._majorMin = 1;
        filter._majorMax = 300;
        // The filter gives the UUID in braces and upper case, while the found event reports it in
        // lower case with dashes; the assertion shows the match still succeeds.
        BT.addScanFilter_beaconFilter(filter);
        scan(A, "Beacon", -65, iBeacon(258, 7));
        // Major 513 is above _majorMax 300, so B is never reported, either as found or as lost.
        scan(B, "Beacon", -60, iBeacon(513, 7));
        // The lost event comes only after A has gone unscanned past the 500 ms timeout set in
        // setUp, so the test waits for two events instead of asserting at once.
        BTAccess.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("found " + A + " e2c56db5-dffb-48d2-b060-d0f5a71096e0 258 7 -59 -65", "lost " + A), events);
    }

    @Test
    public void eddystoneUrlUidAndTlmFramesMergeThenLost() throws Exception {
        scan(A, "Eddy", -70, record(3, 3, 0xAA, 0xFE, 17, 0x16, 0xAA, 0xFE, 0x10, 0xEB, 0x01,
                'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'c', 'o', 'm', 5, 9, 'E', 'd', 'd', 'y')); // the name after the frame
        scan(A, "Eddy", -72, record(3, 3, 0xAA, 0xFE, 21, 0x16, 0xAA, 0xFE, 0x00, 0xEB,
                0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF));
        // RSSI old and new come from the first two scans (-70 then -72), which shows the UID frame
        // updated the same object as the URL frame.
        assertEquals("https://example.com -21 00112233445566778899/aabbccddeeff -70>-72",
                eddystone._urlType + "://" + eddystone._url + " " + eddystone._appMeasuredRssi + " "
                        + eddystone._uidNamespace + "/" + eddystone._uidInstance + " " + eddystone._rssiOld + ">" + eddystone._rssiNew);
        // TLM: version 0, battery 3000 mV, temperature 0xFC80 = -3.5 (signed 8.8)
        scan(A, "Eddy", -72, record(3, 3, 0xAA, 0xFE, 17, 0x16, 0xAA, 0xFE, 0x20, 0x00, 0x0B, 0xB8, 0xFC, 0x80));
        assertEquals(-3.5f, eddystone._temperatureOfIC, 0);
        // Each of the three scans reports a scanned event, and the not-scanned event follows after
        // the 500 ms timeout.
        BTAccess.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList(A + " true", A + " true", A + " true", A + " false"), events);
    }
}
