/*
 * Shows a video module as a titled header over a paged grid of video cells. The three-argument
 * constructor copies each video of the module into a string map, inflates the layout and gives the
 * map list to a PagerAdapter. Each pager page is a grid whose cell adapter reads entry
 * page*PAGESIZE+position from that one shared list, and the item click listener uses the same
 * index to open the video screen. Tapping the header opens the album screen for the module. A
 * page-change listener keeps currentItem and the three dot views in step with the page shown.
 */
package com.lorbelix.newdjgtx.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.bean.CourseBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridViewPagerWidget extends LinearLayout {
	private static final String Tag = "GridViewPagerWidget";
	private int num = 2;
	/**
	 * Cells per page; it sets the page count, the cell count of every page and the list index of
	 * each cell.
	 */
	private int PAGESIZE = 4;
	private ViewPager viewPager; // 页卡内容
    private List<ImageView> imageViews;
    private List<View> contentGridViews;
    private TextView name;
    private Context context;
    /**
     * One map per video, in the order of the module's video list; the keys written in the
     * constructor are the ones the cells and click listener read back.
     */
    private List<Map<String, String>> glist = null;  //将数据封装至map
    private int screenWidth;
    private String [] titles;
    /**
     * Filled in initView; the position in this list is the page number that the dot marks.
     */
    private List<View> dots = new ArrayList<View>();
    private int currentItem = 0;
    private RelativeLayout columnHeader, rl_gvpager;
    private FragmentTransaction ft;
	private FragmentManager fm;
	private int abc=1;
	private boolean flag=false;
	private float mLastMotionY;
	private float mLastMotionX;
	private VideoModuleBean bean;
	private int index;
	List<CourseBean> courseBeans;
	
	/**
	 * Builds nothing: context stays null and no layout is inflated, so only the three-argument
	 * constructor yields a working widget.
	 */
	public GridViewPagerWidget(Context context) {
		super(context);
	}
	
	/**
	 * Keeps the context but inflates no layout, so viewPager stays null unless setPager supplies
	 * one before setAdapter.
	 */
	public GridViewPagerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public GridViewPagerWidget(Context context, VideoModuleBean bean, int index) {
		super(context);
		this.context = context;
		this.bean = bean;
		this.index = index;
		// bean must be set before this call, because initView reads the module's name and type
		// from it.
		initView();
		
		glist = new ArrayList<Map<String,String>>();
		glist.clear();
		Map<String,String> map;
		VideoListBean mbean;
		// Each entry is cast to VideoListBean, so every element of the module's video list must be
		// one.
		for(int i=0; i<bean.getVideoList().size(); i++){
			mbean = (VideoListBean) bean.getVideoList().get(i);
			map = new HashMap<String,String>();
			map.put("id", mbean.getId());
			map.put("name", mbean.getTitle());
			map.put("pic", mbean.getPic());
			map.put("datetime", mbean.getDatetime());
			map.put("timechar", mbean.getTimechar());
			map.put("click", mbean.getClick());
			map.put("video", mbean.getVideo());
			glist.add(map);		
		}		
		// Runs only after glist is full, because the pager reads its page count from the list
		// size.
		setAdapter();
	}

	public ViewPager getPager(){
		return viewPager;
	}

	public void setPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	private void initView(){
		// Inflated with no parent and then added, so layout params on the layout's root are not
		// applied.
		RelativeLayout view = (RelativeLayout)LayoutInflater.from(context).inflate(
				R.layout.widget_gridviewpaper2, null);
		addView(view);
		columnHeader = (RelativeLayout) view.findViewById(R.id.rl_column1);
		rl_gvpager = (RelativeLayout) view.findViewById(R.id.rl_gvpager);
		
		//ViewPager适应当前屏幕大小
		int width1 = (CommonUtil.getScreenWidth(context) - CommonUtil.dip2px(context, 10));
		// The pager box is the screen width less 10dp, with a 16:9 area plus 75dp for text. For
		// example, if 10dp is 30px on a 1080px screen, the width is 1050 and the height is
		// 1050*9/16 = 590 (integer division) plus 75dp.
		int height1 = width1*9/16 + CommonUtil.dip2px(context, 75);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width1,height1);
			  lp.setMargins(CommonUtil.dip2px(context, 5),CommonUtil.dip2px(context, 5),CommonUtil.dip2px(context, 5),CommonUtil.dip2px(context, 5));
			  // The new params replace those from the layout, so the rule that keeps the box below
			  // the header has to be set again here.
			  lp.addRule(RelativeLayout.BELOW, columnHeader.getId());
		rl_gvpager.setLayoutParams(lp);
		
		name = (TextView)view.findViewById(R.id.tv_name);
		name.setText(bean.getName());
		columnHeader.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AlbumActivity.class);
				intent.putExtra("id", bean.getType());
				intent.putExtra("name", bean.getName());
				// The cast on the next line needs the widget's context to be an Activity.
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
			}
		});
		
		viewPager = (ViewPager)view.findViewById(R.id.vp);
		// Looked up on the widget after addView, so the ids resolve inside the inflated layout.
		dots.add(findViewById(R.id.iv_dot0));
		dots.add(findViewById(R.id.iv_dot1));
		dots.add(findViewById(R.id.iv_dot2));
	}
	
	/**
	 * Adds no "timechar" key, so the date text of this entry's cell is set to null. The pager is
	 * not notified, and the entry shows only after the adapter recounts.
	 */
	public void addItem(String id, String name, String pic, String datetime, String click, String video){
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("name", name);
		map.put("pic", pic);
		map.put("datetime", datetime);
		map.put("click", click);
		map.put("video", video);
		glist.add(map);
	}
	
	/**
	 * Builds a new adapter over the shared glist on each call, so calling it again after addItem
	 * rebuilds the pages.
	 */
	public void setAdapter(){
		MyAdapter mAdapter = new MyAdapter(glist);
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}
	
	private void init(){
		viewPager = (ViewPager) findViewById(R.id.vp);
		contentGridViews = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
	}
	
	/**
	 * Fills one page's grid by mapping cell position to glist index page*PAGESIZE+position; for
	 * example, page 1, cell 2 reads entry 6.
	 */
	public class ImageAdapter extends BaseAdapter {
		private List<Map<String, String>> glist;
		private int page, cellWidth;
		
		public ImageAdapter(int page, List<Map<String, String>> glist) {
			this.page = page;
			this.glist = glist;
		}
		@Override
		public int getCount() {
			// Always a full page, which holds only because MyAdapter counts whole pages only.
			return PAGESIZE;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			String uri, dateTime, title;
			// Inflates and caches child views only for a new cell; a recycled cell reuses its
			// holder from the tag.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.listitem_gridwidget, parent, false);
				holder = new ViewHolder();
				assert convertView != null;
				
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_video);
				holder.rl_iv = (RelativeLayout) convertView.findViewById(R.id.rl_iv);
				holder.dateTime = (TextView) convertView.findViewById(R.id.tv_datetime);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			uri  = glist.get(page*PAGESIZE+position).get("pic");
			dateTime = glist.get(page*PAGESIZE+position).get("timechar");
			title = glist.get(page*PAGESIZE+position).get("name");
			
			//根据屏幕尺寸来定义view的大小
			cellWidth = CommonUtil.getScreenWidth(context)/2 - CommonUtil.dip2px(context, 15);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cellWidth, cellWidth * 9/16);
			holder.imageView.setLayoutParams(lp);
			// Hands the picture URL to the app-wide image loader with the shared display options.
			GTVApplication.mImageLoader.displayImage(uri, holder.imageView, GTVApplication.mOptions);			
			holder.dateTime.setText(dateTime);
			holder.title.setText(title);
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView imageView;
			RelativeLayout rl_iv;
			TextView dateTime;
			TextView title;
		}
	}
	
	/**
	 * Supplies one grid page per PAGESIZE entries. Each page view is also its own key object,
	 * which isViewFromObject and destroyItem depend on.
	 */
	private class MyAdapter extends PagerAdapter{
		private LayoutInflater inflater;
		private MyGridView gridView;
		private List<Map<String, String>> glist;
		
		
		public MyAdapter(List<Map<String, String>> glist) {
			this.glist = glist;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Integer division counts only full pages: 10 videos give 2 pages showing entries 0 to
			// 7, and 3 videos give no page.
			return glist.size() / PAGESIZE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new grid is inflated for every page the pager asks for, and gridView holds only
			// the latest one.
			View imageLayout = inflater.inflate(R.layout.widget_gridview, container, false);
			assert imageLayout != null;
			gridView = (MyGridView) imageLayout.findViewById(R.id.vp);
			gridView.setAdapter(new ImageAdapter(position, glist));
			// The listener gets the same page number as the cell adapter, so a tapped cell and its
			// list entry share one index.
			gridView.setOnItemClickListener(new myOnItemClickListener(glist, position));
			// If adding the page fails, the exception is printed and the view is still returned as
			// the page key.
			try {
				((ViewPager) container).addView(imageLayout, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return imageLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public void startUpdate(View container) {
			
		}

		@Override
		public void finishUpdate(View container) {
		}

	}
	
	/**
	 * Opens the video screen for a tapped cell of one page, looking up the entry in the shared
	 * list.
	 */
	private class myOnItemClickListener implements AdapterView.OnItemClickListener{
		
		private List<Map<String, String>> glist;
		private int page;
		
		

		public myOnItemClickListener(List<Map<String, String>> glist, int page) {
			super();
			this.glist = glist;
			this.page = page;
		}



		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position is relative to the page's grid
			int itemIndex = page * PAGESIZE + position;
			// Sends the entry's id, picture, title and video URL to the player; NEW_TASK is added
			// before the start.
			Intent intent = new Intent(context, VideoViewActivity.class);
			intent.putExtra("id", glist.get(itemIndex).get("id"));
			intent.putExtra("img", glist.get(itemIndex).get("pic"));
			intent.putExtra("name", glist.get(itemIndex).get("name"));
			intent.putExtra("url", glist.get(itemIndex).get("video"));
			Log.e(Tag, "Url=" + glist.get(itemIndex).get("video"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
		}
		
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
						
		}

		@Override
		public void onPageSelected(int position) {		
			currentItem = position;						
			for(int i=0; i<dots.size();i++){
				dots.get(i).setBackgroundResource(R.drawable.dot_select);
				if(currentItem != i) dots.get(i).setBackgroundResource(R.drawable.dot_noselect);
			}	
		}
		
	}

}
