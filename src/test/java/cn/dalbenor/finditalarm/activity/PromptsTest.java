/*
 * Covers what the tag list does after the location permission is refused. With a rationale it
 * shows a message; without one it shows a box whose OK opens this app's settings page. It also
 * checks how PermissionUtils reports a permission that was never asked. Finally it checks the map
 * choice made from the SIM operator on first start. Each case launches the tag list through
 * AppStart and reads the latest dialog or the stored setting.
 */
package cn.dalbenor.finditalarm.activity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import cn.dalbenor.finditalarm.AppStart;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Settings;

/** The prompts after the location permission is refused, and the map chosen from the SIM. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    final Application app = RuntimeEnvironment.getApplication();

    static String detailOf(Dialog box) {
        // The message text of the app's message box, read from its detail field.
        return ((TextView) box.findViewById(R.id.tv_msgBox_detailedMsg)).getText().toString();
    }

    @Test
    public void refusedLocationShowsRationaleOrTheBoxToTheAppSettings() {
        Activity_tagList list = AppStart.launch().get();
        // The permission request made at launch; its code and permission names are replayed below
        // with refusals.
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        // One refusal for each of the two requested permissions.
        int[] refused = {PERMISSION_DENIED, PERMISSION_DENIED};

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        // A rationale is still allowed, so the plain refusal message is shown.
        assertEquals(list.getString(R.string.location_permission_denied), detailOf(ShadowDialog.getLatestDialog()));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        Dialog box = ShadowDialog.getLatestDialog();
        // With no rationale the user cannot be asked again, so the box combines two strings and
        // its OK goes to the settings.
        assertEquals(list.getString(R.string.location_permission) + "\n\n" + list.getString(R.string.can_not_connect), detailOf(box));
        box.findViewById(R.id.btn_msgBtn_OK).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next.getAction());
        // The settings intent names this app with a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }

    @Test
    public void neverAskedPermissionIsNotReportedAsDoNotAskAgain() {
        Activity_tagList list = AppStart.launch().get();
        List<String> told = new ArrayList<>();
        PermissionUtils.PermissionCheckCallBack callBack = new PermissionUtils.PermissionCheckCallBack() {
            public void onHasPermission() { told.add("granted"); }
            public void onUserHasAlreadyTurnedDown(String... p) { told.add("ask"); }
            public void onUserHasAlreadyTurnedDownAndDontAsk(String... p) { told.add("settings"); }
        };
        String[] camera = {Manifest.permission.CAMERA};

        PermissionUtils.checkPermission(list, camera[0], callBack);
        PermissionUtils.checkMultiplePermissions(list, camera, callBack);
        PermissionUtils.requestPermission(list, camera[0], PermissionUtils.CAMERA_REQUEST_PERMISSION_CODE);
        PermissionUtils.checkPermission(list, camera[0], callBack); // refused for good: no rationale
        PermissionUtils.checkMultiplePermissions(list, camera, callBack);
        // The first two checks report "ask", because no rationale is offered before any request,
        // yet the permission was never asked. After a request with no rationale, both checks
        // report "settings".
        assertEquals(Arrays.asList("ask", "ask", "settings", "settings"), told);
    }

    String mapAfterStartWithSim(String operator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
        AppStart.launch();
        // The empty default is returned if nothing stored a map choice during launch.
        return Settings.get(Const.KEY_MAP_CHOOSE, "");
    }

    @Test
    public void chinaSimChoosesGaodeOnFirstStartOnly() {
        assertEquals("GaodeMap", mapAfterStartWithSim("46001"));
        // 46001 carries China's mobile country code 460 and picks Gaode. A later launch with
        // 310260 keeps Gaode, so the choice is made on the first start only.
        assertEquals("GaodeMap", mapAfterStartWithSim("310260"));
    }

    @Test
    public void otherSimChoosesGoogle() {
        // In a fresh test, a first start with 310260 picks Google.
        assertEquals("GoogleMap", mapAfterStartWithSim("310260"));
    }
}
