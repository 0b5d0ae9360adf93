/*
 * Pages through image URLs passed in the intent, starting at the given position. A title-bar
 * button saves the current image to the device gallery. init reads the intent extras and finds the
 * views; initListener then sets the pager adapter and the save action. Saving first looks in
 * MediaStore for an entry whose description is the name plus the page index, and downloads the
 * bitmap on a worker thread only when none exists. Handler case 2 then inserts the bitmap, asks
 * the media scanner to scan the saved file and recycles the bitmap.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.TitleWidget;
import com.lorbelix.newdjgtx.widget.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureDetailActivity extends BaseActivity {
	protected static final String Tag = "PictureDetailActivity";
	private int id;
	private String name;
	private String[] images;
	private ViewPager viewPager;
	private Presenter presenter;
	protected ContentResolver resolver;
	private Button picDownload;
	private String picPath;
	protected Bitmap bitmap;
	private ImageView picShare;
	protected Cursor mCursor;
	protected boolean isExist;
	protected String filePath;
	private File file;
	protected List<PhotoDetailBean> list;
	private String url;
	private SharedPreferences preferences;
	private Intent intent;
	protected CacheDBUtil cacheDB;
	private Display display;
	private ZoomImageView imageView;
	private ImageView[] imageViews;
	private int position;
	public int screenHeight;
	public int screenWidth;
	private ViewFlipper viewFlipper;
	final int FLIPPER_DISTANCE = 50;
	public int count = 0;
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	int mode = 0;
	float mStartX = 0.0F;
	private boolean isMove = false;
	boolean isDisappear = false;
	private Boolean flag = true;
	public static List<Map<String, String>> piclist = new ArrayList<Map<String, String>>();

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_picture_detail);
		// initListener needs the pager, the button and the images array that init sets.
		init();
		initListener();
	}

	/**
	 * Fetches "pic_info" for id on a worker thread. On success it sends message 0, which rebuilds
	 * the pager; on any exception it sends 1, which shows the no-network view.
	 */
	private void initdata() {
		new Thread() {
			@Override
			public void run() {
				try {
					list = (List<PhotoDetailBean>) presenter.SelectAction(
							PictureDetailActivity.this, 1, id + "", "pic_info");
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	private void initListener() {
		viewPager.setAdapter(new MyAdapter());
		viewPager.setCurrentItem(position);
		picDownload.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// id now holds the current page index, which becomes part of the gallery
				// description. For name "Cup" on page 2 the key is "Cup2".
				id = viewPager.getCurrentItem();
				mCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
						"description=?", new String[] { name + id }, "bucket_display_name");
				if (null != mCursor && mCursor.moveToFirst() && mCursor.getCount() > 0) {
					String tempPath = mCursor.getString(mCursor.getColumnIndex("_data"));
					if (null != tempPath) {
						File tempF = new File(tempPath);
						isExist = tempF.exists();
					}
				} else {
					isExist = false;
				}
				// The download starts only when no gallery entry with this description has a file
				// still on disk.
				if (!isExist) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The handler is told only when a bitmap came back, so case 2 always
							// finds bitmap set.
							bitmap = CommonUtil.returnBitMap(
									PictureDetailActivity.this, images[id]);
							if (bitmap != null) {
								handler.sendEmptyMessage(2);
							}
						}
					}).start();
				} else {
					Toast.makeText(PictureDetailActivity.this, "图片以保存", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void init() {
		resolver = getContentResolver();
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/DCIM/Camera";
		cacheDB = new CacheDBUtil(this);
		TitleWidget title = (TitleWidget) findViewById(R.id.myTitle);
		viewPager = (ViewPager) findViewById(R.id.zoomflipper_image);
		screenWidth = CommonUtil.getScreenWidth(this);// 获取屏幕宽度
		screenHeight = CommonUtil.getScreenHeight(this);// 获取屏幕高度
		intent = getIntent();
		position = intent.getIntExtra("position", 0);
		images = intent.getStringArrayExtra("images");
		// The "images" extra must be present, because its length is read here and gives the pager
		// its page count.
		Log.e(Tag, "images.length = " + images.length);
		name = intent.getStringExtra("name");
		presenter = Presenter.sharePresenter();
		picDownload = (Button) findViewById(R.id.titledownload);
		title.setTitleText(name);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				viewPager.setAdapter(new MyAdapter());
				viewPager.setCurrentItem(position);
				break;
			case 1:
				showNotNet();
				break;
			case 2:
				try {
					// insertImage stores the image with title "myPhoto" and the same
					// name-plus-index description that the existence check queries. It returns a
					// content URI string, or null.
					picPath = MediaStore.Images.Media.insertImage(
							getContentResolver(), bitmap, "myPhoto", name + id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// picPath is the saved image's content URI; the media scanner is asked to scan the
				// file behind it.
				Cursor saved = picPath == null ? null : resolver.query(Uri.parse(picPath),
						new String[] { "_data" }, null, null, null);
				if (saved != null && saved.moveToFirst() && !saved.isNull(0)) {
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(new File(saved.getString(0)))));
				}
				if (saved != null) {
					saved.close();
				}
				// Recycled once it is stored; the bitmap cannot be drawn after this.
				bitmap.recycle();
				Toast.makeText(PictureDetailActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				showNotNet();
				break;
			}

		};
	};

	/**
	 * Appends one map with the single key "pic" to the shared static list.
	 */
	public static void addItem(String icons) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("pic", icons);
		piclist.add(map);

	}

	private class MyAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			super();
			inflater = LayoutInflater.from(PictureDetailActivity.this);
		}

		@Override
		public int getCount() {
			// One page for each URL in images.
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(
					R.layout.listitem_viewpaper, container, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			GTVApplication.mImageLoader.displayImage(images[position],
					imageView, GTVApplication.mOptions);
			Log.e(Tag, "image = " + images[position]);
			// The page is inserted at index 0; the pager lays pages out by position, not by child
			// order.
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Drops the page view once the pager no longer keeps it near the current page.
			container.removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, and restoreState ignores what it gets, so the pager's page state
			// is not kept across recreation.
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
