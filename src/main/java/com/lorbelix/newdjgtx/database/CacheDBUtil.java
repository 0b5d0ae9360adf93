package com.lorbelix.newdjgtx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.Network;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens one read handle and one write handle on gong.db and shares a single cursor field across
 * all queries. isSave tells the caller whether the last getJson result came from the network and
 * is not cached yet.
 */
public class CacheDBUtil {

	DBHelper mHelper = null;
	SQLiteDatabase readDB = null;
	SQLiteDatabase writeDB = null;
	Cursor cursor = null;
	public boolean isSave = false;
	Context context;
	
	/**
	 * On a new instance all three fields start null, so only the open calls here take effect.
	 */
	public CacheDBUtil(Context context){
		if (mHelper != null) {
			mHelper.close();
		}
		mHelper = new DBHelper(context);
		isSave = false;
		this.context = context;

		if (writeDB != null) {
			writeDB.close();
			writeDB = null;
		}
		if (mHelper != null) {
			writeDB = mHelper.getWritableDatabase();
		}

		if (readDB != null) {
			readDB.close();
			readDB = null;
		}
		readDB = mHelper.getReadableDatabase();
	}
	
	public boolean isSave() {
		return isSave;
	}

	public void setSave(boolean isSave) {
		this.isSave = isSave;
	}

