/*
 * Wraps AndroidX permission checks and requests for an Activity, and reports each outcome through
 * small callback interfaces. Every permission passed to a request method is recorded in Settings
 * under KEY_REQUESTED before the system dialog opens. The callback-based checks use that record to
 * tell a permission that was never asked (it may still be requested) from one that was asked and
 * is now blocked, since the system's rationale flag is false in both cases. The usual flow is a
 * check, then a request whose result reaches the Activity under the given request code, then
 * onRequestPermissionResult or onRequestMorePermissionsResult to sort the answer into a callback.
 */
package cn.dalbenor.finditalarm.utils;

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
    //true:申请权限   false:不申请权限
    public static boolean isRequestPermission = true;

    /**
     * Request codes are passed to requestPermissions and handed back with the result, so the
     * Activity can tell which request an answer belongs to.
     */
    public static final int READ_WRITE_PERMISSION_REQUEST_CODE=17;
    public static final int CAMERA_REQUEST_PERMISSION_CODE = 18;
    public static final int LOCATION_REQUEST_PERMISSION_CODE = 19;
    public static final int AUDIO_REQUEST_PERMISSION_CODE = 20;

    // Settings key prefix marking a permission that has been requested at least once.
    private static final String KEY_REQUESTED = "permission_requested_";

    /**
     * Records are written only by requestPermission and requestMorePermissions. The false default
     * makes any permission with no record count as never asked.
     */
    private static boolean wasRequested(String permission) {
        return Settings.get(KEY_REQUESTED + permission, false);
    }

    /**
     * Called only when the permission is already held at check time. A grant that comes later from
     * the system dialog reaches the Activity's result callback, not this one.
     */
    public interface PermissionRequestSuccessCallBack{
        void onHasPermission();
    }

    /**
     * Holds the three outcomes of a check. The two refusal methods take varargs so the
     * single-permission and multi-permission checks can share them.
     */
    public interface PermissionCheckCallBack{
        //已经拥有权限
        void onHasPermission();
        //用户已经拒绝该权限,但可以再次申请,弹出该权限用途的提示框
        void onUserHasAlreadyTurnedDown(String... permission);
        //用户已经禁止该权限,且不能再次申请,弹出提示框,让用户手动去应用设置界面开启
        void onUserHasAlreadyTurnedDownAndDontAsk(String... permission);
    }

    /**
     * 检测是否拥有指定的权限
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkPermission( Context context,String permission){
        // An empty name returns false without asking the system.
        if(permission.isEmpty()){
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 检测是否拥有多个权限
     * @param context
     * @param permissions
     * @return
     */
    public static List<String> checkMultiplePermissions(Context context, String[] permissions){
        // Collects the permissions that are not granted, keeping their input order. An empty array
        // gives an empty list.
        List<String> myPermissionList = new ArrayList<>();
        if(permissions.length <=0){
            return myPermissionList;
        }
        for (int i = 0; i < permissions.length; i++) {
            if(!checkPermission(context,permissions[i])){
                myPermissionList.add(permissions[i]);
            }
        }
        return myPermissionList;
    }

    /**
     * 是否拥有一系列权限
     * @param context
     * @param permissions
     * @return
     */
    public static boolean isHasPermissions(Context context, String[] permissions){
        List<String> myPermissionList=checkMultiplePermissions(context,permissions);
        // True when nothing is missing, so an empty array also counts as having every permission.
        return myPermissionList.size() <= 0;
    }

    /**
     * 请求一个权限
     * @param context
     * @param permission
     * @param REQUEST_PERMISSION_CODE
     */
    public static void requestPermission(Context context,String permission,int REQUEST_PERMISSION_CODE){
        if(permission.isEmpty()){
            return;
        }
        // The permission is marked before the dialog opens, so it counts as requested even if the
        // user dismisses the dialog.
        Settings.set(KEY_REQUESTED + permission, true);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{permission},
                REQUEST_PERMISSION_CODE);
    }

    /**
     * 申请多个的权限
     * @param context
     * @param myPermissionList
     * @param REQUEST_PERMISSION_CODE
     */
    public static void requestMorePermissions(Context context,List myPermissionList,int REQUEST_PERMISSION_CODE){
        if(myPermissionList.size() <=0){
            return;
        }
        // The parameter is a raw List, so an element that is not a String makes toArray throw
        // ArrayStoreException.
        String[] permissions = (String[])myPermissionList.toArray(new String[myPermissionList.size()]);
        requestMorePermissions(context,permissions,REQUEST_PERMISSION_CODE);
    }

    /**
     * 申请多个权限
     * @param context
     * @param permissionList
     * @param REQUEST_PERMISSION_CODE
     */
    public static void requestMorePermissions(Context context,String[] permissionList,int REQUEST_PERMISSION_CODE){
        if(permissionList.length <=0){
            return;
        }
        for (String permission : permissionList) {
            // Every permission in the array is marked as requested, including any that are already
            // granted.
            Settings.set(KEY_REQUESTED + permission, true);
        }
        ActivityCompat.requestPermissions((Activity) context, permissionList, REQUEST_PERMISSION_CODE);
    }

    /**
     * 检测指定权限的申请状态
     * @param context
     * @param permission
     * @return
     */
    public static boolean judgePermissionState(Context context,String permission){
        if(permission.isEmpty()){
            return false;
        }
        // True only when the system advises showing a rationale, which follows an earlier refusal
        // that the user did not block. It is false both for a permission never asked and for one
        // blocked for good.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)){
            return true;
        }
        return false;
    }

    /**
     * 检测权限后,如果没有则申请权限
     * @param context
     * @param permission
     * @param REQUEST_PERMISSION_CODE
     */
    public static void checkAndRequestPermission(Context context,String permission,int REQUEST_PERMISSION_CODE){
        if(permission.isEmpty()){
            return;
        }
        // Requests only when the permission is missing, and reports nothing back to the caller.
        if(!checkPermission(context,permission)){
            requestPermission(context,permission,REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 检测多个权限后，如果没有则申请多个权限
     * @param context
     * @param permissions
     * @param REQUEST_PERMISSION_CODE
     */
    public static void checkAndRequestMorePermissions(Context context,String[] permissions,int REQUEST_PERMISSION_CODE){
        if(permissions.length <=0){
            return;
        }
        // Only the missing permissions are requested, so permissions already granted are not asked
        // for again.
        List<String> myPermissionList=checkMultiplePermissions(context,permissions);
        if(myPermissionList.size() > 0){
            requestMorePermissions(context,myPermissionList,REQUEST_PERMISSION_CODE);
        }

    }

    /**
     * 检测指定权限,会存在回调
     * @param context
     * @param permission
     * @param permissionCheckCallBack
     */
    public static void checkPermission(Context context,String permission,PermissionCheckCallBack permissionCheckCallBack){
        if(permission.isEmpty()){
            return;
        }
        if(checkPermission(context,permission)){
            permissionCheckCallBack.onHasPermission();
            return;
        }
        // The rationale check is also false for a never-asked permission, which may still be
        // requested, so only one asked before reaches onUserHasAlreadyTurnedDownAndDontAsk.
        if(judgePermissionState(context,permission) || !wasRequested(permission)){
            permissionCheckCallBack.onUserHasAlreadyTurnedDown(permission);
        }else{
            // Reached when the permission was asked before and the system now gives no rationale,
            // for example after the user chose not to be asked again.
            permissionCheckCallBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
        }
    }

    /**
     * 检测多个权限
     * @param context
     * @param permissions
     * @param permissionCheckCallBack
     */
    public static void checkMultiplePermissions(Context context, String[] permissions, PermissionCheckCallBack permissionCheckCallBack){
        if(permissions.length <=0){
            return;
        }
        List<String> myPermissionList=checkMultiplePermissions(context,permissions);
        if(myPermissionList.size() == 0){
            permissionCheckCallBack.onHasPermission();
            return;
        }
        //是否所有权限都禁止再次申请
        boolean isTrunDowAndNotIsAsk = true;
        // The flag starts true and is cleared by the first missing permission that can still be
        // asked, so onUserHasAlreadyTurnedDownAndDontAsk fires only when every missing one is
        // blocked. Example: CAMERA blocked and LOCATION never asked leads to LOCATION clearing the
        // flag, and onUserHasAlreadyTurnedDown receives both.
        for (int i = 0; i < myPermissionList.size(); i++) {
            if(judgePermissionState(context,myPermissionList.get(i)) || !wasRequested(myPermissionList.get(i))){
                isTrunDowAndNotIsAsk = false;
                break;
            }
        }
        // Both callbacks receive only the missing permissions, not the whole input array.
        String[] permissionArray = (String[])myPermissionList.toArray(new String[myPermissionList.size()]);
        if(isTrunDowAndNotIsAsk){
           permissionCheckCallBack.onUserHasAlreadyTurnedDownAndDontAsk(permissionArray);
        }else{
            permissionCheckCallBack.onUserHasAlreadyTurnedDown(permissionArray);
        }
    }

    /**
     * 检测权限后、如果没有则申请权限，会存在回调
     * @param context
     * @param permission
     * @param REQUEST_PERMISSION_CODE
     * @param permissionRequestSuccessCallBack
     */
    public static void checkAndRequestPermission(Context context,String permission,int REQUEST_PERMISSION_CODE,PermissionRequestSuccessCallBack permissionRequestSuccessCallBack){
        if(permission.isEmpty()){
            return;
        }
        // onHasPermission fires only on this branch. After the request, the answer comes through
        // the Activity's result callback.
        if(checkPermission(context,permission)){
            permissionRequestSuccessCallBack.onHasPermission();
            return;
        }else{
            requestPermission(context,permission,REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 检测多个权限后、如果没有则申请多个权权限，可能存在回调
     * @param context
     * @param permissions
     * @param REQUEST_PERMISSION_CODE
     * @param permissionRequestSuccessCallBack
     */
    public static void checkAndRequestMorePermissions(Context context,String[] permissions,int REQUEST_PERMISSION_CODE,PermissionRequestSuccessCallBack permissionRequestSuccessCallBack){
        if(permissions.length <=0){
            return;
        }
        List<String> myPermissionList=checkMultiplePermissions(context,permissions);
        if(myPermissionList.size() == 0){
            // The success callback runs only when all permissions are already held; otherwise only
            // the missing ones are requested.
            permissionRequestSuccessCallBack.onHasPermission();
        }else {
            requestMorePermissions(context,myPermissionList,REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 申请权限成功
     * @param grantResults
     * @return
     */
    public static boolean isPermissionRequestSuccess(int[] grantResults){
        // Only the first result is checked. An empty array, which is what a cancelled request
        // returns, gives false. For example, {GRANTED, DENIED} gives true.
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED );
    }

    /**
     * 申请权限结果返回
     * @param context
     * @param permission
     * @param grantResults
     * @param permissionCheckCallBack
     */
    public static void onRequestPermissionResult(Context context,String permission,int [] grantResults,PermissionCheckCallBack permissionCheckCallBack){
        if(permission.isEmpty()){
            return;
        }
        if(isPermissionRequestSuccess(grantResults)){
            permissionCheckCallBack.onHasPermission();
        }else{
            // The request has just happened, so no wasRequested check is needed. A denial with no
            // rationale at this point means the user blocked further asking.
            if(judgePermissionState(context,permission)){
                permissionCheckCallBack.onUserHasAlreadyTurnedDown(permission);
            }else{
                permissionCheckCallBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
            }
        }
    }

    /**
     * Takes no grant results; it re-queries the live state of each permission to find out which
     * are still missing.
     */
    public static void onRequestMorePermissionsResult(Context context,String[] permissions,PermissionCheckCallBack permissionCheckCallBack){
        if(permissions.length <=0){
            return;
        }
        List<String> myPermissionList=checkMultiplePermissions(context,permissions);
        if(myPermissionList.size() == 0){
            permissionCheckCallBack.onHasPermission();
        }else{
            // Unlike checkMultiplePermissions, here one missing permission with no rationale is
            // enough to report the whole set as blocked. Example: LOCATION blocked and CAMERA just
            // refused with a rationale leads to onUserHasAlreadyTurnedDownAndDontAsk with both.
            boolean isTrunDowAndNotIsAsk = false;
            for (int i = 0; i < myPermissionList.size(); i++) {
                if(!judgePermissionState(context,myPermissionList.get(i))){
                    isTrunDowAndNotIsAsk = true;
                    break;
                }
            }
            if(isTrunDowAndNotIsAsk == true){
                permissionCheckCallBack.onUserHasAlreadyTurnedDownAndDontAsk((String[])myPermissionList.toArray(new String[myPermissionList.size()]));
            }else{
                permissionCheckCallBack.onUserHasAlreadyTurnedDown((String[])myPermissionList.toArray(new String[myPermissionList.size()]));
            }
        }
    }

    /**
     * 跳转到应用权限设置页面
     * @param context
     */
    public static void toAppSetting(Context context) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The package URI opens the details page of this app rather than a list of all apps.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }
}
