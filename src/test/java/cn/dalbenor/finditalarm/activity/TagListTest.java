/*
 * Tests the launcher's tag list with two saved tags, Keys with its alert off and Bag with it on,
 * plus BTTestHelper and a started MainService. Tests change a tag's state through BT before or
 * after launching, run the main looper with settle(), then read the row views of lv_devices by
 * index. tearDown destroys the service only while MainService.sharedInstance() is non-null, as the
 * Exit path in the back-key test stops it.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.widget.Dialog_Exit_Confirm;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

/** The launcher's tag list, from the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class TagListTest {
    /**
     * Row order is expected to follow insertion in setUp: MAC_A (Keys, alert off) is row 0, MAC_B
     * (Bag, alert on) is row 1.
     */
    static final String MAC_A = "C0:11:22:33:44:0A";
    static final String MAC_B = "C0:11:22:33:44:0B";

    Application app;
    ServiceController<MainService> service;
    ActivityController<Activity_tagList> list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DBTable_MyTags.insert(new DeviceInfo(MAC_A, "Keys", false));
        DBTable_MyTags.insert(new DeviceInfo(MAC_B, "Bag", true));
        BTTestHelper.setUp(app, 3000);
        service = AppStart.startMainService();
    }

    @After
    public void tearDown() {
        list.destroy();
        if (MainService.sharedInstance() != null) service.destroy();
        BTTestHelper.tearDown();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static int shownRes(View image) {
        // Resource id the image's drawable was created from, for comparing icons with R.drawable
        // ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    View row(int i) {
        // A laid-out child of the ListView by index; valid only after settle() has let the rows be
        // built.
        return ((ListView) list.get().findViewById(R.id.lv_devices)).getChildAt(i);
    }

    @Test
    public void savedTagsAreListedWithLiveStateAndSignal() {
        // MAC_A's state is set before launch, so the rows must read BT's current tag state when
        // built, not only follow later events.
        BT.getTag(MAC_A).updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        BT.getTag(MAC_A).updateRssi_raiseEventIfChanged(-65);
        list = AppStart.launch();
        settle();

        assertEquals("Keys", text(row(0), R.id.tv_tag_name));
        assertEquals(MAC_A, text(row(0), R.id.tv_tag_mac));
        assertEquals("Connected", text(row(0), R.id.tv_tag_connection_state));
        // An RSSI of -65 on a connected tag is expected to give xinhao_4; the disconnected tag
        // shows xinhao_0.
        assertEquals(R.drawable.xinhao_4, shownRes(row(0).findViewById(R.id.iv_tag_list_signal)));
        assertNotNull(((ImageView) row(0).findViewById(R.id.iv_devices_logo)).getDrawable());
        assertEquals("Bag", text(row(1), R.id.tv_tag_name));
        assertEquals("Disconnected", text(row(1), R.id.tv_tag_connection_state));
        assertEquals(R.drawable.xinhao_0, shownRes(row(1).findViewById(R.id.iv_tag_list_signal)));

        // the list follows connection events while it is shown
        BT.getTag(MAC_B).updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        settle();
        assertEquals("Connected", text(row(1), R.id.tv_tag_connection_state));
    }

    @Test
    public void alertSwitchIsSavedAndShowsTheStoredValue() {
        list = AppStart.launch();
        settle();
        assertEquals(R.drawable.kaiguan_close, shownRes(row(0).findViewById(R.id.iv_tagList_alertSwitch)));
        assertEquals(R.drawable.kaiguan_open, shownRes(row(1).findViewById(R.id.iv_tagList_alertSwitch)));

        // Each switch flips its own tag's stored alert flag: off becomes on and on becomes off.
        row(0).findViewById(R.id.rl_tagList_alertSwitch).performClick();
        row(1).findViewById(R.id.rl_tagList_alertSwitch).performClick();
        assertTrue(DBTable_MyTags.needAlert(MAC_A));
        assertFalse(DBTable_MyTags.needAlert(MAC_B));

        // coming back to the list rebuilds the rows from the database
        list.pause().resume();
        settle();
        assertEquals(R.drawable.kaiguan_open, shownRes(row(0).findViewById(R.id.iv_tagList_alertSwitch)));
        assertEquals(R.drawable.kaiguan_close, shownRes(row(1).findViewById(R.id.iv_tagList_alertSwitch)));
    }

    @Test
    public void rowOpensTheTagDetail() {
        list = AppStart.launch();
        settle();
        ListView lv = list.get().findViewById(R.id.lv_devices);
        // The started intent must carry MAC_B and its name as extras for the detail screen.
        lv.performItemClick(row(1), 1, 1);

        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Activity_tagDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC_B, next.getStringExtra(Const.KEY_DEVICES_MAC));
        assertEquals("Bag", next.getStringExtra(Const.KEY_DEVICES_NAME));
    }

    @Test
    public void backKeyOffersRunInBackgroundAndExit() {
        list = AppStart.launch();
        Dialog dlg = pressBack(list.get());
        // Run in background finishes the list and closes the dialog without stopping any service.
        dlg.findViewById(R.id.bn_runInBackground).performClick();
        assertTrue(list.get().isFinishing());
        assertFalse(dlg.isShowing());
        assertNull(shadowOf(app).getNextStoppedService());

        // opened again from the launcher: Exit stops the service and quits the process
        list.destroy();
        list = AppStart.launch();
        View exit = pressBack(list.get()).findViewById(R.id.bn_Exit);
        // This SecurityManager turns System.exit into an exception so the test JVM keeps running;
        // checkPermission is emptied so the finally block may set the manager back to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission perm) {}
        });
        try {
            // The click must end in System.exit(0); since the exit throws, the service stop and
            // finishing checked below have to happen before it.
            SecurityException e = assertThrows(SecurityException.class, exit::performClick);
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(list.get().isFinishing());
    }

    static Dialog pressBack(Activity_tagList activity) {
        // A down and an up event make one full back press; the list must show Dialog_Exit_Confirm
        // instead of finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof Dialog_Exit_Confirm && dlg.isShowing());
        assertFalse(activity.isFinishing());
        return dlg;
    }
}
