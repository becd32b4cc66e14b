/*
 * Blinks the device's camera torch from a one-second Timer through the legacy
 * android.hardware.Camera API. startFlash creates the timer once. Each tick flips the light
 * through turnOnOff and counts down _flashCountMax, and stopFlash runs when the count reaches
 * zero. All methods and the tick lock the FlashLight class and share its static state: the
 * context, the on flag, the remaining count and the camera held while lit. turnOnOff needs the
 * context that startFlash sets.
 */
package cn.dalbenor.lib.hardware;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class FlashLight
{
    /**
     * Set by startFlash; until then turnOnOff returns without touching the camera.
     */
    static Context _context;
    /**
     * Last state recorded by turnOnOff; it decides whether the next call changes the camera
     * parameters at all.
     */
    static boolean         _isLightOn       = false;
    static Timer           _flashTimer      = null;
    /**
     * Ticks left before the timer stops itself; each tick toggles once, so 3 gives on, off, on,
     * and then stopFlash turns the torch off.
     */
    static int             _flashCountMax   = 3;
    /**
     * Camera kept open only while the torch is on, so the later off call reuses the same instance.
     */
    static Camera          _camera          = null;
    
    
    public static void startFlash(Context context)
    {
        // 999999 ticks at one per second is about eleven and a half days of blinking.
        startFlash(context, 999999);
    }
    
    public static synchronized void startFlash(Context context, int flashCountMax)
    {
        _context =context;
        _flashCountMax = flashCountMax;
        
        // A call while the timer already runs only replaces the context and the remaining count;
        // no second timer starts.
        if (_flashTimer == null)
        {
            _flashTimer = new Timer();
            // First tick runs at once, then one every 1000 ms.
            _flashTimer.scheduleAtFixedRate(
                    new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The tick runs on the Timer's own thread, so it takes the same class
                            // lock the static synchronized methods hold.
                            synchronized (FlashLight.class)
                            {
                                turnOnOff(_isLightOn == false);
                                _flashCountMax--;
                                if (_flashCountMax <= 0)
                                {
                                    stopFlash();
                                }
                            }
                        }
                    }
                    , 0, 1000);
        }
    }
    
    public static synchronized void stopFlash()
    {
        // Nulling the timer lets the next startFlash create a fresh one, because a cancelled Timer
        // cannot schedule new tasks.
        if (_flashTimer != null)
            _flashTimer.cancel();
        _flashTimer = null;
        turnOnOff(false);
    }
    
    /**
     * The camera is held while the torch is on, as the torch lasts only that long, and released
     * when it is turned off. The call returns silently before any startFlash (no context yet),
     * when permission is not held, no camera exists or opening fails.
     */
    public static synchronized void turnOnOff(boolean isOn)
    {
        if (_context == null || ContextCompat.checkSelfPermission(_context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        if (Camera.getNumberOfCameras() == 0)
        {
            return;
        }
        Camera mCamera = _camera;
        try
        {
            if (mCamera == null)
                mCamera = Camera.open(0);
        } catch (Exception e)
        {
            //if exception occurred return
            Log.d("DalbenorLib", e.getMessage().toString());
            return;
        }
        if (mCamera == null)
        {
            return;
        }
        try
        {
            mCamera.lock();
            // Parameters change only on a real transition; a repeated on or off request skips
            // straight to recording the state.
            if (isOn == true && _isLightOn == false)
            {
                Camera.Parameters mParameters = mCamera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mParameters);
                mCamera.autoFocus(new Camera.AutoFocusCallback()
                {
                    public void onAutoFocus(boolean success, Camera camera)
                    {}
                });
                mCamera.startPreview();
            } else if (isOn == false && _isLightOn == true)
            {
                Camera.Parameters mParameters = mCamera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(mParameters);
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            }
            _isLightOn = isOn;
            mCamera.unlock();
            // Kept while lit so the off call finds the same camera; on off it is released and
            // forgotten.
            if (isOn)
            {
                _camera = mCamera;
            } else
            {
                _camera = null;
                mCamera.release();
            }
        } catch (Exception e)
        {
            // Any camera error drops and releases the held instance; _isLightOn keeps its previous
            // value.
            _camera = null;
            mCamera.unlock();
            mCamera.release();
        }
    }
}
