/*
 * Drives MainService's alarms end to end on Robolectric. setUp saves one tag with its settings,
 * starts the service and opens the tag list. Each test then changes the tag's connection, signal
 * or messages and checks the ring, vibration, dialog and stored data. AlertThread runs on real
 * time, so the helpers sleep through its ticks and then idle the paused main looper to run what it
 * posted; settle watches for a new MediaPlayer to see a ring begin.
 */
package cn.dalbenor.finditalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.dalbenor.finditalarm.activity.Activity_tagList;
import cn.dalbenor.finditalarm.activity.Activity_takePhoto;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.data.LostInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** MainService's alarms, sounded and shown by AlertThread. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Players may be added from AlertThread's timer, off the test thread, while tests read the
     * list.
     */
    final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    ServiceController<MainService> service;
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true)); // saved, alert on
        DBTable_Settings.createAndInsertDefaultDeviceSettingInfo(MAC); // 10 s, 15 m
        setAlarm(10, Const.Ring03);
        // Every sound reports a 60 s duration with no prepare delay, so a ring does not end by
        // itself during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        BTTestHelper.setUp(app, 3000);
        service = AppStart.startMainService();
        screens.add(AppStart.launch());
    }

    @After
    public void tearDown() {
        // Screens close before the service and the BT helper, in the reverse order of setUp.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        service.destroy();
        BTTestHelper.tearDown();
        // TIMER_INTERVAL_MS is static, so the value one test sets is put back for the next test.
        AlertThread.TIMER_INTERVAL_MS = 100L;
    }

    @Test
    public void lostTagRingsVibratesShowsDialogAndStoresPlace() throws Exception {
        // The loss is stored with whatever place MainService holds, so the place is set first.
        MainService._phoneLatNow = 31.23;
        MainService._phoneLngNow = 121.47;
        MainService._phoneAddrNow = "China,1 Road";

        connectThenLose();

        // The newest player is the one this alarm created.
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring03),
                shadowOf(ring).getSourceUri());
        assertTrue(shadowOf(vibrator()).isVibrating());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size()); // one, however many ticks passed
        assertEquals("Keys is disconnected!", shadowOf(dialog).getTitle());
        LostInfo lost = DBTable_Lost.getLatestLost(MAC);
        assertEquals(31.23, lost._lat, 1e-9);
        assertEquals(121.47, lost._lng, 1e-9);
        assertEquals("China,1 Road", lost._addr);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("RECIRE_LOCATION", sent.get(sent.size() - 1).getAction());

        // Pressing OK ends the whole alarm, not only the dialog.
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertFalse(ring.isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void alertRaisedInBackgroundShowsOnReturn() throws Exception {
        ActivityController<?> screen = screens.get(0);
        // With the screen stopped the alarm still rings, but no dialog appears until the screen
        // resumes.
        screen.pause().stop();

        connectThenLose();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen.restart().resume();
        idle();
        assertEquals("Keys is disconnected!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    // AlertThread ticks every 100 ms; it counts the ring's time as ticks * TIMER_INTERVAL_MS, so
    // 2000 here lets 0.8 s of ticks count as 16 s without changing the timer.
    @Test
    public void alwaysRingsPastTheTenSecondLength() throws Exception {
        AlertThread.TIMER_INTERVAL_MS = 2000L;
        connectThenLose();
        MediaPlayer tenSeconds = players.get(players.size() - 1);
        Thread.sleep(800);
        assertFalse(tenSeconds.isPlaying());
        clickOk(ShadowAlertDialog.getLatestAlertDialog());

        // -1 sets no limit. With the same 16 s counted and 11 s more of main-looper time, the ring
        // and the vibration still run.
        setAlarm(-1, Const.Ring03); // "always", as Activity_settings stores it
        connectThenLose();
        MediaPlayer always = players.get(players.size() - 1);
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(always.isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void outOfSafeRangeAlarmsOncePerCrossing() throws Exception {
        // Gets the saved tag and marks it connected; after that only the signal changes.
        Tag tag = BT.getTag(MAC);
        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        rssi(tag, -60, false); // about 1 m: inside 15 m
        rssi(tag, -100, true); // about 19 m
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keys is out of the safe distance!", shadowOf(first).getTitle());
        clickOk(first);

        // The tag is already outside, so no ring is expected and settle does not wait.
        rssi(tag, -101, false); // still outside: no new alarm
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // The tag comes back inside first, so the next drop is a new crossing.
        rssi(tag, -60, false);
        rssi(tag, -100, true); // crossing again
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tagButtonFindsPhoneExceptOnCameraScreen() throws Exception {
        pressTagButton(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keys is looking for the phone!", shadowOf(dialog).getTitle());
        assertTrue(players.get(players.size() - 1).isPlaying());
        clickOk(dialog);

        Activity_tagList list = (Activity_tagList) screens.get(0).get();
        // The selfie button opens the camera screen. Robolectric only records the intent, so the
        // test builds that screen from it.
        list.findViewById(R.id.rl_tagList_selfie).performClick();
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_takePhoto.class.getName(), camera.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(Activity_takePhoto.class, camera).setup());
        int played = players.size();
        // On the camera screen the same press makes no dialog and no new player.
        pressTagButton(false);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(played, players.size());
    }

    void pressTagButton(boolean rings) throws InterruptedException {
        int before = players.size();
        // Fakes the tag sending "Alert=True", which stands for its button press in these tests.
        BTAccess.tagSays(MAC, "Alert=True");
        idle();
        settle(before, rings);
    }

    void setAlarm(int seconds, String ring) {
        // Reads the tag's first settings row, changes it and writes it back.
        DeviceSettingInfo info = DBTable_Settings.getFirst(MAC);
        info._alertTimeBySeconds = seconds;
        info._alertSound = ring;
        DBTable_Settings.update(info);
    }

    void connectThenLose() throws InterruptedException {
        int before = players.size();
        Tag tag = BT.getTag(MAC);
        // The tag is set to Connected first, so going to Disconnected is a change. Idling after
        // each step lets the main looper handle it.
        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        idle();
        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnected);
        idle();
        settle(before, true);
    }

    void rssi(Tag tag, int value, boolean rings) throws InterruptedException {
        int before = players.size();
        tag.updateRssi_raiseEventIfChanged(value);
        idle();
        settle(before, rings);
    }

    void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // AlertThread runs on a real 100 ms timer; its first ring may take longer (class loading)
    void settle(int playersBefore, boolean rings) throws InterruptedException {
        // When a ring is expected, waits up to 100 × 50 ms = 5 s for a new player; otherwise goes
        // straight to tick.
        for (int i = 0; rings && i < 100 && players.size() == playersBefore; i++) Thread.sleep(50);
        tick();
    }

    static void tick() throws InterruptedException {
        // 300 ms covers three of AlertThread's 100 ms ticks; idling afterwards runs what they
        // posted to the main looper.
        Thread.sleep(300);
        idle();
    }

    static void idle() {
        // Runs every main-looper task that is due now; Robolectric's paused looper runs nothing
        // until asked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Vibrator.class);
    }
}
