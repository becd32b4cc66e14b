/*
 * Static helpers used across the app: phone-number format checks, device and app identifiers, file
 * paths, resizing and loading bitmaps, message and permission dialogs, toasts, and SIM-country
 * checks. printLog and getDevId read values through Settings, so Settings.init must have run
 * before either is called. The permission dialog keeps its instance in a shared static field, so a
 * new call replaces any dialog still showing.
 */
package cn.dalbenor.finditalarm.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.TagSignalComparator;
import cn.dalbenor.finditalarm.widget.Dialog_MessageBox;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Shared by calls to showSettingPermissionMessageBox, so each call can dismiss the dialog the
     * previous call opened.
     */
    static Dialog_MessageBox dialogMessageBox;
	public static boolean checkPhone(String phone) {
		int a=11;
		// Only strings of exactly 11 characters are matched; every other length returns false at
		// once. Between them, the three patterns accept 13, 15 or 18 followed by nine digits. For
		// example, 13812345678 passes p2.
		if(phone.length()==a)
		{
		Pattern p1 = null, p2 = null,p3=null;
		Matcher m = null;
		boolean b = false;
		p2 = Pattern.compile("^13\\d{9}||15[8,9]\\d{8}$"); // 验证手机号
		p1 = Pattern.compile("^15\\d{9}||15[8,9]\\d{8}$");
		p3 = Pattern.compile("^18\\d{9}||15[8,9]\\d{8}$");
		m = p2.matcher(phone);
		Matcher m1 = p3.matcher(phone);
		Matcher m2 = p1.matcher(phone);
		b = m.matches()||m1.matches()||m2.matches();
		return b;
	}
		return false;
	}
	//判断应用是否存在
 	public static Intent isexit(Context context, String app_package_name){
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(app_package_name);
		// The intent is null when the package has no launch activity or is not installed, so
		// callers must test for null.
		Log.d("DalbenorLog" ,"  .getPackage()" +(intent != null ? intent.getPackage() : null));
		return intent;
	}

	public static void printLog(Context context, String TAG, String content) {
		// The setting is stored as a string, and logging stays on unless it holds something other
		// than "true". Output always uses the DalbenorLog tag.
		String isPrint =  Settings.get(Const.KEY_IS_PRINT_LOG,"true");
		if (isPrint.equals("true")) {
			Log.d("DalbenorLog" , content);
		}
	}

	/**
	 * 输出系统当前时间
	 * @return
	 */
	public static String getDate() {
		Calendar ca = Calendar. getInstance();
		int year = ca.get(Calendar. YEAR);//年份数值
		int month = ca.get(Calendar. MONTH);//月份数值
		int day = ca.get(Calendar. DAY_OF_MONTH);//日
		// Calendar.MONTH counts from 0, hence the +1. Month and day are not zero-padded, so
		// single-digit values stay one digit.
		return year +"-"+(month+1) +"-"+day;
	}

	/**
	 * 获得当前时间
	 * @return
	 */
	public static Date getDateTime() {
		Date date = new Date(System. currentTimeMillis());
		return date;
	}

	/**
	 * 按信号强度排序
	 * @param list
	 */
	static void twoCodesort(List<DeviceInfo> list) {
		// Sorts the caller's list in place; the order comes from TagSignalComparator.
		Collections. sort(list, new TagSignalComparator());
	}


	public static String getUUID() {

		UUID uuid = UUID. randomUUID();

		//去掉“-”符号

		String uuidStr = uuid.toString().substring(0, 8)

				+ uuid.toString().substring(9, 13)

				+ uuid.toString().substring(14, 18)

				+ uuid.toString().substring(19, 23)

				+ uuid.toString().substring(24);
		// The substrings skip the dashes at indices 8, 13, 18 and 23. The result is the
		// 36-character UUID, a comma, then the same 32 hex digits without dashes.
		return uuid.toString()+","+uuidStr;

	}
	public static String getSoftVersion(Context context)
	{
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// 获取当前应用的包信息
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			String version = packInfo.versionName;
			return version;
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		// Reached only when the app's own package lookup fails.
		return "1.0";
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			// Only tabs, carriage returns and newlines are removed; spaces remain. A null input
			// gives an empty string.
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	public static String getDevicesID(Context context)
	{
		try{
			String deviceId = getDevId(context);
			return deviceId;
		}
		catch(Exception ex){
			// Any exception from getDevId ends in this fixed text instead of an id.
			return "not found devices id";
		}
	}
	public static String getDevId(Context context) {
		// A stored "devicesID" setting wins. Each later source is tried only while the id is still
		// empty, and a null result is turned back into "" so the next length check does not throw.
		String deviceId = Settings.get("devicesID","");
		if(deviceId.length()==0) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();//取出设备标识码
			} catch (Exception ex) {
			}
			if(deviceId==null) deviceId="";
		}
		if(deviceId.length()==0) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getSimSerialNumber();//得到SIM卡的唯一标识(ID)
			} catch (Exception ex) {}
			if(deviceId==null) deviceId="";
		}
		if(deviceId.length()==0) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getLine1Number();//得到了电话号码（只有当运营商写入到sim中时才有）
			} catch (Exception ex) {
			}
			if(deviceId==null) deviceId="";
		}

		if(deviceId.length()==0) {
			try {
				// Reads the ro.serialno system property by reflection. When the property is
				// absent, "unknown" is returned and kept as the id.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				deviceId = (String) (get.invoke(c, "ro.serialno", "unknown"));
			} catch (Exception ignored) {}
		}

		// A zero string counts as no id. The random UUID is not stored here, so two calls that
		// both reach this step return different ids.
		if(deviceId.length()==0||"0".equals(deviceId)) {
			UUID uuid = UUID.randomUUID();
			deviceId =  uuid.toString();
		}
		return deviceId;
	}

	public static void renameFile(String filePath,String modifyFile,String newFile){

		// When the names are equal, or the source file is missing, nothing happens. When the
		// target already exists, the source keeps its name.
		if(modifyFile.equals(newFile))
		{
			System.out.println("");
			return;
		}
		File modify = new File(filePath+"/"+modifyFile);
		File newf = new File(filePath+"/"+newFile);

		if(!modify.exists())return;//要修改的文件名不存在，返回

		if(newf.exists())//修改后的文件名已经存在
		{
			System.out.println( ""+newFile);
		}
		else
		{
			modify.renameTo(newf);
		}

	}


	public static int getRingResId(String ringName)
	{
		// Any unknown ring name falls back to ring01. RingMute maps to Const.RingMute_ResId
		// instead of a raw resource.
		int ringResId = R.raw.ring01;
		if ( ringName.equals(Const.Ring01) )
			return ringResId;
		else if (ringName.equals(Const.Ring02) )
			ringResId = R.raw.ring02;
		else if (ringName.equals(Const.Ring03) )
			ringResId = R.raw.ring03;
		else if (ringName.equals(Const.Ring04) )
			ringResId = R.raw.ring04;
		else if (ringName.equals(Const.RingMute) )
			ringResId = Const.RingMute_ResId;
		return ringResId;
	}
	public static int getDialogWidth7_8(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Integer arithmetic, so a 1080-pixel width gives 1080*7/8 = 945.
		return dm.widthPixels * 7 / 8;
	}

	public static int getWindowWidth(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics out = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(out);
		return out.widthPixels;
	}

	/**
	 * 获取应用文件目录路径，不存在则创建
	 */
	public static String getFilePath(Context context, String dir) {
		String appcache="";
		// External app storage is chosen when it is mounted or built in. If getExternalFilesDir
		// returns null, the internal files directory is used, without the dir subfolder.
		if ("mounted".equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {  //!isExternalStorageRemovable() 表示是不是内置存储
			File externalCacheDir = context.getExternalFilesDir(dir);  //dir 是子文件目录名
			if (externalCacheDir != null) {
				appcache = externalCacheDir.getAbsolutePath();
			} else {
				appcache = context.getFilesDir().getAbsolutePath();
			}
		} else {
			appcache = context.getFilesDir().getAbsolutePath();
		}
		File folder = new File(appcache);
		if(!folder.exists())
		{
			// The directory is created on demand, so callers can write into the returned path
			// straight away.
			folder.mkdirs();
		}
		return appcache;

	}

	public static void showMessageBox(Context context, String msgTitle, String msg, int pid){
		// Each call builds its own local dialog, independent of the shared field that
		// showSettingPermissionMessageBox uses.
		Dialog_MessageBox dialogMessageBox = new Dialog_MessageBox(context, R.style.my_dialog);
		dialogMessageBox.setShowMsg(msgTitle,msg);
		dialogMessageBox.setMessageBoxIcon(pid);//设置标题图标
		dialogMessageBox.setDialogWidth(Utils.getDialogWidth7_8(context));
		dialogMessageBox.setCanceledOnTouchOutside(true);
		dialogMessageBox.show();
	}

	public static void  showSettingPermissionMessageBox(Context context, String[] permission, String errorMsg ){
		List<String> permissionStrList = new ArrayList<>();
		String permissionStr = "";
		// Pairs such as BLUETOOTH and BLUETOOTH_ADMIN map to one label, so each label is added
		// only once. Permissions with no case are skipped. For example, {BLUETOOTH,
		// BLUETOOTH_ADMIN, CAMERA} gives two lines.
		for (String item:permission) {
			switch (item)
			{
				case Manifest.permission. BLUETOOTH:
				case Manifest.permission. BLUETOOTH_ADMIN:
					if(!permissionStrList.contains(context.getString(R.string.bluetooth_permission))) {
						permissionStrList.add(context.getString(R.string.bluetooth_permission));
					}
					break;
				case Manifest.permission.ACCESS_FINE_LOCATION:
				case Manifest.permission.ACCESS_COARSE_LOCATION:
					if(!permissionStrList.contains(context.getString(R.string.location_permission))) {
						permissionStrList.add(context.getString(R.string.location_permission));
					}
					break;
				case Manifest.permission.READ_EXTERNAL_STORAGE:
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if(!permissionStrList.contains(context.getString(R.string.read_write_permisson))) {
						permissionStrList.add(context.getString(R.string.read_write_permisson));
					}
					break;
				case Manifest.permission.CAMERA:
					if(!permissionStrList.contains(context.getString(R.string.camera_permission))) {
						permissionStrList.add(context.getString(R.string.camera_permission));
					}
					break;
				case Manifest.permission.RECORD_AUDIO:
					if(!permissionStrList.contains(context.getString(R.string.record_audio_permission))) {
						permissionStrList.add(context.getString(R.string.record_audio_permission));
					}
					break;
				case Manifest.permission.READ_PHONE_STATE:
					if(!permissionStrList.contains(context.getString(R.string.read_phone_state_permission))) {
						permissionStrList.add(context.getString(R.string.read_phone_state_permission));
					}
					break;
            }

		}
		for (String item:permissionStrList) {
			// Labels are joined with newlines, with no leading separator before the first one.
			if(!permissionStr.equals("")) {
				permissionStr += "\n"+item;
			}else{
				permissionStr = item;
			}
		}
		if(dialogMessageBox != null){
			dialogMessageBox.dismiss();
		}
		dialogMessageBox = new Dialog_MessageBox(context, new Dialog_MessageBox.OnDialogOKClickListener() {
			@Override
			public void dialogCloseListener(boolean isOKClick) {
				// The listener opens the app settings page whenever it is called, whatever
				// isOKClick holds.
				PermissionUtils.toAppSetting(context);
			}
		}, R.style.my_dialog);

		dialogMessageBox.setMessageBoxIcon(R.drawable.ic_warning);//设置标题图
		dialogMessageBox.setShowMsg(context.getString(R.string.need_set_permissions_main_hint),permissionStr + "\n\n"+errorMsg);
		dialogMessageBox.setDialogWidth(Utils.getDialogWidth7_8(context));
		dialogMessageBox.show();
	}

	public static Bitmap getHeadPortrait(Context context, String userId)
	{
		Bitmap avatarBitmap;
		// The avatar is read from the CropPhoto folder as <userId>.jpg. A missing file, a null
		// decode or any exception falls back to the touxiang_big drawable.
		String realFilePath = getFilePath(context, "CropPhoto") + '/' + userId + ".jpg";
		File f = new File(realFilePath);

		if (f.exists())
		{
			try
			{
				avatarBitmap = PhotoUtils.getBitmapFromUri(Uri.fromFile(f), context);
				if (avatarBitmap == null )
					avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.touxiang_big);
			}catch (Exception e)
			{
				avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.touxiang_big);
			}

		}
		else
		{

			avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.touxiang_big);
		}

		return avatarBitmap;
	}

	public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
	{
		Bitmap BitmapOrg = bitmap;
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth = w;
		int newHeight = h;

		// Width and height are scaled separately, so the aspect ratio is not kept. For example,
		// 200x100 to 100x100 gives scales of 0.5 and 1.0.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap( BitmapOrg, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	public static void showToast(Context context, CharSequence msg) {
		// The toast is created with null text, and the message is then set through setText.
		Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		toast.setText(msg);
		toast.show();
	}

	/***************************************************************************
	 * 功能描述：比较两个时间，modifytime_old 不早于 modifytime_new 时返回 true
	 **************************************************************************/
	public static boolean compareTimePreciseSec(Date modifytime_new, Date modifytime_old) {
		boolean retVal = false;
		try {
			// True when the old time is equal to or later than the new one, to the millisecond.
			// For example, old 5000 ms and new 4000 ms gives true. A null date throws inside the
			// try and ends as false.
			if (modifytime_old.getTime() >= modifytime_new.getTime() && modifytime_old.getTime() >= modifytime_new.getTime()) {
				retVal = true;
			}
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * 判断手机是否是中国SIM卡
	 * @param context
	 * @return
	 */
	public static boolean isCN(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = telMgr.getSimCountryIso();  //国家
		// An empty or null ISO code gives false. Otherwise any code containing "CN" after
		// upper-casing counts.
		return !TextUtils.isEmpty(iso) && iso.toUpperCase(Locale.US).contains("CN");
	}

	/**
	 * 获取运营商
	 * @param context
	 * @return
	 */
	private static String getSimOperator(Context context) {
		String operator;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			operator = telMgr.getSimOperator();   //运营商
			return operator;
		}catch(Exception ex){
			// Any exception from the telephony call is turned into null, which isOperatorEmpty
			// treats as empty.
			return null;
		}
	}

	/**
	 * 运营商是否为空
	 * @param operator
	 * @return
	 */
	private static boolean isOperatorEmpty(String operator) {
		if (operator == null)
			return true;
		// Empty text, or text that contains "null" in any letter case, also counts as no operator.
		return (operator.equals("") || operator.toLowerCase(Locale.US)
				.contains("null"));
	}

	/**
	 * 是否是中国的SIM卡
	 * @param context
	 * @return
	 */
	public static boolean isChinaSimCard(Context context) {
		String operator = getSimOperator(context);
		// The empty check runs first, so startsWith is never called on null.
		return !isOperatorEmpty(operator) && operator.startsWith("460");		 //“460”开头，是中国的SIM卡
	}


}
