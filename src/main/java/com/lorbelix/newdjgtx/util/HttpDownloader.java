/*
 * Downloads a URL into a directory on external storage and hands APKs to the system for install,
 * launch and removal through intents. downfile writes to a ".tmp" file beside the target and
 * renames it only after the whole body is read, so a partial download never takes the target name.
 * The install, launch, uninstall and lookup methods use the Context from the one-argument
 * constructor; the no-argument constructor leaves it null.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载，以及安装、启动、卸载游戏。
 */
public class HttpDownloader {

	private Context context;

	public HttpDownloader() {
	}

	public HttpDownloader(Context context) {
		this.context = context;
	}

	/**
	 * 下载到 SD卡/dir/fileName。返回 0 成功，1 文件已存在，-1 出错。
	 */
	public int downfile(String url, String dir, String fileName) {
		FileUtils fileUtils = new FileUtils();
		// dir is joined straight after SDPATH, so it should end with "/" and not start with one,
		// e.g. "game/" plus "a.apk".
		File file = new File(fileUtils.getSDPATH() + dir + fileName);
		if (file.exists()) {
			return 1;
		}
		File tmp = new File(file.getPath() + ".tmp");
		try {
			fileUtils.createSDDir(dir);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Status codes of 400 and above are failures; anything lower goes on to read the body.
			if (conn.getResponseCode() >= 400) {
				conn.disconnect();
				return -1;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(tmp);
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
			// A failed rename returns -1 and leaves the .tmp file in place.
			return tmp.renameTo(file) ? 0 : -1;
		} catch (Exception e) {
			Log.e("HttpDownloader", url + " : " + e);
			// Removes any partial temp file so a later call starts fresh.
			tmp.delete();
			return -1;
		}
	}

	/** 交给系统安装程序 */
	public void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		// Needed because the stored context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public boolean isAPKInstalled(String packageName) {
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void startAppByPackageName(String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher activity; then nothing happens.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void unInstallAPP(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 安装包的包名，解析不了时返回 null */
	public String getPackageName(String apkPath) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? null : info.packageName;
	}
}
