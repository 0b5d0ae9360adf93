/*
 * Checks that an album screen pages its videos twenty at a time, two per row, stops at the end
 * with a toast, and opens a video from a cell. bigAlbum extends the served albums.json with album
 * 103 before any test runs, and restore puts it back after them all. setUp resets shared download
 * and paging state before each test.
 */
package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/** An album of 25 videos (ids 1-24, then 1 again): two pages. */
	@BeforeClass
	public static void bigAlbum() throws Exception {
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i <= 25; i++) {
			// Yields "1","2",...,"24","1": 25 ids, the last repeating the first.
			ids.append(i > 1 ? "," : "").append('"').append(i > 24 ? 1 : i).append('"');
		}
		String json = TestServer.read("albums.json").trim();
		// Cuts at the last ']' and closes the array again with album 103 appended, so albums.json
		// must end in a JSON array.
		json = json.substring(0, json.lastIndexOf(']')) + ",{\"id\":\"103\",\"title\":\"大专辑\",\"videos\":[" + ids + "]}]";
		TestServer.serve("albums.json", json);
	}

	@AfterClass
	public static void restore() throws Exception {
		TestServer.restore();
	}

	@Before
	public void setUp() {
		Device.init();
	}

	@Test
	public void pagesOfTwentyLoadMoreAndCellsOpenTheirVideos() throws Exception {
		// as the carousel's album item sends it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra("id", "103").putExtra("type", "1").putExtra("name", "大专辑");
		AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		assertEquals("大专辑", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.cl_search).findViewById(R.id.gv_widget);
		// Twenty videos at two per row make 10 rows.
		Device.waitFor("the first page", 30000, () -> Device.rows(list) == 10);

		Device.loadMore(list);
		// The last five videos add three rows, 10 + 3 = 13, and the last row holds one video.
		Device.waitFor("the second page", 30000, () -> Device.rows(list) == 13);
		View last = list.getAdapter().getView(12, null, list);
		assertEquals(View.INVISIBLE, last.findViewById(R.id.iv_video2).getVisibility());
		Device.loadMore(list);
		Device.waitFor("the end of the album", 30000, () -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		// A third load adds nothing, and the row count stays 13.
		assertEquals(13, Device.rows(list));

		View row = list.getAdapter().getView(1, null, list);
		assertEquals("英雄联盟 排位上分技巧", ((TextView) row.findViewById(R.id.tv_title1)).getText().toString());
		row.findViewById(R.id.iv_video2).performClick();
		Intent video = Device.started();
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		// Row 1 holds the third and fourth videos, ids 3 and 4, so its second cell opens id 4.
		assertEquals("4", video.getStringExtra("id"));
		assertEquals(Device.BASE + "/files/video/clip1.mp4", video.getStringExtra("url"));
	}
}
