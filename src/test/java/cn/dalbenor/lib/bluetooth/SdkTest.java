/*
 * Exercises three device SDKs built on BT by feeding scan records and simulated GATT traffic
 * through BTAccess, then checking the callbacks each SDK raises. setUp builds BT with a 500 ms
 * not-scanned timeout before each test, and tearDown stops its timers and clears it. Events and
 * signal readings are collected into lists and compared whole, so their order is part of what is
 * checked.
 */
package cn.dalbenor.lib.bluetooth;

import static cn.dalbenor.lib.bluetooth.BTAccess.record;
import static cn.dalbenor.lib.bluetooth.BTAccess.scan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dalbenor.lib.asw_sdk.ASW_SDK;
import cn.dalbenor.lib.asw_sdk.OnASWSDKEventHandler;
import cn.dalbenor.lib.keyfinder_sdk.KeyFinder;
import cn.dalbenor.lib.keyfinder_sdk.OnKeyFinderSDKEventHandler;
import cn.dalbenor.lib.tsensor_sdk.OnTemperatureSensorEventHandler;
import cn.dalbenor.lib.tsensor_sdk.TemperatureSensorData;
import cn.dalbenor.lib.tsensor_sdk.TemperatureSensorMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The KeyFinder, ASW and TemperatureSensor SDKs on BT (each SDK keeps static state: one test each). */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    static final String MAC = "C0:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final List<String> rssis = new ArrayList<>();

    @Before
    public void setUp() {
        BTTestHelper.setUp(app, 500);
    }

    @After
    public void tearDown() {
        BTTestHelper.tearDown();
    }

    @Test
    public void keyFinderKeepsTheTagConnectedAndReportsItsButton() throws Exception {
        KeyFinder.init(app);
        KeyFinder.listenEvent(new OnKeyFinderSDKEventHandler() {
            public void onDeviceScanStatusChanged(TagScanEvent e) {}
            public void onDeviceConnectionStatusChanged(String mac, TagConnectStatus o, TagConnectStatus n) { events.add(o + ">" + n); }
            public void onDeviceSignalStrengthChanged(String mac, int grid, int rssi) {}
            public void onDeviceButtonClicked(String mac) { events.add("button " + mac); }
        }, true);
        scan(MAC, "JW-ALARM", -60, record(9, 9, 'J', 'W', '-', 'A', 'L', 'A', 'R', 'M'));
        // Asking to keep the connection gives the first transition, Disconnected to Connecting;
        // BTAccess.connect then completes the GATT connection, which gives Connecting to
        // Connected.
        KeyFinder.keepConnectionWith(MAC);
        BluetoothGatt gatt = BTAccess.connect(MAC);
        // The tag's "Alert=True" message is what comes back as onDeviceButtonClicked.
        BTAccess.tagSends(gatt, "Alert=True");
        assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected", "button " + MAC), events);
    }

    @Test
    public void aswRegistersACloseDeviceAndSendsTheVibrateBytes() throws Exception {
        ASW_SDK sdk = new ASW_SDK();
        sdk.initModule(app);
        sdk.listenModuleEvent(new OnASWSDKEventHandler() {
            public void onDeviceRegistered(String mac) { events.add("registered " + mac); }
            public void onDeviceConnected(String mac) { events.add("connected " + mac); }
            public void onDeviceDisconnected(String mac) {}
            public void onDeviceVibrating(String mac) { events.add("vibrating " + mac); }
            public void onDeviceTurningOff(String mac) {}
            public void onDeviceFirmwareVersion(String mac, String version) {}
            public void onDeviceRssiChanged(String mac, int rssi) { rssis.add(mac + " " + rssi); }
        }, true);
        byte[] rec = record(9, 9, 'A', 'S', 'n', 'o', 'r', 'e', '-', 'W');
        // Registration is started before any scan, so the devices scanned below are candidates.
        sdk.startRegisterDevice();
        // The two devices alternate. The assertion below expects MAC to be registered and only its
        // last reading, -55, to be reported, so the earlier readings of both devices and every
        // reading of the other address produce no RSSI event.
        scan("C0:11:22:33:44:99", "ASnore-W", -51, rec);
        scan(MAC, "ASnore-W", -50, rec);
        scan("C0:11:22:33:44:99", "ASnore-W", -40, rec);
        scan(MAC, "ASnore-W", -55, rec);
        assertEquals(Arrays.asList(MAC + " -55"), rssis); // only the registered device's signal
        // startWork has to succeed before the GATT connection, which then raises
        // onDeviceConnected.
        assertTrue(sdk.startWork());
        BluetoothGatt gatt = BTAccess.connect(MAC);

        assertTrue(sdk.startVibrate(1000, 500, 2000));
        // Each duration is written as two bytes, high byte first: 1000 = 0x03E8 gives 3, 232; 500
        // = 0x01F4 gives 1, 244; 2000 = 0x07D0 gives 7, 208.
        byte[] cmd = {3, (byte) 232, 1, (byte) 244, 7, (byte) 208};
        // The write can arrive after startVibrate returns, so the test waits for the bytes before
        // asserting them.
        BTAccess.waitFor(() -> Arrays.equals(cmd, shadowOf(gatt).getLatestWrittenBytes()));
        assertArrayEquals(cmd, shadowOf(gatt).getLatestWrittenBytes());
        // The device's "V" reply is what raises onDeviceVibrating.
        BTAccess.tagSends(gatt, "V");
        assertEquals(Arrays.asList("registered " + MAC, "connected " + MAC, "vibrating " + MAC), events);
    }

    @Test
    public void temperatureSensorListenedBeforeInit_readingFromAdvertisingThenNotScannedAnymore() throws Exception {
        // The listener is added before Init, and the test checks that it still receives events
        // after Init runs.
        TemperatureSensorMgr.ListenTSensorEvent(new OnTemperatureSensorEventHandler() {
            public void onSensorNotScannedAnymore(String mac) { events.add("lost " + mac); }
            public void onSensorData(TemperatureSensorData d) {
                events.add(d.sensorVersion + " " + d.name + " " + d.temperature + " " + d.pressure + " " + d.altitude + " " + d.battery + " " + d.rssi);
            }
        }, true);
        TemperatureSensorMgr.Init(app);
        assertEquals(Arrays.asList("T-Sensor"), BTAccess.tagNameFilters()); // Init still sets BT up
        // service data 0x1805: temperature -5.00 (20-bit two's complement), pressure 1013.25, altitude 120.50, battery 87
        scan(MAC, "T-Sensor", -66, record(0x0D, 0x16, 0x05, 0x18, 0x0F, 0xFE, 0x0C, 0x01, 0x8B, 0xCD, 0x00, 0x2F, 0x12, 87,
                9, 9, 'T', '-', 'S', 'e', 'n', 's', 'o', 'r'));
        // The reading comes from the advertisement alone, with no connection. The lost event
        // follows once the sensor has gone unscanned past the 500 ms timeout.
        BTAccess.waitFor(() -> events.size() == 2);
        // The reported rssi of -66 is the signal strength passed to the scan.
        assertEquals(Arrays.asList("JW1407V015_TSensorV104 T-Sensor -5.0 1013.25 120.5 87 -66", "lost " + MAC), events);
    }
}
