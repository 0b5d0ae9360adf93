/*
 * A title bar that builds itself from the widget_title layout and changes which of its buttons
 * show depending on the class of the Activity that hosts it. The constructor checks the hosting
 * Context against a series of Activity types, and each check that matches hides or shows views on
 * top of the defaults. The return, search and menu buttons share one listener type that keeps the
 * same Context. A click either finishes that Activity, opens SearchActivity, or toggles
 * MainActivity's menu, each with a transition animation. Later calls to setTitleStyle or
 * setTitleText change the title text and whether the return button shows.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.BaseActivity;
import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.activity.GamePicDetailActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.MyGameActivity;
import com.lorbelix.newdjgtx.activity.MyGuessActivity;
import com.lorbelix.newdjgtx.activity.MyOrderActivity;
import com.lorbelix.newdjgtx.activity.MyVideoActivity;
import com.lorbelix.newdjgtx.activity.PictureDetailActivity;
import com.lorbelix.newdjgtx.activity.PictureListActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.debug.LogOutputDebug;

import java.io.Serializable;

public class TitleWidget extends RelativeLayout implements Serializable {
	private Button titleReturn;
	private Button titleMenu;
	private TextView titleText; // 标题
	private Button titleSearch;
	private Button titledownload;
	private EditText editText;
	private Button search; // 搜索按钮
	private static final String Tag = "TitleWidget";

	private String kCorporationID = "2";
	private String kAppKey = "YOUR_APP_KEY";
	private String kServerID = "0";
	private String kAppSecret = "YOUR_APP_SECRET";

	/**
	 * The context must be the hosting Activity, because clicks cast it to BaseActivity or
	 * MainActivity. The visibility checks below are separate ifs, not else-if, so a context that
	 * matches more than one check gets each of their changes, applied in order.
	 */
	public TitleWidget(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_title, this, true);
		titleReturn = (Button) findViewById(R.id.title_return);
		titleMenu = (Button) findViewById(R.id.title_menu);
		titleText = (TextView) findViewById(R.id.titleText);
		titleSearch = (Button) findViewById(R.id.titleSearch);
		titledownload = (Button) findViewById(R.id.titledownload);
		search = (Button) findViewById(R.id.search);
		editText = (EditText) findViewById(R.id.editText1);

		// Each button gets its own listener, and all of them hold the same context. The download
		// and search-box buttons get no listener here.
		titleReturn.setOnClickListener(new TitleOnClickListener(context));
		titleSearch.setOnClickListener(new TitleOnClickListener(context));
		titleMenu.setOnClickListener(new TitleOnClickListener(context));

		// 搜索页面的标题
		if (context instanceof SearchActivity) {
			// On the search screen the edit box and search button take the place of the title
			// text, the search icon and the menu.
			titleText.setVisibility(View.GONE);
			titleSearch.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
			editText.setVisibility(View.VISIBLE);
			titleMenu.setVisibility(View.GONE);
		}

		// 主页面的默认标题
		if (context instanceof MainActivity) {
			// The main screen has nothing to go back to, so the return button gives way to the
			// menu toggle.
			titleReturn.setVisibility(View.GONE);
			titleMenu.setVisibility(View.VISIBLE);
		}

		// 显示详情页面的下载按钮，隐藏搜索按钮
		if (context instanceof PictureDetailActivity
				|| context instanceof VideoViewActivity) {
			// Detail screens show download instead of search and menu.
			titledownload.setVisibility(View.VISIBLE);
			titleSearch.setVisibility(View.GONE);
			titleMenu.setVisibility(View.GONE);
		}

		// 隐藏二级列表页面的搜索按钮
		if (context instanceof PictureListActivity // 壁纸列表页面
				|| context instanceof GamePicDetailActivity // 游戏图片详情页面
				|| context instanceof GameInfoActivity // 游戏详情页面
				|| context instanceof AllGameActivity // 全部游戏页面
				|| context instanceof MyVideoActivity // 我的视频页面
				|| context instanceof MyGameActivity // 我的游戏页面
				|| context instanceof MyOrderActivity // 我的订单页面
				|| context instanceof MyGuessActivity // 在线竞猜页面
				|| context instanceof FunctionActivity) { // 个人中心页面
			// Second-level pages keep the return button but lose search and menu.
			titleSearch.setVisibility(View.GONE);
			titleMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * 自定义title点击事件
	 */
	private class TitleOnClickListener implements OnClickListener {
		/**
		 * The Activity that receives the finish, start and toggle calls.
		 */
		private Context context;

		public TitleOnClickListener(final Context context) {
			super();
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// With no context the click is logged and ignored, so no cast is tried.
			if (context == null) {
				LogOutputDebug.e("空对象！",
						"TitleOnClickListener中的context对象为空！");
				return;
			}
			// Clicks are matched by view id, and ids not listed do nothing. The title_menu case
			// casts to MainActivity, and the constructor shows that button only on MainActivity.
			switch (v.getId()) {
			// 关闭当前页面
			case R.id.title_return:
				((BaseActivity) context).finish();
				((BaseActivity) context).overridePendingTransition(
						R.anim.push_back_in, R.anim.push_back_out);
				break;
			// 点击搜索
			case R.id.titleSearch:
				// 如果是基类的对象
				if (context instanceof BaseActivity) {
					// Each branch starts SearchActivity with the push-up animation when the
					// context is of its matching type.
					Intent intent = new Intent(context, SearchActivity.class);
					((BaseActivity) context).startActivity(intent);
					((BaseActivity) context).overridePendingTransition(
							R.anim.push_up_in, R.anim.push_up_out);
				}
				// 如果是主界面的对象
				if (context instanceof MainActivity) {
					Intent intent = new Intent(context, SearchActivity.class);
					((MainActivity) context).startActivity(intent);
					((MainActivity) context).overridePendingTransition(
							R.anim.push_up_in, R.anim.push_up_out);
				}
				break;
			// 点击按钮，切换菜单
			case R.id.title_menu:
				((MainActivity) context).toggle();
				((MainActivity) context).overridePendingTransition(
						R.anim.push_back_in, R.anim.push_back_out);
				break;
			}
		}

	}

	/**
	 * 直接设定title上的内容
	 * 
	 * @param style
	 * @param text
	 */
	public void setTitleStyle(boolean style, String text) {
		// With style true the return button shows, and with false it is removed from the layout
		// (GONE). Then the text is set.
		this.setLogoStyle(style);
		titleText.setText(text);
	}

	/**
	 * 只是修改文字
	 * 
	 */
	public void setTitleText(String text) {
		titleText.setText(text);
	}

	/**
	 * 设置标题返回按钮的样式
	 * 
	 * @param isNeedBack
	 *            ：是否显示返回按钮
	 */
	private void setLogoStyle(boolean isNeedBack) {
		// GONE rather than INVISIBLE, so the title text can take the freed space.
		if (isNeedBack) {
			titleReturn.setVisibility(View.VISIBLE);
		} else {
			titleReturn.setVisibility(View.GONE);
		}
	}
}
