/*
 * Checks the tag list's navigation buttons and the About screen. Setup starts BTTestHelper and
 * MainService before any activity and tearDown destroys the service and resets BTTestHelper. One
 * test clicks each button on a single launched list and reads the intent each click started; the
 * other builds About from its own intent and checks its version text and back button.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.finditalarm.activity.record_video.Activity_recordVideo;
import cn.dalbenor.lib.bluetooth.BTTestHelper;

/** The tag list's buttons open About and the media screens; About shows the version. */
@RunWith(RobolectricTestRunner.class)
public class TagListScreensTest
{
    /**
     * Kept so tearDown can destroy the service started in setUp.
     */
    ServiceController<MainService> _service;

    @Before
    public void setUp()
    {
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        _service = AppStart.startMainService();
    }

    @After
    public void tearDown()
    {
        _service.destroy();
        BTTestHelper.tearDown();
    }

    @Test
    public void eachButtonOpensItsScreen()
    {
        Activity_tagList list = AppStart.launch().get();
        int[] buttons = {R.id.rl_left, R.id.rl_tagList_selfie, R.id.rl_tagList_recordVideo, R.id.rl_tagList_recordAudio};
        Class<?>[] screens = {Activity_about.class, Activity_takePhoto.class, Activity_recordVideo.class, Activity_recordAudio.class};
        // Buttons and screens are paired by index; getNextStartedActivity removes the intent it
        // returns, so each click is checked against its own intent.
        for (int i = 0; i < buttons.length; i++) {
            list.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsVersionAndBackFinishesIt()
    {
        // About is built directly, without the tag list, since only its own views are checked.
        Activity_about about = Robolectric.buildActivity(Activity_about.class,
                new Intent(RuntimeEnvironment.getApplication(), Activity_about.class)).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        about.findViewById(R.id.rl_backToTagList).performClick();
        // The back row finishes About rather than starting the list again.
        assertTrue(about.isFinishing());
    }
}
