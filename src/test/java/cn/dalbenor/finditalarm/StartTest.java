package cn.dalbenor.finditalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** The service side of the start: what the Application and MainService set up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MainService> service;

    @After
    public void tearDown() {
        BTTestHelper.tearDown();
        // The null check covers a test that failed before startMainService assigned the
        // controller.
        if (service != null) service.destroy();
    }

    @Test
    public void startSetsUpBluetoothAlertsAndLocation() throws Exception {
        assertSame(app, DalbenorAlarmApplication.sharedInstance());
        // Application start has already queued a MainService start; peek only inspects that queue
        // and leaves it in place.
        assertEquals(MainService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The tag is written to the table before the service starts, so the service finds it among
        // the saved tags when it sets up Bluetooth.
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true)); // saved on an earlier run
        // The 3000 passed here is the scan period asserted below.
        BTTestHelper.setUp(app, 3000);

        service = AppStart.startMainService();

        assertSame(service.get(), MainService.sharedInstance());
        assertEquals(Collections.singletonList("JW-ALARM"), BTAccess.tagNameFilters());
        assertEquals(3000, BT.getScanPeriodTimeLength_ms());
        assertEquals(5000, BT.getScanIntervalTimeLength_ms());
        assertTrue(BT.getTag(MAC)._needConnect);
        // Gives the alert thread time to run so its timer count has moved off zero.
        Thread.sleep(300);
        assertTrue(service.get()._alertThread._timerCount > 0); // ticking
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Two listeners: one for the GPS provider and one for the network provider.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size()); // GPS and network
    }

    @Test
    public void withTheExpiredLibraryTheServiceRunsWithoutBluetooth() {
        // BTTestHelper.setUp is not called here, so startMainService reaches the library's real
        // init.
        service = AppStart.startMainService(); // the real BT.init: its expiry check refuses

        assertEquals("DalbenorLib expired!!!", ShadowToast.getTextOfLatestToast());
        // -1 shows the scan period was never configured, because init refused before setting it.
        assertEquals(-1, BT.getScanPeriodTimeLength_ms());
        assertSame(service.get(), MainService.sharedInstance());
        assertNotNull(MainService._locationService);
    }
}
