/*
 * Shows picture categories as an expandable list: each group is a heading, and under it the
 * group's items appear two per row as image tiles that open PictureListActivity. onCreateView
 * binds the views first, because initcache needs the presenter. initcache fills iconlist from the
 * cached response for the module URL and then publishes each group into ResConstant. initValidata
 * then starts a thread that asks the presenter whether a refresh is due and, if so, reloads
 * iconlist. Both paths report through the handler's message codes, and code 0 rebuilds the
 * adapter, which reads iconlist directly.
 */
package com.lorbelix.newdjgtx.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.PictureListActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.EmceeBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PicFragment extends Fragment {

	protected static final String Tag = "PicFragment";
	private Context context;
	private Presenter presenter = null;
	// 相应组件
	private LinearLayout ll_jiazai;
	private ExpandableListView mcolumn;
	public TextView emceeTitle;
	// 集合
	public static List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	/**
	 * Groups shown by the adapter, each holding a title and its list of items; set by initcache
	 * from the cache and replaced by the loader thread on a refresh.
	 */
	private List<IconsBean> iconlist;
	// 布局
	private ViewGroup mView;
	// cache!
	private CacheDBUtil cacheDB;
	private JSONObject jsonObject;
	private JsonParser jsonParser;
	/**
	 * Number of cached rows for url; any value above zero is treated as a cache hit.
	 */
	private int num;
	private String url;
	Bitmap bitmap = null;
	protected myExpandableListAdapter emceeGroupAdapter;
	private int height;
	/**
	 * Tile width: half the screen width minus 20dp. On a 1080 px wide screen at density 3 this is
	 * 540 - 60 = 480 px, and each image is then 480*3/4 = 360 px tall.
	 */
	private int pictureWidth;

	// Handler执行部分（主要功能部分）
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 完成添加数据源操作 刷新页面
			case 0:
				ll_jiazai.setVisibility(View.GONE);
				mcolumn.setVisibility(View.VISIBLE);
				// With no data, code 0 only hides the loading panel and keeps the old adapter.
				if (iconlist != null) {
					emceeGroupAdapter = new myExpandableListAdapter();
					mcolumn.setAdapter(emceeGroupAdapter);
					Log.e(Tag, mcolumn.getCount() + "");
					// Every group is expanded so all tiles are visible without tapping the
					// headings.
					for (int i = 0; i < emceeGroupAdapter.getGroupCount(); i++) {
						mcolumn.expandGroup(i);
					}
				}
				break;
			case 1:
				ll_jiazai.setVisibility(View.GONE);
				mcolumn.setVisibility(View.VISIBLE);
				showNotNet();
				break;
			case 2:
				ll_jiazai.setVisibility(View.VISIBLE);
				mcolumn.setVisibility(View.VISIBLE);
				break;
			case 3:
				ll_jiazai.setVisibility(View.GONE);
				mcolumn.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};

	// 初始化fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When the fragment view is recreated, the old view's children are cleared before a new
		// layout is inflated.
		if (mView != null)
			mView.removeAllViewsInLayout();
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_picture,
				container, false);
		// The order matters: init sets presenter, which initcache uses to build url, and
		// initValidata needs the url and cacheDB that initcache creates.
		init();
		initcache();
		initValidata();

		initListener();
		return mView;
	}

	// 缓存请求
	private void initcache() {
		cacheDB = new CacheDBUtil(getActivity()); // 实例化缓存对象
		jsonParser = JsonParser.getJsonParserInterface();
		// 得到联网的url
		url = presenter.setNetWorkUrl(getActivity(), "emcee_module", null, null);
		// 得到缓存的数
		num = cacheDB.SelectItemNum(url);
		// 如果数据库有缓存（直接全部解析出来放到集合中）
		if (num > 0) {
			cacheDB.setSave(false);// 之前已经保存过不需要再保存
			String content = cacheDB.SelectItemContent(url);
			// 这里的jsonobject是data里面的大括号的解析
			jsonObject = jsonParser.getJsonObjectForString(content);
			Log.e(Tag, String.valueOf(jsonObject));
			if (jsonObject != null) {
				iconlist = (List<IconsBean>) jsonParser.ParseJsonString(JsonParser.ICONS, jsonObject);
				if (iconlist != null) {
					for(int i=0;i<iconlist.size();i++){
						// The map is keyed by group title, so a duplicate title keeps the later
						// group; ResConstant.iconbean ends up holding the last group.
						ResConstant.iconbean=iconlist.get(i);
						ResConstant.emceeList.put(ResConstant.iconbean.getTitle(), ResConstant.iconbean);
					}
					// The message is queued, so the adapter is built only after onCreateView has
					// returned the view.
					handler.sendEmptyMessage(0);
				}
			}
		} else
			cacheDB.setSave(true);// 没有缓存保存
	}

	protected void showNotNet() {
		if (getActivity() != null)
			Toast.makeText(getActivity().getApplicationContext(), "网络连接失败",
					Toast.LENGTH_SHORT).show();

	}

	private void init() {
		presenter = Presenter.sharePresenter();
		ll_jiazai = (LinearLayout) mView.findViewById(R.id.ll_jiazai);
		mcolumn = (ExpandableListView) mView.findViewById(R.id.ll_piccolumn);
		pictureWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		pictureWidth=pictureWidth/2-dip2px(20);
		height = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
	}

	private void initValidata() {
		new Thread() {
			public void run() {
				try {
					// The result is kept in ResConstant.isUpdate; when it is false no message is
					// sent, and the list stays as initcache filled it.
					ResConstant.isUpdate = presenter.isUpdate(getActivity(),
							cacheDB, ResConstant.updateinterface, url);
					if (ResConstant.isUpdate == true) {

						handler.sendEmptyMessage(2);
						iconlist = (List<IconsBean>) presenter.SelectAction(
								getActivity(), 1, "", "pic");

						if (iconlist != null) {
							handler.sendEmptyMessage(0);
						} else
							handler.sendEmptyMessage(3);

					}

				} catch (Exception e) {
					// Any exception in the check or the fetch, whatever its type, ends as code 1
					// and shows the network-failure toast.
					handler.sendEmptyMessage(1);
				}

			}
		}.start();

	}

	private void initListener() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// cacheDB is null if onCreateView never ran.
		if (cacheDB != null)
			cacheDB.DestroyDB();
		super.onDestroy();
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 20dp at density 1.5 gives 30.5,
	 * which becomes 30.
	 */
	public int dip2px(float dipValue) {  
	    final float scale = this.getResources().getDisplayMetrics().density;  
	    return (int) (dipValue * scale + 0.5f);  
	}  

	/**
	 * Each group is one iconlist entry, and each child is a row holding two consecutive items of
	 * that group.
	 */
	private class myExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (null == convertView) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.listitem_cyclewidget1, null);
			}
			// Row n shows items 2n and 2n+1, so row 1 shows items 2 and 3.
			final List<EmceeBean> emceelist = iconlist.get(groupPosition)
					.getEmcee();
			Log.e(Tag, groupPosition + "," + childPosition);

			ImageView iv1 = (ImageView) convertView.findViewById(R.id.imageView1);
			ImageView iv2 = (ImageView) convertView.findViewById(R.id.imageView2);
			TextView tv1 = (TextView) convertView.findViewById(R.id.tv_name1);
			TextView tv2 = (TextView) convertView.findViewById(R.id.tv_name2);
			
			// One params object sized to the 4:3 tile is shared by both images.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pictureWidth,	pictureWidth*3/4);
			iv1.setLayoutParams(lp);
			iv2.setLayoutParams(lp);
			GTVApplication.mImageLoader.displayImage(
					emceelist.get(childPosition * 2).getImage(), iv1,GTVApplication.mOptions);
			tv1.setText(emceelist.get(childPosition * 2).getName());

			// The right cell is filled only when the group has an item at that index; for odd
			// counts it is hidden, so it shows nothing stale and takes no taps.
			if ((childPosition * 2 + 1) < emceelist.size()) {
				iv2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						emceelist.get(childPosition * 2 + 1).getImage(), iv2,GTVApplication.mOptions);
				tv2.setText(emceelist.get(childPosition * 2 + 1).getName());
			} else {
				iv2.setVisibility(View.INVISIBLE);
				tv2.setText("");
			}

			// Listeners are set again on every bind because recycled row views would otherwise
			// keep the previous row's items.
			iv1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PictureListActivity.class);
					// 获取item数据
					intent.putExtra("id", emceelist.get(childPosition * 2).getId());
					intent.putExtra("name", emceelist.get(childPosition * 2)
							.getName());

					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_forward_in,
							R.anim.push_forward_out);
				}
			});

			iv2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PictureListActivity.class);
					intent.putExtra("id",
							emceelist.get(childPosition * 2 + 1).getId());
					intent.putExtra("name",
							emceelist.get(childPosition * 2 + 1).getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_forward_in,
							R.anim.push_forward_out);
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			int count = 0;
			// instanceof is false for a null entry, so such a group reports zero rows. Otherwise
			// the count rounds up: 5 items give 5/2 + 1 = 3 rows.
			if (iconlist.get(groupPosition) instanceof IconsBean) {
				if ((iconlist.get(groupPosition).getEmcee().size() % 2) == 0) {
					count = iconlist.get(groupPosition).getEmcee().size() / 2;
				} else
					count = iconlist.get(groupPosition).getEmcee().size() / 2 + 1;
			}

			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// The adapter is created only after iconlist is non-null.
			return iconlist.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.listitem_iconsgroup, null);
			}
			// The field is overwritten on every header bind and so holds the last header drawn.
			emceeTitle = (TextView) convertView.findViewById(R.id.tv_emceetitle);
			emceeTitle.setText(iconlist.get(groupPosition).getTitle());
			Log.e(Tag, groupPosition + ",");

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are not stable, which fits the fixed zero ids returned above.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
