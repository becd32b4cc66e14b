/*
 * Wraps Android runtime-permission checks and requests in static helpers for a single permission
 * or an array of them. Every grant check ends in checkPermission, which compares
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED. The array variants first collect the
 * not-granted subset and request only that subset. The callback variants sort a denial by
 * shouldShowRequestPermissionRationale into "turned down" or "turned down and don't ask". The
 * onRequest...Result helpers take the permissions and grant results that the system delivers back
 * to the Activity.
 */
package cn.dalbenor.lib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
	/**
	 * Request codes come back to the Activity's onRequestPermissionsResult, so they let the caller
	 * tell which group answered; the values 16 to 20 are distinct so that groups never collide.
	 */
	public static final int RequestCode_LocationPermission = 16;
	public static final int RequestCode_ReadWritePermission = 17;
	public static final int RequestCode_CameraPermission = 18;
	public static final int RequestCode_AudioPermission = 19;
	public static final int RequestCode_BluetoothPermission = 20;

	public static final String[] LOCATION_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	public static final String[] BLUETOOTH_PERMISSIONS = new String[] {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN
	};
	/**
	 * Besides CAMERA, this group holds both storage permissions, so one camera request can ask for
	 * three permissions.
	 */
	public static final String[] CAMERA_PERMISSIONS = new String[] {
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Returns true only when both entries of BLUETOOTH_PERMISSIONS are granted, that is, when the
	 * not-granted list is empty.
	 */
	public static boolean hasBlutoothPermission(Context context) {
		List<String> permissions = checkWhichPermissionsAreNotGranted(context, BLUETOOTH_PERMISSIONS);
		return permissions.size() > 0 ? false : true;
	}

	public static boolean hasLocationPermission(Context context) {
		List<String> permissions = checkWhichPermissionsAreNotGranted(context, LOCATION_PERMISSIONS);
		return permissions.size() > 0 ? false : true;
	}

	/**
	 * Through checkAndRequestMorePermissions this asks only for the missing members of the group,
	 * and does nothing when every one is granted.
	 */
	public static void checkAndRequestMorePermissions_bluetooth(Context context) {
		checkAndRequestMorePermissions(context, BLUETOOTH_PERMISSIONS, RequestCode_BluetoothPermission);
	}

	public static void checkAndRequestMorePermissions_location(Context context) {
		checkAndRequestMorePermissions(context, LOCATION_PERMISSIONS, RequestCode_LocationPermission);
	}

	public static void checkAndRequestMorePermissions_camera(Context context) {
		checkAndRequestMorePermissions(context, CAMERA_PERMISSIONS, RequestCode_CameraPermission);
	}

	public static boolean checkPermission(Context context, String permission) {
		// An empty string counts as not granted, and the system is never asked about it.
		if (permission.isEmpty()) { return false; }

		int permissionCheckState = ContextCompat.checkSelfPermission(context, permission);
		if (permissionCheckState == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the input order, and a duplicate that is not granted appears twice. An empty array
	 * gives an empty list, which callers read as "all granted".
	 */
	public static List<String> checkWhichPermissionsAreNotGranted(Context context, String[] permissions) {
		List<String> notGrantedPermissions = new ArrayList<>();

		if (permissions.length <= 0) { return notGrantedPermissions; }

		for (int i = 0; i < permissions.length; i++) {
			if (!PermissionUtils.checkPermission(context, permissions[i])) {
				notGrantedPermissions.add(permissions[i]);
			}
		}

		return notGrantedPermissions;
	}

	public static void requestPermission(Context context, String permission, int requestCode) {
		if (permission.isEmpty()) { return; }
		// The context must be an Activity, or the cast throws ClassCastException. The outcome is
		// delivered to that Activity together with requestCode.
		ActivityCompat.requestPermissions((Activity) context, new String[] { permission }, requestCode);
	}

	public static void requestMorePermissions(Context context, List permissions, int requestCode) {
		if (permissions.size() <= 0) { return; }
		// The List is raw, so every element must be a String; otherwise toArray into a String[]
		// throws ArrayStoreException.
		requestMorePermissions(context, (String[]) permissions.toArray(new String [permissions.size()]), requestCode);
	}

	public static void requestMorePermissions(Context context, String[] permissions, int requestCode) {
		if (permissions.length <= 0) { return; }
		ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
	}

	public static boolean judgePermissionState(Context context, String permission) {
		if (permission.isEmpty()) { return false; }
		// True when the system advises showing a rationale, which follows an earlier denial
		// without "don't ask again". It is also false before the permission has ever been
		// requested.
		boolean shouldShowState = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
		if (shouldShowState) {
			return true;
		} else {
			return false;
		}
	}

	public static void checkAndRequestPermission(Context context, String permission, int requestCode) {
		if (permission.isEmpty()) { return; }
		// Already-granted permissions cause no request and no feedback to the caller.
		if (!PermissionUtils.checkPermission(context, permission)) {
			requestPermission(context, permission, requestCode);
		}
	}

	public static void checkAndRequestMorePermissions(Context context, String[] permissions, int requestCode) {
		if (permissions.length <= 0) { return; }

		List<String> notGrantedPermissions = checkWhichPermissionsAreNotGranted(context, permissions);
		if (notGrantedPermissions.size() > 0) {
			requestMorePermissions(context, notGrantedPermissions, requestCode);
		}
	}

	/* ----- [Check Permission] ---------------------------------------------------------------- */
	public interface PermissionCheckCallBack {
		void onHasPermission();
		void onUserHasAlreadyTurnedDown(String... permissions);
		void onUserHasAlreadyTurnedDownAndDontAsk(String... permissions);
	}

	public static void checkPermission(Context context, String permission, PermissionCheckCallBack callBack) {
		// An empty permission returns without invoking any callback.
		if (permission.isEmpty()) { return; }
		if (PermissionUtils.checkPermission(context, permission)) {
			callBack.onHasPermission();
		} else {
			boolean shouldShowState = PermissionUtils.judgePermissionState(context, permission);
			if (shouldShowState) {
				callBack.onUserHasAlreadyTurnedDown(permission);
			} else {
				callBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
			}
		}
	}

	/**
	 * Here "don't ask" is reported only when every denied permission lacks a rationale. For
	 * example, if CAMERA is granted, READ_EXTERNAL_STORAGE shows a rationale and
	 * WRITE_EXTERNAL_STORAGE does not, the loop breaks at READ and onUserHasAlreadyTurnedDown
	 * receives [READ, WRITE].
	 */
	public static void checkMultiplePermissions(Context context, String[] permissions, PermissionCheckCallBack callBack) {
		if (permissions.length <= 0) { return; }
		List<String> notGrantedPermissions = PermissionUtils.checkWhichPermissionsAreNotGranted(context, permissions);
		if (notGrantedPermissions.size() == 0) {
			callBack.onHasPermission();
		} else {
			boolean allPermissionsHasTurnedAndDontAsk = true;
			for (int i = 0; i < notGrantedPermissions.size(); i++) {
				boolean shouldShowState = judgePermissionState(context, notGrantedPermissions.get(i));
				if (shouldShowState) {
					allPermissionsHasTurnedAndDontAsk = false;
					break;
				}
			}

			// The callback receives only the denied subset, not the whole input array.
			String[] notGrantedPerms = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
			if (allPermissionsHasTurnedAndDontAsk) {
				callBack.onUserHasAlreadyTurnedDownAndDontAsk(notGrantedPerms);
			} else {
				callBack.onUserHasAlreadyTurnedDown(notGrantedPerms);
			}
		}
	}

	/* ----- [Request Permission] -------------------------------------------------------------- */
	public interface PermissionRequestSuccessCallBack {
		void onHasPermission();
	}

	/**
	 * When the permission is missing, only the request is issued and the callback is not invoked
	 * here; the answer reaches the Activity's result handler instead.
	 */
	public static void checkAndRequestPermission(Context context, String permission, int requestCode, PermissionRequestSuccessCallBack callBack) {
		if (permission.isEmpty()) { return; }
		if (PermissionUtils.checkPermission(context, permission)) {
			callBack.onHasPermission();
		} else {
			requestPermission(context, permission, requestCode);
		}
	}

	public static void checkAndRequestMorePermissions(Context context, String[] permissions, int requestCode, PermissionRequestSuccessCallBack callBack) {
		if (permissions.length <= 0) { return; }

		List<String> notGrantedPermissions = checkWhichPermissionsAreNotGranted(context, permissions);
		if (notGrantedPermissions.size() == 0) {
			callBack.onHasPermission();
		} else {
			requestMorePermissions(context, notGrantedPermissions, requestCode);
		}
	}

	/* ----- [On Request Permission Result] ---------------------------------------------------- */
	public static boolean isPermissionRequestSuccess(int[] grantResults) {
		// Only index 0 is inspected, so with several permissions the remaining results are
		// ignored. An empty array, as from a cancelled request, counts as failure.
		return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The grant state comes from grantResults. The permission string is used only for the
	 * rationale query.
	 */
	public static void onRequestPermissionResult(Context context, String permission, int[] grantResults, PermissionCheckCallBack callBack) {
		if (permission.isEmpty()) { return; }
		if (PermissionUtils.isPermissionRequestSuccess(grantResults)) {
			callBack.onHasPermission();
		} else {
			boolean shouldShowState = PermissionUtils.judgePermissionState(context, permission);
			if (shouldShowState) {
				callBack.onUserHasAlreadyTurnedDown(permission);
			} else {
				callBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
			}
		}
	}

	public static void onRequestMorePermissionsResult(Context context, String[] permissions, PermissionCheckCallBack callBack) {
		if (permissions.length <= 0) { return; }
		// Grant state is checked again through checkSelfPermission rather than read from a
		// grant-results array.
		List<String> notGrantedPermissions = PermissionUtils.checkWhichPermissionsAreNotGranted(context, permissions);
		if (notGrantedPermissions.size() == 0) {
			callBack.onHasPermission();
		} else {
			// Any denied permission without a rationale counts as "don't ask again"
			boolean allPermissionsHasTurnedAndDontAsk = false;
			for (int i = 0; i < notGrantedPermissions.size(); i++) {
				boolean shouldShowState = PermissionUtils.judgePermissionState(context, notGrantedPermissions.get(i));
				if (!shouldShowState) {
					allPermissionsHasTurnedAndDontAsk = true;
					break;
				}
			}

			if (allPermissionsHasTurnedAndDontAsk) {
				// Both callbacks receive the full input array, granted entries included. For
				// example, with [CAMERA, READ] where only READ was denied, the array passed still
				// holds CAMERA.
				callBack.onUserHasAlreadyTurnedDownAndDontAsk(permissions);
			} else {
				callBack.onUserHasAlreadyTurnedDown(permissions);
			}
		}
	}

	public static void toAppSetting(Context context) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context,
		// start the settings screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// From API 9 on, the application-details settings action is used with a package: URI. At
		// API 8 and below, the settings component is named explicitly and the package name goes in
		// an extra. The two conditions cover every API level, so one branch always fills the
		// intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
		}
		context.startActivity(intent);
	}
}
