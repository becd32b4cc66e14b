/*
 * Stores the user's tags in dbt_tags, one row per insert holding the tag's address, display name
 * and alert flag, and maps rows to DeviceInfo. Lookups by address go through get, and getFirst,
 * exist, needAlert and getTagName all build on getFirst. The flag is stored as the text form of a
 * boolean and read back with Boolean.parseBoolean. Every method borrows the helper's database and
 * closes it when done.
 */
package cn.dalbenor.finditalarm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.finditalarm.data.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DBTable_MyTags {
	private static final String TABLENAME = "dbt_tags";
	private static final String c_tagMac = "device_mac";
	private static final String c_needAlert = "device_need_alert";
	private static final String c_tagName = "device_name";
	
	/**
	 * All three data columns are text, the alert flag included.
	 */
	static void createTable(SQLiteDatabase db){
		String sql = 
				String.format ("create table %s " +
						" (uid Integer primary key autoincrement" +
						", %s varchar(50)" +  
						", %s varchar(50)" + 
						", %s varchar(50))" ,
						
						TABLENAME, c_tagMac, c_needAlert, c_tagName);
		
		db.execSQL(sql);
		
	}
	
	/**
	 * An unknown address gives false, so only a stored tag with its flag set reports that it needs
	 * an alert.
	 */
	public static boolean needAlert(String mac){
		DeviceInfo info = getFirst(mac);
		if (info != null)
			return info._needAlert;
		else
			return false;
	}

	/**
	 * Does not look for an existing row with the same address, so repeated inserts make duplicates
	 * that getFirst must pick among.
	 */
	public static void insert(DeviceInfo data) {
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(c_tagMac, data._mac);
		values.put(c_tagName, data._name);
		values.put(c_needAlert, String.valueOf(data._needAlert));

		try {
			db.insert(TABLENAME, null, values);
		} catch (Exception e) {

		}
		db.close();
	}
	public static boolean exist(String mac){
		DeviceInfo info = DBTable_MyTags.getFirst(mac);
		return info != null;
	}
	
	public static List<DeviceInfo> get(String mac){
		List<DeviceInfo> result = new ArrayList<DeviceInfo>();
		String sql = String.format("select * from %s where %s = ?", 
				TABLENAME, c_tagMac);
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { mac });
			while (cursor.moveToNext()) {
				DeviceInfo info = new DeviceInfo();
				info._mac = cursor.getString(cursor.getColumnIndex(c_tagMac));
				info._name = cursor.getString(cursor.getColumnIndex(c_tagName));
				// Only the text true, in any letter case, reads as true; anything else, including
				// null, reads as false.
				info._needAlert =  Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(c_needAlert)));
				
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
	 * Falls back to a fixed default name when no row matches the address.
	 */
	public static String getTagName(String mac){
		DeviceInfo info = getFirst(mac);
		if (info != null)
			return info._name;
		else
			return "JW-ALARM";
	}
	
	/**
	 * Takes the first row the query returns; the query has no order by, so among duplicates this
	 * code does not fix which row wins.
	 */
	public static DeviceInfo getFirst(String mac){
		List<DeviceInfo> result = get(mac);
		if (result.size() > 0)
			return result.get(0);
		else
			return null;
	}
	
	public static List<DeviceInfo> getAll(){
		List<DeviceInfo> result = new ArrayList<DeviceInfo>();

		String sql = " select * from " + TABLENAME;
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				DeviceInfo info = new DeviceInfo();
				info._mac = cursor.getString(cursor.getColumnIndex(c_tagMac));
				info._name = cursor.getString(cursor.getColumnIndex(c_tagName));
				info._needAlert =  Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(c_needAlert)));
				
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
	 * Returns the number of rows removed.
	 */
	public static int delete(String mac) {
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		String sql = String.format("delete from %s where %s = ?", TABLENAME, c_tagMac);
		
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
	/**
	 * Rewrites the name and flag on every row with this address. True only means no SQLException
	 * was thrown; an address with no row still returns true and inserts nothing.
	 */
	public static boolean update(DeviceInfo info){
		String sql =
				String.format("update %s set %s = ?, %s = ? where %s = ?",
						TABLENAME, c_tagName, 
						c_needAlert,  
						c_tagMac);
		Object[] args = { info._name, String.valueOf(info._needAlert), info._mac };
		
		SQLiteDatabase db = DB.getDB().getWritableDatabase();		
		boolean ok = false;
		try {
			db.execSQL(sql, args);
			ok = true;
		} catch (SQLException e) {

		}
		db.close();

		return ok;
	}
}
