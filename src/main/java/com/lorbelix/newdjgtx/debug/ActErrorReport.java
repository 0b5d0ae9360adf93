/*
 * Shows two intent extras in one text view, "by" first, then a blank line, then "error". A close
 * button finishes the screen.
 */
package com.lorbelix.newdjgtx.debug;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lorbelix.newdjgtx.activity.BaseActivity;
import com.lorbelix.newdjgtx.activity.R;

/**
 * 显示上次异常终止时写下的日志（extra "error"，来源文件 extra "by"）
 */
public class ActErrorReport extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_error_report);
		String error = getIntent().getStringExtra("error");
		// A missing extra is null, and the string concatenation below shows it as the text "null".
		String by = getIntent().getStringExtra("by");
		((TextView) findViewById(R.id.error_text)).setText(by + "\n\n" + error);
		findViewById(R.id.error_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
