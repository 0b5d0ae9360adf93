/*
 * Full-screen image pager for game screenshots, whose URLs arrive in the intent's "url" string
 * array. The pager opens at the "position" extra, which defaults to 0. init() must run before
 * initdata(), because the adapter's count and pages read the url array that init() fills. Each
 * page inflates a layout, loads its image through the application's shared image loader and is
 * removed again when the pager destroys it. The adapter keeps no saved state.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;

public class GamePicDetailActivity extends BaseActivity {

	private Intent intent;
	protected List<PhotoDetailBean> list;
	protected static final String Tag = "PictureDetailActivity";
	private int position;
	/**
	 * Filled from the intent in init(); read by the adapter for both count and images.
	 */
	private String[] url;
	public int screenHeight;
	public int screenWidth;
	private TitleWidget title;
	private ViewPager viewPager;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepicture_detail);
		init();
		initdata() ;
	}

	private void initdata() {
		viewPager.setAdapter(new MyAdapter());
		// Called after setAdapter so the pager has pages to jump to; position 3 with five URLs
		// opens the fourth image.
		viewPager.setCurrentItem(position);
	}

	private void init() {
		title = (TitleWidget) findViewById(R.id.myTitle);
		title.setTitleText("游戏截图");
		viewPager = (ViewPager) findViewById(R.id.zoomflipper_image);
		screenWidth = CommonUtil.getScreenWidth(this);
		screenHeight = CommonUtil.getScreenHeight(this);
		intent = getIntent();
		url = intent.getStringArrayExtra("url");
		position =intent.getIntExtra("position", 0);
	}
	private class MyAdapter extends PagerAdapter{
		
		private LayoutInflater inflater;

		public MyAdapter(){
			inflater = LayoutInflater.from(GamePicDetailActivity.this);
		}
		
		@Override
		public int getCount() {
			// One page per URL.
			return url.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself, so identity comparison
			// is enough.
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		 View imageLayout =  inflater.inflate(R.layout.listitem_viewpaper, container, false);
		 assert imageLayout != null;
		 ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
		 
		 // The position passed in indexes url directly, so page n shows url[n].
		 GTVApplication.mImageLoader.displayImage(url[position], imageView,GTVApplication.mOptions);
		 // Added at index 0; the pager finds pages by their key, not by child order.
		 container.addView(imageLayout,0);
		 return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes exactly the view that instantiateItem returned for this page.
			container.removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state, and restoreState ignores what
			// it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

	}

}
