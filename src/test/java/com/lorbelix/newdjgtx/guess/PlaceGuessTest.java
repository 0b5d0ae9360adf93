/*
 * Places a guess on the second of today's matches in the guess tab, once as a full round trip and
 * once with the screen torn down while the guess is in flight. The first test checks the dialog's
 * labels, the success toast, the row's participated marker and the last record in guesses.json.
 * The second only needs the teardown to finish without an exception.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceGuessTest extends G.Matches {

	/** The guess tab of a signed-in user, once today's page lists C1 as its second match. */
	private static ListView todaysMatches() throws Exception {
		G.loggedIn(1);
		MainActivity main = G.main("guess");
		ViewPager vp = (ViewPager) main.findViewById(R.id.vp_list);
		assertTrue(G.until(15000, () -> G.shown(main.findViewById(R.id.user)) && GuessTabTest.team1(vp, 0, 1).equals("C1")));
		return GuessTabTest.page(vp, 0);
	}

	@Test
	public void aMatchOpenForGuessingTakesTheChoiceAndIsMarked() throws Exception {
		ListView l = todaysMatches();
		// Before any guess, row 1's participated marker is hidden.
		assertEquals(View.INVISIBLE, l.getAdapter().getView(1, null, l).findViewById(R.id.participated).getVisibility());

		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The lose option of this match is labelled as a win for D1.
		assertEquals("D1胜", ((RadioButton) d.findViewById(R.id.lose)).getText().toString());
		((RadioButton) d.findViewById(R.id.lose)).setChecked(true);
		d.findViewById(R.id.bt_guess_select).performClick();
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), G.until(10000, () -> "竞猜成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, l.getAdapter().getView(1, null, l).findViewById(R.id.participated).getVisibility());
		JSONArray saved = new JSONArray(TestServer.read("guesses.json"));
		JSONObject last = saved.getJSONObject(saved.length() - 1);
		// Choosing lose on match 103 is stored as id_result 2, so the joined fields read "电竞达人 103
		// 2".
		assertEquals("电竞达人 103 2", last.getString("account") + " " + last.getString("id") + " " + last.getString("id_result"));
	}

	@Test
	public void leavingWhileAGuessIsSentEndsQuietly() throws Exception {
		ListView l = todaysMatches();
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((RadioButton) d.findViewById(R.id.win)).setChecked(true);
		d.findViewById(R.id.bt_guess_select).performClick();
		String saved = "";
		// The loop ends only once guesses.json holds the quoted match id, that is, once the guess
		// has reached the file.
		while (!saved.contains("\"103\"")) {
			Thread.sleep(50);
			try {
				saved = TestServer.read("guesses.json");
			} catch (java.io.IOException e) {
				// the server is writing it
			}
		}
		// The screen is paused, stopped and destroyed while the reply to the guess may still be
		// pending.
		G.screen.pause().stop().destroy();
		G.screen = null;
		G.pass(1000);
	}
}
