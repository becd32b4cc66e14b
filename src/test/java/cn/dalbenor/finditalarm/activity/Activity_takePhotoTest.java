/*
 * Exercises the selfie screen with a Robolectric camera shadow that acts more like a real device.
 * That shadow checks the CAMERA permission, allows only offered picture sizes and returns a real
 * JPEG. Each test saves a tag, starts the service and registers a back camera as id 0. The first
 * test takes a photo from the shutter, then from a saved tag's "Alert=True" message, and counts
 * the files in the photo folder. The second test checks that the camera waits for the permission
 * grant and is opened again after a pause, and after a stop that destroyed the surface. The
 * surface callbacks are fired by hand, since nothing else creates the surface.
 */
package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BTTestHelper;
import cn.dalbenor.lib.bluetooth.BTAccess;

/** The selfie screen, opened from the tag list, saves a photo from its shutter and from a saved tag's button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Activity_takePhotoTest.ShadowJpegCamera.class, TagScreens.NullTextToast.class})
public class Activity_takePhotoTest
{
    static final String MAC = "AA:BB:CC:00:00:17";

    /**
     * Robolectric's camera hands takePicture's JPEG callback an empty array; a camera hands it a JPEG.
     * As a camera, it also opens only with the CAMERA permission and refuses a picture size it does
     * not offer (Robolectric's offers 320x240 to 800x600 but starts at 1280x960: it starts at 800x600 here).
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera
    {
        /**
         * The camera this shadow stands for, passed back to the picture callback as a device
         * camera would pass itself.
         */
        @RealObject Camera _real;

        @Implementation
        protected static Camera open(int cameraId)
        {
            // Without the CAMERA grant, open throws like a device refusing the camera. This lets
            // the second test check the screen's behaviour before the grant.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw new RuntimeException("Fail to connect to camera service");
            Camera camera = ShadowCamera.open(cameraId);
            // 800x600 is one of the offered sizes, so a screen that sends back unchanged
            // parameters passes the setParameters check below.
            camera.getParameters().setPictureSize(800, 600);
            return camera;
        }

        @Implementation
        protected static Camera open()
        {
            // The no-argument open is camera 0, the back camera registered in setUp, so it goes
            // through the same permission and size handling.
            return open(0);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters)
        {
            // Refuses parameters whose picture size is not in the supported list, as a device
            // camera does.
            if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize()))
                throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The shutter and raw callbacks are not called; only the JPEG callback gets a 40x30
            // picture, and it runs synchronously inside takePicture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), _real);
        }
    }

    ServiceController<MainService> _service;

    @Before
    public void setUp()
    {
        DBTable_MyTags.insert(new DeviceInfo(MAC, "Keys", true));
        BTTestHelper.setUp(RuntimeEnvironment.getApplication(), 3000);
        _service = AppStart.startMainService();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 exists, and faces back, only because it is registered here.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown()
    {
        _service.destroy();
        BTTestHelper.tearDown();
    }

    @Test
    public void shutterAndSavedTagsButtonEachSaveAPhoto()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity_tagList list = AppStart.launch().get();
        list.findViewById(R.id.rl_tagList_selfie).performClick();
        Activity_takePhoto screen = Robolectric.buildActivity(Activity_takePhoto.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Loops over a copy, because a callback that adds or removes callbacks while running would
        // otherwise break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        File folder = new File(PathHelper.getPhotoFolderPath());

        screen.findViewById(R.id.btn_recordVideo).performClick();
        focusAndWait(screen);
        // One file after the shutter: the picture is saved only after focus and the delay in
        // focusAndWait.
        assertEquals(1, folder.list().length);

        // An address that is not saved must not trigger a photo, so no autofocus is requested.
        BTAccess.tagSays("AA:BB:CC:00:00:99", "Alert=True");   // not a saved tag
        shadowOf(Looper.getMainLooper()).idle();
        // idle first runs the message handling on the main looper, so the check sees whatever it
        // did.
        assertFalse(shadowOf(screen._camera).hasRequestedAutoFocus());

        // The same message from the saved tag starts autofocus, and the photo count goes to two.
        BTAccess.tagSays(MAC, "Alert=True");
        shadowOf(Looper.getMainLooper()).idle();
        focusAndWait(screen);
        assertEquals(2, folder.list().length);
    }

    /** The camera waits for the permission prompt, and opens again when the screen comes back after a dialog or the background. */
    @Test
    public void cameraOpensAfterTheGrantAndAgainOnReturn()
    {
        // Built without the CAMERA grant, so opening the camera must wait for the permission
        // prompt.
        ActivityController<Activity_takePhoto> c = Robolectric.buildActivity(Activity_takePhoto.class).setup();
        Activity_takePhoto screen = c.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 360, 640);
        }
        // Not finishing: a missing grant leaves the screen open behind the prompt instead of
        // closing it.
        assertFalse(screen.isFinishing());   // the prompt is open
        c.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Resuming after the grant is what opens the camera; the surface already exists from the
        // calls above.
        c.resume();
        assertNotNull(screen._camera);

        c.pause().resume();   // covered by a dialog
        assertNotNull(screen._camera);

        // After a stop, the surface is destroyed. On the way back it is created again after
        // restart and resume, in the order a device would use.
        c.pause().stop();   // to the background: the surface goes
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceDestroyed(holder);
        c.restart().resume();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        assertNotNull(screen._camera);
        assertFalse(screen.isFinishing());
    }

    /** The camera reports focus; the photo is saved a second later. */
    static void focusAndWait(Activity_takePhoto screen)
    {
        shadowOf(screen._camera).invokeAutoFocusCallback(true, screen._camera);
        // 1100 ms covers the one-second delay after focus with a small margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
