/*
 * Drives the Add Tag screen from the tag list's "+" button. One test starts the service on the
 * test Bluetooth layer with one tag already saved. It then feeds two scan results and expects only
 * the unsaved tag to be counted and listed. Adding that tag stores it with default settings, and
 * leaving the screen lets Bluetooth start connecting to it. The other test uses the refused
 * library and checks that the screen survives a pause and resume with nothing found. openAddTag
 * needs the service already started, so each test calls startMainService first.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** Add a tag from the radar scan screen. */
@RunWith(RobolectricTestRunner.class)
public class Activity_addTagTest {
    static final String NEW = "C0:00:00:00:00:01", SAVED = "C0:00:00:00:00:02";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MainService> service;
    ActivityController<Activity_addTag> screen;

    @After
    public void tearDown() {
        // A test that has already closed the screen sets it to null, so the controller is not
        // paused and destroyed twice.
        if (screen != null) screen.pause().stop().destroy();
        // No null check: every test assigns service before doing anything else.
        service.destroy();
        BTTestHelper.tearDown();
    }

    /** Opens Add Tag the way the user does: the "+" (rl_right) on the tag list. */
    ActivityController<Activity_addTag> openAddTag() {
        // Returns the launched tag list, then checks that its "+" started Add Tag. The screen is
        // built from that exact intent, so any extras the list puts on it reach the activity.
        Activity_tagList list = AppStart.launch().get();
        list.findViewById(R.id.rl_right).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_addTag.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_addTag.class, next).setup();
    }

    @Test
    public void scannedTagIsListedAddedWithDefaultSettingsAndConnected() throws Exception {
        // Saved before the service starts, so this address already counts as one of the user's
        // tags when it is scanned below.
        DBTable_MyTags.insert(new DeviceInfo(SAVED, "Keys", true));
        BTTestHelper.setUp(app, 10000);
        service = AppStart.startMainService();
        // The adapter must report enabled, or the screen would have no scan to run.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        screen = openAddTag();

        // Both devices advertise the same name and the same record, so the only difference between
        // them is whether the address is already saved.
        byte[] rec = BTAccess.record(9, 9, 'J', 'W', '-', 'A', 'L', 'A', 'R', 'M');
        BluetoothDevice device = BTAccess.scan(NEW, "JW-ALARM", -60, rec);
        BTAccess.scan(SAVED, "JW-ALARM", -60, rec);
        TextView count = screen.get().findViewById(R.id.tv_search_number);
        // Two devices are scanned but the count settles at "1": the saved one is left out. The
        // wait also lets results delivered on other threads reach the view.
        BTAccess.waitFor(() -> count.getText().toString().equals("1"));
        assertEquals("1", count.getText().toString());

        ListView list = screen.get().findViewById(R.id.listview);
        // ListView rows exist only after layout; populateItems creates them so getChildAt(0) is
        // not null.
        shadowOf(list).populateItems();
        assertEquals(NEW, ((TextView) list.getChildAt(0).findViewById(R.id.tv_tag_mac)).getText().toString());
        list.getChildAt(0).findViewById(R.id.rl_add).performClick();
        assertTrue(DBTable_MyTags.exist(NEW));
        DeviceSettingInfo s = DBTable_Settings.getFirst(NEW);
        // The three defaults are joined into one string so a mismatch shows all of them at once:
        // 10 seconds alert time, 15 metres range, vibration on.
        assertEquals("10 s, 15 m, vibrate true", s._alertTimeBySeconds + " s, " + s._presetRangeByMeter + " m, vibrate " + s._needVibrateWhenAlarm);
        assertTrue(BT.getTag(NEW)._needConnect);

        // back to the list: the scan ends and BT connects the new tag
        screen.get().findViewById(R.id.rl_addtag_back).performClick();
        screen.pause().stop().destroy();
        screen = null;
        // Waits until the screen is closed, then for the new tag to reach Connecting. A GATT
        // opened on the scanned device shows a real connect attempt was made.
        BTAccess.waitFor(() -> BT.getTagConnectStatus(NEW) == TagConnectStatus.Connecting);
        assertFalse(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void opensAndClosesWhileBluetoothIsRefused() {
        service = AppStart.startMainService();
        // No BTTestHelper.setUp, so the real library init refuses and shows this toast.
        assertTrue(ShadowToast.showedToast("DalbenorLib expired!!!"));
        screen = openAddTag();
        screen.pause();
        screen.resume();
        // With the scanner refused, a pause and resume must leave the found count at "0".
        assertEquals("0", ((TextView) screen.get().findViewById(R.id.tv_search_number)).getText().toString());
    }
}
