/*
 * Shows one game download as a list row with its name, a progress string, a pause/resume pair and
 * a delete button. The constructor inflates the row and queues message 0 on the row's own handler.
 * That message looks up the task registered under the row's URL in ResConstant.gmapTask and starts
 * a background thread that sends the task's progress string back as message 1. When the string
 * reaches "100%" the thread posts message 4, which hides the row, reloads MyGameActivity's saved
 * list and opens the downloaded file. The volatile stopped flag, set on delete or detach, ends the
 * thread before completion and holds back message 4.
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
import com.lorbelix.newdjgtx.activity.MyGameActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.M3UParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 说明：用于显示一个item的布局
 * 
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class DownloadGameItemView extends LinearLayout implements View.OnClickListener {
	public static final int TS_TYPE = 2;
	public static final int M3U8_TYPE = 1;

	String filename;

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
	private HttpDownloader httpDownLoader;
	// Delete builds the file path as this folder plus the task's filename, for example external
	// storage + "/game/" + name.
	String urlSD = Environment.getExternalStorageDirectory() + "/game/";// 下载目录
	// Message 0 fills this in from gmapTask. Pause, resume, delete and message 4 all use it
	// without a check, so message 0 must have run before any of them.
	private DownLoadGameBean gBean = null;
	// Set when the row is deleted or leaves its window; it ends the row's progress poll.
	private volatile boolean stopped = false;
	private boolean isFirst = true;
	boolean isDownLoad = true;

	public DownloadGameItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Each item inflates and shows its dialog with its own context. The URL given here is the key
	// for listgameUrl, gmapTask and the nodownload row.
	public DownloadGameItemView(Context context, String urlString, int position) {
		super(context);
		this.context = context;
		this.urlString = urlString;
		// The downloader is used only by message 4, to open the finished file.
		httpDownLoader = new HttpDownloader(context);
		// Field initializers run after super() and before this body, so handler already exists
		// when initView posts to it.
		initView();
	}

	private void initView() {

		// With a null parent the inflated root's layout params are dropped, and addView gives it
		// this LinearLayout's default params.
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
						// This is set first so the poll thread exits and does not post message 4
						// for a deleted row.
						stopped = true;
						// Only the inflated child is hidden and this view stays attached, so
						// stopping the poll relies on the flag above and not on
						// onDetachedFromWindow.
						itemLayout.setVisibility(View.GONE);
						ResConstant.listgameUrl.remove(urlString);
						DBHelper mHelper = new DBHelper(context);
						SQLiteDatabase db = mHelper.getWritableDatabase();
						// This removes the pending-download record keyed by this URL. If no row
						// matches, delete just returns 0.
						db.delete("nodownload", "fileurl=?", new String[] { urlString });
						String path = urlSD + gBean.getFilename();
						Log.e("----->", path);
						File file = new File(path);
						if (file.exists()) {
							// 判断指定文件｜｜文件夹是否存在
							file.delete();// 删除指定文件
						}
						// The task is closed before it is removed so its download thread stops. If
						// no task is registered, both steps are skipped.
						if (ResConstant.gmapTask.get(urlString) != null) {
							ResConstant.gmapTask.get(urlString).closeThread();
							ResConstant.gmapTask.remove(urlString);
						}
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		btnPlay.setOnClickListener(this);
		// The message is queued, so case 0 runs later on the handler's looper, after initView has
		// returned.
		handler.sendEmptyMessage(0);
		if (gBean != null) {
			if (gBean.isDownLoad()) {
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
			} else {
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// btnPlay is the control shown while downloading and btnPause the one shown while paused.
		// Each click swaps the two and drives the task the other way.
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
		// gBean is the task object held in gmapTask, so pausing here acts on that shared task.
		gBean.closeThread();
	}

	/**
	 * 恢复下载
	 */
	private void resumeDownload() {
		btnPause.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
		gBean.openThread();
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
		// PendingIntent that opens MainActivity. Calling notify with an id that is already showing
		// replaces that notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
		// 设置Notification的信息
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notificationManager.notify(id, notification);// 执行通告
	}

	@Override
	protected void onDetachedFromWindow() {
		// This ends the progress thread once the row leaves its window, so no message 4 arrives
		// for a row that is gone.
		stopped = true;
		super.onDetachedFromWindow();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示进度
				// msg.obj is the poll's progress string, such as "37%". After "%" is stripped it
				// must parse as an int, or parseInt throws NumberFormatException on the UI thread.
				String num = msg.obj.toString();
				tvProgress.setText(num);
				int num2 = Integer.parseInt(num.replace("%", ""));
				Log.e("----->", "显示的数字是：" + num2);
				break;
			case 0:// 取得下载任务并开始轮询进度
				 // The task must already be in gmapTask under this URL, since the result is used
				 // without a null check.
				 gBean = ResConstant.gmapTask.get(urlString);
				
				// When isDownLoad() is true, btnPlay, the control that pauses, is shown.
				if (gBean.isDownLoad()) {
					btnPause.setVisibility(View.GONE);
					btnPlay.setVisibility(View.VISIBLE);
				} else {
					btnPause.setVisibility(View.VISIBLE);
					btnPlay.setVisibility(View.GONE);
				}
				tvName.setText(gBean.getName());
				// This polls about every 500 ms and posts each new string as message 1. It ends
				// after the string equals "100%", then posts 4, or when the row is stopped.
				new Thread() {
					public void run() {
						String _text = "1%";
						do {
							if (_text != gBean.getNumString()) {
							_text = gBean.getNumString();
							Log.e("----->", "_text= " + _text);
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

								Message msg = new Message();
								msg.what = 1;
								msg.obj = _text;
								handler.sendMessage(msg);
							}
						} while (!_text.equals("100%") && !stopped);
						// On stop the completion message is withheld, so a deleted or detached row
						// is neither hidden nor has its file opened.
						if (!stopped) {
							handler.sendEmptyMessage(4);
						}
					};
				}.start();
				break;

			case 4:// 游戏下载完成，刷新列表并打开文件
				Log.e("----->", "Game has download");
				setVisibility(View.GONE);
				MyGameActivity.reloadSavedList();
				// The file to open is located through M3UParser.getGameDir from the task's
				// filename, not through urlSD.
				File file = new File(M3UParser.getGameDir(gBean.getFilename()));
				httpDownLoader.openFile(file);

				break;
			case 5:// MP4下载完成后刷新列表
				Log.e("----->", "Mp4 has download");

				setVisibility(View.GONE);
				MyGameActivity.reloadSavedList();
				break;
			}
		}
	};
}
