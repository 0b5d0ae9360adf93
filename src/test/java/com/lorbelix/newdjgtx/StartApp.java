package com.lorbelix.newdjgtx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command: plays the host. It starts the stub server, launches the manifest's launcher
 * activity, follows the screens the app starts (splash, welcome on the first run, main), prints the
 * texts of each screen and saves a screenshot of each under the build directory (target/).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class StartApp {
	static {
		System.out.println("stub server: " + TestServer.start());
	}

	@Test
	public void start() throws Exception {
		// the device: external storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = show(intent, "start-splash", 0);
		// the splash waits in real time (2 s, on the first run 5 s) before it starts the next screen
		while ((intent = TestHost.started(10000)) != null) {
			String name = intent.getComponent().getShortClassName();
			name = name.substring(name.lastIndexOf('.') + 1).replace("Activity", "").toLowerCase();
			activity = show(intent, "start-" + name, "main".equals(name) ? 6000 : 500);
			if (activity instanceof com.lorbelix.newdjgtx.activity.MainActivity) {
				break;
			}
			View enter = activity.findViewById(com.lorbelix.newdjgtx.R.id.welcome_enter);
			if (enter != null) {
				System.out.println("-- tap: " + ((TextView) enter).getText());
				enter.performClick();
			}
		}
	}

	private static Activity show(Intent intent, String shot, long settle) throws Exception {
		Activity a = TestHost.launch(intent);
		TestHost.pass(settle);
		System.out.println("== " + a.getClass().getSimpleName() + " ==");
		View root = a.getWindow().getDecorView().getRootView();
		print(root);
		int w = root.getWidth() > 0 ? root.getWidth() : 540, h = root.getHeight() > 0 ? root.getHeight() : 960;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File(buildDir(), shot + ".png");
		try (FileOutputStream o = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("-- screenshot: " + out);
		return a;
	}

	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** The build directory (target/ by default): the parent of test-classes. */
	private static File buildDir() throws Exception {
		java.net.URL me = StartApp.class.getResource("StartApp.class");
		if (me == null || !"file".equals(me.getProtocol())) {
			return new File("target");
		}
		File f = new File(me.toURI());
		for (int i = StartApp.class.getName().split("\\.").length; i > 0; i--) {
			f = f.getParentFile();
		}
		return f.getParentFile();
	}
}
