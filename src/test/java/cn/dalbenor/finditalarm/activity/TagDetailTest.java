/*
 * Exercises the tag detail screen as a user reaches it: the app's tag list is launched, its first
 * row is tapped, and the intent that tap started builds Activity_tagDetail. Setup saves two tags,
 * MAC with default settings and OTHER without, then starts BTTestHelper and MainService; tearDown
 * destroys detail, list and service and zeroes MainService's static phone position and address so
 * they do not carry into the next test. Tests change a Tag's state through BT or make the tag
 * speak through BTAccess, then run the main looper with settle() before reading views, drawable
 * ids, map markers and the texts queued for the tag.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.finditalarm.widget.Dialog_rename;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** The tag detail, opened from the tag list of the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagScreens.NullTextToast.class)
public class TagDetailTest {
    /**
     * MAC is inserted first and is expected to be row 0, the row open() taps; OTHER is a second
     * saved tag whose messages must not reach MAC's screen.
     */
    static final String MAC = "C0:11:22:33:44:0A";
    static final String OTHER = "C0:11:22:33:44:0B";

    Application app;
    ServiceController<MainService> service;
    /**
     * Held as controllers so tests can drive lifecycle steps such as pause, resume and destroy,
     * and so tearDown can destroy both screens.
     */
    ActivityController<Activity_tagList> list;
    ActivityController<Activity_tagDetail> detail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a saved tag as Activity_addTag leaves it, its lost alarm off
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", false));
        // Settings rows are created for MAC only; the detail's safe-distance check reads them.
        DBTable_Settings.createAndInsertDefaultDeviceSettingInfo(MAC);
        DBTable_MyTags.insert(new DeviceInfo(OTHER, "Bag", false));
        BTTestHelper.setUp(app, 3000);
        service = AppStart.startMainService();
    }

    @After
    public void tearDown() {
        detail.destroy();
        list.destroy();
        service.destroy();
        BTTestHelper.tearDown();
        // The map test sets these statics through a simulated location; reset here so later tests
        // start with no phone position.
        MainService._phoneLatNow = 0;
        MainService._phoneLngNow = 0;
        MainService._phoneAddrNow = "";
    }

    /** Launches the app and taps the tag's row on the list. */
    Activity_tagDetail open() {
        // Each call launches a new list and replaces both the list and detail fields.
        list = AppStart.launch();
        settle();
        ListView lv = list.get().findViewById(R.id.lv_devices);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The detail is built from the intent the row click started, so it receives the tag's
        // extras as it would in the app.
        detail = Robolectric.buildActivity(Activity_tagDetail.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        settle();
        return detail.get();
    }

    static void settle() {
        // 100 ms of main-looper time runs posted UI updates and short delayed tasks; waits on
        // other threads need repeated calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    int shownRes(int id) {
        // Reads which drawable resource an ImageView shows, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) detail.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    TextView tv(int id) {
        return detail.get().findViewById(id);
    }

    @Test
    public void showsConnectionTimeSignalDistanceAndBattery() throws Exception {
        open();
        // The Tag the running service holds for MAC; changing its state raises the events the
        // detail screen listens to.
        Tag tag = BT.getTag(MAC);
        assertEquals("Keys", tv(R.id.tv_tag_name).getText().toString());
        assertEquals(R.drawable.disconnected, shownRes(R.id.iv_isConnected));
        assertEquals("N/A", tv(R.id.tv_devices_distance).getText().toString());

        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        // An RSSI of -100 is expected to show the signal icon xinhao2_1 and a distance of 19.5 m;
        // -65 below gives xinhao2_4, 1.4 m and the normal color.
        tag.updateRssi_raiseEventIfChanged(-100);
        settle();
        assertEquals(R.drawable.connected, shownRes(R.id.iv_isConnected));
        assertEquals(R.drawable.xinhao2_1, shownRes(R.id.iv_signal_tag_detail));
        // 19.5 m is past the default safe distance of 15 m
        assertEquals("19.5 m", tv(R.id.tv_devices_distance).getText().toString());
        assertEquals(Const.Color_WarningText, tv(R.id.tv_devices_distance).getCurrentTextColor());
        tag.updateRssi_raiseEventIfChanged(-65);
        settle();
        assertEquals(R.drawable.xinhao2_4, shownRes(R.id.iv_signal_tag_detail));
        assertEquals("1.4 m", tv(R.id.tv_devices_distance).getText().toString());
        assertEquals(Color.parseColor("#20B2AA"), tv(R.id.tv_devices_distance).getCurrentTextColor());

        // connected for 1 h 2 min 5 s: the once-a-second tick shows it and asks for the battery
        tag._timeOfCurrentConnectStatus = System.currentTimeMillis() - 3725_000;
        // The tick runs off the main looper, so this loop sleeps 100 ms and settles up to 70
        // times, about 7 s, until the time text starts with 01:02:.
        for (int i = 0; i < 70 && !tv(R.id.tv_time).getText().toString().startsWith("01:02:"); i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue(tv(R.id.tv_time).getText().toString().startsWith("01:02:"));
        // The same tick queues a battery request for the connected tag.
        assertTrue(BTAccess.queued(MAC).contains("Bat?"));

        BTAccess.tagSays(MAC, "Bat=2"); // '2' = 50, shown as 50 * 1.3
        settle();
        assertEquals("65%", tv(R.id.tv_devices_battery).getText().toString());
        // 65% is shown with the electric_7 icon and the normal text.
        assertEquals(R.drawable.electric_7, shownRes(R.id.iv_devices_battery));
        BTAccess.tagSays(MAC, "Bat=\u001e"); // 30 -> 39
        settle();
        // 39% is expected to count as low: the text gains a warning and the warning color.
        assertEquals("39% Low power!", tv(R.id.tv_devices_battery).getText().toString());
        assertEquals(Const.Color_WarningText, tv(R.id.tv_devices_battery).getCurrentTextColor());
        BTAccess.tagSays(OTHER, "Bat=d"); // another saved tag's battery is not this one's
        settle();
        // OTHER's Bat message must leave MAC's battery text unchanged, so the screen has to check
        // which tag a message came from.
        assertEquals("39% Low power!", tv(R.id.tv_devices_battery).getText().toString());

        // Disconnecting resets both the connection icon and the battery text to N/A.
        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnected);
        settle();
        assertEquals(R.drawable.disconnected, shownRes(R.id.iv_isConnected));
        assertEquals("N/A", tv(R.id.tv_devices_battery).getText().toString());
    }

    @Test
    public void closedDetailNoLongerListensToThePhoneLocation() {
        // The first detail is taken through pause, stop and destroy before a second one opens;
        // only the second may remain a listener of the location service, or a destroyed screen
        // would keep receiving phone locations.
        Activity_tagDetail closed = open();
        detail.pause().stop().destroy();
        open();
        assertFalse(MainService._locationService.onPhoneLocationChangedEventHandler.contains(closed));
        assertTrue(MainService._locationService.onPhoneLocationChangedEventHandler.contains(detail.get()));
    }

    @Test
    public void callingTheTagAlertsUntilPressedAgainOrFor12Seconds() {
        open();
        View call = detail.get().findViewById(R.id.rl_tagDetail_call);
        call.performClick();
        // While disconnected the click only toasts; once Connected is raised each click toggles
        // the button text between calling and stopped.
        assertEquals("The tag is not connected", ShadowToast.getTextOfLatestToast());

        BT.getTag(MAC).updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        settle();
        call.performClick();
        assertEquals("Stop calling", tv(R.id.tv_call).getText().toString());
        call.performClick();
        assertEquals("Call tag", tv(R.id.tv_call).getText().toString());
        // the stop by hand cancels the automatic one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // alerts() reads everything queued for MAC in order, so a manual stop must leave exactly
        // one True and one False, with no second False from the timer.
        assertEquals(Arrays.asList("Alert=True", "Alert=False"), alerts());

        call.performClick();
        // Left alone, a call lasts 12 s: still on at 11 s, off one second later, which adds the
        // second True and False pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Stop calling", tv(R.id.tv_call).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Call tag", tv(R.id.tv_call).getText().toString());
        assertEquals(Arrays.asList("Alert=True", "Alert=False", "Alert=True", "Alert=False"), alerts());
    }

    List<String> alerts() {
        // Keeps only the Alert texts queued for MAC, in queue order, dropping others such as the
        // battery request.
        List<String> alerts = new ArrayList<>();
        for (String text : BTAccess.queued(MAC))
            if (text.startsWith("Alert")) alerts.add(text);
        return alerts;
    }

    @Test
    public void renameRefusesAnEmptyName() {
        open();
        tv(R.id.tv_tag_name).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof Dialog_rename && dlg.isShowing());
        EditText name = dlg.findViewById(R.id.ed_file_name);
        assertEquals("Keys", name.getText().toString());

        // A name of only spaces counts as empty: the toast shows, the dialog stays open and the
        // stored name is unchanged.
        name.setText("  ");
        dlg.findViewById(R.id.btn_saveName).performClick();
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertEquals("Keys", DBTable_MyTags.getTagName(MAC));

        // Surrounding spaces are trimmed before the name is stored and shown; a valid save closes
        // the dialog.
        name.setText(" Car keys ");
        dlg.findViewById(R.id.btn_saveName).performClick();
        assertFalse(dlg.isShowing());
        assertEquals("Car keys", DBTable_MyTags.getTagName(MAC));
        assertEquals("Car keys", tv(R.id.tv_tag_name).getText().toString());
    }

    @Test
    public void mapShowsPhoneAndTagAndTheAddress() throws Exception {
        // Two lost records for MAC; the one with time 2000 is expected to place the tag marker,
        // not the one with 1000.
        DBTable_Lost.insert(new LostInfo(MAC, 1000, 22.60, 114.10, "older"));
        DBTable_Lost.insert(new LostInfo(MAC, 2000, 22.54, 114.05, "latest"));
        // the location prompt answered yes
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // A network fix at 22.50, 114.00 is delivered through the shadow LocationManager after the
        // screen has opened.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(22.50);
        here.setLongitude(114.00);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // the address is looked up on a worker thread, then the screen is told
        LatLng phone = new LatLng(22.50, 114.00);
        List<Marker> markers = detail.get().googleMap.getMarkers();
        // Polls up to 100 times, 50 ms apart, until the last marker sits at the phone's position,
        // reading the marker list again each round.
        for (int i = 0; i < 100 && !phone.equals(markers.get(markers.size() - 1).getPosition()); i++) {
            Thread.sleep(50);
            settle();
            markers = detail.get().googleMap.getMarkers();
        }

        // disconnected: the tag at its latest lost place, both in view
        assertEquals(2, markers.size());
        assertEquals(new LatLng(22.54, 114.05), markers.get(0).getPosition());
        assertEquals(phone, markers.get(1).getPosition());
        assertNotNull(detail.get().googleMap.getCameraBounds());
        // Robolectric's Geocoder knows no addresses
        assertEquals("Current position: Address not available", tv(R.id.tv_tagDetail_myLocation).getText().toString());

        // connected: the tag is by the phone
        BT.getTag(MAC).updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        // Pausing and resuming makes the screen place its markers again for the Connected state;
        // both markers then sit on the phone and the camera zooms to 18.2.
        detail.pause().resume();
        settle();
        markers = detail.get().googleMap.getMarkers();
        assertEquals(phone, markers.get(0).getPosition());
        assertEquals(phone, markers.get(1).getPosition());
        assertEquals(18.2f, detail.get().googleMap.getCameraZoom(), 0.001);
    }
}
