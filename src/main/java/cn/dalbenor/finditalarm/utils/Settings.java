/*
 * Provides typed get and set methods over the app's default SharedPreferences, and on init makes
 * sure each saved tag has its own row in the per-device settings table. init must run before any
 * get or set, because those read _sp, which starts out null. During init, each tag in
 * DBTable_MyTags that has no settings row gets one, seeded from the current global preference
 * values. Every set commits synchronously, so a new value can be read back as soon as the call
 * returns.
 */
package cn.dalbenor.finditalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DB;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;

public class Settings {
	private static SharedPreferences _sp;
	private static Context  _context;

	public static void init(Context context)
	{
		_context = context;
		// _sp must be assigned before checkDBTable runs, because that method reads defaults
		// through get.
		_sp = PreferenceManager.getDefaultSharedPreferences(context);
		checkDBTable();
	}

	private static void checkDBTable(){
		// 设置每个设备单独的设置信息
		if(!DB.IsTableExist(DBTable_Settings.TABLENAME)){
			DBTable_Settings.createTable();
		}
		List<DeviceInfo> myTags = DBTable_MyTags.getAll();
		for (DeviceInfo tag : myTags){
			// Rows are created only for tags that lack one, so global values are copied once per
			// tag and later global changes do not overwrite existing rows.
			if(!DBTable_Settings.exist(tag._mac)) {
				DeviceSettingInfo info = new DeviceSettingInfo();
				info._mac = tag._mac;
				// When a key is unset, the defaults are: alarm on connect true, vibrate true, 10
				// alert seconds, 15 metres of range, and ring Ring01.
				info._phoneNeedAlarmWhenConnected = Settings.get(Const.KEY_CONNECT_PHONE_ALARM,true);
				info._needVibrateWhenAlarm = Settings.get(Const.KEY_VIBRATE,true);
				info._alertTimeBySeconds = Settings.get(Const.KEY_ALARM_TIME,10);
				info._presetRangeByMeter = Settings.get(Const.KEY_SAFE_DISTANCE,15);
				info._alertSound = Settings.get(Const.KEY_RING_NAME,Const.Ring01);
				DBTable_Settings.insert(info);
			}
		}

	}
	public static String get(String key, String def) {
		return _sp.getString(key, def);
	}
	public static void set(String key, String valStr) {
		SharedPreferences.Editor editor = _sp.edit();
		editor.putString(key, valStr);
		// commit writes to disk before returning and blocks the calling thread until it finishes.
		editor.commit();
	}
	public static void set(String key, int valInt) {
		SharedPreferences.Editor editor = _sp.edit();
		editor.putInt(key, valInt);
		editor.commit();
	}
	public static int get(String key, int def) {
		// SharedPreferences throws ClassCastException when the key was stored with a different
		// type, so each key must always use the same overload.
		return _sp.getInt(key, def);
	}
	public static void set(String key, boolean valBool) {
		SharedPreferences.Editor editor = _sp.edit();
		editor.putBoolean(key, valBool);
		editor.commit();
	}
	public static boolean get(String key, boolean def) {
		return _sp.getBoolean(key, def);
	}
}
