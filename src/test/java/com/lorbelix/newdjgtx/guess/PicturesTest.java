/*
 * Drives the picture tab end to end under Robolectric. Host groups from the served emcee.json are
 * laid out two hosts per row, and a host image opens PictureListActivity's gallery. A gallery item
 * opens PictureDetailActivity's pager, and its download button writes the picture through the
 * Media content provider registered as "media". Media keeps inserted rows in memory and points
 * each one at a cache file, so the test can then check the saved row, its bytes and the
 * media-scanner broadcast. A second test opens FocusListActivity with nothing to show and checks
 * that its loading view goes away.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.FocusListActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.PictureDetailActivity;
import com.lorbelix.newdjgtx.activity.PictureListActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.widget.Gallery3DWidght;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest extends G {

	/** The device's media store: image rows with a description and a file. */
	public static class Media extends ContentProvider {
		/**
		 * Inserted rows in insert order; a row's index is also the id appended to its item URI,
		 * which query compares against.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			ContentValues row = new ContentValues(v);
			// File names follow the row count before the add, so the first image is img0.jpg and
			// the second img1.jpg, matching ids 0 and 1.
			File f = new File(getContext().getCacheDir(), "img" + rows.size() + ".jpg");
			row.put("_data", f.getPath());
			rows.add(row);
			// rows.size() - 1 is the index just added: 0 for the first insert.
			Uri item = ContentUris.withAppendedId(uri, rows.size() - 1);
			// the image goes straight to the row's file (this JVM can't close a ParcelFileDescriptor's stream)
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
				// FileOutputStream's constructor declares a checked exception that the supplier
				// cannot throw, so it is rethrown unchecked.
				try {
					return new FileOutputStream(f);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			return item;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the _data column is returned, whatever projection is asked for.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			for (int i = 0; i < rows.size(); i++) {
				ContentValues row = rows.get(i);
				// With selection args, rows match when their description equals the first arg;
				// without args, only the row whose index equals the URI's id matches, so
				// .../media/0 yields the path of img0.jpg.
				if (args != null ? args[0].equals(row.getAsString("description")) : ContentUris.parseId(uri) == i) {
					c.addRow(new Object[] { row.getAsString("_data") });
				}
			}
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			// Updates change nothing but report one row affected.
			return 1;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			// Nothing is ever deleted; zero rows are reported.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/**
	 * Text of the TextView with the given id inside a list row; the cast fails if the id names
	 * another kind of view.
	 */
	private static String name(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void hostGroupsOpenAGalleryAndAFullScreenPictureThatIsSaved() throws Exception {
		TestServer.serve("emcee.json", "{\"groups\":[{\"title\":\"人气主播\",\"emcee\":[{\"id\":\"11\",\"name\":\"小苍\",\"image\":\"{base}/files/img/orange.png\"},"
				+ "{\"id\":\"12\",\"name\":\"小智\",\"image\":\"{base}/files/img/blue.png\"},{\"id\":\"13\",\"name\":\"小米\",\"image\":\"{base}/files/img/green.png\"}]}],"
				+ "\"pictures\":{\"11\":[{\"raw\":\"{base}/files/img/orange.png\",\"small\":\"\",\"big\":\"{base}/files/img/orange.png\"},"
				+ "{\"raw\":\"\",\"small\":\"\",\"big\":\"{base}/files/img/blue.png\"},{\"raw\":\"\",\"small\":\"\",\"big\":\"{base}/files/img/green.png\"}]}}");
		// Robolectric creates Media and registers it under the authority "media", so the app's
		// inserts reach this instance.
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = G.main("pic");
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.ll_piccolumn);
		// One group is expected, the single group in emcee.json.
		assertTrue(G.until(10000, () -> groups.getExpandableListAdapter().getGroupCount() == 1));
		ExpandableListAdapter a = groups.getExpandableListAdapter();
		assertEquals("人气主播", name(a.getGroupView(0, true, null, groups), R.id.tv_emceetitle));
		// Three hosts shown two per row give two child rows: the first holds the first two hosts,
		// the second holds the third alone.
		assertEquals(2, a.getChildrenCount(0));
		View row0 = a.getChildView(0, 0, false, null, groups);
		assertEquals("小苍", name(row0, R.id.tv_name1));
		assertEquals("小智", name(row0, R.id.tv_name2));
		// row0 is offered as the view to recycle, so row0's texts are read before this call.
		View row1 = a.getChildView(0, 1, true, row0, groups);
		assertEquals("小米", name(row1, R.id.tv_name1));
		// The second slot of the last row is blank and its image hidden, since the host count is
		// odd.
		assertEquals("", name(row1, R.id.tv_name2));
		assertEquals(View.INVISIBLE, row1.findViewById(R.id.imageView2).getVisibility());

		// The first host's image; its id 11 is the key of the only picture list in the JSON, which
		// has three entries.
		a.getChildView(0, 0, false, null, groups).findViewById(R.id.imageView1).performClick();
		Intent i = G.started(2000);
		assertEquals(PictureListActivity.class.getName(), i.getComponent().getClassName());
		PictureListActivity list = G.launch(i);
		assertEquals("小苍", ((TextView) list.findViewById(R.id.titleText)).getText().toString());
		Gallery3DWidght gallery = (Gallery3DWidght) list.findViewById(R.id.gallery);
		// The three entries for host 11 give a gallery count of 3.
		assertTrue(G.until(10000, () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3));

		// Position 1 picks the second picture, which the detail pager must open on.
		gallery.performItemClick(null, 1, 1);
		i = G.started(2000);
		assertEquals(PictureDetailActivity.class.getName(), i.getComponent().getClassName());
		PictureDetailActivity detail = G.launch(i);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.zoomflipper_image);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The third picture is the one saved below.
		pager.setCurrentItem(2);

		detail.findViewById(R.id.titledownload).performClick();
		// The save is confirmed by the "保存成功" toast; the provider must then hold exactly one row.
		assertTrue(G.until(10000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		// API 29+ insertImage stores no description, so the app's "already saved" lookup can't match here
		assertEquals(1, media.rows.size());
		// The row's display name is "myPhoto", and its file, written through the registered output
		// stream, is not empty.
		assertEquals("myPhoto", media.rows.get(0).getAsString("_display_name"));
		assertTrue(new File(media.rows.get(0).getAsString("_data")).length() > 0);
		// the gallery is told to scan the saved file
		Intent scan = shadowOf(G.app()).getBroadcastIntents().stream()
				.filter(b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())).findFirst().get();
		// The scan intent carries the file URI of the same _data path.
		assertEquals(Uri.fromFile(new File(media.rows.get(0).getAsString("_data"))), scan.getData());
	}

	@Test
	public void aFocusListThatGetsNothingStopsLoading() throws Exception {
		// Built straight from an intent carrying an id and a name, without going through the main
		// screen.
		FocusListActivity f = Robolectric.buildActivity(FocusListActivity.class,
				new Intent().putExtra("id", "1").putExtra("name", "焦点")).setup().get();
		// The loading view ll_jiazai must stop being shown, the list cl_search must be shown, and
		// the latest toast must be "暂无最新数据".
		assertTrue(G.until(5000, () -> !G.shown(f.findViewById(R.id.ll_jiazai))));
		assertTrue(G.shown(f.findViewById(R.id.cl_search)));
		assertEquals("暂无最新数据", ShadowToast.getTextOfLatestToast());
	}
}
