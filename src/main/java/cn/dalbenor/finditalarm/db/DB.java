package cn.dalbenor.finditalarm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Single SQLite helper for the app; init must run before any table class calls getDB, or they get
 * null.
 */
public class DB extends SQLiteOpenHelper {

	private static String DB_NAME = "dalbenor.db"; // 数据库名称
	private static final int DB_VERSION = 1; // 数据库版本
	private static DB mInstance = null;
	private static Context _context;
	
	public static void init(Context context) {
		_context = context;
		mInstance = new DB(_context);
	}
	
	static DB getDB() {
		return mInstance;
	}
	
	private DB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	// Each caller closes what it gets; a reference of its own keeps that close from closing the
	// database under another thread (AlertThread reads it on its timer thread).
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DBTable_MyTags.createTable(db);
		DBTable_Lost.createTable(db);
		DBTable_Settings.createTable(db);
		
		// Called with equal versions on a fresh database, so upgrade steps written later must
		// tolerate running right after creation.
		onUpgrade(db, db.getVersion(), DB_VERSION);
		
			    
	}

	/**
	 * 检查表是否已经存在
	 * 
	 * @param tablename
	 *            表名
	 * @return 返回true代表已经存在，反之则反。
	 */
	public static boolean IsTableExist(String tablename) {
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
		Cursor cursor = db.rawQuery(sql, new String[] { tablename });
		// without a result row the table is treated as existing
		boolean exist = true;
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			if (count == 0) {
				exist = false;
			} else {
				exist = true;
			}
		}
		cursor.close();
		db.close();
		return exist;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
