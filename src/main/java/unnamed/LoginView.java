/*
 * Builds a dimmed view that holds a centred vertical column of five numbered account buttons and a
 * close button. The caller adds getView to its own layout. login routes each button's click to the
 * listener field that matches its number, and the close button calls closeListener. A button whose
 * listener was never set does nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The sign-in chooser: one button for each account provider 1..5 and a close button. A click
 * hands the choice to its listener.
 */
public final class LoginView {
	public interface WeiboLoginListener1 {
		void onLogin();
	}

	public interface WeiboLoginListener2 {
		void onLogin();
	}

	public interface WeiboLoginListener3 {
		void onLogin();
	}

	public interface WeiboLoginListener4 {
		void onLogin();
	}

	public interface WeiboLoginListener5 {
		void onLogin();
	}

	public interface WeiboCloseListener {
		void onClose();
	}

	private final RelativeLayout rootView;
	private final Button[] loginButtons = new Button[5];
	private WeiboLoginListener1 listener1;
	private WeiboLoginListener2 listener2;
	private WeiboLoginListener3 listener3;
	private WeiboLoginListener4 listener4;
	private WeiboLoginListener5 listener5;
	private WeiboCloseListener closeListener;

	public LoginView(Context context) {
		rootView = new RelativeLayout(context);
		// The 0xcc alpha lays a mostly opaque black over the screen beneath.
		rootView.setBackgroundColor(0xcc000000);
		// A clickable root consumes touches, so taps outside the buttons do not reach the views
		// behind it.
		rootView.setClickable(true);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setGravity(Gravity.CENTER_HORIZONTAL);
		for (int i = 0; i < loginButtons.length; i++) {
			// Copying the number into a final local gives each click listener its own value from 1
			// to 5.
			final int type = i + 1;
			loginButtons[i] = new Button(context);
			loginButtons[i].setText("账号 " + type);
			loginButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login(type);
				}
			});
			// Each button is 200 dip wide, converted with the screen density, and wraps its
			// height.
			list.addView(loginButtons[i], new LinearLayout.LayoutParams(DimenHelper.dipToPx(context, 200),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		Button closeButton = new Button(context);
		closeButton.setText("×");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});
		list.addView(closeButton);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.addView(list, params);
	}

	/**
	 * A value outside 1 to 5, or a number whose listener is null, matches no branch and is
	 * ignored.
	 */
	private void login(int type) {
		if (type == 1 && listener1 != null) {
			listener1.onLogin();
		} else if (type == 2 && listener2 != null) {
			listener2.onLogin();
		} else if (type == 3 && listener3 != null) {
			listener3.onLogin();
		} else if (type == 4 && listener4 != null) {
			listener4.onLogin();
		} else if (type == 5 && listener5 != null) {
			listener5.onLogin();
		}
	}

	public View getView() {
		return rootView;
	}

	/**
	 * Setting a listener drops the previous one, and passing null turns off button 1.
	 */
	public void setWeiboLoginListener1(WeiboLoginListener1 listener) {
		listener1 = listener;
	}

	public void setWeiboLoginListener2(WeiboLoginListener2 listener) {
		listener2 = listener;
	}

	public void setWeiboLoginListener3(WeiboLoginListener3 listener) {
		listener3 = listener;
	}

	public void setWeiboLoginListener4(WeiboLoginListener4 listener) {
		listener4 = listener;
	}

	public void setWeiboLoginListener5(WeiboLoginListener5 listener) {
		listener5 = listener;
	}

	public void setWeiboCloseListener(WeiboCloseListener listener) {
		closeListener = listener;
	}
}
