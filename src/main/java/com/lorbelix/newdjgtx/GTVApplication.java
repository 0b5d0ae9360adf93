/*
 * Sets up process-wide state when the app starts: it creates the GTV folder on external storage,
 * records the error-log path, and initialises the shared image loader and display options that the
 * adapters read through the static fields. It also chains an uncaught-exception handler that
 * writes the stack trace to that log before passing the crash on to the previous handler. The
 * instance holds a main-thread Handler that download threads post to for toasts, and a few
 * in-memory setting flags. addParams builds the device-parameter list from the "config"
 * preferences plus the last known position. The static fields stay null until onCreate has run.
 */
package com.lorbelix.newdjgtx;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.lorbelix.newdjgtx.push.PollPush;
import com.lorbelix.newdjgtx.service.GPSInfoService;
import com.lorbelix.newdjgtx.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序：图片加载、全局设置、下载提示、推送服务和异常日志
 */
public class GTVApplication extends Application {
	private static final String Tag = "GTVApplication";
	/** 程序异常终止时写下的日志 <external>/GTV/error.log，下次启动时由SplashActivity读出并删除 */
	public static String PATH_ERROR_LOG;
	public static ImageLoader mImageLoader;
	public static DisplayImageOptions mOptions;

	/**
	 * Fallback for isSettingDownload when "isDownload" has never been saved; setSettingDownload
	 * changes only this in-memory default, never the stored preference.
	 */
	private boolean settingDownload = false;
	private boolean settingSaveSent = false;
	private boolean settingSent = false;
	/**
	 * Set to true by the crash handler before the previous handler runs; kept in memory only, so
	 * it starts false in every new process.
	 */
	private boolean need2Exit = false;

	/** 下载线程完成或失败时的提示：0 视频下载完成，1 游戏下载完成，2 游戏下载失败 */
	public Handler downloadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is bound to the main looper, so a background thread can post here and
			// the toast still shows on the UI thread; any what value other than 0, 1 or 2 is
			// ignored.
			switch (msg.what) {
			case 0:
				Toast.makeText(GTVApplication.this, "下载完一个视频", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(GTVApplication.this, "下载完一个游戏", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(GTVApplication.this, "游戏下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// 下载和异常日志的目录 <external>/GTV/
		File gtvDir = new File(Environment.getExternalStorageDirectory(), "GTV");
		// The mkdirs result is ignored; if the folder cannot be created, the later write to
		// error.log fails and is caught inside writeErrorLog.
		gtvDir.mkdirs();
		PATH_ERROR_LOG = new File(gtvDir, "error.log").getPath();
		mImageLoader = ImageLoader.getInstance();
		// This must run before any displayImage call, because ImageAdapter and MySimpleAdapter
		// call mImageLoader directly.
		mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		// The previous handler is captured before it is replaced, so the crash still reaches the
		// platform's handling after the log is written.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// The log is written first because the previous handler normally ends the process.
				writeErrorLog(thread, ex);
				need2Exit = true;
				// With no previous handler, the thread simply ends after the log is written.
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	private void writeErrorLog(Thread thread, Throwable ex) {
		PrintStream out = null;
		try {
			// FileOutputStream without append truncates the file, so error.log holds only the most
			// recent crash; autoflush is on.
			out = new PrintStream(new FileOutputStream(PATH_ERROR_LOG), true, "UTF-8");
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
		} catch (Exception e) {
			// A failed write is only logged, and the crash still goes on to the previous handler.
			Log.e(Tag, "写入异常日志失败：" + e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/** 设备参数：型号、系统版本、设备ID、分辨率、位置 */
	public static List<String> addParams(Context context) {
		// The result has a fixed order: 0 type, 1 system version, 2 id, 3 screen size, 4 location.
		// Any preference never saved gives "".
		SharedPreferences preferences = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String facility_location = GPSInfoService.getInstance(context)
				.getLastPosition();
		// getLastPosition returns "" when there is no fix, so the fixed "122,37" is used instead
		// and the fifth entry is never empty.
		if ("".equals(facility_location)) {
			facility_location = "122,37";
		}
		List<String> params = new ArrayList<String>();
		params.add(preferences.getString("facility_type", ""));
		params.add(preferences.getString("system_version", ""));
		params.add(preferences.getString("facility_id", ""));
		params.add(preferences.getString("facility_size", ""));
		params.add(facility_location);
		return params;
	}

	/** 开启推送服务 */
	public void startPushService() {
		startService(new Intent(this, PollPush.class));
	}

	/** 手机流量下载：设置页面保存的值，没有保存过时取数据库中的设置 */
	public boolean isSettingDownload() {
		// A stored "isDownload" value always wins; settingDownload is used only while the key is
		// absent.
		return getSharedPreferences("config", MODE_PRIVATE).getBoolean(
				"isDownload", settingDownload);
	}

	public void setSettingDownload(boolean settingDownload) {
		this.settingDownload = settingDownload;
	}

	/** 手机流量在线观看：设置页面保存的值 */
	public boolean isSettingPlay() {
		// This is false until the settings page has saved "isPlay".
		return getSharedPreferences("config", MODE_PRIVATE).getBoolean(
				"isPlay", false);
	}

	public boolean isSettingSaveSent() {
		return settingSaveSent;
	}

	public void setSettingSaveSent(boolean settingSaveSent) {
		this.settingSaveSent = settingSaveSent;
	}

	public boolean isSettingSent() {
		return settingSent;
	}

	public void setSettingSent(boolean settingSent) {
		this.settingSent = settingSent;
	}

	public boolean isNeed2Exit() {
		return need2Exit;
	}

	public void setNeed2Exit(boolean need2Exit) {
		this.need2Exit = need2Exit;
	}
}
