/*
 * Settings screen with two checkboxes for using mobile data to play and to download, plus a row
 * that checks for and installs an update. The checkboxes flip fields loaded from GTVApplication
 * and commit them to the "config" preferences. The update row reads a stored "num" from the local
 * versionUpdate table and fetches version JSON on a background thread. That thread stores the
 * result in the static versionBean and in ResConstant.softwareVersion, then posts message 0 to the
 * handler, which compares versions and offers a download. The APK either reuses a file already in
 * /GTV/ or is streamed by downFile, and it is only opened when its signature matches the installed
 * app.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.debug.LogOutputDebug;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.Network;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class FunctionActivity extends BaseActivity {

	/**
	 * Loaded from GTVApplication in init; the listener flips isPlay and isDownload and persists
	 * them.
	 */
	boolean isSent = false;
	boolean isSave = false;
	boolean isDownload = false;
	boolean isPlay = false;

	private SharedPreferences preferences;

	ImageView img_set_sent = null;
	ImageView img_set_save = null;
	CheckBox img_set_download = null;
	private CheckBox cb_download;
	private CheckBox cb_play;
	private LinearLayout llUpdate;
	TitleWidget myTitle = null;
	RelativeLayout rl_set_clean = null;
	RelativeLayout rl_set_upgrade = null;
	DBHelper mHelper = null;
	SQLiteDatabase db = null;
	GTVApplication gtvApplication = null;
	Presenter presenter;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	protected static final String Tag = "FunctionActivity";
	private ProgressDialog pBar;
	private HttpDownloader downloader;
	/**
	 * Static: written by the update thread and read later by the dialog's confirm button.
	 */
	public static VersionBean versionBean;
	private File destDir;
	private String fileName = null;
	DownloadCompleteReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		init();
	}

	private void init() {
		TitleWidget title = (TitleWidget) findViewById(R.id.myTitle);
		setTitleAndNav(24, title);
		preferences = getSharedPreferences("config", MODE_PRIVATE);
		gtvApplication = (GTVApplication) getApplication();
		presenter = Presenter.sharePresenter();
		isSent = gtvApplication.isSettingSent();
		isSave = gtvApplication.isSettingSaveSent();
		isDownload = gtvApplication.isSettingDownload();
		isPlay = gtvApplication.isSettingPlay();
		mHelper = new DBHelper(this);
		db = mHelper.getWritableDatabase();

		cb_play = (CheckBox) findViewById(R.id.cb_play);
		cb_download = (CheckBox) findViewById(R.id.cb_download);
		llUpdate = (LinearLayout) findViewById(R.id.linearLayout3);
		// A saved preference wins; the application setting is used only when the key is missing.
		cb_play.setChecked(preferences.getBoolean("isPlay", isPlay));
		cb_download.setChecked(preferences.getBoolean("isDownload", isDownload));

		// A single listener class serves all three views and dispatches on the view id.
		cb_play.setOnClickListener(new SettingOnClickListener(this));
		cb_download.setOnClickListener(new SettingOnClickListener(this));
		llUpdate.setOnClickListener(new SettingOnClickListener(this));

	}

	private class SettingOnClickListener implements
			android.view.View.OnClickListener {

		private Context context;
		private SharedPreferences.Editor edit;

		public SettingOnClickListener(Context context) {
			super();
			this.context = context;
		}

		@Override
		public void onClick(View v) {

			if (context == null) {
				LogOutputDebug.e("空对象！", "TitleOnClickListener中的context对象为空！");
			} else {
				// A new editor is taken on each click, and commit() writes it synchronously.
				edit = preferences.edit();
				switch (v.getId()) {

				case R.id.cb_play:
					// Each toggle flips the field, mirrors it on the checkbox, shows a toast and
					// commits it under the same key init() reads.
					if (isPlay == true) {
						isPlay = false;
						cb_play.setChecked(isPlay);
						Toast.makeText(context, "关闭手机流量在线观看",Toast.LENGTH_SHORT).show();
					} else {
						isPlay = true;
						cb_play.setChecked(isPlay);
						Toast.makeText(context, "开启手机流量在线观看",Toast.LENGTH_SHORT).show();
					}
					edit.putBoolean("isPlay", isPlay);
					edit.commit();
					break;

				case R.id.cb_download:
					if (isDownload == true) {
						isDownload = false;
						cb_download.setChecked(isDownload);
						Toast.makeText(context, "关闭手机流量下载", Toast.LENGTH_SHORT)
								.show();
					} else {
						isDownload = true;
						cb_download.setChecked(isDownload);
						Toast.makeText(context, "开启手机流量下载", Toast.LENGTH_SHORT)
								.show();
					}
					edit.putBoolean("isDownload", isDownload);
					edit.commit();
					break;
				case R.id.linearLayout3:
					// The dialog stays up until handler message 0 dismisses it, or until onPause
					// does.
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgress(0);
					progressDialog.setTitle("正在检查更新");
					progressDialog.setMessage("请稍后...");
					progressDialog.show();
					DBHelper mDbHelper = new DBHelper(FunctionActivity.this);
					SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
					mDbHelper.getWritableDatabase();
					// Takes the first row of versionUpdate; its "num" travels to the handler in
					// msg.obj, where it is read back as a string.
					Cursor cursor = dbRead.query("versionUpdate", null, null,
							null, null, null, null);
					cursor.moveToFirst();
					final String num = cursor.getString(cursor
							.getColumnIndex("num"));
					Log.e("-----> num is ", num);

					// The network request and parsing run off the UI thread. If the response is
					// null, versionBean and softwareVersion keep their earlier values. Message 0
					// is sent whether or not the request succeeded.
					new Thread() {
						private JsonParser jsonParser;
						private JSONObject json;

						public void run() {
							// 首先通过网络请求数据，然后调用调用界面更改方法
							jsonParser = JsonParser.getJsonParserInterface();
							// 发送get请求
							json = Network.getResponseForGet(
									ResConstant.updateandroid,
									FunctionActivity.this);
							if (json != null) {
								List<?> list = jsonParser.ParseJsonString(JsonParser.SETTING,
										json);
								// The first parsed element is taken as the version record.
								VersionBean bean = (VersionBean) list.get(0);
								ResConstant.softwareVersion = bean.getVersion();
								versionBean = bean;
							}
							Message msg = new Message();
							msg.what = 0;
							msg.obj = num;
							handler.sendMessage(msg);
						}
					}.start();

					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * Created with the activity, so it runs on the main thread and can show dialogs.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新查询情况
			case 0:
				progressDialog.dismiss();
				String num = msg.obj.toString();
				Log.e("----->", "the  ver is "
						+ CommonUtil.getVersionName(FunctionActivity.this));
				Log.e("----->", "the  web is " + ResConstant.softwareVersion);
				// 当前如果是最新版本，则需要提示最新版本
				if (CommonUtil.getVersionName(FunctionActivity.this).equals(
						ResConstant.softwareVersion)) {
					new AlertDialog.Builder(FunctionActivity.this).setTitle("暂无更新")
							.setMessage("已经是最新版本").show();
				} else {
					new AlertDialog.Builder(FunctionActivity.this)
							.setMessage("发现新版本" + ResConstant.softwareVersion + "，是否更新")
							.setTitle("发现更新")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@SuppressLint("NewApi")
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Created here so that the later downFile thread can
											// use it to open the finished file.
											downloader = new HttpDownloader(
													FunctionActivity.this);
											if (versionBean != null) {
												String url = versionBean
														.getUrl();

												// The file name is the app name followed by the
												// version, so "Foo" with version "2.2" gives
												// Foo2.2.apk.
												String name = FunctionActivity.this
														.getResources()
														.getString(
																R.string.app_name)
														+ versionBean
																.getVersion();
												String status = Environment
														.getExternalStorageState();
												// Work continues only when external storage is
												// mounted and the /GTV/ folder already exists;
												// otherwise confirming does nothing.
												if (status
														.equals(Environment.MEDIA_MOUNTED)) {
													destDir = new File(
															Environment
																	.getExternalStorageDirectory()
																	.getPath()
																	+ "/GTV/");
													if (destDir.exists()) {
														File destFile = new File(
																destDir
																		.getPath(),
																name + ".apk");
														if (destFile.exists()
																&& destFile.isFile()) {
															// An existing file is opened directly only if
															// checkApkFile accepts it and its signatures match.
															// Otherwise it is downloaded again under the same
															// name, which overwrites it.
															if (CommonUtil
																	.checkApkFile(
																			destFile
																					.getPath(),
																			FunctionActivity.this)
																	&& hasSameSignature(destFile)) {
																downloader
																		.openFile(destFile);
															} else {
																pBar = new ProgressDialog(
																		FunctionActivity.this);
																pBar.setTitle("正在下载");
																pBar.setMessage("请稍候...");
																pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
																downFile(url,
																		name);
															}
														} else {
															pBar = new ProgressDialog(
																	FunctionActivity.this);
															pBar.setTitle("正在下载");
															pBar.setMessage("请稍候...");
															pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
															downFile(url, name);
														}
													}
												}
											}
										}
									}).setNegativeButton("取消", null).show();

				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows the spinner and then streams the HTTP body into /GTV/<name>.apk on a new thread. The
	 * spinner is cancelled after writing, and the file is opened if its signature matches or
	 * deleted if not. Client and I/O exceptions are only printed.
	 */
	private void downFile(final String url, final String name) {
		pBar.show();

		new Thread() {
			private File file;

			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						file = new File(
								Environment.getExternalStorageDirectory()
										+ "/GTV", name + ".apk");
						fileOutputStream = new FileOutputStream(file);
						// The file is copied in chunks of 1024 bytes, and read() returns -1 at the
						// end. count is the running byte total, so reads of 1024, 1024 and 500 log
						// 1024, 2048 and then 2548.
						byte[] buf = new byte[1024];
						int read = -1;
						int count = 0;
						while ((read = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, read);
							count += read;
							Log.e(Tag, "count = " + count);
						}

					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					pBar.cancel();
					Log.e(Tag, "url = " + url);
					if (hasSameSignature(file)) {
						downloader.openFile(file);
					} else {
						file.delete();
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Returns false when the archive can't be parsed, carries no signatures, or the installed
	 * package can't be found. Otherwise Arrays.equals compares both signature arrays element by
	 * element, so the two must have the same length and the same order.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		// Listens for DownloadManager completion only while the screen is visible; onPause undoes
		// this.
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The null check guards the unregister. The progress dialog is dismissed so it does not
		// stay over a paused screen.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * On a download-complete broadcast it tries to open the file named by fileName; any failure is
	 * only logged.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID,
						-1);
				try {
					openFile(new File(fileName));
				} catch (Exception e) {
					Log.e("----->", "打开文件出错了");
				}

			}
		}

	}

	private void openFile(File file) {

		Log.e("OpenFile", file.getName());

		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(android.content.Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.fromFile(file),

		"application/vnd.android.package-archive");

		startActivity(intent);

	}

}
