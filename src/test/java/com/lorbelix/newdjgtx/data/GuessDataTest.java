/*
 * Covers accounts and guesses against the stub server. Forms and vote links are signed by MD5 over
 * fields joined with "|" and ending in ResConstant.User.KEY. One test checks that login accepts
 * only the registered password. The other registers an account and finds an open match. It votes
 * on that match, then loads the user's record and re-pulls the day's list on two threads at once.
 * It checks the vote in the record, in the preferences and in the vote count, then looks for the
 * account in the ranking.
 */
package com.lorbelix.newdjgtx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyGuessInfoBean;
import com.lorbelix.newdjgtx.bean.MyOrderBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.MD5ToText;
import com.lorbelix.newdjgtx.util.Network;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts and guesses: register and login, a guess, the user's record and the ranking. */
@RunWith(RobolectricTestRunner.class)
public class GuessDataTest {
	static {
		TestServer.start();
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Presenter p = Presenter.sharePresenter();
	/**
	 * JUnit makes a fresh instance per test method, so each test registers its own account, e.g.
	 * "tester123456".
	 */
	private final String account = "tester" + System.nanoTime() % 1000000;

	/** The register (repwd given) or login form, signed as GuessFragment signs it. */
	private JSONObject post(String url, String password, String repwd) throws Exception {
		// Time in whole seconds; the same time string goes into both the sign and the form.
		String time = String.valueOf(System.currentTimeMillis() / 1000), ip = "10.0.2.15";
		String sign = account + "|" + ResConstant.User.AID + "|" + ip + "|" + password + "|"
				+ (repwd == null ? "" : repwd + "|") + ResConstant.User.SID + "|" + time + "|" + ResConstant.User.KEY;
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("sid", ResConstant.User.SID));
		form.add(new BasicNameValuePair("aid", ResConstant.User.AID));
		// The form carries the URL-encoded account, while the sign uses it as given.
		form.add(new BasicNameValuePair("account", URLEncoder.encode(account, "UTF-8")));
		form.add(new BasicNameValuePair("password", password));
		if (repwd != null)
			form.add(new BasicNameValuePair("repwd", repwd));
		form.add(new BasicNameValuePair("time", time));
		form.add(new BasicNameValuePair("ip", ip));
		form.add(new BasicNameValuePair("sign", MD5ToText.MD5Encode(sign)));
		return Network.getResponseForPost(url, form, ctx);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		// Registering first makes the account exist for both logins below.
		assertEquals("T", post(ResConstant.RegisterURL, "secret", "secret").getString("result"));
		JSONObject refused = post(ResConstant.LoginURL, "wrong", null);
		assertEquals("F", refused.getString("result"));
		// The refusal must carry exactly this message text.
		assertEquals("密码错误", refused.getString("msg"));
		// The right password still logs in after a refused attempt.
		assertEquals("T", post(ResConstant.LoginURL, "secret", null).getString("result"));
	}

	@Test
	public void aRecordedGuessShowsInTheUserRecordAndTheRanking() throws Exception {
		JSONObject reg = post(ResConstant.RegisterURL, "secret", "secret");
		final String token = reg.getString("token"), tokenkey = reg.getString("tokenkey");
		SharedPreferences sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The register reply's token and tokenkey go into the config preferences before any guess
		// call.
		sp.edit().putString("token", token).putString("tokenkey", tokenkey).commit();
		MatchListBean open = null;
		// Walks every match date's list and keeps the last match with jc "1" that starts more than
		// 3600 s from now; a match two hours ahead qualifies, one thirty minutes ahead does not.
		for (Object d : ContentDataTest.load("match_date", null, null, JsonParser.MATCHDATE))
			for (Object m : ContentDataTest.load("match_list", ((MatchDateBean) d).getDate(), "date", JsonParser.MATCHLIST))
				if ("1".equals(((MatchListBean) m).getJc()) && DateString.getSeconds(((MatchListBean) m).getDate() + " "
						+ ((MatchListBean) m).getTime()) > System.currentTimeMillis() / 1000 + 3600)
					open = (MatchListBean) m;
		// Fails here if the stub data has no such match.
		assertNotNull(open);
		// A day's page of the guess tab, then a pull on it (NewsFragment.onLoadMore: the same cache again)
		final String date = open.getDate(), listUrl = p.setNetWorkUrl(ctx, "match_list", date, "date");
		final CacheDBUtil page = new CacheDBUtil(ctx);
		// A list URL not yet cached counts as updated; after the load at 967 it no longer does,
		// and the cache holds one row for it.
		assertTrue(p.isUpdate(ctx, page, ResConstant.updateguessinterface, listUrl));
		p.SelectAction(ctx, 1, date, "match_list");
		assertFalse(p.isUpdate(ctx, page, ResConstant.updateguessinterface, listUrl));
		assertEquals(1, page.SelectItemNum(listUrl));

		// NewsFragment.vote: team 2 wins
		String sign = MD5ToText.MD5Encode(account + "|" + ResConstant.User.AID + "|" + open.getId() + "|2|"
				+ ResConstant.User.SID + "|" + token + "|" + tokenkey + "|" + ResConstant.User.KEY);
		String vote = p.setNetWorkUrl(ctx, "jc_result", open.getId(), token, tokenkey, account, "2", sign,
				ResConstant.User.AID, ResConstant.User.SID);
		assertEquals("T", Network.getResponseForGet(vote, ctx).getString("bool"));

		// The guess tab then loads the user's record while the page is pulled again.
		ExecutorService two = Executors.newFixedThreadPool(2);
		Future<List<?>> user = two.submit(new Callable<List<?>>() {
			public List<?> call() {
				// The update check for the user's record is keyed by the token rather than a URL.
				p.isUpdate(ctx, new CacheDBUtil(ctx), ResConstant.updateguessinterface, token);
				return p.SelectAction(ctx, 1, token, "user_init");
			}
		});
		Future<List<?>> pulled = two.submit(new Callable<List<?>>() {
			public List<?> call() {
				// The list is loaded only if the check sees a change after the vote; otherwise
				// null reaches the loop at 995.
				return p.isUpdate(ctx, page, ResConstant.updateguessinterface, listUrl) ? p.SelectAction(ctx, 1, date, "match_list") : null;
			}
		});
		MyGuessInfoBean mine = ((MyGuessBean) user.get().get(0)).getJcinfo().get(0);
		// Id and chosen team are compared as one string, e.g. "5|2".
		assertEquals(open.getId() + "|2", mine.getId() + "|" + mine.getuResult());
		// The vote must also leave a true flag under the key token + match id.
		assertTrue(sp.getBoolean(token + open.getId(), false));
		int votes = -1;
		for (Object m : pulled.get())
			if (((MatchListBean) m).getId().equals(open.getId()))
				votes = Integer.parseInt(((MatchListBean) m).getRate()[2]);
		// The third rate entry must be exactly one above the value read before the vote.
		assertEquals(Integer.parseInt(open.getRate()[2]) + 1, votes);
		two.shutdown();

		boolean ranked = false;
		// The ranking must list the new account somewhere.
		for (Object o : p.SelectAction(ctx, 1, "", "jc_order"))
			ranked |= account.equals(((MyOrderBean) o).getAccount());
		assertTrue(ranked);
	}
}
