package com.lorbelix.newdjgtx.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.lorbelix.newdjgtx.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the host does in the shell tests: a device with mounted storage, real waits, starts asked for. */
final class Host {
	static {
		TestServer.start();
	}

	static void init() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Waits up to ms in real time, idling the main looper, for the next activity the app starts. */
	static Intent awaitActivity(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return i;
	}

	static void pass(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static void firstRunDone() {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putBoolean("isFirstCenter", false).commit();
	}

	private static final Map<File, byte[]> saved = new HashMap<File, byte[]>();

	/** Puts a data file ({base} = the server) in the stub server's data folder until restore(). */
	static void serve(String name, String json) throws Exception {
		File f = new File(TestServer.dataDir(), name);
		if (!saved.containsKey(f)) {
			saved.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
		}
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	static void restore() throws Exception {
		for (Map.Entry<File, byte[]> e : saved.entrySet()) {
			if (e.getValue() == null) {
				e.getKey().delete();
			} else {
				Files.write(e.getKey().toPath(), e.getValue());
			}
		}
		saved.clear();
	}

	private Host() {
	}
}