	/**
	 * 判断该条数据是否存在
	 * 
	 * @param name
	 * @return
	 */
	public int SelectItemNum(String name) {

		int count = 0;

		try {
			Log.e("----->", "运行到查询数据个数的方法中");

			cursor = null;
			// Only the row count is used, so the cursor is closed once it is read. Any exception,
			// such as a null name bind value, is logged and gives 0.
			cursor = readDB.query("cache", new String[] { "content" },
					"url=?", new String[] { name }, null, null, null);
			Log.e("----->", name.toString());
			count = cursor.getCount();
			cursor.close();
		  
		} catch (Exception e) {
			Log.e("----->", e.toString());
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * 判断该条数据是否存在
	 * 
	 * @param name
	 * @return
	 */
	public int SelectBitmap(String name) {

		int count = 0;

		try {

			Log.e("----->", "运行到查询bitmap的方法中");

			cursor = null;
			cursor = readDB.query("bitmap", new String[] { "bitmap" },
					"url=?", new String[] { name }, null, null, null);
			Log.e("----->", name.toString());
			count = cursor.getCount();
			Log.e("----->", cursor.getCount()+"");
			cursor.close();
		} catch (Exception e) {
			Log.e("----->", e.toString());
		}

		return count;
	}

	/**
	 * 判断该游戏是否已下载
	 * @param packageName
	 * @return
	 */
	public Boolean SelectGameDownload(String packageName) {

		int count = 0;

		try {

			Log.e("----->", "查询游戏是否已下载");

			cursor = null;
			// SQLite column names ignore case, so packageName matches the packagename column.
			cursor = readDB.query("gamedownloaded", new String[] { "tag" },
					"packageName=?", new String[] { packageName }, null, null, null);
			Log.e("----->", packageName.toString());
			count = cursor.getCount();
			Log.e("----->", count+"");
			cursor.close();
		} catch (Exception e) {
			Log.e("----->", e.toString());
		}

		return count>0;
	}
	
	/**
	 * 查询数据对应的版本
	 * @param url
	 * @return
	 */
	public int SelectVersion(String url){
		
		// When no row matches, moveToFirst fails and getInt throws. The empty catch turns that
		// into a return value of 0.
		int content = 0;

		cursor = null;
		cursor = readDB.query("version", new String[] { "num" }, "url=?",
				new String[] { url }, null, null, null);
		try {
			cursor.moveToFirst();
			content = cursor.getInt(cursor.getColumnIndex("num"));
		} catch (Exception e) {
		}finally{
			if (!cursor.isClosed()) {  
				cursor.close();  
			}
		}
		return content;
	}
	
	/**
	 * 查询该条数据
	 * 
	 * @param url
	 * @return
	 */
	public String SelectItemContent(String url) {

		cursor = null;
		cursor = readDB.query("cache", new String[] { "content" }, "url=?",
				new String[] { url }, null, null, null);
		// Call SelectItemNum first. With no row, getString throws. With several rows, the first is
		// returned. The cursor is closed either way.
		try {
			cursor.moveToFirst();
			String content = cursor.getString(cursor.getColumnIndex("content"));
			return content;
		} finally {
			cursor.close();
		}
	}

	// *******************************************************************************
	// * 返回byte数组
	// *******************************************************************************

	/**
	 * 获取缓存的图片
	 * 
	 * @param url
	 * @return
	 */
	public byte[] getBitmap(String url) {

		Log.e("----->", "运行到获取缓存图片");
		cursor = null;
		cursor = readDB.query("bitmap", new String[] { "bitmap" }, "url=?",
				new String[] { url }, null, null, null);
		// Call SelectBitmap first. With no row, getBlob throws. The cursor is closed either way.
		try {
			cursor.moveToFirst();
			Log.e("----->", cursor.getCount()+"");
			byte[] bitmap = cursor.getBlob(cursor.getColumnIndex("bitmap"));
			return bitmap;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 添加图片
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void addBitmap(String url, Bitmap bitmap) {

		Log.e("----->", "运行到存储图片");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Stored as PNG, which is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

		String sql = "INSERT INTO " + "bitmap" + "(url,bitmap)"
				+ " values(?,?)";

		// url has no unique constraint, so inserting an existing url adds a second row. Readers
		// take the first row.
		writeDB.execSQL(sql, new Object[] { url, os.toByteArray() });
	}

	/**
	 * 添加条目
	 * @param url
	 * @param content
	 */
	public void addItem(String url, String content) {

		Log.e("----->", "运行到添加项目");

		String sql = "INSERT INTO " + "cache" + "(url,content)"
				+ " values(?,?)";

		writeDB.execSQL(sql, new Object[] { url, content });
	}
	
	public void addVersion(int version, String url){
		
		String sql = "INSERT INTO " + "version" + "(num,url)"
				+ " values(?,?)";

		writeDB.execSQL(sql, new Object[] { version, url });
		
	}
	
	/**
	 * Sets num on every row with this url. If there is no such row nothing is written, so
	 * addVersion must come first.
	 */
	public void updateVersion(int num, int oldNum, String url){
		ContentValues cv = new ContentValues();
		cv.put("num", num);
		writeDB.update("version", cv, "url = ?", new String[] { url });
	}
	
	/**
	 * The content argument is written into the content column for this url.
	 */
	public void updateContent(String url, String content){
		ContentValues cv = new ContentValues();
		cv.put("content", content);
		writeDB.update("cache", cv, "url = ?", new String[] { url });
	}
	
	public void updateBitmap(String name, Bitmap bitmap){
		ContentValues cv = new ContentValues();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		cv.put("bitmap", os.toByteArray());
		writeDB.update("bitmap", cv, "url = ?", new String[] { name });
	}

	/**
	 * 取得JsonObject
	 * @param url
	 * @return
	 */
	public JSONObject getJsonObject(String url, JsonParser jsonParser) {

		int num = SelectItemNum(url);
		JSONObject json;
		Log.e("----->",!ResConstant.isUpdate+"");
		// The cache is used only when a row exists and ResConstant.isUpdate is false. A network
		// fetch is inserted when no row exists yet and updates the row otherwise.
		if (num != 0 && !ResConstant.isUpdate) {
			isSave = false;
			String content = SelectItemContent(url);
			json = jsonParser.getJsonObjectForString(content);
		} else {
			Log.e("----->", "通过网络获取的数据");
			isSave = (num == 0);
			json = Network.getResponseForGet(url, context);

		}

		return json;
	}

	/**
	 * 取得JsonArray
	 * @param url
	 * @return
	 */
	public JSONArray getJsonArray(String url, JsonParser jsonParser) {

		// Uses the same cache rule and the same isSave values as getJsonObject.
		int num = SelectItemNum(url);
		JSONArray json;

		if (num != 0 && !ResConstant.isUpdate) {
			isSave = false;
			String content = SelectItemContent(url);
			json = jsonParser.getJsonArrayForString(content);
		} else {
			Log.e("----->", "通过网络获取的数据");
			isSave = (num == 0);
			json = Network.getResponseArrayForGet(url, context);

		}

		return json;
	}
	
	/** Opens the handles again after DestroyDB. */
	public void open() {
		if (readDB == null) {
			writeDB = mHelper.getWritableDatabase();
			readDB = mHelper.getReadableDatabase();
		}
	}

	/**
	 * After this call readDB and writeDB are null until open() is called; any query or insert
	 * before that throws NullPointerException.
	 */
	public void DestroyDB() {
		if (readDB != null) {
			readDB.close();
			readDB = null;
		}
		if (writeDB != null) {
			writeDB.close();
			writeDB = null;
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}
