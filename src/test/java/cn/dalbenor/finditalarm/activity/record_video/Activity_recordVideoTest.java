/*
 * Drives the video recording screen from the tag list through one full use, under Robolectric.
 * setUp saves a tag, sets up the Bluetooth test helper, starts the main service, and registers a
 * back camera with a high-quality camcorder profile, so both the camera and the recorder can open.
 * The test opens the screen and fires the surface callbacks by hand. It grants the camera
 * permission across a pause and resume, then checks three things: the recording starts, the
 * elapsed time appears, and a message from the saved tag stops it. It then checks that pausing
 * while recording releases both the recorder and the camera. tearDown destroys the service and
 * undoes the Bluetooth helper.
 */
package cn.dalbenor.finditalarm.activity.record_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_tagList;
import cn.dalbenor.finditalarm.activity.Activity_takePhotoTest;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** The video screen, opened from the tag list, records from its button, shows the time, and a saved tag's button or leaving the screen stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Activity_takePhotoTest.ShadowJpegCamera.class)
public class Activity_recordVideoTest
{
    /**
     * The tag saved in setUp and the sender passed to tagSays share this address, so the alert
     * comes from a tag the app already knows.
     */
    static final String MAC = "AA:BB:CC:00:00:18";
    ServiceController<MainService> _service;

    @Before
    public void setUp()
    {
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true));
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        _service = AppStart.startMainService();
        // Registers camera id 0 as back-facing, so the screen has a back camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A 1280x720 H264 profile at 30 fps with AAC audio, registered for camera 0 at
        // QUALITY_HIGH for the recorder to read.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    @After
    public void tearDown()
    {
        _service.destroy();
        BTTestHelper.tearDown();
    }

    @Test
    public void screenButtonStartsTagButtonStops()
    {
        Activity_tagList list = AppStart.launch().get();
        list.findViewById(R.id.rl_tagList_recordVideo).performClick();
        // Robolectric does not start the next activity by itself, so the screen is built from the
        // intent the tag list's click recorded.
        ActivityController<Activity_recordVideo> controller = Robolectric.buildActivity(Activity_recordVideo.class,
                shadowOf(list).getNextStartedActivity()).setup();
        Activity_recordVideo screen = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
        // cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        assertFalse(screen.isFinishing());   // the camera waits for the permission prompt
        controller.pause();
        // The permission is granted while the screen is paused, so the resume that follows finds
        // it held and opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.resume();

        screen.findViewById(R.id.btn_recordVideo).performClick();
        ShadowMediaRecorder recorder = shadowOf(screen._mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The path is passed as the failure message, so a wrong folder shows up in the report.
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().startsWith(PathHelper.getRecordedVideoFolderPath() + "/"));
        // 2100 ms of main-looper time covers two whole seconds with a margin, so the timer has
        // ticked to 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextView time = screen.findViewById(R.id.tv_time);
        assertTrue(time.isShown());
        assertEquals("00:02", time.getText().toString());

        BTAccess.tagSays(MAC, "Alert=True");
        // Runs the work that the tag's message posted to the main thread, so the recorder has
        // stopped before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen._mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // Leaving the screen while recording ends the recording and frees the camera.
        screen.findViewById(R.id.btn_recordVideo).performClick();
        // The second click creates a new recorder, so its shadow is taken again.
        recorder = shadowOf(screen._mediaRecorder);
        // The camera is kept in a local variable, because the pause may clear the screen's field
        // before the release is checked.
        Camera camera = screen._camera;
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();   // it was only covered: the camera opens again
        assertNotNull(screen._camera);
    }
}
