/*
 * Shows the home screen: a looping image carousel with a title and up to five indicator dots,
 * above a column of grid widgets built from ResConstant.listColumn. On activity creation it first
 * draws from the cache database, but only when both the column URL and the carousel URL have
 * cached rows. A background thread then asks the presenter whether either URL has updated and, if
 * so, fetches the carousel list and posts message 0, which rebuilds titles, adapter, timer and
 * columns on the handler's thread. A single-thread scheduled executor advances currentItem every
 * five seconds and posts message 2 to turn the page; touches, hiding, pausing, stopping and
 * destroying shut it down.
 */
package com.lorbelix.newdjgtx.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.GridViewPagerWidget;
import com.lorbelix.newdjgtx.widget.ScrollViewWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HomeFragment extends Fragment {
	public static final String Tag = "HomeFragment";
	private MainActivity activity;
	private Animation animation;
	private List<ImageView> imageViews; // 版图对象

	/**
	 * The adapter reports this many virtual pages so the carousel can keep advancing; each page
	 * maps to a real item by position modulo the list size.
	 */
	public static final int LOOPCOUNT = 2000;
	private String[] titles; // 版图标题数组

	/**
	 * initView fills this with exactly five indicator views in order, so dot k stands for item k;
	 * items from the sixth on have no dot.
	 */
	private List<View> dots = new ArrayList<View>(); // 按钮对象集合
	private ViewPager viewPager; // 版图容器
	/**
	 * Carousel items; null until the cache or the background fetch supplies them, and addItem
	 * rebuilds titles parallel to it.
	 */
	private List<RecommendBean> Recommenlist = null;
	private RelativeLayout rl_vp;
	private ViewGroup mView;
	private LinearLayout ll_jiazai;
	private ImageView wLoading;
	private LinearLayout mcolumn;
	private ScrollViewWidget mScrollView;
	private TextView tv_title;
	/**
	 * Starting at 1000 of LOOPCOUNT leaves 1000 virtual pages on each side; ScrollTask increments
	 * it and onPageSelected overwrites it with the page the user lands on.
	 */
	public int currentItem = 1000; // 当前图片的索引号
	private Presenter presenter;
	private List<VideoModuleBean> mlist;
	private ScheduledExecutorService scheduledExecutorService;
	private CacheDBUtil cacheDB = null;
	private JsonParser jsonParser;
	private JSONObject jsonObject;
	private String url;
	private String columnUrl;
	private String focusPicUrl;
	private int columnCacheNum;
	private int focusPicCacheNum;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; addColumnView passes that instance to
		// each GridViewPagerWidget.
		this.activity = (MainActivity) activity;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ll_jiazai.setVisibility(View.GONE);
				// addItem must run before setAdapter, since page selection reads titles, and the
				// timer starts only once an adapter exists.
				addItem();
				setAdapter();// 设置适配器
				startCarousel();// 定时任务
				addColumnView();
				Log.e("----->", "是否更新：" + ResConstant.isUpdate);
				break;
			case 1:
				ll_jiazai.setVisibility(View.GONE);
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"网络连接失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				viewPager.setCurrentItem(currentItem);// 切换当前显示的图片
				break;
			case 3:
				ll_jiazai.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	// 将数据的标题添加进标题数组
	public void addItem() {
		try {
			// An empty list leaves titles and the title view as they were; a null list throws, and
			// the catch below prints it.
			if (Recommenlist.size() > 0) {
				titles = new String[Recommenlist.size()];
				Log.e(Tag, "list.size() = " + Recommenlist.size());
				for (int i = 0; i < Recommenlist.size(); i++) {
					titles[i] = Recommenlist.get(i).getTitle();
				}
				if (ResConstant.isUpdate) {
					Log.e(Tag, "轮播图更新了,删除缓存");

				}
				tv_title.setText(titles[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置ViewPaper的适配器
	 */
	protected void setAdapter() {
		if (Recommenlist != null) {
			int num = Recommenlist.size();
			if (num == 1) {
				dots.get(0).setVisibility(View.GONE);
			}
			Log.e("----->", "轮播图list的长度是：" + num);
			// Hides dots past the list size: with 3 items dots 3 and 4 are hidden, with 0 items
			// all five are hidden, and with more than 5 items none are. A single item also hides
			// dot 0 through the check above, so no dot shows.
			for (int i = num; i < 5; i++) {
				dots.get(i).setVisibility(View.GONE);
			}
			viewPager.setAdapter(new MyAdapter());
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(Tag, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		// 用户按home键或者电源键的需要加上判断，都是彻底关闭定时器
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		Log.e(Tag, "onPause");
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.e(Tag, hidden + "");
		// 切换回来时不销毁线程
		if (hidden) {
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
		} else {
			// Each time the fragment is shown again, startCarousel builds a fresh executor.
			startCarousel();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		// Resets only the counter; the pager itself moves on the next timer tick, to page 1001.
		currentItem = 1000;
		Log.e(Tag, "onResume");

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.e(Tag, "onCreateView");
		// A view kept from an earlier creation is emptied, but a new layout is always inflated and
		// returned.
		if (mView != null)
			mView.removeAllViewsInLayout();
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container,
				false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters. initView sets presenter and the views, initcache needs presenter and
		// fills columnUrl/focusPicUrl, and the thread in initValidata reads both URLs.
		initView();
		initcache();
		initValidata();
		initListener();

		super.onActivityCreated(savedInstanceState);
	}

	private void initcache() {
		cacheDB = new CacheDBUtil(getActivity());
		jsonParser = JsonParser.getJsonParserInterface();
		columnUrl = presenter.setNetWorkUrl(getActivity(), "video_module", null,
				null);
		focusPicUrl = presenter.setNetWorkUrl(getActivity(), "focus_pic", null, null);
		columnCacheNum = cacheDB.SelectItemNum(columnUrl);
		focusPicCacheNum = cacheDB.SelectItemNum(focusPicUrl);
		// The cache is used only when both URLs have rows; otherwise nothing is drawn here, and
		// save mode is set to true for the fetch that follows.
		if (columnCacheNum > 0 && focusPicCacheNum > 0) {
			cacheDB.setSave(false);
			String content1 = cacheDB.SelectItemContent(columnUrl);
			jsonObject = jsonParser.getJsonObjectForString(content1);
			if (jsonObject != null) {
				presenter.mlist = (List<VideoModuleBean>) jsonParser
						.ParseJsonString(JsonParser.MODULE, jsonObject);

				if (presenter.mlist != null) {
					for (int i = 0; i < presenter.mlist.size(); i++) {
						VideoModuleBean videobean = presenter.mlist.get(i);
						// Entries are stored by id so addColumnView can look them up in the order
						// of presenter.mlist.
						ResConstant.listColumn.put(videobean.getId(),
								presenter.mlist.get(i));
						Log.e("listColumn",
								String.valueOf(ResConstant.listColumn.size()));
					}
					addColumnView();

				}

			}
			String content2 = cacheDB.SelectItemContent(focusPicUrl);
			jsonObject = jsonParser.getJsonObjectForString(content2);
			if (jsonObject != null) {
				Recommenlist = (List<RecommendBean>) jsonParser
						.ParseJsonString(JsonParser.RECOMMEND, jsonObject);
				// Drawing from the cache follows the same sequence as handler message 0, except
				// that the loading view is not touched.
				if (Recommenlist != null) {
					addItem();
					setAdapter();
					startCarousel();
				}
			}

		} else {
			cacheDB.setSave(true);
		}
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		ll_jiazai = (LinearLayout) mView.findViewById(R.id.ll_jiazai);
		mcolumn = (LinearLayout) mView.findViewById(R.id.ll_videocolumn);
		viewPager = (ViewPager) mView.findViewById(R.id.pager);
		rl_vp = (RelativeLayout) mView.findViewById(R.id.rl_vp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				CommonUtil.getScreenWidth(getActivity())
						- CommonUtil.dip2px(getActivity(), 10),
				CommonUtil.getScreenWidth(getActivity()) * 3 / 8);
		lp.setMargins(CommonUtil.dip2px(getActivity(), 5),
				CommonUtil.dip2px(getActivity(), 5),
				CommonUtil.dip2px(getActivity(), 5),
				CommonUtil.dip2px(getActivity(), 5));
		rl_vp.setLayoutParams(lp);
		tv_title = (TextView) mView.findViewById(R.id.tv_title);
		dots.add(mView.findViewById(R.id.vi_dot0));
		dots.add(mView.findViewById(R.id.vi_dot1));
		dots.add(mView.findViewById(R.id.vi_dot2));
		dots.add(mView.findViewById(R.id.vi_dot3));
		dots.add(mView.findViewById(R.id.vi_dot4));
		presenter = Presenter.sharePresenter();
		imageViews = new ArrayList<ImageView>();
	}

	private void initValidata() {
		new Thread() {
			public void run() {
				try {
					// Runs off the main thread. Because of the || short-circuit, focusPicUrl is
					// checked only when the column URL reports no update, and ResConstant.isUpdate
					// records the column result alone.
					ResConstant.isUpdate = presenter.isUpdate(getActivity(),
							cacheDB, ResConstant.updateinterface, columnUrl);
					if (ResConstant.isUpdate
							|| presenter.isUpdate(getActivity(), cacheDB,
									ResConstant.updateinterface, focusPicUrl)) {
						// When neither URL has an update, no message is sent, so whatever
						// initcache drew stays on screen.
						handler.sendEmptyMessage(3);

						List<RecommendBean> list = (List<RecommendBean>) presenter
								.SelectAction(getActivity(), 1, "", "home");
						if (list != null) {
							// Written on this thread and read on the handler's thread once message
							// 0 is delivered.
							Recommenlist = list;
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			};
		}.start();

	}

	/**
	 * 添加监听器
	 */
	private void initListener() {
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (scheduledExecutorService != null) {
						scheduledExecutorService.shutdown();
						// 置空以便抬起手指时重新开始轮播
						scheduledExecutorService = null;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (scheduledExecutorService == null) {
						startCarousel();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (scheduledExecutorService != null) {
						scheduledExecutorService.shutdown();
						scheduledExecutorService = null;
					}
					break;

				default:
					break;
				}
				// Returning false lets the ViewPager still handle the swipe; the timer is paused
				// from finger down through moves and restarted on finger up.
				return false;
			}
		});
	}

	/**
	 * 轮播版图的适配器
	 */
	private class MyAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			if (getActivity() != null) {
				inflater = LayoutInflater.from(getActivity());
			}

		}

		@Override
		public int getCount() {
			// A fixed count, independent of list size; with 3 items, page 1000 shows item 1000 % 3
			// = 1.
			return LOOPCOUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View imageLayout = inflater.inflate(
					R.layout.listitem_viewpaper, container, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (Recommenlist.size() != 0
					&& (Recommenlist.get(position % Recommenlist.size()) instanceof RecommendBean)) {
				final int i = position % Recommenlist.size();
				Log.e(Tag, "i= " + i);
				GTVApplication.mImageLoader.displayImage(Recommenlist.get(i)
						.getImg(), imageView, GTVApplication.mOptions);
				Log.e(Tag, "uri = " + Recommenlist.get(i).getImg());

				try {

					// Inserted at index 0 of the container; an exception from adding is printed
					// and the layout is still returned.
					container.addView(imageLayout, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imageView.setOnClickListener(new View.OnClickListener() {
					// Item fields are captured when the page is built, so a click uses the list as
					// it was at that moment.
					String type = Recommenlist.get(i).getType();
					String url = Recommenlist.get(i).getVideo();
					String img = Recommenlist.get(i).getImg();
					String name = Recommenlist.get(i).getTitle();
					String id = Recommenlist.get(i).getId();

					@Override
					public void onClick(View v) {
						// Type "0" opens the video player and type "1" the album screen with the
						// type as an extra; any other type starts nothing but still applies the
						// transition.
						if ("0".equals(type)) {
							Intent intent = new Intent(getActivity(),
									VideoViewActivity.class);
							intent.putExtra("name", name);
							intent.putExtra("url", url);
							intent.putExtra("img", img);
							intent.putExtra("id", id);
							startActivity(intent);
						} else if ("1".equals(type)) {
							Intent intent = new Intent(getActivity(),
									AlbumActivity.class);
							intent.putExtra("name", name);
							intent.putExtra("url", url);
							intent.putExtra("img", img);
							intent.putExtra("id", id);
							intent.putExtra("type", type);
							startActivity(intent);
						}
						getActivity().overridePendingTransition(
								R.anim.push_forward_in,
								R.anim.push_forward_out);
					}
				});
			}

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Only the view is removed; instantiateItem builds the page again when it returns.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	// 版图切换时更新标题和指示点
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			// An empty list has no item to show.
			if (Recommenlist.size() == 0)
				return;
			// Titles and dots are indexed by the real item, not by the virtual page; only the first
			// five items have a dot.
			int i = position % Recommenlist.size();
			// With 7 items and position 1006, i = 1006 % 7 = 5; no dot is selected because 5 is
			// past the last dot, and j runs 0 to 4, marking all five unselected.
			for (int j = 0; j < Recommenlist.size() && j < dots.size(); j++) {
				tv_title.setText(titles[i]);
				if (i < dots.size())
					dots.get(i).setBackgroundResource(R.drawable.dot_select);
				if (i != j) {
					dots.get(j).setBackgroundResource(R.drawable.dot_noselect);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	/**
	 * 定义版图的定时任务
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			// Runs on the executor thread; only the counter changes here, and the page switch goes
			// through handler message 2.
			currentItem++;
			Log.e(Tag, "currentItem = " + currentItem);
			handler.sendEmptyMessage(2);
		}
	}

	private void startCarousel() {
		// Each call stops the running executor and makes a new one. The first switch comes 5 s
		// after the start, then one every 5 s.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每5秒切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5,
				TimeUnit.SECONDS);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		// Cleared so a later ACTION_UP sees null and restarts the timer; onPause only shuts the
		// executor down and leaves the reference set.
		scheduledExecutorService = null;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = null;
		if (cacheDB != null) {
			cacheDB.DestroyDB();
		}
		super.onDestroy();
	}

	private void addColumnView() {
		// Widgets follow the order of presenter.mlist and are looked up by id in
		// ResConstant.listColumn, so presenter.mlist must hold at least as many entries as
		// listColumn. Each widget also gets its index i. The columns shown before are replaced.
		mcolumn.removeAllViews();
		for (int i = 0; i < ResConstant.listColumn.size(); i++) {
			if (ResConstant.listColumn != null
					&& ResConstant.listColumn.size() != 0) {
				GridViewPagerWidget gridWidget = new GridViewPagerWidget(
						activity,
						ResConstant.listColumn.get(presenter.mlist.get(i)
								.getId()), i);
				mcolumn.addView(gridWidget);
				Log.e("mcolumn", "addView");
			}
		}
	}

}
