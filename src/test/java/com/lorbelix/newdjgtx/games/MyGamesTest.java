/*
 * Covers the my-games screen: a download left unfinished by an earlier run, pausing and resuming
 * it, deleting it, and launching and uninstalling games already downloaded.
 * restartWithUnfinishedDownload writes a nodownload row and a 100-byte partial APK, marks the
 * first run as done and creates the splash screen, which must queue the URL in listgameUrl again.
 * running waits for that download's item in the running list. Snapshots from
 * Thread.getAllStackTraces check that polling and download threads end when the screen is left or
 * the item is deleted.
 */
package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MyGameActivity;
import com.lorbelix.newdjgtx.activity.SplashActivity;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
	/**
	 * The third game's APK URL and the local file its download writes to. The nodownload row and
	 * the partial file are both built from these.
	 */
	private final String url = GameHost.BASE + "/files/apk/game3.apk";
	private final File apk = GameHost.gameFile("星际指挥官");
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		GameHost.init();
		// Opened for each test so tests can seed and inspect tables directly.
		db = new DBHelper(GameHost.app()).getWritableDatabase();
	}

	/** A download that the last run left unfinished (its row and part of its file), then a restart. */
	private void restartWithUnfinishedDownload() throws Exception {
		ContentValues row = new ContentValues();
		row.put("name", "星际指挥官");
		row.put("fileurl", url);
		db.insert("nodownload", null, row);
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), Arrays.copyOf(TestServer.bytes("files/apk/game3.apk"), 100));
		// Marks the first run as done before the splash screen is created, so the start looks like
		// a restart rather than a first launch.
		GameHost.firstRunDone();
		Robolectric.buildActivity(SplashActivity.class).create();
		assertTrue(ResConstant.listgameUrl.contains(url));
		// The URL must be queued in the game download list, not in listUrl, which is a separate
		// shared list.
		assertFalse(ResConstant.listUrl.contains(url));
	}

	private static View running(MyGameActivity my) throws Exception {
		ViewGroup running = (ViewGroup) my.findViewById(R.id.llDownloadLyout);
		// Waits for exactly one running item, named for this game; the name is read through text,
		// so a hint also counts.
		assertTrue(GameHost.await(3000, () -> running.getChildCount() == 1
				&& "星际指挥官".equals(GameTabTest.text(running.getChildAt(0), R.id.tvSoftwareName))));
		return running.getChildAt(0);
	}

	@Test
	public void unfinishedDownloadComesBackAndPausesResumesAndInstalls() throws Exception {
		restartWithUnfinishedDownload();
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		View item = running(my);
		assertEquals(View.VISIBLE, item.findViewById(R.id.btnpause).getVisibility());

		// Pause, then play. 500 ms later the file must still be 100 bytes long, and the pause
		// button must be showing again.
		item.findViewById(R.id.btnpause).performClick();
		item.findViewById(R.id.btnplay).performClick();
		GameHost.await(500, () -> false);
		assertEquals(100, apk.length());
		assertEquals(View.VISIBLE, item.findViewById(R.id.btnpause).getVisibility());

		// After this click the download is expected to run to the end: the installer gets the
		// file, its bytes match the server's, and the item hides with the completion toast.
		item.findViewById(R.id.btnpause).performClick();
		GameDownloadTest.assertHandedToInstaller(apk);
		assertArrayEquals(TestServer.bytes("files/apk/game3.apk"), Files.readAllBytes(apk.toPath()));
		assertTrue(GameHost.await(10000, () -> item.getVisibility() == View.GONE
				&& "下载完一个游戏".equals(ShadowToast.getTextOfLatestToast())));

		my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		ListView saved = (ListView) my.findViewById(R.id.list_saved);
		assertEquals(1, saved.getAdapter().getCount());
		assertEquals("星际指挥官", GameTabTest.text(saved.getAdapter().getView(0, null, saved), R.id.tvSoftwareName));
		// Calls started until it returns null, so the next call reflects only the click on the
		// saved list below.
		while (GameHost.started() != null) {
		}
		// A null view is enough here; the list's click listener gets position 0.
		saved.performItemClick(null, 0, 0);
		assertEquals(Uri.fromFile(apk), GameHost.started().getData());
	}

	/** The download rows' progress polls that run now and did not before. */
	private static Set<Thread> polls(Set<Thread> before) {
		// Takes the threads alive now, drops those present before, and keeps only those whose
		// stack mentions DownloadGameItemView.
		Set<Thread> polls = new HashSet<>(Thread.getAllStackTraces().keySet());
		polls.removeIf(t -> before.contains(t) || !Arrays.toString(t.getStackTrace()).contains("DownloadGameItemView"));
		return polls;
	}

	@Test
	public void deleteRemovesAnUnfinishedDownload() throws Exception {
		restartWithUnfinishedDownload();
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// a screen left with the download unfinished stops polling it
		ActivityController<MyGameActivity> left = Robolectric.buildActivity(MyGameActivity.class).setup();
		running(left.get());
		Set<Thread> leftPolls = polls(before);
		assertEquals(1, leftPolls.size());
		// Pausing, stopping and destroying the first screen must end its poller thread within 3
		// seconds.
		left.pause().stop().destroy();
		assertTrue(GameHost.await(3000, () -> leftPolls.stream().noneMatch(Thread::isAlive)));
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		View item = running(my);
		DownLoadGameBean task = ResConstant.gmapTask.get(url);
		// resumed and paused again, its download sleeps rather than spins
		Supplier<List<Thread.State>> downloads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& Arrays.toString(t.getStackTrace()).contains(DownLoadGameBean.class.getName())).map(Thread::getState).collect(Collectors.toList());
		item.findViewById(R.id.btnpause).performClick();
		item.findViewById(R.id.btnplay).performClick();
		assertTrue(GameHost.await(5000, () -> downloads.get().equals(List.of(Thread.State.TIMED_WAITING))));
		try {
			item.findViewById(R.id.bt_myvideo_delete).performClick();
			// Confirms the delete dialog with its positive button.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			GameHost.await(1000, () -> !ResConstant.listgameUrl.contains(url));
			assertFalse(ResConstant.listgameUrl.contains(url));
			assertFalse(ResConstant.gmapTask.containsKey(url));
			assertFalse(apk.exists());
			// The game's nodownload row must be gone, along with the file, the queued URL and the
			// task.
			assertEquals(0, db.query("nodownload", null, null, null, null, null, null).getCount());
			assertTrue(GameHost.await(3000, () -> polls(before).isEmpty()));
			assertTrue(GameHost.await(3000, () -> downloads.get().isEmpty()));
			// No failure toast may appear within 200 ms, so cancelling by delete is not reported
			// as a failed download.
			assertFalse(GameHost.await(200, () -> "游戏下载失败".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// the item's progress poller runs until the task reads 100% or the item is deleted or left
			task.setNumString("100%");
		}
	}

	@Test
	public void installedGameLaunchesFromMyGamesAndUninstalls() throws Exception {
		// The first game's package is installed and the game tab is opened before my-games. The
		// saved list must then hold that one game.
		GameHost.install("com.stub.game.lol");
		GameTabTest.openGameTab();
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		ListView saved = (ListView) my.findViewById(R.id.list_saved);
		assertEquals(1, saved.getAdapter().getCount());
		View row = saved.getAdapter().getView(0, null, saved);
		assertEquals("英雄联盟助手", GameTabTest.text(row, R.id.tvSoftwareName));

		saved.performItemClick(row, 0, 0);
		assertEquals("com.stub.game.lol", GameHost.started().getComponent().getPackageName());
		row.findViewById(R.id.bt_myvideo_delete).performClick();
		// Delete on an installed game starts the system uninstall intent. The row goes only after
		// GameHost.uninstall sends the package-removed broadcast.
		Intent uninstall = GameHost.started();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.stub.game.lol", uninstall.getDataString());

		GameHost.uninstall("com.stub.game.lol");
		assertTrue(GameHost.await(2000, () -> saved.getAdapter().getCount() == 0));
		assertEquals(0, db.query("gamedownloaded", null, null, null, null, null, null).getCount());
	}

	@Test
	public void uninstallingTheFirstOfTwoDownloadedGamesLeavesTheSecond() throws Exception {
		GridView grid = (GridView) GameTabTest.openGameTab().findViewById(R.id.gv_gamelist);
		String[] names = { "英雄联盟助手", "刀塔传奇" };
		for (int i = 0; i < 2; i++) {
			// Downloads the first two grid games one after the other, waiting for each one's
			// install intent before the next click.
			grid.getChildAt(i).findViewById(R.id.bt_load1).performClick();
			GameDownloadTest.assertHandedToInstaller(GameHost.gameFile(names[i]));
		}
		GameHost.install("com.stub.game.lol");
		GameHost.install("com.stub.game.dota");
		MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		ListView saved = (ListView) my.findViewById(R.id.list_saved);
		assertTrue(GameHost.await(1000, () -> saved.getChildCount() == 2));

		saved.getChildAt(0).findViewById(R.id.bt_myvideo_delete).performClick();
		assertEquals("package:com.stub.game.lol", GameHost.started().getDataString());
		GameHost.uninstall("com.stub.game.lol");
		assertTrue(GameHost.await(2000, () -> saved.getChildCount() == 1));
		assertEquals("刀塔传奇", GameTabTest.text(saved.getChildAt(0), R.id.tvSoftwareName));
		Cursor rows = db.query("gamedownloaded", new String[] { "packagename" }, null, null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("com.stub.game.dota", rows.getString(0));
		// ghasDownListUrl must hold only the remaining game's file path.
		assertEquals(List.of(GameHost.gameFile("刀塔传奇").getPath()), ResConstant.ghasDownListUrl);
	}
}
