/*
 * Drives one tag's settings screen under Robolectric. The screen is reached the way a user reaches
 * it: TagScreens launches the tag list, taps its first row, and each test clicks the detail
 * screen's settings row. Before each test a tag is saved with default settings, BTTestHelper is
 * set up and MainService started; after it the service is destroyed and BTTestHelper torn down, so
 * no test sees another's connection. The tests check that alarm length, safe distance and ring are
 * stored per tag, that delete removes the tag with or without its data, and that turn-off writes
 * Sleep, then Reboot once the tag replies ParamSaveOK.
 */
package cn.dalbenor.finditalarm.activity;

import static cn.dalbenor.finditalarm.activity.TagScreens.MAC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.*;

import cn.dalbenor.finditalarm.*;
import cn.dalbenor.finditalarm.data.*;
import cn.dalbenor.finditalarm.db.*;
import cn.dalbenor.finditalarm.utils.*;
import cn.dalbenor.lib.bluetooth.*;

/** The settings screen of one tag, opened from its detail screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagScreens.NullTextToast.class)
public class SettingsTest {
    /**
     * Kept so stop() can destroy the service that start() began.
     */
    ServiceController<MainService> service;
    Activity detail;

    @Before
    public void start() {
        // The tag must exist before detail() launches the list, so that the first row it taps is
        // this tag.
        TagScreens.saveTag(MAC, "Keys");
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        service = AppStart.startMainService();
        detail = TagScreens.detail();
    }

    @After
    public void stop() {
        service.destroy();
        BTTestHelper.tearDown();
    }

    /**
     * Each call clicks the detail screen's settings row again and builds a fresh settings activity
     * from the intent it started; the delete test relies on this to get a new screen on every
     * pass.
     */
    Activity settings() {
        return TagScreens.open(detail, R.id.rl_tagDetail_Setting);
    }

    @Test
    public void alarmLengthAndSafeDistanceAreStored() {
        Activity s = settings();
        // Buttons and stored alert times are paired by index, so each click is checked against the
        // value it should store; the always button is expected to store -1.
        int[] buttons = {R.id.btn_alarm_two_mintues, R.id.btn_alarm_always, R.id.btn_alarm_time_ten_seconds};
        int[] seconds = {120, -1, 10};
        for (int i = 0; i < 3; i++) {
            s.findViewById(buttons[i]).performClick();
            assertEquals(seconds[i], GetDeviceSettingInfoUtils.getAlertTimeSet(MAC));
        }
        SeekBar bar = s.findViewById(R.id.seekbar);
        // The assertion expects the screen to lift a progress of 1 to 2.
        bar.setProgress(1);
        assertEquals(2, bar.getProgress());
        bar.setProgress(99);
        // setProgress does not end a touch, so the shadow's listener is called by hand; a progress
        // of 99 is expected to be stored as 15 and shown as 15 followed by the meter string.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(15, GetDeviceSettingInfoUtils.getPresetDistanceSet(MAC));
        assertEquals("15" + s.getString(R.string.meter), ((TextView) s.findViewById(R.id.tv_scope_lost)).getText().toString());
    }

    @Test
    public void ringIsPreviewedAndChosen() {
        Activity s = settings();
        Uri ring03 = Uri.parse("android.resource://" + s.getPackageName() + "/" + R.raw.ring03);
        // Registering ring03 with a 1000 ms duration lets a ShadowMediaPlayer prepare and start
        // it; the create listener collects each player's shadow so the preview's state can be read
        // later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s, ring03), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        s.findViewById(R.id.rl_ringing).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the ring list lay out its rows before the third row (index
        // 2) is clicked; the test expects that row to be Ring03.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) dlg.findViewById(R.id.lv_rings)).getChildAt(2).findViewById(R.id.rbtn_select_ringing).performClick();
        // Choosing a row only previews it: the first player created must be playing before OK is
        // pressed.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // OK stores the chosen name for this tag, shows it on the screen and releases the preview
        // player.
        dlg.findViewById(R.id.rl_ok).performClick();
        assertEquals("Ring03", GetDeviceSettingInfoUtils.getSelectedRingSet(MAC));
        assertEquals("Ring03", ((TextView) s.findViewById(R.id.tv_ringing)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released
    }

    @Test
    public void deleteWithoutThenWithItsData() throws Exception {
        // The lost record and the cropped photo are made once, before the loop; the first pass
        // deletes without data, so they must survive it for the second pass to remove them.
        DBTable_Lost.insert(new LostInfo(MAC, 1000, 1, 2, "Street"));
        File photo = new File(Utils.getFilePath(detail, "CropPhoto") + "/" + MAC + ".jpg");
        assertTrue(photo.createNewFile());
        for (boolean withData : new boolean[]{false, true}) {
            // Inserted again on each pass because the previous pass deleted the tag.
            DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true));
            Activity s = settings();
            s.findViewById(R.id.rl_del_this_tag).performClick();
            Dialog dlg = ShadowDialog.getLatestDialog();
            ((CheckBox) dlg.findViewById(R.id.cb_whether_delete_data)).setChecked(withData);
            // OK always removes the tag from the table and from BT; the checkbox alone decides
            // whether its lost records, its settings row and its photo go too, so each assertion
            // below flips with withData.
            dlg.findViewById(R.id.btn_msgBtn_OK).performClick();
            assertFalse(DBTable_MyTags.exist(MAC));
            assertNull(BT.getTag(MAC));
            assertEquals(!withData, DBTable_Lost.getAll(MAC).size() == 1);
            assertEquals(!withData, DBTable_Settings.exist(MAC));
            assertEquals(!withData, photo.exists());
            // Result code 66 and finishing are checked only after two seconds of main-looper time
            // have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(66, shadowOf(s).getResultCode());
            assertTrue(s.isFinishing());
        }
    }

    @Test
    public void turnOffSendsSleepThenRebootOnParamSaveOK() throws Exception {
        Activity s = settings();
        s.findViewById(R.id.rl_turnoff_this_tag).performClick();
        assertEquals(s.getString(R.string.tag_not_connected), ShadowToast.getTextOfLatestToast());

        // Before this connect the click is expected to only toast tag_not_connected.
        BluetoothGatt gatt = BTAccess.connect(MAC);
        s.findViewById(R.id.rl_turnoff_this_tag).performClick();
        // After connecting, the click asks for confirmation; OK queues Sleep, which BTThread
        // writes on its own thread, so written() has to wait for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_msgBtn_OK).performClick();
        assertEquals("Sleep", written(gatt));

        BTAccess.tagSays(MAC, "ParamSaveOK");
        // The ParamSaveOK reply is handled on the main looper, which must be idled before Reboot
        // is written and the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reboot", written(gatt));
        assertTrue(s.isFinishing());
    }

    /** Waits for BTThread to write the next queued text to the tag. */
    static String written(BluetoothGatt gatt) throws InterruptedException {
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        // Compares array references: the loop ends once the shadow reports a different array than
        // before, polling every 100 ms for at most 50 tries (about 5 s); on timeout it returns the
        // old bytes and the caller's assertion fails.
        for (int i = 0; i < 50 && shadowOf(gatt).getLatestWrittenBytes() == before; i++) Thread.sleep(100);
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }
}
