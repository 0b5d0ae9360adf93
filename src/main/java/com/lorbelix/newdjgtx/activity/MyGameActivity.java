/*
 * Shows the games the user has downloaded and the games still downloading. Rows of the
 * "gamedownloaded" table are copied by addItem into the static list, which SavedAdapter renders
 * into hasdownloadItemView. When PackageRemovedReceiver reports an uninstall it records the
 * package name and calls reloadSavedList, which queries the table again; getView then drops the
 * row for that package. The statics list, db, cursor, adapter and hasdownloadItemView are shared
 * by the static methods, so onCreate has to set them before reloadSavedList or addItem runs. Games
 * still downloading come from ResConstant.listgameUrl, with one DownloadGameItemView for each.
 */
package com.lorbelix.newdjgtx.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.DownloadGameItemView;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏下载界面
 */
public class MyGameActivity extends BaseActivity implements View.OnClickListener {

	private final static String Tag = "MyGameActivity";
	private HttpDownloader downloader;

	private LinearLayout llDownloadLayout;
	private ScrollView scDownload;
	private ListView isDownload;
	private ListView hasDownload;
	private PackageRemovedReceiver receiver;
	private String packageName;
	
	public String getRemovedPackageName() {
		return packageName;
	}

	public void setRemovedPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Shared statics let the static reloadSavedList and addItem reach the list, database and view.
	 * onCreate must run before either is called.
	 */
	static List<Map<String,String>> list = null;
	static SQLiteDatabase db = null;
	static Cursor cursor = null;
	DBHelper mHelper = null;
	private static SavedAdapter adapter;
	private static ListView hasdownloadItemView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myvideo);

		registerReceiver();

		if (mHelper != null) {
			mHelper.close();
		}

		mHelper = new DBHelper(MyGameActivity.this);
		// The readable database serves the queries; each delete below asks mHelper for the
		// writable one first.
		db = mHelper.getReadableDatabase();

		downloader = new HttpDownloader(MyGameActivity.this);

		// initView has to run before addItem, because addItem binds the adapter to
		// hasdownloadItemView, which initView finds.
		initView();
		
		// list and adapter are created before addItem, which clears list and then notifies
		// adapter.
		list = new ArrayList<Map<String, String>>();
		cursor = db.query("gamedownloaded", null, null, null, null,
				null, null);
		adapter = new SavedAdapter(this);
		addItem(cursor);
		initListener();
		refreshItemView();
		
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		receiver = new PackageRemovedReceiver();
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
		// the activity.
		registerReceiver(receiver, filter);
	}

	// 点击事件注册
	private void initListener() {
		hasdownloadItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list directly, so the row order matches the order of the query;
				// the keys were put in by addItem.
				String fileurl = list.get(position).get("fileurl").toString();
				String packagename = list.get(position).get("packagename")
						.toString();
				Log.e(Tag, "packagename = " + packagename);
				// An installed game is launched. Otherwise the stored APK path is opened, but only
				// when it names an existing regular file.
				if (downloader.isAPKInstalled(packagename)) {
					downloader.startAppByPackageName(packagename);
				} else {
					File file = new File(fileurl);
					if (file.isFile()) {
						downloader.openFile(file);
					}
				}
			}
		});
	}

	// 初始化
	private void initView() {
		TitleWidget tpTitle = (TitleWidget) findViewById(R.id.myTitle);
		tpTitle.setTitleText("我的游戏");

		scDownload = (ScrollView) findViewById(R.id.svDownload);
		scDownload.setSmoothScrollingEnabled(true);
		llDownloadLayout = (LinearLayout) findViewById(R.id.llDownloadLyout);
		hasdownloadItemView = (ListView) findViewById(R.id.list_saved);

	}

	// 刷新下载游戏列表
	public static void reloadSavedList() {
		// Replaces the shared cursor with a fresh query, and addItem rebuilds list from it.
		cursor = db.query("gamedownloaded", null, null, null, null,
				null, null);
		addItem(cursor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("----->", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 动态加载正在下载的游戏列表
	private void refreshItemView() {
		llDownloadLayout.removeAllViews();
		// Each view gets its index as id and tag, so the third URL gets id 2 and tag
		// "downloadItemView_2".
		for (int i = 0; i < ResConstant.listgameUrl.size(); i++) {
			DownloadGameItemView downloadItemView = new DownloadGameItemView(
					this, ResConstant.listgameUrl.get(i), i);
			downloadItemView.setId(i);
			downloadItemView.setTag("downloadItemView_" + i);
			llDownloadLayout.addView(downloadItemView);
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 监听应用卸载广播，记录被卸载的包名并刷新已下载游戏列表
	 * 
	 */
	public class PackageRemovedReceiver extends BroadcastReceiver {
		private final static String Tag = "BroadcastReceiverDeta";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// getDataString returns "package:<name>"; dropping its first 8 characters turns
				// "package:com.example.game" into "com.example.game".
				String packageName = intent.getDataString();
				// 去掉 "package:" 前缀
				setRemovedPackageName(packageName.substring(8));
				Log.e(Tag, "卸载了:" + packageName + "包名的程序");
				// Reloading re-renders the rows, and getView compares each row's package with the
				// name just stored.
				reloadSavedList();
			}
		}

	}

	/**
	 * Clears list, then walks the cursor from its first row to past its last, adding one map per
	 * row with the keys id (from column "tag"), name, fileurl and packagename. The adapter is
	 * bound and the height set only when at least one row was read. A null cursor leaves list
	 * empty, and the method returns false in every case.
	 */
	private static boolean addItem(Cursor cursor) {
		Map<String, String> map = null;
		if (!list.isEmpty()) {
			list.clear();
		}
		if (cursor != null) {
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop adds
			// nothing.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				map = new HashMap<String, String>();
				map.put("id",
						cursor.getString(cursor.getColumnIndex("tag")));
				Log.e(Tag, cursor.getString(cursor.getColumnIndex("tag")));
				map.put("name",
						cursor.getString(cursor.getColumnIndex("name")));
				map.put("fileurl",
						cursor.getString(cursor
								.getColumnIndex("fileurl")));
				map.put("packagename",
						cursor.getString(cursor
								.getColumnIndex("packagename")));
				list.add(map);
				cursor.moveToNext();
			}

			if (list.isEmpty()) {
				Log.e("----->", "没有数据");
			} else {
				Log.e("----->", "有数据");
				hasdownloadItemView.setAdapter(adapter);
				setListViewHeightBasedOnChildren(hasdownloadItemView);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return false;
	}

	// 适配器
	class SavedAdapter extends BaseAdapter {
		/**
		 * Renders list; getItem returns null and each item id is its position.
		 */
		private LayoutInflater mInflater;
		private Context context;

		public SavedAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			Log.e(Tag, "" + list.size());
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.listitem_download,
						null);
				holder.btdel = (Button) convertView
						.findViewById(R.id.bt_myvideo_delete);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvSoftwareName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// packName is captured when the row is bound, and the delete button's listener uses
			// that value.
			final String packName = list.get(position).get("packagename");
			holder.title.setText(list.get(position).get("name"));
			Log.e(Tag, "packName = " + packName);
			Log.e(Tag, "getPackageName = " + getRemovedPackageName());
			Log.e(Tag, "del = " + packName.equals(getRemovedPackageName())
					+ !downloader.isAPKInstalled(getRemovedPackageName()));
			// 该游戏已被卸载时从已下载列表中移除
			if (packName.equals(getRemovedPackageName())
					&& !downloader.isAPKInstalled(getRemovedPackageName())) {
				// A removed game that is no longer installed loses its table row, which is matched
				// by name so every row with that name goes, and its URL in
				// ResConstant.ghasDownListUrl. The list is then queried again.
				db = mHelper.getWritableDatabase();
				db.delete(
						"gamedownloaded",
						"name=?",
						new String[] { list.get(position).get("name") });
				ResConstant.ghasDownListUrl.remove(list.get(position).get(
						"fileurl"));
				list.remove(position);
				reloadSavedList();
			}
			// For an installed game the button uninstalls it and removes its "appInstalled" row.
			// Otherwise it asks for confirmation before deleting the file and its records.
			holder.btdel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (downloader.isAPKInstalled(packName)) {
						downloader.unInstallAPP(packName);
						try {
							db = mHelper.getWritableDatabase();
							db.delete(
									"appInstalled",
									"name=?",
									new String[] { list.get(position).get(
											"name") });

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						new AlertDialog.Builder(context)
								.setTitle("是否删除")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {

												try {
													// 删除文件
													File dfile = new File(list
															.get(position)
															.get("fileurl"));
													Log.e(Tag, "dfile = " + dfile);
													if (dfile.exists()) {
														dfile.delete();
													}

												} catch (Exception e) {
													// 删除文件失败时仍清除数据库记录
												} finally {
													// 清除数据库
													try {
														// Both tables are cleared by name, and the URL and
														// list entry are removed, before the list is queried
														// again.
														db = mHelper
																.getWritableDatabase();
														db.delete(
																"gamedownloaded",
																"name=?",
																new String[] { list
																		.get(position)
																		.get("name") });
														db.delete(
																"appInstalled",
																"name=?",
																new String[] { list
																		.get(position)
																		.get("name") });
														ResConstant.ghasDownListUrl
																.remove(list
																		.get(position)
																		.get("fileurl"));
														list.remove(position);
														reloadSavedList();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}).setNegativeButton("取消", null).show();
					}

				}
			});
			return convertView;
		}

	}

	/**
	 * Holds the delete button and title found once for each inflated row, stored as that row's
	 * tag.
	 */
	public final class ViewHolder {
		public Button btdel;
		public TextView title;
	}

	/**
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		// Without an adapter there are no rows to measure, so the height is left unchanged.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
		int totalHeight = 0;
		// getView may drop an uninstalled game's row, so the count is read on every pass.
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

}
