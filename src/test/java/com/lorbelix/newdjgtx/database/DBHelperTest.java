/*
 * Checks, under Robolectric, the SQLite database the app's helper creates and that the cache
 * utility closes its cursor after each lookup. The first test lists the user tables from
 * sqlite_master, leaving out SQLite's own tables and android_metadata. It then checks the file
 * name, schema version 3 and the seeded rows. The second test stores one text item and one bitmap,
 * then reads the utility's cursor field after every query to see that the query closed it,
 * including when a lookup of a missing key throws.
 */
package com.lorbelix.newdjgtx.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void createsGongDbWithItsTablesAndSeeds() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		List<String> tables = new ArrayList<String>();
		// Ordering by name lets the collected list be compared with one fixed string. The filters
		// drop SQLite-internal tables and android_metadata, which Android adds on its own.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name not like 'sqlite%' and name <> 'android_metadata' order by name", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		assertEquals("[appInstalled, bitmap, cache, download_info, fileDownloading, gamedownloaded, hasdownload, nodownload, setting, version, versionUpdate]", tables.toString());
		// Keeps only the part after the last slash, so the file name is compared whatever
		// directory Robolectric stores the database in.
		assertEquals("gong.db", db.getPath().substring(db.getPath().lastIndexOf('/') + 1));
		assertEquals(3, db.getVersion());
		c = db.rawQuery("select setstate, setvalue from setting order by setstate", null);
		StringBuilder seeds = new StringBuilder();
		while (c.moveToNext()) {
			seeds.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
		}
		c.close();
		// Each row is appended as key=value followed by a space, in setstate order, so the
		// expected string ends with a space.
		assertEquals("Download=false SaveSent=false Sent=false ", seeds.toString());
		c = db.rawQuery("select num from versionUpdate", null);
		c.moveToFirst();
		assertEquals("1.0", c.getString(0));
		c.close();
	}

	@Test
	public void cacheLookupsCloseTheirCursors() {
		CacheDBUtil cache = new CacheDBUtil(RuntimeEnvironment.getApplication());
		cache.addItem("u", "{}");
		cache.addBitmap("b", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertEquals(1, cache.SelectItemNum("u"));
		// cursor is a field on CacheDBUtil that holds the cursor of its last query; reading it
		// right after each call is how the test sees whether that call closed it.
		assertTrue(cache.cursor.isClosed());
		assertEquals("{}", cache.SelectItemContent("u"));
		assertTrue(cache.cursor.isClosed());
		assertEquals(1, cache.SelectBitmap("b"));
		assertTrue(cache.cursor.isClosed());
		assertTrue(cache.getBitmap("b").length > 0);
		assertTrue(cache.cursor.isClosed());
		assertFalse(cache.SelectGameDownload("com.stub.game.lol"));
		assertTrue(cache.cursor.isClosed());
		// The catch checks the cursor only if the lookup of a key with no row throws; if nothing
		// is thrown, the test passes without that check.
		try {
			cache.SelectItemContent("none");
		} catch (RuntimeException noRow) {
			assertTrue(cache.cursor.isClosed());
		}
	}
}
