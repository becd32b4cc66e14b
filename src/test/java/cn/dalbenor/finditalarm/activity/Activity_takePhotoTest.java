package cn.dalbenor.finditalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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

/** Job 17: the selfie screen, opened from the tag list, saves a photo from its shutter and from a saved tag's button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Activity_takePhotoTest.ShadowJpegCamera.class)
public class Activity_takePhotoTest
{
    static final String MAC = "AA:BB:CC:00:00:17";

    /** Robolectric's camera hands takePicture's JPEG callback an empty array; a camera hands it a JPEG. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera
    {
        @RealObject Camera _real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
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
        Activity_tagList list = AppStart.launch().get();
        list.findViewById(R.id.rl_tagList_selfie).performClick();
        Activity_takePhoto screen = Robolectric.buildActivity(Activity_takePhoto.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        File folder = new File(PathHelper.getPhotoFolderPath());

        screen.findViewById(R.id.btn_recordVideo).performClick();
        focusAndWait(screen);
        assertEquals(1, folder.list().length);

        BTAccess.tagSays("AA:BB:CC:00:00:99", "Alert=True");   // not a saved tag
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(screen._camera).hasRequestedAutoFocus());

        BTAccess.tagSays(MAC, "Alert=True");
        shadowOf(Looper.getMainLooper()).idle();
        focusAndWait(screen);
        assertEquals(2, folder.list().length);
    }

    /** The camera reports focus; the photo is saved a second later. */
    static void focusAndWait(Activity_takePhoto screen)
    {
        shadowOf(screen._camera).invokeAutoFocusCallback(true, screen._camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
