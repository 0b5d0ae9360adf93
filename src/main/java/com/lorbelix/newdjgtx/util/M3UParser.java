/*
 * Derives local names and paths for downloaded HLS playlists and segments, and reads the segment
 * entries back out of a saved playlist. Query strings are removed before any name is built,
 * playlist names flatten the URL path into a single file name, and the directories sit under
 * external storage.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * m3u8 清单的本地文件名、目录和切片地址。
 */
public class M3UParser {

	/** 清单的本地文件名：地址的路径部分，"/" 换成 "_"，如 http://h/files/a/index.m3u8 为 files_a_index.m3u8 */
	public static String formatPathM3U8Name(String url) {
		String path = stripQuery(url);
		int start = path.indexOf("://");
		if (start >= 0) {
			int slash = path.indexOf('/', start + 3);
			path = slash >= 0 ? path.substring(slash + 1) : "";
		}
		path = path.replace('/', '_');
		if (!path.endsWith(".m3u8")) {
			path = path + ".m3u8";
		}
		return path;
	}

	/** 切片的本地文件名：地址的最后一段 */
	public static String formatPathTsName(String url) {
		String path = stripQuery(url);
		// With no "/" lastIndexOf gives -1, so the whole string is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** 视频下载目录中的文件 */
	public static String getDir(String filename) {
		return Environment.getExternalStorageDirectory() + "/test/" + filename;
	}

	/** 游戏下载目录中的文件 */
	public static String getGameDir(String filename) {
		return Environment.getExternalStorageDirectory() + "/game/" + filename;
	}

	/** 本地清单中的切片地址（非"#"开头的行） */
	public static List<String> getURLArray(String path, Context context) {
		List<String> list = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and "#" tag lines are dropped; entries are returned as written,
				// relative or absolute. On an error the lines read so far are returned.
				if (line.length() > 0 && !line.startsWith("#")) {
					list.add(line);
				}
			}
			reader.close();
		} catch (Exception e) {
			Log.e("M3UParser", e.toString());
		}
		return list;
	}

	private static String stripQuery(String url) {
		int q = url.indexOf('?');
		return q >= 0 ? url.substring(0, q) : url;
	}
}
