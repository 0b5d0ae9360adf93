/*
 * Follows game downloads from the detail screen, the game tab and the all-games list to the intent
 * that hands the APK to the installer. Tests set up state through GameHost: a partial APK on
 * external storage, downloads already in ResConstant's shared list and task map, installed
 * packages, a mobile connection, or a changed game list on TestServer. assertHandedToInstaller is
 * the shared end check: it pumps the looper until an ACTION_VIEW intent is started, then checks
 * the package-archive MIME type and the file URI. Tests that change the server's files restore
 * them in finally, so later tests see the normal fixtures.
 */
package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.HttpDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
	@Before
	public void setUp() {
		GameHost.init();
	}

	/** Waits for the install screen the app opens and checks it is given the downloaded APK. */
	static void assertHandedToInstaller(File apk) throws Exception {
		// A one-element array lets the lambda keep the intent it last got, because a local
		// variable captured by a lambda must be effectively final.
		Intent[] started = new Intent[1];
		// Keeps asking for started intents until one has ACTION_VIEW, so an intent for some other
		// screen that comes first does not end the wait.
		assertTrue(GameHost.await(10000, () -> (started[0] = GameHost.started()) != null
				&& Intent.ACTION_VIEW.equals(started[0].getAction())));
		Intent install = started[0];
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void downloadResumesTheApkWithProgressAndHandsItToTheInstaller() throws Exception {
		String url = GameHost.BASE + "/files/apk/game2.apk";
		File apk = GameHost.gameFile("刀塔传奇");
		apk.getParentFile().mkdirs();
		// Leaves the first 100 bytes of the served APK as a partial file before the download
		// starts. The later byte comparison checks that the finished file matches the server's
		// copy in full.
		Files.write(apk.toPath(), Arrays.copyOf(TestServer.bytes("files/apk/game2.apk"), 100));
		GameInfoActivity info = GameDetailTest.openDetail("2", "刀塔传奇");

		info.findViewById(R.id.bt_load1).performClick();
		assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
		// listgameUrl is the static list of queued download URLs. The end of the test checks that
		// it is empty again once the download completes.
		assertTrue(ResConstant.listgameUrl.contains(url));
		assertEquals(View.VISIBLE, info.findViewById(R.id.tv_progress).getVisibility());

		assertHandedToInstaller(apk);
		assertArrayEquals(TestServer.bytes("files/apk/game2.apk"), Files.readAllBytes(apk.toPath()));
		// The task stored in gmapTask under this URL keeps its last progress text, so 100% shows
		// that the final update reached it.
		assertEquals("100%", ResConstant.gmapTask.get(url).getNumString());
		assertTrue(GameHost.await(2000, () -> "下载完一个游戏".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ResConstant.listgameUrl.isEmpty());
		assertTrue(ResConstant.ghasDownListUrl.contains(apk.getPath()));
	}

	@Test
	public void gameTabOpensAFinishedDownloadInsteadOfQueueingItAgain() throws Exception {
		View tab = GameTabTest.openGameTab();
		View row = ((GridView) tab.findViewById(R.id.gv_gamelist)).getChildAt(0);
		row.findViewById(R.id.bt_load1).performClick();
		File apk = GameHost.gameFile("英雄联盟助手");
		assertHandedToInstaller(apk);

		// A second click after the file exists must show the already-downloaded toast and open the
		// installer again with the same file. It must not queue the URL again, so listgameUrl
		// stays empty.
		row.findViewById(R.id.bt_load1).performClick();
		assertEquals("游戏已下载完成", ShadowToast.getTextOfLatestToast());
		assertHandedToInstaller(apk);
		assertTrue(ResConstant.listgameUrl.isEmpty());
	}

	@Test
	public void installedGameLaunches() throws Exception {
		GameHost.install("com.stub.game.dota");
		GameInfoActivity info = GameDetailTest.openDetail("2", "刀塔传奇");
		assertEquals(View.GONE, info.findViewById(R.id.bt_load1).getVisibility());
		info.findViewById(R.id.bt_load2).performClick();
		Intent launch = GameHost.started();
		assertEquals("com.stub.game.dota", launch.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
	}

	@Test
	public void onMobileDataWithDownloadsOffTheButtonStaysInstall() throws Exception {
		// Makes a connected mobile network the active one. On each of the three screens a download
		// click must then show a toast and leave the button with its install background, still
		// clickable, with progress hidden and nothing queued.
		GameHost.mobileData();
		GameInfoActivity info = GameDetailTest.openDetail("2", "刀塔传奇");
		View bt = info.findViewById(R.id.bt_load1);
		bt.performClick();
		assertEquals("手机网络下载视频设置为关off状态", ShadowToast.getTextOfLatestToast());
		// shadowOf on the background drawable reports the resource it was created from. This shows
		// the button was not switched to another look by the refused click.
		assertEquals(R.drawable.gameinfo_install, shadowOf(bt.getBackground()).getCreatedFromResId());
		assertTrue(bt.isClickable());
		assertEquals(View.GONE, info.findViewById(R.id.tv_progress).getVisibility());

		AllGameActivity all = Robolectric.buildActivity(AllGameActivity.class).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lv_hotgame);
		assertTrue(GameHost.await(8000, () -> list.getChildCount() == 3));
		bt = list.getChildAt(1).findViewById(R.id.bt_load1);
		bt.performClick();
		assertEquals("手机网络3G下载设置为关off状态", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.allgame_install, shadowOf(bt.getBackground()).getCreatedFromResId());
		assertTrue(bt.isClickable());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_progress).getVisibility());

		View row = ((GridView) GameTabTest.openGameTab().findViewById(R.id.gv_gamelist)).getChildAt(1);
		row.findViewById(R.id.bt_load1).performClick();
		assertEquals(R.drawable.game_load1, shadowOf(row.findViewById(R.id.bt_load1).getBackground()).getCreatedFromResId());
		assertTrue(row.findViewById(R.id.bt_load1).isClickable());
		assertEquals(View.GONE, row.findViewById(R.id.tv_progress).getVisibility());
		assertTrue(ResConstant.listgameUrl.isEmpty());
	}

	@Test
	public void aDownloadAheadOfAnotherShowsItsProgressOnItsDetailAfterATouchToo() throws Exception {
		// Two downloads are queued, this one first; its detail screen must show its own progress
		// at 10%.
		DownLoadGameBean dota = GameHost.downloading(GameHost.BASE + "/files/apk/game2.apk", "刀塔传奇");
		GameHost.downloading(GameHost.BASE + "/files/apk/game3.apk", "星际指挥官");
		GameInfoActivity info = GameDetailTest.openDetail("2", "刀塔传奇");
		TextView progress = (TextView) info.findViewById(R.id.tv_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("10%", String.valueOf(progress.getHint()));
		info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Lets 1.5 seconds pass after the touch before changing progress, so the check covers
		// updates made well after the touch, not only the next one.
		GameHost.await(1500, () -> false);
		dota.setNumString("20%");
		assertTrue(GameHost.await(3000, () -> "20%".equals(String.valueOf(progress.getHint()))));
	}

	@Test
	public void aDownloadedGameFoundInstalledMarksOnlyItsOwnRow() throws Exception {
		SQLiteDatabase db = new DBHelper(GameHost.app()).getWritableDatabase();
		// Seeds a downloaded row for the first game with state 0, while only the second game's
		// package gets installed. After the new download, only the installed game's row may have
		// state 1.
		db.execSQL("INSERT INTO gamedownloaded(tag, name, fileurl, state, packagename)values('1', '英雄联盟助手', '', 0, 'com.stub.game.lol')");
		GameHost.install("com.stub.game.dota");
		String url = GameHost.BASE + "/files/apk/game2.apk";
		DownLoadGameBean bean = new DownLoadGameBean(GameHost.app(), GameHost.app(), url, "刀塔传奇", "2",
				new HttpDownloader(GameHost.app()), false);
		bean.setDownLoad(true);
		// Starts the download straight on the bean, with a handler on the main looper, without
		// opening any screen.
		bean.downGame(url, new Handler(Looper.getMainLooper()), null, null);
		assertHandedToInstaller(GameHost.gameFile("刀塔传奇"));
		// group_concat gives null when no row matches. The wait therefore ends once some row is
		// marked, and the exact value then shows that only the installed game's package was
		// marked.
		String installed = "select group_concat(packagename) from gamedownloaded where state = '1'";
		assertTrue(GameHost.await(5000, () -> DatabaseUtils.stringForQuery(db, installed, null) != null));
		assertEquals("com.stub.game.dota", DatabaseUtils.stringForQuery(db, installed, null));
	}

	@Test
	public void aGameFileTheServerLacksIsReportedAsFailed() throws Exception {
		// Points the second game's APK URL at a file the server does not have. The download must
		// end with the failure toast and add nothing to the downloaded list.
		TestServer.serve("games.json", TestServer.read("games.json").replace("game2.apk", "gone.apk"));
		try {
			GameDetailTest.openDetail("2", "刀塔传奇").findViewById(R.id.bt_load1).performClick();
			assertTrue(GameHost.await(10000, () -> "游戏下载失败".equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(ResConstant.ghasDownListUrl.isEmpty());
		} finally {
			TestServer.restore();
		}
	}
}
