/*
 * Lists the videos recorded in the "hasdownload" table, plays one when it is tapped, and deletes
 * one after the user confirms. It also shows a row for each entry of ResConstant.listUrl. The
 * database, cursor, list, adapter and ListView are held in statics, so the static reloadSavedList
 * can query the table again and redraw. onCreate opens the database, builds the adapter and fills
 * the list through addItem. onStart rebuilds the download rows each time the screen becomes
 * visible. Each saved row's map holds "id" (from the tag column), "name" and "fileurl".
 */
package com.lorbelix.newdjgtx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.DownloadItemView;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyVideoActivity extends BaseActivity implements
		View.OnClickListener{
	private static final String Tag = "MyVideoActivity";
	private ListView isDownload;
	private ListView hasDownload;
	private LinearLayout llDownloadLayout;
	private ScrollView scDownload;
	private static SavedAdapter adapter;
	static List<Map<String, String>> list = null;
	
	static SQLiteDatabase db = null;
	DBHelper mHelper = null;
	static Cursor cursor = null;
	private static ListView hasdownloadItemView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myvideo);
		mHelper = new DBHelper(this);
		// db is static, so a database left open by an earlier instance is closed before it is
		// replaced.
		if (db != null) {
			db.close();
			db = null;
		}
		db = mHelper.getReadableDatabase();
		initView();
		list = new ArrayList<Map<String, String>>();
		cursor = db.query("hasdownload",null, null, null, null, null, null);
		// The adapter must exist before addItem runs, because addItem attaches it when the table
		// has rows.
		adapter = new SavedAdapter(this);
		addItem(cursor);
		initListener();
	}

	private void initListener() {
		hasdownloadItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes list directly, matching the adapter's row order. The stored
				// path, the tag as "id" and local=true are passed to VideoViewActivity.
				String fileurl = list.get(position).get("fileurl").toString();
				String tag = list.get(position).get("id").toString();
				Log.e(Tag, fileurl);
				Log.e(Tag, "id = "+tag);
				Intent intent = new Intent(MyVideoActivity.this,
						VideoViewActivity.class);
				intent.putExtra("url", fileurl);
				intent.putExtra("id", tag);
				intent.putExtra("local", true);
				startActivity(intent);
			}
			
		});
	}

	private void initView() {
		TitleWidget title = (TitleWidget) findViewById(R.id.myTitle);
		setTitleAndNav(13, title);
		scDownload = (ScrollView) findViewById(R.id.svDownload);
		scDownload.setSmoothScrollingEnabled(true);
		llDownloadLayout = (LinearLayout)findViewById(R.id.llDownloadLyout);
		hasdownloadItemView = (ListView) findViewById(R.id.list_saved);
	}

	/**
	 * Relies on onCreate having already set db, list, adapter and the ListView. It queries the
	 * whole table again and rebuilds list from it.
	 */
	public static void reloadSavedList() {
		cursor = db.query("hasdownload",null, null, null, null, null, null);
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
		refreshItemView();
	}
	/**
	 * Each row's view id and tag come from its index. For example, the third url gets id 2 and tag
	 * "downloadItemView_2".
	 */
	private void refreshItemView(){
		llDownloadLayout.removeAllViews();
		for(int i=0;i<ResConstant.listUrl.size();i++){
			DownloadItemView downloadItemView = new DownloadItemView(MyVideoActivity.this,ResConstant.listUrl.get(i),i);
			downloadItemView.setId(i);
			downloadItemView.setTag("downloadItemView_"+i);
			llDownloadLayout.addView(downloadItemView);
		}
	}
	@Override
	public void onClick(View v) {
		
	}
	@SuppressWarnings("finally")
	private static boolean addItem(Cursor cursor) {
		if (!list.isEmpty()) {
			list.clear();
		}
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!(cursor.isAfterLast())) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id",cursor.getString(cursor.getColumnIndex("tag")));
				Log.e(Tag, cursor.getString(cursor.getColumnIndex("tag")));
				map.put("name",cursor.getString(cursor.getColumnIndex("name")));
				map.put("fileurl", cursor.getString(cursor.getColumnIndex("fileurl")));
				list.add(map);
				cursor.moveToNext();
			}
			if (list.isEmpty()) {
				Log.e("----->", "没有数据");
			}else {
				Log.e("----->", "有数据");
				hasdownloadItemView.setAdapter(adapter);
				setListViewHeightBasedOnChildren(hasdownloadItemView);
			}
		}
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		return false;
	}
	class SavedAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context context;
		public SavedAdapter(Context context){
			this.context=context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			Log.e(Tag, list.size() + "");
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_download, null);
				holder.btdel = (Button) convertView.findViewById(R.id.bt_myvideo_delete);
				holder.title = (TextView) convertView.findViewById(R.id.tvSoftwareName);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(list.get(position).get("name"));
			holder.btdel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context).setTitle("是否删除").setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The return in the catch does not skip the finally block, so the
							// table row and the list entry are removed even when the file step
							// throws.
							try {
								File file = new File(list.get(position).get("fileurl"));
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
								return;
							}finally{
							db = mHelper.getWritableDatabase();	
							// Deletes by name, so every table row sharing that name goes.
							// reloadSavedList then rebuilds list from the table, which replaces
							// the entry removed just before.
							db.delete("hasdownload", "name=?", new String[]{list.get(position).get("name")});
							ResConstant.hasDownListUrl.remove(list.get(position).get("fileurl"));
							list.remove(position);
							reloadSavedList();
							}
						}
					}).setNegativeButton("取消", null).show();
				}
			});
			return convertView;
		}
	}
	public final class ViewHolder{
		public TextView title;
		public Button btdel;
	}

	/**
	 * Same sizing as in the order screen: the measured row heights plus one divider between each
	 * pair of rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {    
        ListAdapter listAdapter = listView.getAdapter();     
        if (listAdapter == null) {  
            return;  
        }  
        int totalHeight = 0;  
        int len = listAdapter.getCount();  
        for (int i = 0; i < len; i++) { 
            View listItem = listAdapter.getView(i, null, listView);  
            listItem.measure(0, 0);  
            totalHeight += listItem.getMeasuredHeight();  
        }  
  
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
        params.height = totalHeight+ listView.getDividerHeight()*(listAdapter.getCount()-1);
        listView.setLayoutParams(params);  
    }


}
