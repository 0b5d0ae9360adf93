/*
 * An auto-scrolling banner: a ViewPager with LOOPCOUNT virtual pages cycles through five reused
 * ImageViews, so the user can keep swiping in either direction. addItem fills the views and titles
 * from the beans. setAdapter then hides unused dots and attaches the adapter and page listener,
 * and it reads the list that addItem stores, so addItem must come first. A single-thread scheduler
 * raises currentItem every three seconds and posts to a main-thread Handler that moves the pager.
 * Touching the pager stops the scheduler and lifting the finger restarts it, and the same happens
 * when the widget leaves and rejoins its window. The page listener keeps currentItem, the title
 * and the selected dot in step with the page shown.
 */
package com.lorbelix.newdjgtx.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViewPagerWidget extends LinearLayout {
	/**
	 * Virtual page count; MIDCOUNT is 3000 / 2 = 1500.
	 */
	public final static int LOOPCOUNT = 3000;
	public final static int MIDCOUNT = LOOPCOUNT / 2;

	/** 图片视图缓存列表 */
	private List<ImageView> imageViews;
	/**
	 * Kept by addItem so setAdapter can count the beans.
	 */
	private List<RecommendBean> list;

	/** 图片标题 */
	private String[] titles;

	/** 轮播的Viewpaget */
	private ViewPager viewPager;
	/** Viewpaget轮播声明 */
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Five dots, one per ImageView, filled in init in the order dot0 to dot4.
	 */
	private List<View> dots = new ArrayList<View>();

	/**
	 * setAdapter does not move the pager, so the first timer tick goes from page 0 to page
	 * MIDCOUNT + 1 = 1501.
	 */
	private int currentItem = MIDCOUNT;

	private TextView tv_title;
	private Context context;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * 初始化
	 */
	public ViewPagerWidget(Context context) {
		// This constructor neither inflates the layout nor calls init, so the views, the image
		// list and the timer stay null.
		super(context);
	}

	/**
	 * 初始化
	 */
	public ViewPagerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.widget_viewpaper, this,
				true);

		init();
	}

	public ViewPager getPager() {
		return viewPager;
	}

	public void setPager(ViewPager pager) {
		this.viewPager = pager;
	}

	public void setText() {
	}

	/**
	 * 设置轮播图的标题和图片
	 * 
	 * @param recommendBeans
	 * 
	 */
	public void addItem(List<RecommendBean> recommendBeans) {

		list = recommendBeans;
		// The array is sized to the bean count. With an empty list the loop below does not run and
		// the title text is left as it was.
		titles = new String[recommendBeans.size()];
		// The five views take the beans in turn: with three beans, views 3 and 4 show beans 0 and
		// 1 again; beans after the fifth are not shown.
		for (int i = 0; i < imageViews.size() && titles.length > 0; i++) {
			titles[i % titles.length] = recommendBeans.get(i % titles.length).getTitle();
			// FIT_XY replaces the CENTER_CROP set in init, once each view has an image.
			imageViews.get(i).setScaleType(ImageView.ScaleType.FIT_XY);
			GTVApplication.mImageLoader.displayImage(recommendBeans.get(i % titles.length)
					.getImg(), imageViews.get(i), GTVApplication.mOptions);
			Log.e("----->", recommendBeans.get(i % titles.length).getImg());
		}
		if (titles.length > 0)
			tv_title.setText(titles[0]); // 首页显示第一页的文字介绍，所以初始化为第一个
	}

	public void setAdapter() {
		// 下面的小圆点的个数与图片的张数有关，假如图片有几张，那么画刷子刷出来的就有几个小圈圈
		int num = list.size();
		// A single picture needs no position marker.
		if (num == 1)
			dots.get(0).setVisibility(View.GONE);
		Log.e("----->", "轮播图list的长度是：" + num);
		// The dots from num up to the fifth are hidden; with three beans, dots 3 and 4 go. With
		// more than five beans the loop does not run.
		for (int i = num; i < 5; i++) {
			dots.get(i).setVisibility(View.GONE);
		}
		viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	/**
	 * 初始化View
	 */
	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		viewPager = (ViewPager) (findViewById(R.id.vp));

		dots.add(findViewById(R.id.v_dot0));// 第一个小圆点 ，即第一个图片
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		// 首先创建出五个ImageView
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < 5; i++) {
			ImageView tempImage = new ImageView(context);
			tempImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(tempImage);
		}

		// DOWN and MOVE stop the timer and UP starts a fresh one. Returning false lets the
		// ViewPager still handle the swipe itself.
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					scheduledExecutorService.shutdown();
					break;
				case MotionEvent.ACTION_UP:
					if (scheduledExecutorService.isShutdown()) {
						startCarousel();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					scheduledExecutorService.shutdown();
					break;
				default:
					break;
				}

				return false;
			}
		});
		startCarousel();
	}

	/**
	 * The x of the last DOWN, and whether this gesture still needs its edge check.
	 */
	private float mLastMotionX;
	private boolean flag = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			// Called on the pager, this asks the parents of the pager not to take the gesture
			// while it is being dragged.
			viewPager.requestDisallowInterceptTouchEvent(true);
			mLastMotionX = x;
			flag = true;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			viewPager.requestDisallowInterceptTouchEvent(false);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (flag) {
				// A drag of more than 5 pixels past the first or the last virtual page (0 or
				// LOOPCOUNT - 1 = 2999) makes the same request once. The flag is then cleared so
				// the check is not repeated in this gesture.
				if (x - mLastMotionX > 5 && currentItem == 0) {
					flag = false;
					viewPager.requestDisallowInterceptTouchEvent(true);
				}
				if (x - mLastMotionX < -5
						&& currentItem == new MyAdapter().getCount() - 1) {
					viewPager.requestDisallowInterceptTouchEvent(true);
					flag = false;
				}
			}
			break;
		}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * A shut-down executor cannot be reused, so each restart builds a new one. The first tick
	 * comes 3 seconds after the start and the next ones every 3 seconds.
	 */
	private void startCarousel() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3, 3,
				TimeUnit.SECONDS);
	}

	// The auto-scroll stops when the widget leaves its window (its screen closes) and starts again
	// if it comes back. A widget built without attributes has no timer.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The timer restarts only if an earlier one has been shut down.
		if (scheduledExecutorService != null && scheduledExecutorService.isShutdown()) {
			startCarousel();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scheduledExecutorService != null)
			scheduledExecutorService.shutdown();
		super.onDetachedFromWindow();
	}

	/**
	 * 设置viewpager的内容
	 * 
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// 3000 virtual pages, all mapped onto the five views by position % 5.
			return LOOPCOUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// An exception from addView, such as the view still having a parent, is printed, and
			// the view is returned anyway.
			try {
				((ViewPager) container).addView(imageViews.get(position
						% imageViews.size()), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageViews.get(position % imageViews.size()).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
			// The view itself is the page key, which isViewFromObject compares by identity.
			return imageViews.get(position % imageViews.size());
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViews.get(position
					% imageViews.size()));
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * 定时器执行线程
	 * 
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			// The counter is raised and the message sent under one lock. The Handler then reads
			// currentItem on the main thread.
			synchronized (viewPager) {
				currentItem++;
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Stored before the empty check, so the timer moves on from a page the user swiped to.
			currentItem = position;
			if (titles.length == 0) {
				return;
			}
			int realPosition = position % titles.length;
			// A page shows view position % 5, and that view shows bean (position % 5) % the number
			// of beans: with three beans, 1504 shows view 4 and bean 1.
			if (position > 2) {
				realPosition = position % imageViews.size() % titles.length;
			}
			// The selected dot is set on each pass, and every other dot is reset. With
			// realPosition 1, dot 1 is selected and dots 0, 2, 3 and 4 are not.
			for (int i = 0; i < imageViews.size(); i++) {
				tv_title.setText(titles[realPosition]);
				dots.get(realPosition).setBackgroundResource(
						R.drawable.dot_select);
				if (realPosition != i) {
					dots.get(i).setBackgroundResource(R.drawable.dot_noselect);
				}
			}
		}
	}
}
