/*
 * Exercises GPS, FlashLight and AudioMgr against Robolectric's location, camera and audio shadows.
 * The GPS test feeds two fixes and checks that each listener call carries both the raw and the
 * converted coordinates. The FlashLight tests poll the camera parameters for the torch mode,
 * because the flash changes from another thread. A reflection helper sets FlashLight's static
 * _context to imitate an earlier startFlash, or no start at all. The AudioMgr test checks that a
 * volume share maps onto the stream's maximum.
 */
package cn.dalbenor.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.lib.hardware.FlashLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GPS, FlashLight and AudioMgr. */
@RunWith(RobolectricTestRunner.class)
public class GpsFlashLightAudioTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS fix at the given point, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void gps_givesBothFixesToListeners_shiftedOnlyInChina() {
        final List<Location[]> fixes = new ArrayList<Location[]>();
        // Each callback stores its wgs84 and gcj02 pair together, so the order of the fixes is
        // kept.
        OnGPSEventHandler listener = (wgs84, gcj02) -> fixes.add(new Location[] {wgs84, gcj02});
        GPS.Init(app);
        GPS.ListenEvent(listener, true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(manager).simulateLocation(fix(39.915, 116.404));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // GPS asks for a fix a second
        shadowOf(manager).simulateLocation(fix(51.5, -0.12));
        shadowOf(Looper.getMainLooper()).idle();
        // Unregisters the listener, so no later fix can reach this list.
        GPS.ListenEvent(listener, false);

        assertEquals(2, fixes.size());
        assertEquals(39.915, fixes.get(0)[0].getLatitude(), 1e-9);
        // The point inside China is shifted in gcj02, from 39.915, 116.404 to about 39.9164,
        // 116.4102.
        assertEquals(39.91640428, fixes.get(0)[1].getLatitude(), 1e-6);
        assertEquals(116.41024450, fixes.get(0)[1].getLongitude(), 1e-6);
        // The point outside China comes back unchanged in gcj02, within 1e-9.
        assertEquals(51.5, fixes.get(1)[1].getLatitude(), 1e-9);
        assertEquals(-0.12, fixes.get(1)[1].getLongitude(), 1e-9);
    }

    @Test
    public void flashLight_turnsTheTorchOnThenOffAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters parameters = Camera.open(0).getParameters(); // the shadow shares them per camera
        FlashLight.startFlash(app, 2);
        // awaitFlashMode returns the last mode it saw, so on a timeout assertEquals shows the mode
        // the torch stopped at.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, awaitFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, awaitFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF));
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, roughly 5 s, and stops as soon as the mode matches.
     */
    private static String awaitFlashMode(Camera.Parameters parameters, String mode) throws InterruptedException {
        String seen = null;
        for (int i = 0; i < 500 && !mode.equals(seen = parameters.getFlashMode()); i++) {
            Thread.sleep(10);
        }
        return seen;
    }

    /** Keeps the camera FlashLight opened last. */
    @Implements(Camera.class)
    public static class ShadowLastCamera extends ShadowCamera {
        /**
         * The camera from the most recent open; each open overwrites it.
         */
        static Camera last;
        @Implementation
        protected static Camera open(int cameraId) { return last = ShadowCamera.open(cameraId); }
    }

    /**
     * Writes FlashLight's private static _context by reflection; passing null returns it to the
     * state before any startFlash.
     */
    private static void flashLightContext(Context context) throws Exception {
        Field f = FlashLight.class.getDeclaredField("_context");
        f.setAccessible(true);
        f.set(null, context);
    }

    @Test
    @Config(shadows = ShadowLastCamera.class)
    public void flashLight_keepsTheCameraWhileTheTorchIsOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        flashLightContext(app); // as a startFlash before it left it
        FlashLight.turnOnOff(true);
        // turnOnOff opens the camera on this thread, so the shadow has recorded it by now.
        Camera torch = ShadowLastCamera.last;
        assertTrue(shadowOf(torch).isPreviewing());
        assertFalse(shadowOf(torch).isReleased());
        FlashLight.turnOnOff(false);
        // Turning off reuses the camera that was opened, with no second open, and releases it.
        assertSame(torch, ShadowLastCamera.last);
        assertTrue(shadowOf(torch).isReleased());
    }

    @Test
    public void flashLight_beforeAnyStartOrWithoutCameraPermission_returnsSilently() throws Exception {
        // Clears any context left by an earlier test.
        flashLightContext(null);
        FlashLight.stopFlash(); // before any startFlash, as its doc allows
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The test passes if neither call throws; it asserts nothing.
        FlashLight.startFlash(app, 1);
        FlashLight.stopFlash(); // asked for the permission with a null Activity: NullPointerException
    }

    @Test
    public void audioMgr_setsMusicVolumeAsAShareOfTheMaximum() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioMgr.init(app);
        AudioMgr.setMusicVolume(0.5);
        // Integer division: a maximum of 15 at 0.5 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
