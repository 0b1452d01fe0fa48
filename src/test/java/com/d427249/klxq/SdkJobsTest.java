/*
 * Tests what MainActivity does with the SDK callbacks that the stub keeps. A login dialog's
 * account reaches the game as loginSuc, a logout result hides the floating ball and tells the
 * game, a real-name result is logged, and the back key opens an exit dialog. The SDK object is one
 * shared instance, and helpers click the newest dialog's buttons and search MainActivity's log.
 */
package com.d427249.klxq;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mchsdk.open.AuthenticationResult;
import com.mchsdk.open.MCApi;
import com.mchsdk.open.MCApiFactory;

import java.security.Permission;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

	/**
	 * One MCApi serves the whole JVM, so the callbacks fired are those registered by the latest
	 * started activity.
	 */
	private final MCApi sdk = MCApiFactory.getMCApi();

	private static void login(EgretNativeAndroid engine, String account) {
		engine.externalInterfaces.get("login").callback("");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(account);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the tasks the click left on the main looper, so their effects are seen before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void loginSendsAccountAndTokenToGame() throws Exception {
		EgretNativeAndroid engine = Game.engine(Game.start(true));
		login(engine, "player1");
		assertEquals(1, engine.sentToGame.size());
		JSONObject sent = new JSONObject(engine.sentToGame.get(0).substring("loginSuc ".length()));
		assertEquals("player1", sent.getString("account"));
		assertFalse(sent.getString("token").isEmpty());

		// An empty name makes the stub report error code -1 with no account; nothing more is sent,
		// and a failure line is logged.
		login(engine, "");
		assertEquals(1, engine.sentToGame.size());
		assertTrue(logged("登录失败"));
	}

	@Test
	public void logoutStopsFloatingBallAndTellsGame() throws Exception {
		EgretNativeAndroid engine = Game.engine(Game.start(true));
		// Result "0" counts as a failed logout: the ball stays and only a log line appears; "1"
		// stops the ball and sends logout with an empty message.
		sdk.logoutCallback.logoutResult("0");
		assertTrue(engine.sentToGame.isEmpty());
		assertTrue(sdk.floatingShown);
		assertTrue(logged("注销失败"));

		sdk.logoutCallback.logoutResult("1");
		assertEquals("[logout ]", engine.sentToGame.toString());
		assertFalse(sdk.floatingShown);
	}

	@Test
	public void realNameCheckLogsBirthdayOfAdult() {
		Game.start(true);
		// The callback reads these static fields, so they are set before it fires.
		AuthenticationResult.AgeStatus = 2;
		AuthenticationResult.UserBirthday = "2000-01-02";
		sdk.realNameCallback.authenticationResult(new AuthenticationResult());
		assertTrue(logged("2000-01-02"));
	}

	@Test
	@SuppressWarnings("removal")
	public void backOpensExitDialogWhoseOkExits() {
		MainActivity activity = Game.start(true);
		// A key other than back opens no dialog.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Back returns false and opens the exit dialog; Cancel only closes the dialog and leaves
		// the activity running.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SecurityManager before = System.getSecurityManager();
		// checkExit turns System.exit into a catchable exception carrying its status, so the test
		// JVM keeps running; the empty permission checks refuse nothing else.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
			public void checkPermission(Permission perm) {
			}
			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			click(AlertDialog.BUTTON_POSITIVE);
			fail("no exit");
		} catch (SecurityException e) {
			// Status 0 shows a normal exit was requested, after finish and stopFloating had run.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(activity.isFinishing());
		assertFalse(sdk.floatingShown);
	}
}
