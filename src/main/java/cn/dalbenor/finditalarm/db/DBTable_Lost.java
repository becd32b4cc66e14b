/*
 * Keeps a log of lost events per tag address in dbt_losts, each holding the address, a time tick,
 * latitude, longitude and a street address. Every method borrows the helper's database, runs one
 * statement and closes it, which releases the reference DB.getWritableDatabase took. Readers turn
 * rows into LostInfo through parse. The per-address query sorts newest first, so getLatestLost and
 * getFirst both return the most recent event.
 */
package cn.dalbenor.finditalarm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.finditalarm.data.LostInfo;

import java.util.ArrayList;
import java.util.List;

public class DBTable_Lost {
	final static String TABLENAME = "dbt_losts";

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("create table " + TABLENAME + "(uid Integer primary key autoincrement,"
				 + "mac varchar(50), timeTick long, lat double, lng double, addr varchar(100))");
	}
	/**
	 * Same result as getFirst: index 0 of the newest-first list, or null when the address has no
	 * rows.
	 */
	public static LostInfo getLatestLost(String mac){
		List<LostInfo> list = getAll(mac);
		if (list.size() == 0)
			return null;
		else{
			return list.get(0);
		}
	}
	/**
	 * Removes only rows whose address and time tick both match, so one event can be dropped while
	 * older ones for that tag stay.
	 */
	public static void delete(String mac, long timeTick){
		String delSql = String.format("delete from %s where mac = ? " 
				 + "and timeTick = ?",TABLENAME);

		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		db.execSQL(delSql, new Object[] { mac, timeTick });
		db.close();
	}
	
	public static void insert(LostInfo data)
	{
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mac", data._mac);
		values.put("timeTick", data._timeTick);
		values.put("lat", data._lat);
		values.put("lng", data._lng);
		values.put("addr", data._addr);

		// Any exception here is swallowed, so the caller gets no sign whether the row was written.
		try {
			db.insert(TABLENAME, null, values);
		} catch (Exception e) {

		}
		db.close();
	}
	
	
	public static ArrayList<LostInfo> getAll(String mac){
		ArrayList<LostInfo> arr = new ArrayList<LostInfo>();
		String sql = String.format(" select * from %s " +
								   " where mac = ? " +
								   " order by timeTick desc",TABLENAME);
		
		SQLiteDatabase db = DB.getDB().getWritableDatabase();		
		Cursor cursor = null;
		// An exception while querying or parsing is swallowed, so the list holds only the rows
		// read before it, possibly none.
		try{
			cursor = db.rawQuery(sql, new String[] { mac });
			while (cursor.moveToNext()) {
				LostInfo info = parse(cursor);
				arr.add(info);
			}
		}catch(Exception e){
			
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return arr;
	}
	public static LostInfo getFirst(String mac){
		List<LostInfo> list = getAll(mac);
		if (list.size() > 0)
			return list.get(0);
		else
			return null;
	}
	/**
	 * Looks columns up by name, so it works with any select * on this table; the cursor must
	 * already sit on a row.
	 */
	static LostInfo parse(Cursor cursor){
		LostInfo info = new LostInfo();
		info._mac = cursor.getString(cursor.getColumnIndex("mac"));
		info._timeTick = cursor.getLong(cursor.getColumnIndex("timeTick"));
		info._lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		info._lng = cursor.getDouble(cursor.getColumnIndex("lng"));
		info._addr = cursor.getString(cursor.getColumnIndex("addr"));
		
		return info;
		
	}
	public static ArrayList<LostInfo> getAll(){
		ArrayList<LostInfo> arr = new ArrayList<LostInfo>();
		// Sorts by address descending and, within each address, puts the newest event first.
		String sql = String.format(" select * from %s order by mac desc, timeTick desc",TABLENAME);
		
		SQLiteDatabase db = DB.getDB().getWritableDatabase();		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				LostInfo info = parse(cursor);
				arr.add(info);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return arr;
	}

	/**
	 * Returns the number of rows removed.
	 */
	public static int delete(String mac) {
		int count = 0;
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		String sql = "delete from " + TABLENAME + " where mac = ?";
		
		// count stays 0 if compiling or running the statement throws.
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
}
