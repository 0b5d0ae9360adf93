/*
 * Shows one video download as a list row and tracks it through one of two task kinds, chosen once
 * in the constructor by whether the URL contains ".m3u8". An M3U8 URL is looked up in
 * ResConstant.mapTask and polled for a progress string. Any other URL is looked up in
 * ResConstant.mp4Task and polled for lengths that the handler turns into a percentage. Each path
 * starts from a message the constructor queues (0 or 2), runs a background poll that posts updates
 * back to the handler, and ends with message 4 or 5, which hide the row and reload
 * MyVideoActivity's list. Pause, resume and delete dispatch on the same isM3U8 flag, and the
 * volatile stopped flag ends the poll early.
 */
package com.lorbelix.newdjgtx.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.MyVideoActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 说明：用于显示一个item的布局
 * 
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class DownloadItemView extends LinearLayout implements View.OnClickListener {
	public static final int TS_TYPE = 2;
	public static final int M3U8_TYPE = 1;

	String filename;

	// These fields are static, so every row shares one helper, database and cursor, and each new
	// row's constructor replaces them.
	static DBHelper mHelper = null;
	public static SQLiteDatabase db = null;
	static List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	static Cursor cursor = null;

	private TextView tvName;
	private TextView tvProgress;
	private ImageView btnPlay;
	private ImageView btnPause;
	private ImageView btnStop;
	private Button btnDelete;

	private String urlString;
	private Context context;
	// Only the M3U8 delete path uses this folder, joining it with the task's filename. The MP4
	// path uses the task's own target path.
	String urlSD = Environment.getExternalStorageDirectory() + "/test/";// 下载目录
	// Only the field that matches isM3U8 is set, by message 0 or 2. The other stays null, so every
	// use first branches on isM3U8.
	private DownLoadBigBean bean = null;
	private DownLoadMP4Bean mp4Bean = null;
	private boolean isFirst = true;
	boolean isDownLoad = true;
	private boolean isM3U8 = true;
	// Set when the row is deleted or leaves its window; it ends the row's progress poll.
	private volatile boolean stopped = false;

	public DownloadItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadItemView(Context context, String urlString, int position) {
		super(context);
		this.context = context;
		this.urlString = urlString;
		// The match can fall anywhere in the URL. For example, ".../a.m3u8" takes the M3U8 path
		// and ".../a.mp4" the MP4 path.
		if (urlString.contains(".m3u8")) {
			isM3U8 = true;
		} else {
			isM3U8 = false;
		}
		
		mHelper = new DBHelper(getContext());
		db = mHelper.getReadableDatabase();
		// This reads every row and column of hasdownload into the shared cursor before the row is
		// built.
		cursor = db.query("hasdownload", null, null, null, null, null, null);
		initView();
	}

	private void initView() {

		RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listitem_downloading, null);
		this.addView(itemLayout);

		tvName = (TextView) itemLayout.findViewById(R.id.tvSoftwareName);
		tvProgress = (TextView) itemLayout.findViewById(R.id.tvProgress);
		btnPlay = (ImageView) itemLayout.findViewById(R.id.btnplay);
		// 暂停按钮
		btnPause = (ImageView) itemLayout.findViewById(R.id.btnpause);
		btnPause.setOnClickListener(this);
		btnStop = (ImageView) itemLayout.findViewById(R.id.btnstop);
		btnDelete = (Button) itemLayout.findViewById(R.id.bt_myvideo_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("是否删除此下载").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is set first so neither poll thread posts its completion message
						// for a deleted row.
						stopped = true;
						itemLayout.setVisibility(View.GONE);
						// Both task kinds drop the URL from ResConstant.listUrl and its pending
						// record from nodownload before their own cleanup.
						ResConstant.listUrl.remove(urlString);
						DBHelper mHelper = new DBHelper(context);
						SQLiteDatabase db = mHelper.getWritableDatabase();
						db.delete("nodownload", "fileurl=?", new String[] { urlString });
						if(isM3U8){
							String path = urlSD + bean.getFilename();
							Log.e("----->", path);
							File file = new File(path);
							Log.e("Tag", "test = " + path);
							if (file.exists()) {
								// 判断指定文件｜｜文件夹是否存在
								file.delete();// 删除指定文件
							}

							// The task must still be registered in mapTask under this URL, because
							// get's result is used directly.
							ResConstant.mapTask.get(urlString).closeThread();
							ResConstant.mapTask.remove(urlString);
							}else {
							// The MP4 file is found by the task's full target path instead of
							// urlSD.
							File file = new File(mp4Bean.getTarget());
							if (file.exists()) {
								// 判断指定文件｜｜文件夹是否存在
								file.delete();// 删除指定文件
							}
						
							// As with mapTask above, the task must still be in mp4Task, because
							// the result of get is used directly.
							ResConstant.mp4Task.get(urlString).closeThread();
							ResConstant.mp4Task.remove(urlString);
						
							}
						}
					}
				).setNegativeButton("取消", null).show();
				}
			});
		btnPlay.setOnClickListener(
						this);
		// The message is queued, not handled now. The matching case runs on the handler's looper
		// after the constructor returns.
		if (isM3U8) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(2);
		}
		if (mp4Bean != null) {
			if (mp4Bean.isStop()) {
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
			} else {
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
			}
		}
		if (bean != null) {
			if (bean.isDownLoad()) {
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
			} else {
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnplay:
			// 下载中显示的按钮：点击暂停
			pauseDownload();
			break;
		case R.id.btnpause:
			// 暂停时显示的按钮：点击恢复
			resumeDownload();
			break;
		}

	}

	/**
	 * 暂停下载任务
	 */
	private void pauseDownload() {
		btnPause.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.GONE);
		// The isM3U8 flag picks the task, because only one of bean and mp4Bean is ever set.
		if (isM3U8) {
			bean.closeThread();
		} else {
			mp4Bean.closeThread();
		}
		
	}

	/**
	 * 恢复下载
	 */
	private void resumeDownload() {
		btnPause.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
		if (isM3U8) {
			bean.openThread();
		} else {
			mp4Bean.openThread();
		}
	}

	/**
	 * 发送通知，点击后打开MainActivity。
	 * 
	 * @param context
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param id
	 * @param icon
	 */
	public void showNotification(Context context, String tickerText, String contentTitle, String contentText, int id, int icon) {
		// 获取NotificationManager实例
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化Notification
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		// 定义Notificatin点击后触发的行为
		Intent openIntent = new Intent(context, MainActivity.class);
		// With request code 0 and no flags, every notification from this method uses a matching
		// PendingIntent that opens MainActivity. Reusing an id replaces the notification already
		// shown.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
		// 设置Notification的信息
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notificationManager.notify(id, notification);// 执行通告
	}

	@Override
	protected void onDetachedFromWindow() {
		// This ends whichever poll thread is running, so no completion message reaches a row that
		// has left its window.
		stopped = true;
		super.onDetachedFromWindow();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示进度
				String num = msg.obj.toString();
				tvProgress.setText(num);
				// The progress string must be an int followed by "%", or parseInt throws
				// NumberFormatException on the UI thread.
				int num2 = Integer.parseInt(num.replace("%", ""));
				Log.e("----->", "显示的数字是：" + num2);
				break;
			case 0:// 取得M3U8下载任务并开始轮询进度
				bean = ResConstant.mapTask.get(urlString);
				// The buttons change only when isDownLoad() is true, which shows btnPlay, the
				// pause control. Otherwise they are left as they were.
				if (bean.isDownLoad()) {
					if (bean.isDownLoad()) {
						btnPause.setVisibility(View.GONE);
						btnPlay.setVisibility(View.VISIBLE);
					} else {
						btnPause.setVisibility(View.VISIBLE);
						btnPlay.setVisibility(View.GONE);
					}
				}
				tvName.setText(bean.getName());
				// This posts each changed progress string as message 1. It ends after
				// getNumString() equals "100%", then posts 4, or when the row is stopped.
				new Thread() {
					public void run() {
						// The loop does not sleep between checks. Both the message and the exit
						// test read getNumString() again instead of using _text.
						String _text = "1%";
						do {
							if (_text != bean.getNumString()) {
								Log.e("----->", "不相等");
								_text = bean.getNumString();
								Message msg = new Message();
								msg.what = 1;
								msg.obj = bean.getNumString();
								handler.sendMessage(msg);
							}
						} while (!bean.getNumString().equals("100%") && !stopped);
						if (!stopped) {
							handler.sendEmptyMessage(4);
						}
					};

				}.start();
				break;

			case 2:// 取得MP4下载任务并开始轮询进度
				mp4Bean = ResConstant.mp4Task.get(urlString);
				boolean isStop = mp4Bean.isStop();
				// For example, a target of "/mnt/sdcard/test/clip.mp4" shows as "clip.mp4". A
				// target under any other folder shows its full path.
				String title = mp4Bean.getTarget().replace("/mnt/sdcard/test/", "");
				tvName.setText(title);
				Log.e("----->", "Max is " + mp4Bean.getMaxLen());
				// For the MP4 task, isDownLoad() becomes true on completion; the poll also ends when
				// the row is stopped. Message 3 carries no value; case 3 reads the lengths itself.
				new Thread() {
					public void run() {
						int _current = 0;
						// Because _current starts at 0, the first nonzero length posts an update.
						// When isDownLoad() turns true the loop ends and message 5 follows.
						while (!mp4Bean.isDownLoad() && !stopped) {
							if (_current != mp4Bean.getCurrentLen()) {
								_current = mp4Bean.getCurrentLen();
								handler.sendEmptyMessage(3);
							}
						}
						if (!stopped) {
							handler.sendEmptyMessage(5);
						}
					};
				}.start();
				break;
			case 3:// mp4下载更新显示
				// Integer math truncates, so 512 of 2048 gives "25%". The lengths count hundreds of
				// bytes (an int of bytes / 100), so at most 21,474,836, and the product fits an int.
				String _num = mp4Bean.getCurrentLen() * 100 / mp4Bean.getMaxLen() + "%";
				if (_num == "99%") {
					tvProgress.setText("100%");
				}
				tvProgress.setText(_num);
				break;
			case 4:// 下载完成
					Log.e("----->", "M3U8 has download");
					// Both completion cases hide this row and reload MyVideoActivity's list.
					// Neither one opens the downloaded file.
					setVisibility(View.GONE);
					MyVideoActivity.reloadSavedList();
					break;
			case 5:// MP4下载完成后刷新列表
				Log.e("----->", "Mp4 has download");
				setVisibility(View.GONE);
				MyVideoActivity.reloadSavedList();
				break;
			}
		}
	};
}
