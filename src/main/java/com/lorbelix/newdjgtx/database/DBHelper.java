/*
 * Creates and upgrades the SQLite database that CacheDBUtil reads and writes. On first creation,
 * onCreate makes the eleven tables, including cache, bitmap and version, then seeds versionUpdate
 * with one row and setting with three. On a later open with a higher version number, onUpgrade
 * only alters the version table.
 */
package com.lorbelix.newdjgtx.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorbelix.newdjgtx.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	private static final String Tag = "DBHelper";
	/**
	 * Matches the name of the table created below with tag, name and fileurl columns.
	 */
	public static final String TABLE_NAME="hasdownload";
	public DBHelper(Context context) {
		// Opens gong.db with the default cursor factory at schema version 3. Raising this number
		// makes an existing database run onUpgrade on its next open, while a new file runs only
		// onCreate.
		super(context, "gong.db", null, 3);

	}

	// *******************************************************************************
	// * 重写父类的方法
	// *******************************************************************************

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE  IF NOT EXISTS fileDownloading(" +
				"_id integer primary key autoincrement," +
				"name varchar(500)," +
				"appId varchar(100), " +
				"downloadUrl varchar(100), " +
				"savePath varchar(100), " +
				"fileName varchar(100), " +
				"downloadBytes INTEGER, " +
				"totalBytes INTEGER, " +
				"downloadStatus INTEGER)");

		db.execSQL("CREATE TABLE IF NOT EXISTS hasdownload ( " +
				"_id INTEGER PRIMARY KEY, " +
				"tag TEXT, " +
				"name TEXT, " +
				"fileurl TEXT)");

		// CacheDBUtil looks up rows here by packageName, which matches packagename because SQLite
		// column names are case-insensitive.
		db.execSQL("CREATE TABLE IF NOT EXISTS gamedownloaded ( " +
				"_id INTEGER PRIMARY KEY, " +
				"tag TEXT, " +
				"name TEXT, " +
				"fileurl TEXT, " +
				"state TEXT, " +
				"packagename TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS appInstalled(" +
				"_id INTEGER PRIMARY KEY , " +
				"tag TEXT, " +
				"name TEXT, " +
				"fileurl TEXT, " +
				"packagename TEXT)");
		db.execSQL("create table IF NOT EXISTS download_info(" +
				"_id integer PRIMARY KEY AUTOINCREMENT," +
				"thread_id integer," +
				"start_pos integer," +
				"end_pos integer," +
				"compelete_size integer," +
				"url char)");

		// url has no unique constraint, so CacheDBUtil counts matching rows before it inserts and
		// reads only the first match.
		db.execSQL("CREATE TABLE IF NOT EXISTS cache(_id integer primary key autoincrement,url LONGTEXT,"
						+ "content LONGTEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS bitmap(_id integer primary key autoincrement,url LONGTEXT,bitmap Blob)");
		db.execSQL("CREATE TABLE IF NOT EXISTS nodownload(_id integer primary key autoincrement,name TEXT,fileurl TEXT)");
		// setSet--设置映射
		Log.e("----->", "执行设置数据库前");
		db.execSQL("CREATE TABLE IF NOT EXISTS setting(_id integer primary key autoincrement,setstate varchar(50),setvalue varchar(50))");
		Log.e("----->", "执行设置数据库后");
		db.execSQL("CREATE TABLE IF NOT EXISTS version(_id integer primary key autoincrement,num integer,url LONGTEXT)");
		// The UNION of three distinct one-row selects inserts three setting rows, each with the
		// value 'false'.
		String sql = "insert into setting(setstate,setvalue) " + "select 'Sent' , 'false'  union "
				+ "select 'SaveSent' , 'false'  union " + "select 'Download' , 'false'  ";
		db.execSQL("CREATE TABLE IF NOT EXISTS versionUpdate(_id integer primary key autoincrement,num varchar(10))");
		String sql1="insert into versionUpdate(num) values('1.0')";
		db.execSQL(sql1);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any upgrade regardless of the old version number and only adds the url column;
		// no other table is created or changed.
		if (newVersion > oldVersion) {
			Log.e(Tag, "upgrade");
			db.execSQL(" ALTER TABLE version ADD url LONGTEXT ");
		}
	}

}
