/*
 * Shows the welcome layout. On tapping enter, it stores isFirstCenter=false in "config", opens
 * MainActivity with the forward slide animation and finishes itself, so Back does not return here.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 第一次运行时的欢迎页面：点击进入后记下isFirstCenter=false，以后启动直接进入主页面
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		findViewById(R.id.welcome_enter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
				editor.putBoolean("isFirstCenter", false);
				// commit writes synchronously, so the flag is on disk before the next screen
				// starts.
				editor.commit();
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
				// Finishing removes this screen from the back stack.
				finish();
			}
		});
	}
}
