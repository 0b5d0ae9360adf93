/*
 * Drives video downloads started from the video screen and from MyVideoActivity's download list.
 * mp4 files and m3u8 playlists are fetched from TestServer into the folder under
 * CommonUtil.getRootFilePath(), then listed, played, paused, resumed or deleted. Tests watch the
 * static ResConstant collections: listUrl for URLs still downloading, hasDownListUrl for finished
 * paths, and mapTask or mp4Task for tasks keyed by URL. They also inspect live threads by stack
 * trace to check that progress polls and download threads end. halfDone and the nodownload table
 * seed downloads as a restart would leave them, and the deleted field hands a seeded task to
 * tearDown.
 */
package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.MyVideoActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.SplashActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.M3UParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Set by tests that seed a task and then delete it; otherwise it stays null, and JUnit builds
	 * a fresh instance per test, so it never carries over.
	 */
	private DownLoadMP4Bean deleted;

	@Before
	public void setUp() {
		Device.init();
	}

	@After
	public void tearDown() throws IOException {
		// A row's progress poll runs until its task is done or the row is deleted or left; mark the deleted task done too.
		if (deleted != null) {
			deleted.setDownLoad(true);
		}
		TestServer.restore();
	}

	private static void confirm() {
		// Presses the positive button of the latest alert dialog, which is the delete confirmation
		// in these tests.
		Device.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void mp4FromVideoScreenIsListedPlayedAndDeletedInMyVideos() throws Exception {
		VideoViewActivity v = Robolectric.buildActivity(VideoViewActivity.class, VideoScreenTest.video1()).setup().get();
		v.findViewById(R.id.titledownload).performClick();
		// The first click queues the download; the same button after completion gives "视频已缓存完成"
		// instead.
		assertEquals("已加入缓存列表", ShadowToast.getTextOfLatestToast());
		File file = new File(CommonUtil.getRootFilePath() + "test/英雄联盟 总决赛精彩回顾.mp4");
		// Finished files are recorded by path in hasDownListUrl; the saved bytes must equal
		// clip2.mp4 in full.
		Device.waitFor("the download", 30000, () -> ResConstant.hasDownListUrl.contains(file.getPath()));
		assertArrayEquals(TestServer.bytes("files/video/clip2.mp4"), Files.readAllBytes(file.toPath()));
		v.findViewById(R.id.titledownload).performClick();
		assertEquals("视频已缓存完成", ShadowToast.getTextOfLatestToast());

		MyVideoActivity my = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
		ListView saved = (ListView) my.findViewById(R.id.list_saved);
		// Exactly one saved video is listed, the file just downloaded.
		assertEquals(1, saved.getAdapter().getCount());
		View row = saved.getAdapter().getView(0, null, saved);
		assertEquals("英雄联盟 总决赛精彩回顾.mp4", ((TextView) row.findViewById(R.id.tvSoftwareName)).getText().toString());
		saved.performItemClick(row, 0, 0);
		Intent play = Device.started();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		// The saved row plays the local file path, not the server URL.
		assertEquals(file.getPath(), play.getStringExtra("url"));

		row.findViewById(R.id.bt_myvideo_delete).performClick();
		confirm();
		// Confirming the delete removes both the file and the list row.
		assertFalse(file.exists());
		assertEquals(0, saved.getAdapter().getCount());
	}

	@Test
	public void m3u8FromVideoScreenIsSavedAsAPlaylistOfTheLocalSegments() throws Exception {
		// A two-segment playlist; each segment is a short text body, enough to compare bytes.
		TestServer.serve("files/video/final.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n{base}/files/video/final0.ts\n"
				+ "#EXTINF:1.0,\n{base}/files/video/final1.ts\n#EXT-X-ENDLIST\n");
		TestServer.serve("files/video/final0.ts", "第一段");
		TestServer.serve("files/video/final1.ts", "第二段");
		String url = Device.BASE + "/files/video/final.m3u8";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
				.putExtra("id", "5").putExtra("name", "星际争霸 决赛").putExtra("url", url);
		VideoViewActivity v = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		v.findViewById(R.id.titledownload).performClick();
		assertEquals("已加入缓存列表", ShadowToast.getTextOfLatestToast());
		// The local playlist path is derived from the URL; a finished m3u8 is recorded by this
		// path, not by its URL.
		String playlist = M3UParser.getDir(M3UParser.formatPathM3U8Name(url));
		// the finished download is listed before it leaves the download list
		Device.waitFor("the segments", 30000, () -> ResConstant.hasDownListUrl.contains(playlist)
				&& !ResConstant.listUrl.contains(url));
		// a player resolves each entry against the playlist's folder
		List<String> entries = new ArrayList<>();
		// Lines starting with '#' are tags; the rest are segment entries, and two are expected
		// here.
		for (String line : Files.readAllLines(Paths.get(playlist))) {
			if (!line.startsWith("#")) {
				entries.add(line);
			}
		}
		assertEquals(2, entries.size());
		// Entry i, resolved next to the playlist file, must hold segment i's served bytes.
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(TestServer.bytes("files/video/final" + i + ".ts"),
					Files.readAllBytes(Paths.get(playlist).resolveSibling(entries.get(i))));
		}
	}

	@Test
	public void onMobileDataARelatedVideoPlaysAndIsTheOneSaved() throws Exception {
		FunctionActivity settings = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		// Two settings check boxes are toggled before the network is switched to a connected
		// mobile one.
		settings.findViewById(R.id.cb_download).performClick();
		settings.findViewById(R.id.cb_play).performClick();
		shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
						true, NetworkInfo.State.CONNECTED));
		VideoScreenTest.ownVideos();
		VideoViewActivity v = Robolectric.buildActivity(VideoViewActivity.class,
				VideoScreenTest.video("91", "星际争霸 第1局", "clip1.mp4")).setup().get();
		ListView related = VideoScreenTest.related(v);
		Device.waitFor("the related videos", 30000, () -> VideoScreenTest.shown(related).size() == 2);
		// Tapping the first related video switches the screen to it before the download is asked
		// for.
		related.performItemClick(related.getChildAt(0), 0, 0);
		v.findViewById(R.id.titledownload).performClick();
		assertEquals("已加入缓存列表", ShadowToast.getTextOfLatestToast());
		// The saved file bears the related video's name and clip2.mp4's bytes, not those of the
		// clip1 video opened first.
		File file = new File(CommonUtil.getRootFilePath() + "test/星际争霸 第2局.mp4");
		Device.waitFor("the download", 30000, () -> ResConstant.hasDownListUrl.contains(file.getPath()));
		assertArrayEquals(TestServer.bytes("files/video/clip2.mp4"), Files.readAllBytes(file.toPath()));
	}

	/** Two downloads left half done, as the splash rebuilds them after a restart. */
	private DownLoadMP4Bean halfDone(String clip, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = Device.BASE + "/files/video/" + clip;
		String target = CommonUtil.getRootFilePath() + "test/" + name + ".mp4";
		new File(target).getParentFile().mkdirs();
		// Only the first 50 bytes are written, so a resumed download has the rest to fetch.
		Files.write(new File(target).toPath(), Arrays.copyOf(TestServer.bytes("files/video/" + clip), 50));
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		// The nodownload row stores the target path as name, plus the URL.
		db.execSQL("INSERT INTO nodownload(name, fileurl)values(?,?)", new Object[] { target, url });
		DownLoadMP4Bean bean = new DownLoadMP4Bean(app, app, url, target, "");
		// The URL goes into listUrl and its bean into mp4Task, as for a running download.
		ResConstant.listUrl.add(url);
		ResConstant.mp4Task.put(url, bean);
		return bean;
	}

	/** The download rows' progress polls that run now and did not before. */
	private static Set<Thread> polls(Set<Thread> before) {
		// getAllStackTraces covers only live threads, so a poll that has ended drops out; threads
		// alive before the test, and any not running DownloadItemView code, are removed.
		Set<Thread> polls = new HashSet<>(Thread.getAllStackTraces().keySet());
		polls.removeIf(t -> before.contains(t) || !Arrays.toString(t.getStackTrace()).contains("widget.DownloadItemView"));
		return polls;
	}

	@Test
	public void aRowLeftOrDeletedStopsPollingItsDownload() throws Exception {
		// Snapshot of the threads already alive, so leftovers from earlier tests are not counted.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		deleted = halfDone("clip3.mp4", "二");
		ActivityController<MyVideoActivity> c = Robolectric.buildActivity(MyVideoActivity.class).setup();
		Set<Thread> left = polls(before);
		// One half-done download gives one row and one poll.
		assertEquals(1, left.size());
		// back on the screen, its rows are built anew
		c.pause().stop().restart().start().resume();
		// The poll of the row built before leaving must end within 5 s.
		Device.waitFor("the left row's poll to end", 5000, () -> left.stream().noneMatch(Thread::isAlive));
		// The rebuilt row starts its own poll; the count is 1 because the old poll has ended.
		Device.waitFor("the new row's poll", 5000, () -> polls(before).size() == 1);
		((LinearLayout) c.get().findViewById(R.id.llDownloadLyout)).getChildAt(0).findViewById(R.id.bt_myvideo_delete).performClick();
		confirm();
		// After the delete, no poll from this test remains.
		Device.waitFor("the deleted row's poll to end", 5000, () -> polls(before).isEmpty());
	}

	@Test
	public void runningDownloadsShowPauseResumeAndDelete() throws Exception {
		DownLoadMP4Bean first = halfDone("clip1.mp4", "一");
		deleted = halfDone("clip3.mp4", "二");
		MyVideoActivity my = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
		LinearLayout running = (LinearLayout) my.findViewById(R.id.llDownloadLyout);
		// Two seeded downloads give two running rows, the first named after the first seed.
		assertEquals(2, running.getChildCount());
		View row = running.getChildAt(0);
		assertTrue(((TextView) row.findViewById(R.id.tvSoftwareName)).getText().toString().endsWith("一.mp4"));

		// delete the second
		running.getChildAt(1).findViewById(R.id.bt_myvideo_delete).performClick();
		confirm();
		assertFalse(new File(deleted.getTarget()).exists());
		// Deleting removes the partial file and drops the URL from listUrl.
		assertFalse(ResConstant.listUrl.contains(Device.BASE + "/files/video/clip3.mp4"));

		// pause, then resume: the rest of the file comes, and the video moves to the finished list
		row.findViewById(R.id.btnplay).performClick();
		// After btnplay is tapped, btnpause is visible, and tapping it resumes the download.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnpause).getVisibility());
		row.findViewById(R.id.btnpause).performClick();
		// The row is hidden once the download finishes; the file then holds all of clip1.mp4, and
		// the finished list has one entry.
		Device.waitFor("the resumed download", 30000, () -> row.getVisibility() == View.GONE);
		assertArrayEquals(TestServer.bytes("files/video/clip1.mp4"), Files.readAllBytes(new File(first.getTarget()).toPath()));
		ListView saved = (ListView) my.findViewById(R.id.list_saved);
		assertEquals(1, saved.getAdapter().getCount());
	}

	/** The playlist url of a served one-segment m3u8 (its segment served too if given). */
	private static String m3u8(String name, String segment) throws IOException {
		TestServer.serve("files/video/" + name + ".m3u8", "#EXTM3U\n#EXTINF:1.0,\n{base}/files/video/" + name + "0.ts\n#EXT-X-ENDLIST\n");
		// A null segment leaves the .ts entry unserved, which the missing-segment test relies on.
		if (segment != null) {
			TestServer.serve("files/video/" + name + "0.ts", segment);
		}
		return Device.BASE + "/files/video/" + name + ".m3u8";
	}

	@Test
	public void anUnfinishedM3u8WhosePlaylistIsSavedComesBackAfterARestartAndFinishes() throws Exception {
		String url = m3u8("again", "一段");
		File playlist = new File(M3UParser.getDir(M3UParser.formatPathM3U8Name(url)));
		// Writes a header-only playlist at the download's local playlist path, and below it a
		// nodownload row for the URL.
		playlist.getParentFile().mkdirs();
		Files.write(playlist.toPath(), "#EXTM3U\n".getBytes());
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO nodownload(name, fileurl)values(?,?)", new Object[] { "重播", url });
		Device.firstRunDone();
		// The splash is created so it can rebuild the download recorded in nodownload.
		Robolectric.buildActivity(SplashActivity.class).create();
		MyVideoActivity my = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
		LinearLayout running = (LinearLayout) my.findViewById(R.id.llDownloadLyout);
		// The rebuilt download shows as one running row within 3 s.
		Device.waitFor("the unfinished download", 3000, () -> running.getChildCount() == 1);
		Device.pass(200);
		// btnpause, which resumed the paused mp4 above, starts this download; it then finishes
		// under the playlist's path.
		running.getChildAt(0).findViewById(R.id.btnpause).performClick();
		Device.waitFor("the download", 30000, () -> ResConstant.hasDownListUrl.contains(playlist.getPath()));
	}

	@Test
	public void aPausedM3u8WaitsIdleAndOnceDeletedEndsItsThread() throws Exception {
		String url = m3u8("halt", "一段");
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO nodownload(name, fileurl)values(?,?)", new Object[] { "暂停", url });
		Device.firstRunDone();
		Robolectric.buildActivity(SplashActivity.class).create();
		// Taken after the splash, so only download threads started from MyVideoActivity onward are
		// counted.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// States of the new threads whose stacks mention DownLoadBigBean.
		Supplier<List<Thread.State>> downloads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& Arrays.toString(t.getStackTrace()).contains(DownLoadBigBean.class.getName())).map(Thread::getState).collect(Collectors.toList());
		MyVideoActivity my = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
		LinearLayout running = (LinearLayout) my.findViewById(R.id.llDownloadLyout);
		Device.waitFor("the unfinished download", 3000, () -> running.getChildCount() == 1);
		View row = running.getChildAt(0);
		// btnpause starts the download and btnplay pauses it again, as in the mp4 test.
		row.findViewById(R.id.btnpause).performClick();
		row.findViewById(R.id.btnplay).performClick();
		// paused, its thread sleeps rather than spins
		Device.waitFor("the paused download to wait", 5000, () -> downloads.get().equals(List.of(Thread.State.TIMED_WAITING)));
		row.findViewById(R.id.bt_myvideo_delete).performClick();
		confirm();
		// Deleting must end that thread.
		Device.waitFor("the deleted download's thread to end", 5000, () -> downloads.get().isEmpty());
	}

	@Test
	public void m3u8WithAMissingSegmentEndsItsDownloadThread() throws Exception {
		// No segment is served, so fetching the only .ts entry fails.
		String url = m3u8("gap", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
				.putExtra("id", "6").putExtra("name", "缺段").putExtra("url", url);
		Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get().findViewById(R.id.titledownload).performClick();
		// The task's list holds the playlist's one entry, and no live thread runs DownLoadBigBean
		// code; this check covers all threads, not only new ones.
		Device.waitFor("the download thread to end", 30000, () -> ResConstant.mapTask.get(url).getDownList().size() == 1
				&& !Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains(DownLoadBigBean.class.getName())));
		// The URL stays in listUrl, since the download never finished.
		assertTrue(ResConstant.listUrl.contains(url));
	}
}
