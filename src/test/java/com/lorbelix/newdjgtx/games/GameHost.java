package com.lorbelix.newdjgtx.games;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.util.HttpDownloader;

import org.robolectric.shadows.ShadowNetworkInfo;

/** What the host does in the game tests: mounted storage, Wi-Fi, real waits, installing and removing packages. */
final class GameHost extends TestHost {
	/** A fresh start of the app on a device on Wi-Fi (the app's lists are static, so they start empty). */
	static void init() {
		device();
		ResConstant.listgameUrl.clear();
		ResConstant.ghasDownListUrl.clear();
		ResConstant.gmapTask.clear();
	}

	/** The device leaves Wi-Fi for mobile data. */
	static void mobileData() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/** A game download under way that another screen started, with the progress the test gives it. */
	static DownLoadGameBean downloading(String url, String name) {
		DownLoadGameBean task = new DownLoadGameBean(app(), app(), url, name, "", new HttpDownloader(app()), true);
		task.setDownLoad(true);
		task.setNumString("10%");
		ResConstant.listgameUrl.add(url);
		ResConstant.gmapTask.put(url, task);
		return task;
	}

	/** Runs the main looper along with real time until the condition holds (or ms pass). */
	static boolean await(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** The host installs a package with a launcher activity. */
	static void install(String pkg) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The host removes a package and tells the apps, as the system does. */
	static void uninstall(String pkg) {
		shadowOf(app().getPackageManager()).removePackage(pkg);
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
	}

	/** Where the app keeps a downloaded game. */
	static File gameFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "game/" + name + ".apk");
	}

	private GameHost() {
	}
}
