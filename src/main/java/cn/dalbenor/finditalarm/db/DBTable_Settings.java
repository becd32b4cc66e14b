/*
 * Persists per-tag alarm settings in one table keyed by the device address column: whether to
 * alarm when connected, whether to vibrate, an alert time in seconds, a preset range in meters and
 * the alert sound. Every value is written as text with String.valueOf and parsed back in get, so
 * writes and reads must agree on formats. getFirst reads through get, exist runs its own query,
 * and createAndInsertDefaultDeviceSettingInfo seeds a row through insert. Each call borrows the
 * helper's database and closes it afterwards.
 */
package cn.dalbenor.finditalarm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;

import java.util.ArrayList;
import java.util.List;

public class DBTable_Settings {
	public static final String TABLENAME = "dbt_device_sttings";
	
	private static final String deviceMacStr = "device_mac";
	private static final String needAlarmWhenConnectedStr = "phone_need_alarm_when_connected";
	private static final String needVibrateStr = "need_vibrate_when_alarm";
	private static final String alertTimeStr = "alert_time";
	private static final String presetDistanceStr = "preset_distance";
	private static final String alertSoundStr = "alert_sound";
	
	/**
	 * Runs on the database DB.onCreate passes in while the schema is being created.
	 */
	static void createTable(SQLiteDatabase db) {
		String sql = "create table " + TABLENAME + "(uid Integer primary key autoincrement," + 
	            deviceMacStr + " varchar(50)," + 
				needAlarmWhenConnectedStr + " varchar(50)," + 
	            needVibrateStr + " varchar(50)," + 
				alertTimeStr + " varchar(50)," + 
	            presetDistanceStr + " varchar(50)," + 
				alertSoundStr + " varchar(50))";

		db.execSQL(sql);
	}
	
	/**
	 * Same schema as the overload above, applied to the helper's own database; create table fails
	 * if the table already exists.
	 */
	public static void createTable(){
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		String sql = "create table " + TABLENAME + "(uid Integer primary key autoincrement," + 
		            deviceMacStr + " varchar(50)," + 
					needAlarmWhenConnectedStr + " varchar(50)," + 
		            needVibrateStr + " varchar(50)," + 
					alertTimeStr + " varchar(50)," + 
		            presetDistanceStr + " varchar(50)," + 
					alertSoundStr + " varchar(50))";

		db.execSQL(sql);
	}
	
	/**
	 * Booleans become the text true or false and numbers their decimal text, matching what get
	 * parses back. No check for an existing row is made.
	 */
	public static void insert(DeviceSettingInfo data)
	{
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(deviceMacStr, data._mac);
		values.put(needAlarmWhenConnectedStr, String.valueOf(data._phoneNeedAlarmWhenConnected));
		values.put(needVibrateStr, String.valueOf(data._needVibrateWhenAlarm));
		values.put(alertTimeStr, String.valueOf(data._alertTimeBySeconds));
		values.put(presetDistanceStr, String.valueOf(data._presetRangeByMeter));
		values.put(alertSoundStr, data._alertSound);
		

		try {
			db.insert(TABLENAME, null, values);
		} catch (Exception e) {

		}
		db.close();
	}
	
public static int delete(String mac) {
		
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		String sql = "delete from " + TABLENAME + " where " + deviceMacStr + " = ?";

		int count = 0;
		// count stays 0 if compiling or executing the statement throws.
		try {
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindString(1, mac);
			count = statement.executeUpdateDelete();
			statement.close();
	
		} catch (Exception e) {
			
		}
		db.close();

		return count;
	}

	public static boolean update(DeviceSettingInfo data) {
		// Order matters: the five set values come first in the same order as the set clause, and
		// the address last for the where clause.
		Object item_array[] = {
				String.valueOf(data._phoneNeedAlarmWhenConnected),
				String.valueOf(data._needVibrateWhenAlarm),
				String.valueOf(data._alertTimeBySeconds),
				String.valueOf(data._presetRangeByMeter),
				data._alertSound,
				data._mac
		};
		
		boolean ok = false;
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		try 
		{
			db.execSQL( "update " + TABLENAME + " set " + 
					needAlarmWhenConnectedStr + " =?," +
					needVibrateStr + " = ?," +
					alertTimeStr + " = ?," + 
					presetDistanceStr + " = ?," + 
					alertSoundStr + " = ?" +
					" where " + deviceMacStr + "= ?" , item_array);
			// True only means no SQLException was thrown; an address with no row updates nothing
			// and still returns true.
			ok = true;
		} 
		catch (SQLException e) 
		{
			
		}

		db.close();
		return ok;
	}
	
	
	/**
	 * Returns null when no row exists or when reading the first row failed.
	 */
	public static DeviceSettingInfo getFirst(String mac){
		DeviceSettingInfo info = null;
		List<DeviceSettingInfo> array = get(mac);
		if (array.size() > 0)
			info = array.get(0);
			
		return info;
	}
	
	private static List<DeviceSettingInfo> get(String mac){
		List<DeviceSettingInfo> result = new ArrayList<DeviceSettingInfo>();
		String sql = " select * from " + TABLENAME + " where "+ deviceMacStr +" = ?";
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { mac });
			while(cursor.moveToNext()){
				DeviceSettingInfo info = new DeviceSettingInfo();
				info._mac = cursor.getString(cursor.getColumnIndex(deviceMacStr));
				info._phoneNeedAlarmWhenConnected =  Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(needAlarmWhenConnectedStr)));
				info._needVibrateWhenAlarm =  Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(needVibrateStr)));
				// A non-numeric value throws NumberFormatException, caught below, so that row and
				// any after it are left out of the result.
				info._alertTimeBySeconds = Integer.parseInt(cursor.getString(cursor.getColumnIndex(alertTimeStr)));
				info._presetRangeByMeter = Integer.parseInt(cursor.getString(cursor.getColumnIndex(presetDistanceStr)));
				info._alertSound = cursor.getString(cursor.getColumnIndex(alertSoundStr));
				
				result.add(info);
			}
		} catch (Exception e) {
			
		}
		if (cursor != null)
			cursor.close();
		
		db.close();
		
		return result;
	}
	/**
	 * Only checks that a row with this address exists, without parsing it, so it can return true
	 * while getFirst returns null.
	 */
	public static boolean exist(String mac){
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		
		String sql = " select * from " + TABLENAME + " where "+ deviceMacStr +" = ?";
		boolean exist = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { mac });
			if (cursor.moveToNext())
				exist = true;			
		} catch (Exception e) {
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return exist;		
	}
	
	/**
	 * Defaults: no alarm when connected, vibrate on, an alert time of 10 seconds, a 15 meter
	 * preset range and Const.Ring01. insert does not consult exist, so calling this for an address
	 * that already has settings adds a second row.
	 */
	public static void createAndInsertDefaultDeviceSettingInfo(String mac){
		DeviceSettingInfo info = new DeviceSettingInfo();
		info._mac = mac;
		info._phoneNeedAlarmWhenConnected = false;
		info._needVibrateWhenAlarm = true;
		info._alertTimeBySeconds = 10;
		info._presetRangeByMeter = 15;
		info._alertSound = Const.Ring01;
		insert(info);
	}
}
