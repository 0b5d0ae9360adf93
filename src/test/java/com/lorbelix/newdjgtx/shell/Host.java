package com.lorbelix.newdjgtx.shell;

import android.os.Environment;

import com.lorbelix.newdjgtx.TestHost;

import org.robolectric.shadows.ShadowEnvironment;

/** What the host does in the shell tests: a device with mounted storage, real waits, starts asked for. */
final class Host extends TestHost {
	static void init() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Host() {
	}
}
