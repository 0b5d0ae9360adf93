/*
 * Robolectric tests of signing up, logging in and logging out on the guess tab of MainActivity,
 * and of a saved login that is restored or has expired. They also cover a login left unfinished
 * when the screen closes, and the checks on account and password input. Each test drives the
 * LoginAlertDialog through the dialog helper and reads the outcome from toasts, from which views
 * are visible, and from the "token" entry in the "config" preferences. Because the class extends
 * G.Matches, the matches and guesses are served before each test, and G's @After ends the screen
 * and puts the data files back.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.widget.LoginAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends G.Matches {
	/**
	 * Set by each test that opens the main screen; theDialogGoesBackFromRegisterToLogin never sets
	 * it, so the helpers below must not be used there.
	 */
	private MainActivity main;

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * An empty result means no token is saved, which these tests treat as logged out.
	 */
	private String token() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("token", "");
	}

	/** Opens the login dialog (and from it the register dialog), types and presses the button. */
	private void dialog(boolean register, String account, String password, String confirm) {
		// On the register path the login dialog is opened first, and bt_regist in it switches to
		// the register form.
		main.findViewById(R.id.bt_login).performClick();
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		if (register) {
			d.findViewById(R.id.bt_regist).performClick();
			// The decor view is looked up again because after bt_regist the form is read from
			// whichever dialog is latest at that point.
			d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((EditText) d.findViewById(R.id.et_confirm)).setText(confirm);
		}
		((EditText) d.findViewById(R.id.et_user)).setText(account);
		((EditText) d.findViewById(R.id.et_password)).setText(password);
		// The same bt_regist id both switches to the register form and submits it, while bt_load
		// submits a login; et_confirm is only filled on the register path.
		d.findViewById(register ? R.id.bt_regist : R.id.bt_load).performClick();
	}

	@Test
	public void registerLogOutAndLogInShowTheUserPanel() throws Exception {
		main = G.main("guess");
		// The account name is built from the clock so that reruns do not reuse an existing name; a
		// clock ending in 12345 gives "新人12345".
		String account = "新人" + (System.currentTimeMillis() % 100000);
		dialog(true, account, "password1", "password1");
		assertTrue(G.until(10000, () -> G.shown(main.findViewById(R.id.user))));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertFalse(G.shown(main.findViewById(R.id.rl_login)));
		assertEquals(account, text(R.id.tv_username));
		// A new account has no guesses, while both seed accounts have guesses in the served data,
		// so it ranks third.
		assertEquals("0 胜 0负", text(R.id.tv_record));
		assertEquals("第 3 名", text(R.id.tv_rank));
		// The dialog must close once registration succeeds.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		main.findViewById(R.id.bt_loginout).performClick();
		assertEquals("", token());
		assertTrue(G.shown(main.findViewById(R.id.rl_login)) && !G.shown(main.findViewById(R.id.user)));
		// back on the screen after the guess data changed, the user is still logged out
		TestServer.serve("guesses.json", TestServer.read("guesses.json").replace("}]", "},{\"account\":\"gamer01\",\"id\":\"103\",\"id_result\":\"1\"}]"));
		// Pausing and resuming the screen makes the tab load again with the changed data.
		G.screen.pause().resume();
		// Waits until no thread's stack mentions GuessFragment, so its load has ended; then
		// G.pass(0) lets the posted result run before the panel is checked.
		G.until(10000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("GuessFragment")));
		G.pass(0);
		assertFalse(G.shown(main.findViewById(R.id.user)));

		// Logs in with the account and password just registered; login sends no confirm field, so
		// it is left empty.
		dialog(false, account, "password1", "");
		assertTrue(G.until(10000, () -> G.shown(main.findViewById(R.id.user))));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertFalse(token().isEmpty());
		// the typed passwords are not kept on the device
		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
		// Neither the password nor its confirmation may be stored under those keys in "config".
		assertFalse(config.contains("password") || config.contains("confirm"));
	}

	@Test
	public void theDialogGoesBackFromRegisterToLogin() throws Exception {
		// The overridden click handlers are empty, so pressing buttons does nothing, and the
		// dialog sits on a plain Activity with no main screen behind it.
		LoginAlertDialog login = new LoginAlertDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
			public void onClickLogin(Dialog dialog) {
			}

			public void onClickRegist(Dialog dialog) {
			}
		};
		// Calling regist() and then login() before show() must leave the login form: bt_load is
		// shown and et_confirm is hidden.
		login.regist();
		login.login();
		login.show();
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(d.findViewById(R.id.bt_load).isShown());
		assertFalse(d.findViewById(R.id.et_confirm).isShown());
	}

	@Test
	public void aSavedLoginIsRestoredWithTheUsersRecord() throws Exception {
		// The saved login is 29 days old, inside the 30-day limit that the next test crosses.
		G.loggedIn(29);
		main = G.main("guess");
		assertTrue(G.until(10000, () -> G.shown(main.findViewById(R.id.user))));
		assertEquals("电竞达人", text(R.id.tv_username));
		// The seed account guessed team 1 in match 101, which team 1 won, and team 1 in match 102,
		// which team 2 won; its guess on 104 is still open, so the record is 1 win and 1 loss.
		assertEquals("1 胜 1负", text(R.id.tv_record));
		// gamer01 got both finished matches right, so the seed account comes second.
		assertEquals("第 2 名", text(R.id.tv_rank));
	}

	@Test
	public void aSavedLoginExpiresAfterThirtyDays() throws Exception {
		// At 31 days the saved login is past the limit, so the token must be cleared and the login
		// area shown.
		G.loggedIn(31);
		main = G.main("guess");
		assertTrue(G.until(10000, () -> "登录过期，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", token());
		assertTrue(G.shown(main.findViewById(R.id.rl_login)) && !G.shown(main.findViewById(R.id.user)));
	}

	@Test
	public void leavingWhileALoginIsUnderwayEndsQuietly() throws Exception {
		main = G.main("guess");
		dialog(false, "玩家abcd", "password1", "");
		// The screen is destroyed while the login request is still under way, and G.screen is set
		// to null so that G's end() skips it in teardown.
		G.screen.pause().stop().destroy();
		G.screen = null;
		G.pass(3000);
		// After the wait, nothing from the abandoned login has been saved and no error has reached
		// the test.
		assertEquals("", token());
	}

	@Test
	public void accountRulesAndPasswordConfirmation() throws Exception {
		main = G.main("guess");
		// Each case holds an account, a password and the toast expected for it; c[0] is passed as
		// the assertion message so that a failure names its case.
		String[][] cases = { { "", "password1", "账号不能为空" }, { "ab#cd", "password1", "账号格式不正确" },
				{ "abc", "password1", "账号长度必须大于4位" }, { "1abcd", "password1", "账号必须以中文或字母开头" },
				{ "abcd_", "password1", "账号必须以中文字母或数字结尾" }, { "玩家abcd", "pass", "密码长度必须大于8位" } };
		for (String[] c : cases) {
			dialog(false, c[0], c[1], "");
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
		}
		// Registration with a confirmation that does not match the password must be refused with a
		// toast.
		dialog(true, "玩家abcd", "password1", "password2");
		assertEquals("确认密码必须一致", ShadowToast.getTextOfLatestToast());
		// After 500 ms no token has been saved and the login area is still shown.
		G.pass(500);
		assertEquals("", token());
		assertTrue(G.shown(main.findViewById(R.id.rl_login)));
	}
}
