/*
 * Creates a ProgressDialog for the given context with its loading message set at construction.
 */
package com.lorbelix.newdjgtx.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 界面的加载进度框。
 */
public class ProgressDialogHelper {

	private ProgressDialog progressDialog;

	public ProgressDialogHelper(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("加载中...");
	}
}
