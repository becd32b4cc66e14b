/*
 * Builds dialogs and list adapters directly on a freshly set-up tag detail screen, drives them by
 * clicking their views, and checks what they show and what they hand back. The dialogs report
 * their results through lambdas that write the shared chosen field. The list helper makes an
 * adapter the screen's content and idles the main looper, so rows exist before they are clicked.
 * The timed close of the message dialog is checked by advancing the main looper's clock.
 */
package cn.dalbenor.finditalarm.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.Arrays;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_tagDetail;
import cn.dalbenor.finditalarm.adpter.*;
import cn.dalbenor.finditalarm.data.*;
import cn.dalbenor.finditalarm.utils.Settings;

/** The dialogs and adapters no screen opens yet, each created on the tag detail screen. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedDialogsTest {
    Activity_tagDetail screen;
    /**
     * Written by each dialog's result lambda; JUnit makes a new instance for each test, so it
     * starts null.
     */
    String chosen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Activity_tagDetail.class).setup().get();
    }

    @Test
    public void tagButtonFunctionFallsBackWithoutPermissionAndReturnsTheTappedOne() {
        Settings.set(Const.KEY_TAG_BUTTON_FUNCTION, "take_picture"); // camera not granted
        Dialog_select_tag_button_function dlg = new Dialog_select_tag_button_function(screen, R.style.my_dialog, screen,
                f -> chosen = f);
        dlg.show();
        // The saved take_picture is not marked without the camera permission; the ringing row is
        // marked instead.
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.iv_ringings).getVisibility());
        dlg.findViewById(R.id.rl_record).performClick();
        assertEquals(View.GONE, dlg.findViewById(R.id.iv_ringings).getVisibility());
        dlg.findViewById(R.id.rl_ok).performClick();
        // OK reports the tapped row's function, not the one marked at open, and closes the dialog.
        assertEquals("record_audio", chosen);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void tagButtonFunctionReturnsRecordVideoWhenItsRowIsTapped() {
        Dialog_select_tag_button_function dlg = new Dialog_select_tag_button_function(screen, R.style.my_dialog, screen,
                f -> chosen = f);
        dlg.show();
        dlg.findViewById(R.id.rl_video).performClick();
        // Tapping the video row moves the mark onto it.
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.iv_video).getVisibility());
        dlg.findViewById(R.id.rl_ok).performClick();
        assertEquals("record_video", chosen);
    }

    @Test
    public void selectMapStoresTheTappedMapOnOK() {
        Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
        // The callback reads the stored setting back, so the assertion proves that OK saved the
        // choice rather than just the tap.
        Dialog_select_map dlg = new Dialog_select_map(screen, () -> chosen = Settings.get(Const.KEY_MAP_CHOOSE, ""), R.style.my_dialog);
        dlg.show();
        // The GoogleMap value saved before opening is marked when the dialog shows.
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.iv_selectMap_google_gou).getVisibility());
        dlg.findViewById(R.id.rl_select_map_gaode).performClick();
        dlg.findViewById(R.id.rl_select_map_ok).performClick();
        assertEquals("GaodeMap", chosen);
    }

    @Test
    public void messageShowsThenClosesItself() {
        Dialog_message dlg = new Dialog_message(screen);
        dlg.show("Tag found", 1);
        assertEquals("Tag found", ((TextView) dlg.findViewById(R.id.pop_message_textview)).getText().toString());
        assertTrue(dlg.isShowing());
        // Three seconds of main-looper time are enough for the dialog to close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dlg.isShowing());

        dlg.show("Keys found, Bag lost", 2);   // each comma-separated part on its own line
        assertEquals("Keys found\nBag lost", ((TextView) dlg.findViewById(R.id.pop_message_textview)).getText().toString());
    }

    @Test
    public void publicStyleSizesAndPlacesTheDialog() {
        Dialog dlg = new Dialog(screen);
        // On a 320 by 470 display the expected values are width 160, height 235, x 32 and y (int)
        // 141.0 / 2 = 70, measured from the top-left because of the gravity.
        PublicStyle.settingDialogPostion(screen.getWindowManager(), screen, dlg, 0.5f, 0.5f, 0.1f, 0.3f, 2);
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        int w = screen.getWindowManager().getDefaultDisplay().getWidth();
        int h = screen.getWindowManager().getDefaultDisplay().getHeight();
        // The five values are compared as one list, so a failure shows all of them at once.
        assertEquals(Arrays.asList(w / 2, h / 2, (int) (w * 0.1f), (int) (h * 0.3f) / 2, Gravity.TOP | Gravity.LEFT),
                Arrays.asList(lp.width, lp.height, lp.x, lp.y, lp.gravity));
    }

    /**
     * Makes the adapter's ListView the screen's content and returns it with its rows laid out.
     */
    ListView list(ListAdapter adapter) {
        ListView lv = new ListView(screen);
        lv.setAdapter(adapter);
        screen.setContentView(lv);
        // Idling lets the ListView lay out its children, so getChildAt finds the rows.
        shadowOf(Looper.getMainLooper()).idle();
        return lv;
    }

    @Test
    public void mapListReturnsTheTappedMap() {
        Adapter_mapList adapter = new Adapter_mapList(screen);
        ListView lv = list(adapter);
        // Row 1 is GaodeMap and row 0 is GoogleMap; checking row 0 afterwards must uncheck row 1,
        // so only one map stays selected.
        lv.getChildAt(1).findViewById(R.id.rbtn_select_map).performClick();
        assertEquals("GaodeMap", adapter._selectedMapName);
        lv.getChildAt(0).findViewById(R.id.rbtn_select_map).performClick();
        assertEquals("GoogleMap", adapter._selectedMapName);
        assertFalse(((RadioButton) lv.getChildAt(1).findViewById(R.id.rbtn_select_map)).isChecked());
    }

    @Test
    public void videoListShowsEachFile() {
        // The MediaFileInfo arguments are date, path, name and duration, in that order, as the
        // expected texts below confirm.
        ListView lv = list(new Adapter_videoList(Arrays.asList(new MediaFileInfo("12/12/2026", "/v/a.mp4", "a.mp4", "00:12")), screen));
        int[] ids = {R.id.tv_name, R.id.tv_long_time, R.id.tv_record_date};
        String[] shown = {"a.mp4", "00:12", "12/12/2026"};
        // Checks the name, duration and date rows, each in its own TextView; the path is not
        // displayed.
        for (int i = 0; i < 3; i++)
            assertEquals(shown[i], ((TextView) lv.getChildAt(0).findViewById(ids[i])).getText().toString());
    }
}
