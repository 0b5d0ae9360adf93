/*
 * Base for the app's activities: it hides the window title, creates a progress dialog helper and
 * keeps the application object in a static field. Each resume finishes the activity when the
 * application reports it must exit, so every activity that returns to the front closes in turn. It
 * also maps activity numbers to titles from a string array and handles the back key. A static
 * handler shows a toast when message 0 arrives.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.debug.LogOutputDebug;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.ProgressDialogHelper;
import com.lorbelix.newdjgtx.widget.TitleWidget;

public class BaseActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialogHelper(this);
		// Must come before setContentView; subclasses call setContentView after super.onCreate, as
		// AllGameActivity does.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		gtvApplication = (GTVApplication) getApplication();
	}

	/** 在onResume中判断是否需要退出 */
	@Override
	protected void onResume() {
		super.onResume();
		if (gtvApplication.isNeed2Exit()) {
			LogOutputDebug.d("程序异常终止", "结束启动的activity");
			finish();
		}
	}

	private static final String Tag = "BaseActivity";
	ProgressDialogHelper progressDialog = null;
	/**
	 * Static so the static downloadDoneHandler can use it as the Toast context; it is set by the first
	 * activity created.
	 */
	private static GTVApplication gtvApplication = null;
	

	/**
	 * Activity numbers 1, 2 and 15 get a title without a back button; every other number gets one.
	 */
	protected void setTitleAndNav(int activityNo, TitleWidget title) {
		boolean hasBack = true;
		switch (activityNo) {
		case 1:
		case 2:
		case 15:
			hasBack = false;
			break;
		default:
			hasBack = true;
			break;
		}
		String[] titles = this.getResources().getStringArray(
				R.array.title_text_array);
		// An index past the end of the array falls back to title 0. For example, with 10 titles
		// and activityNo 15, the title shown is entry 0, and there is still no back button because
		// hasBack was chosen first.
		if (titles.length <= activityNo) {// 如果switch的activityNo带表的已经大于数组的长度就会崩溃，所以定位成第一个吧，手动写就会存在 此类情况
			activityNo = 0;
			LogOutputDebug.w("数组下标越界",
					"setTitleAndNav方法中 activityNo大于数组长度");
		}
		title.setTitleStyle(hasBack, titles[activityNo]);
	}
	/**只更新title的内容*/
	public static void setTitleStr(TitleWidget title, String text) {
		Log.e("BaseActivity", "巡行到了BaseActivity中的："+text);
		title.setTitleText(text);
		
	}
	
	/**
	 * 当请求地址失败时，提示用户网络连接有问题。
	 */
	void showNotNet() {
		Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
	}

	 
    /**
     * Handles only what == 0. The toast uses the static application field, so at least one
     * activity must have been created first.
     */
    public static Handler downloadDoneHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		
    		switch (msg.what) {
    		case 0:
    			 Toast.makeText(gtvApplication, "下载完一个视频", Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in VideoViewActivity while landscape only switches to portrait and consumes the
		// key. Any other back press finishes with the slide-back animation and is still passed to
		// super.
		boolean isReturn = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(this instanceof VideoViewActivity){//说明是videoview界面，需要判断按键事件
				Log.e("BaseActivity", "VideoView"+getRequestedOrientation());
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					Log.e("back", "横屏了");
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					Log.e("BaseActivity", "orientation = "+getResources().getConfiguration().orientation);
					
					return isReturn; 
				}
			}
			this.finish();
			this.overridePendingTransition(R.anim.push_back_in,
					R.anim.push_back_out);
		}
		isReturn = super.onKeyDown(keyCode, event);
		return isReturn;
	}

	@Override
	protected void onDestroy() {
		   Log.e("BaseActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		   Log.e("BaseActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		   Log.e("BaseActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		   Log.e("BaseActivity", "onStop");
		super.onStop();
	}

}
