/*
 * Keeps one text value in a private file in the app's files directory, written and read as UTF-8.
 * A single shared instance is created lazily by getShareFileIo and holds the application context.
 * readFile returns "" before the first writeFile, and each write replaces the whole content.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 内存操作文件：在应用私有目录里保存最近一次推送的版本号。
 */
public class FileIO {

	private static final String FILE_NAME = "push_version";
	private static FileIO fileIO = null;
	private Context context;

	private FileIO(Context context) {
		this.context = context;
	}

	public static synchronized FileIO getShareFileIo(Context context) {
		if (fileIO == null) {
			// The application context is kept rather than the caller's, so the static instance
			// does not hold on to an activity.
			fileIO = new FileIO(context.getApplicationContext());
		}
		return fileIO;
	}

	/** 文件内容，没有文件时返回"" */
	public String readFile() throws IOException {
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			return "";
		}
		FileInputStream in = context.openFileInput(FILE_NAME);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int len;
			// All bytes are collected before decoding, so a multi-byte character split across two
			// reads is not broken.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public void writeFile(String content) throws IOException {
		FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
