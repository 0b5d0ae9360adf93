/*
 * Works under the external storage root: SDPATH is that root with a trailing "/", createSDDir
 * builds directories beneath it, and replaceContentToFile rewrites a whole file with one text
 * replaced everywhere. Errors in the replacement are logged, not thrown.
 */
package com.lorbelix.newdjgtx.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

	private String SDPATH;

	public FileUtils() {
		// SD卡根目录，以"/"结尾
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/** 在SD卡上建目录，dir 可以"/"开头 */
	public File createSDDir(String dir) {
		// A leading "/" would otherwise double the separator after SDPATH.
		if (dir.startsWith("/")) {
			dir = dir.substring(1);
		}
		File file = new File(SDPATH + dir);
		file.mkdirs();
		return file;
	}

	/** 把文件中的 oldText 全部替换为 newText */
	public static void replaceContentToFile(String filePath, String oldText, String newText) {
		try {
			File file = new File(filePath);
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			// The whole file is held in memory and written back in full, with every occurrence
			// replaced.
			String content = out.toString("UTF-8").replace(oldText, newText);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			Log.e("FileUtils", e.toString());
		}
	}
}
