/*
 * Names the column keys tag, name, fileurl and packagename used by the download tables, with
 * static getters that return the same constants; BaseColumns adds the _id and _count names.
 */
package com.lorbelix.newdjgtx.database;

import android.provider.BaseColumns;

public class HasDownLoadBean implements BaseColumns {
	
	public static final String TAG = "tag";
	public static final String FILENAME = "name";
	public static final String FILEURL = "fileurl";
	public static final String PACKNAME = "packagename";

	public static String getPackname() {
		return PACKNAME;
	}

	public static String getTag() {
		return TAG;
	}

	public static String getFilename() {
		return FILENAME;
	}

	public static String getFileurl() {
		return FILEURL;
	}
	
	
}
