/*
 * Shows a full-screen portrait splash screen and does start-up work: it sends analytics, records
 * device facts in the "config" preferences, loads three settings flags and the saved download
 * tasks from the local database, and then opens the next screen. If a crash log is waiting, it
 * opens the error report screen instead. Otherwise a background thread waits, then either opens
 * the welcome screen on first run or runs the server version check. The handler field is the
 * single place that turns thread results into UI work: message 0 shows the update prompt and
 * message 1 opens MainActivity. The update path downloads or reuses an APK under external storage,
 * checks that it is signed like the installed app, and hands it to the downloader to open.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.debug.ActErrorReport;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.service.GPSInfoService;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	private static final String Tag = "WelcomeActivity";
	private TextView tvVersionname;
	private ProgressDialog pBar;
	GTVApplication app;
	private Intent activityIntent;
	private HttpDownloader downloader;
	private File destDir;
	/**
	 * Null until checkVersion parses a server reply; the update dialog's confirm button reads it
	 * to get the download URL and version.
	 */
	protected VersionBean versionBean;
	private static final String oldpackName = "com.example.gtv";
	private String facility_type;
	private String system_version;
	private String facility_id;
	private DisplayMetrics metrics;
	private String facility_size;
	SharedPreferences preferences;
	private JsonParser jsonParser;
	/**
	 * Read from "isFirstCenter" with a default of true, so a missing key sends the user to
	 * WelcomeActivity; this class never writes that key.
	 */
	private Boolean isFirst;
	Presenter presenter = null;
	DBHelper myDBHelper = null;
	SQLiteDatabase db = null;
	Cursor cursor = null;
	private LocationManager manager;
	private String facility_location;
	private JSONObject responseJson;

	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_splash);
		downloader = new HttpDownloader(SplashActivity.this);
		tvVersionname = (TextView) findViewById(R.id.Versioncode);
		tvVersionname.setText(CommonUtil.getVersionName(this));
		float scale = getResources().getDisplayMetrics().density;
		Log.e(Tag, "scale = " + scale);
		/** 百度数据统计 */
		StatService.setAppKey("YOUR_BAIDU_APP_KEY");
		StatService.setAppChannel("Baidu Market");
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(30);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1,
				false);
		StatService.setSessionTimeOut(30);
		// 开启位置服务
		GPSInfoService.getInstance(this).registerLocationUpdates();
		// 型号
		facility_type = Build.MODEL;
		// 当前系统版本
		system_version = Build.VERSION.RELEASE;
		// ANDROID-ID
		facility_id = Secure.getString(getContentResolver(),
				Secure.ANDROID_ID);
		// 显示分辩率
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a 1080 x 1920 display gives "1080,1920".
		facility_size = String.valueOf(metrics.widthPixels) + ","
				+ String.valueOf(metrics.heightPixels);
		// The device model, OS release, ANDROID_ID and resolution are saved under "config" before
		// any other screen opens, so later screens can read them from there.
		preferences = SplashActivity.this.getSharedPreferences("config",
				MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("facility_type", facility_type);
		editor.putString("system_version", system_version);
		editor.putString("facility_id", facility_id);
		editor.putString("facility_size", facility_size);
		editor.commit();
		app = (GTVApplication) getApplication();
		presenter = Presenter.sharePresenter();
		myDBHelper = new DBHelper(this);

		// The database stays open for selectState and is closed in onDestroy.
		db = myDBHelper.getReadableDatabase();

		// These three reads must come before getListUrl, because getListUrl sets db to null when
		// it finishes.
		app.setSettingDownload(selectState("Download"));
		app.setSettingSaveSent(selectState("SaveSent"));
		app.setSettingSent(selectState("Sent"));
		// Rebuilds the shared download task maps in ResConstant from the database, so unfinished
		// downloads exist before MainActivity starts.
		getListUrl();

		app.setNeed2Exit(false);
		// 将错误日志文件读入String
		if (readErrorLog()) {
			this.finish();
		} else {
			// 如果是第一次运行就跳到欢迎页面
			isFirst = preferences.getBoolean("isFirstCenter", true);

			// The sleeps run on this thread so they don't block the UI, and checkVersion does
			// network I/O here, off the main thread.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						// A first run waits 5 s in total before the welcome screen; later runs
						// wait 2 s and then check the version.
						if (isFirst) {
							Thread.sleep(3000);
							activityIntent = new Intent(SplashActivity.this,
									WelcomeActivity.class);
							startActivity(activityIntent);
							overridePendingTransition(R.anim.push_forward_in,
									R.anim.push_forward_out);
							finish();
						} else {
							// 开启服务
							app.startPushService();
							checkVersion();
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}

				};
			}.start();
		}
	}

	@SuppressLint("NewApi")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AlertDialog.Builder builder = new Builder(SplashActivity.this);
				builder.setMessage(
						"发现新版本" + ResConstant.softwareVersion + "，是否更新")
						.setTitle("发现更新").setCancelable(false)
						.setPositiveButton("确定", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (versionBean != null) {
									String url = versionBean.getUrl();
									String name = getResources().getString(
											R.string.app_name)
											+ versionBean.getVersion();

									// If external storage is not mounted, or the GTV directory
									// does not exist, the update is skipped and message 1 opens
									// MainActivity.
									if (Environment.getExternalStorageState()
											.equals(
													Environment.MEDIA_MOUNTED)) {
										destDir = new File(Environment
												.getExternalStorageDirectory()
												.getPath() + "/GTV/");
										if (destDir.exists()) {
											// check App is exists
											File file = new File(destDir
													.getPath(),
													name + ".apk");
											// An APK already in the GTV folder is reused only if
											// CommonUtil accepts it and its signature matches the
											// installed app; otherwise it is downloaded again and
											// overwritten.
											if (file.exists()
													&& file.isFile()) {
												if (CommonUtil.checkApkFile(
														file.getPath(),
														SplashActivity.this)
														&& hasSameSignature(file)) {
													downloader.openFile(file);
													// Opens MainActivity right after handing the APK to
													// the downloader.
													handler.sendEmptyMessage(1);
												} else {
													// pBar has to exist before downFile is called,
													// because downFile shows it at once.
													pBar = new ProgressDialog(
															SplashActivity.this);
													pBar.setTitle("正在更新");
													pBar.setMessage("请稍候...");
													pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													downFile(url, name);
												}

											} else {
												pBar = new ProgressDialog(
														SplashActivity.this);
												pBar.setTitle("正在更新");
												pBar.setMessage("请稍候...");
												pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												downFile(url, name);
											}
										} else {
											handler.sendEmptyMessage(1);
										}
									} else {
										handler.sendEmptyMessage(1);
									}
								}
							}
						})
						.setNegativeButton("取消", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								handler.sendEmptyMessage(1);
							}
						}).show();
				break;
			// Every path ends here, whether the update was cancelled, skipped, installed or
			// failed, so the splash always closes into MainActivity.
			case 1:
				activityIntent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(activityIntent);
				SplashActivity.this.overridePendingTransition(
						R.anim.push_forward_in, R.anim.push_forward_out);
				SplashActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * pBar must be created before this call. The file goes to <external
	 * storage>/GTV/<name>.apk.
	 */
	private void downFile(final String url, final String name) {
		// Shown on the UI thread because downFile is called from the dialog's click handler; the
		// transfer itself runs on the new thread.
		pBar.show();
		new Thread() {
			private FileOutputStream fileOutputStream = null;
			private File file;

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					@SuppressWarnings("unused")
					long length = entity.getContentLength();
					InputStream is = entity.getContent();

					if (is != null) {
						file = new File(Environment
								.getExternalStorageDirectory() + "/GTV",
								name + ".apk");

						fileOutputStream = new FileOutputStream(file);
						// The body is copied in 1024-byte chunks, and count holds the running
						// total for the log; for example, three full reads give 3072.
						byte[] buffer = new byte[1024];
						int count = 0;
						int read = -1;

						while ((read = is.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, read);
							count = count + read;
							Log.e(Tag, "count = " + count);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					pBar.cancel();
					Log.e(Tag, "url = " + url);
					// A download whose signature does not match is deleted, so the next attempt
					// starts from a fresh download.
					if (file != null && hasSameSignature(file)) {
						downloader.openFile(file);
					} else if (file != null) {
						file.delete();
					}
					// MainActivity opens after the download whether or not the installer was
					// launched.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				} finally {
					// This closes the stream again on both the success and failure paths; closing
					// an already closed FileOutputStream has no effect.
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Returns true only when the APK's signatures match the running package's signatures. It
	 * returns false if the archive can't be parsed, if it has no signatures, or if any exception
	 * is thrown.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			// Arrays.equals compares the Signature objects pairwise and in order, so the arrays
			// must match in both length and order.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Called from the splash thread. It fetches the update JSON, takes the first parsed
	 * VersionBean, stores its version in ResConstant.softwareVersion and this.versionBean, and
	 * then sends message 0 or 1. A network exception or a null reply sends message 1.
	 */
	protected void checkVersion() {
		jsonParser = JsonParser.getJsonParserInterface();
		try {
			responseJson = Network.getResponseForGet(
					ResConstant.updateandroid, this);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
			return;
		}
		if (responseJson != null) {
			List<?> versionBeans = jsonParser.ParseJsonString(JsonParser.SETTING, responseJson);
			// Only the first parsed entry is used. An empty list throws here, and that exception
			// reaches the splash thread's catch block.
			VersionBean versionBean = (VersionBean) versionBeans.get(0);
			ResConstant.softwareVersion = versionBean.getVersion();
			this.versionBean = versionBean;
			Log.e(Tag, "ResConstant.softwareVersion = "
					+ ResConstant.softwareVersion);
			Log.e(Tag, "version = " + CommonUtil.getVersionName(this));

			// This is a plain string comparison, so any difference triggers the prompt: installed
			// "1.2" against server "1.1" still asks the user to update.
			if (!CommonUtil.getVersionName(this).equals(
					ResConstant.softwareVersion)) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Returns true after starting MainActivity and then ActErrorReport on top of it, passing the
	 * log text as "error" and its source as "by".
	 */
	private boolean readErrorLog() {
		String log = getErrorLog();
		if (log != null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			intent = new Intent(this, ActErrorReport.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("error", log);
			intent.putExtra("by", "error.log");
			startActivity(intent);
			return true;
		}
		return false;

	}

	/**
	 * Returns the whole crash log file as a String, or null if the file does not exist or reading
	 * fails.
	 */
	private String getErrorLog() {
		String log = null;
		FileInputStream fis = null;
		File fileErrorLog = new File(GTVApplication.PATH_ERROR_LOG);
		try {
			if (fileErrorLog.exists()) {
				// The file length is cast to int and read with a single read call into a buffer of
				// that size, then decoded with the platform default charset.
				int len = (int) fileErrorLog.length();
				byte[] data = new byte[len];
				fis = new FileInputStream(fileErrorLog);
				fis.read(data);
				log = new String(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				// The log file is deleted in finally whether or not the read succeeded, so a given
				// crash log is reported at most once.
				if (fileErrorLog.exists()) {
					fileErrorLog.delete();
				}
				// 删除这个文件
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return log;
	}

	/**
	 * 查询SQL
	 */
	private boolean selectState(String setstate)
	{
		// Looks up the setvalue column in the setting table for the given setstate key and turns
		// it into a boolean.
		String value = "";
		cursor = db.query("setting",
				new String[] { "setvalue" },
				"setstate=?", new String[] { setstate },
				null, null, null);
		cursor.moveToFirst();
		try {
			// When no row matches, moveToFirst leaves the cursor with no row, getString throws,
			// the exception is ignored and value stays "".
			value = cursor.getString(cursor.getColumnIndex("setvalue"));
		} catch (Exception e) {
		}
		if (cursor != null) {
			cursor = null;
		}
		// Only the exact text "true" gives true; a missing row or any other stored text gives
		// false.
		return value.equals("true") ? true : false;

	}

	@Override
	protected void onDestroy() {
		// Closes the database and the shared cursor only if these fields still hold them.
		if (db != null) {
			db.close();
			db = null;
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		super.onDestroy();
	}

	
	/**
	 * Rebuilds the in-memory task maps from the nodownload table. URLs containing .apk go to
	 * gmapTask, .mp4 to mp4Task; all others go to mapTask, keyed by URL. Finished URLs are collected from the second
	 * query.
	 */
	private void getListUrl() {
		// 查询下载列表
		if (cursor != null) {
			cursor = null;
			cursor = db.query("nodownload", null, null, null, null, null, null);
		} else {
			// Every row of nodownload is an unfinished download with its URL in fileurl and its
			// display title in name.
			cursor = db.query("nodownload", null, null, null, null, null, null);
		}

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String fileurl = cursor.getString(cursor
						.getColumnIndex("fileurl"));
				String filetitle = cursor.getString(cursor
						.getColumnIndex("name"));

				Log.e("----->", "没有缓存完的地址是" + fileurl);
				// The ".apk" test runs first, so game URLs go only to listgameUrl and gmapTask and
				// never to listUrl, even if they also contain ".mp4".
				if (fileurl.contains(".apk")) {// 没下载完的游戏：恢复为暂停的游戏下载任务
					ResConstant.listgameUrl.add(fileurl);
					ResConstant.gmapTask.put(fileurl, new DownLoadGameBean(app, this,
							fileurl, filetitle, "", new HttpDownloader(this), true));
					cursor.moveToNext();
					continue;
				}
				ResConstant.listUrl.add(fileurl);
				// Other URLs go to listUrl. Those containing ".mp4" become DownLoadMP4Bean tasks,
				// and anything else, for example a ".m3u8" URL, becomes a DownLoadBigBean task.
				if (fileurl.contains(".mp4")) {
					DownLoadMP4Bean mp4Bean = new DownLoadMP4Bean(app, this,
							fileurl, filetitle, "");
					ResConstant.mp4Task.put(fileurl, mp4Bean);

				} else {
					DownLoadBigBean m3u8Bean = new DownLoadBigBean(app, this,
							fileurl, filetitle, "", true);
					ResConstant.mapTask.put(fileurl, m3u8Bean);

				}

				cursor.moveToNext();
			}
			cursor = null;
		}
		// 查询已下列表
		if (cursor != null) {
			cursor = null;
			cursor = db.query("versionUpdate", null, null, null, null, null,
					null);
		} else {
			// Completed downloads are read from hasdownload, and each URL is appended to
			// ResConstant.hasDownListUrl.
			cursor = db.query("hasdownload", null, null, null, null, null, null);
		}
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String fileurl = cursor.getString(cursor
						.getColumnIndex("fileurl"));
				Log.e("----->", "已缓存完的地址是" + fileurl);
				ResConstant.hasDownListUrl.add(fileurl);
				cursor.moveToNext();

			}
		}
		cursor = null;
		db = null;
	}
}
