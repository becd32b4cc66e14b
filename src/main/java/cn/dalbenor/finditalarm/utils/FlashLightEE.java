/*
 * Groups static flashlight state (an on flag, a timer, a flash count limit initialised to 3,
 * camera parameters and a camera) with static entry points to start, stop, release and switch the
 * light.
 */
package cn.dalbenor.finditalarm.utils;

import android.hardware.Camera;

import java.util.Timer;

public class FlashLightEE {
	static boolean _isLightOn2 = false;
	static Timer _flashTimer2;
	static int _flashCountMax2 = 3;
	static Camera.Parameters _cameraParameters;
	static Camera mCamera2;

	public static void startFlash2(int flashCount) {
	}

	public static void stopFlash2() {
	}

	public static void release2() {
	}

	public static void LightOnOff2(boolean isLightOn) {
	}
}
