/*
 * Robolectric tests that drive the app's start, sign-in, registration, password and
 * account-binding screens end to end against a stub server, using helpers inherited from the base
 * class to open screens, click, type, read toasts and wait on background work. Each test either
 * starts from the launcher or opens one screen directly, then checks which screen was started
 * next, what toast appeared and what the stub server stored. The app's login user, the static
 * StockApplication.uid and token, and the server's user records are shared state that several
 * steps set and later assertions read. Private helpers wrap the recurring paths: reaching the
 * login screen, following an asynchronously started screen, opening settings, logging in and
 * faking a WeChat answer.
 */
package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.mystock.wxapi.WXEntryActivity;
import com.zalvilor.tools.SNSAuth;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Start, sign-in and account. */
public class StartAndAccountTest extends JobTestBase {

	// ------------------------------------------------------------------ 1. first start

	@Test
	public void firstStartShowsSplashGuideOnceThenLogin() {
		// The launcher intent is kept so that the second start below goes the same way as a tap on
		// the app icon.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = open(SplashActivity.class, launch);
		// After 300 ms of settled looper time nothing has been started yet, so the splash must
		// hold its screen for longer than that before moving on.
		settle(300);
		assertNull("the splash stays a second", nextStarted());
		waitFor(splash::isFinishing);
		// the guide is started last, on top of the login screen
		Intent guide = nextStarted();
		// The test expects nextStarted to hand back the guide before LoginActivity, matching the
		// comment that the guide is started last.
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The guide is opened with the very intent the splash sent, so the pager runs with
		// whatever extras the splash gave it.
		WelcomeActivity welcome = open(WelcomeActivity.class, guide);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_content);
		LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.ll_welcomePoint);
		// Four pages: three real guide pages with dots and a fourth, blank page whose selection
		// closes the guide.
		assertEquals(4, pager.getAdapter().getCount());
		// The light drawable marks the current page: on page 0 dot 0 is light; after moving to
		// page 1, dot 0 goes back to the plain drawable and dot 1 turns light.
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 0));
		pager.setCurrentItem(1);
		assertEquals(R.drawable.ic_welcome_point, dotRes(dots, 0));
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 1));
		pager.setCurrentItem(2);
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 2));
		// Page 2 is the last real page, so the guide must still be open here.
		assertFalse(welcome.isFinishing());
		pager.setCurrentItem(3);
		assertEquals(View.GONE, dots.getVisibility());
		assertTrue("the blank page closes the guide", welcome.isFinishing());

		// the second start: no guide; logged in: straight to the main screen
		Activity again = open(SplashActivity.class, launch);
		// On this start only LoginActivity follows the splash and nothing is queued after it, so
		// the guide is not shown twice.
		waitFor(again::isFinishing);
		assertStarted(LoginActivity.class);
		assertNull(nextStarted());
		startApp(1001);
		assertNull(nextStarted());
	}

	/** Starts the app from the launcher with nobody logged in, after its first start: the login screen. */
	private LoginActivity startAtLogin() {
		// Clearing PREF_FIRSTENTER_SPLASH makes the splash start only LoginActivity, which follow
		// then opens and returns.
		app.saveData2Pref("PREF_FIRSTENTER_SPLASH", false);
		Activity splash = open(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor(splash::isFinishing);
		return follow(LoginActivity.class);
	}

	/** The app started a screen of this class last (not opened here). */
	private void assertStarted(Class<?> cls) {
		Intent next = nextStarted();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
	}

	/** Opens the screen that a background task's answer starts, once it is started. */
	private <T extends Activity> T followWhenStarted(Class<T> cls) {
		// Peeking rather than taking leaves the queued intent in place for follow. This is needed
		// when the start comes from a server answer instead of straight from a click.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return follow(cls);
	}

	/** The settings screen, reached from the main screen's "me" tab. */
	private SystemSettingActivity openSettings(MainActivity main) {
		// The "me" tab has to be selected first because the settings row lives on its page.
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_setting);
		return follow(SystemSettingActivity.class);
	}

	private static int dotRes(LinearLayout dots, int i) {
		// Robolectric's shadow of the dot's drawable records the resource id it was created from,
		// so the dot can be compared with R.drawable constants instead of bitmap content.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	// ------------------------------------------------------------------ 2. phone and email login

	@Test
	public void emailLoginShowsNameAndPictureOnMeTab() {
		// the phone login (the default) ends the tests of jobs 3 and 6
		LoginActivity login = startAtLogin();
		// The switch turns the account field into email/username input and hides the
		// forgotten-password link, which is shown only in phone mode.
		click(login, R.id.ll_acountLogin);
		assertEquals("邮箱/用户名", ((EditText) login.findViewById(R.id.et_account)).getHint().toString());
		assertEquals(View.GONE, login.findViewById(R.id.tv_forgetPasswd).getVisibility());
		login(login, "lisi@stockapp.example", "abc123");
		waitFor(login::isFinishing);
		MainActivity main = follow(MainActivity.class);
		// 1002 is the stub account behind this email; a successful login fills both static fields
		// on StockApplication.
		assertEquals(1002, StockApplication.uid);
		assertNotNull(StockApplication.token);
		click(main, R.id.ll_person);
		View person = main.findViewById(R.id.rl_person);
		assertEquals("李四", ((TextView) person.findViewById(R.id.tv_userName)).getText().toString());
		ImageView pic = (ImageView) person.findViewById(R.id.iv_userPic);
		// The picture arrives in the background, so the test waits until the ImageView holds a
		// bitmap rather than checking once.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void loginMistakesSendNothingOrShowTheServersMessage() {
		// Opened directly, the screen is in its default phone mode.
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.ll_loginBtn);
		assertEquals("手机号不能为空", toast());
		type(login, R.id.et_account, "1380000");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		assertEquals("手机号格式不正确", toast());
		// No dialog exists after two refused attempts, which shows the checks ran locally and sent
		// no request.
		assertNull("no request, no progress", ShadowDialog.getLatestDialog());

		// the switch clears both fields; an empty or "null" account is refused in email mode
		click(login, R.id.ll_acountLogin);
		assertEquals("", ((EditText) login.findViewById(R.id.et_passwd)).getText().toString());
		click(login, R.id.ll_loginBtn);
		assertEquals("账号不能为空", toast());
		// The literal text "null" is refused the same way as an empty account.
		type(login, R.id.et_account, "null");
		click(login, R.id.ll_loginBtn);
		assertEquals("账号不能为空", toast());
		assertNull(ShadowDialog.getLatestDialog());
		// back to phone mode
		click(login, R.id.ll_acountLogin);
		assertEquals("手机号码", ((EditText) login.findViewById(R.id.et_account)).getHint().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.tv_forgetPasswd).getVisibility());

		// A wrong password does reach the server. After its message, the progress dialog must be
		// dismissed, the screen stays open and no login user is stored.
		login(login, "13800000001", "wrong1");
		waitFor(() -> "用户名或密码错误".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(app.getLoginUser());
	}

	// ------------------------------------------------------------------ 3. Weibo, QQ, WeChat

	@Test
	public void socialLoginsAreRefusedAndTheScreenStaysUsable() {
		LoginActivity login = startAtLogin();
		click(login, R.id.ll_wxLogin);
		// Each social button fails with its own toast in the test environment: WeChat is reported
		// as not installed, while Weibo and QQ report failure.
		assertEquals("您尚未安装微信，请先安装微信", toast());
		click(login, R.id.ll_sinaLogin);
		assertEquals("微博登录失败", toast());
		click(login, R.id.ll_qqLogin);
		assertEquals("腾讯登陆失败", toast());
		assertFalse(login.isFinishing());
		// Any progress dialog opened by the social attempts must no longer be showing.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d == null || !d.isShowing());

		// A phone login after the failures shows that the screen still works.
		login(login, "13800000003", "abc123");
		waitFor(login::isFinishing);
		assertStarted(MainActivity.class);
		assertEquals(1003, app.getLoginUser().getUid());
	}

	// ------------------------------------------------------------------ 4. register

	@Test
	public void phoneRegistrationWithSmsPasswordAndCountdown() {
		LoginActivity login = startAtLogin();
		click(login, R.id.tv_register);
		RegisterActivity reg = follow(RegisterActivity.class);
		type(reg, R.id.et_phone, "13900000009");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "密码将通过短信发送到手机.".equals(toast()));
		TextView countdown = (TextView) reg.findViewById(R.id.tv_getpasswd);
		View button = reg.findViewById(R.id.ll_getPasswdBtn);
		// The countdown starts at 60 seconds; 59 is also accepted in case a tick has already
		// passed. The button stays unclickable while counting.
		assertTrue(countdown.getText().toString().matches("(60|59)秒"));
		assertFalse(button.isClickable());
		// Advancing the main looper by 2 seconds should land the label on 58 or 57. A further 60
		// seconds ends the count and restores the label and clickability.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(countdown.getText().toString().matches("5[78]秒"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取密码", countdown.getText().toString());
		assertTrue(button.isClickable());

		// The stub server keeps the last SMS code sent to each number, so the test types the real
		// code as the password.
		type(reg, R.id.et_passwd, server.lastSmsCode("13900000009"));
		click(reg, R.id.ll_registerBtn);
		ConfirmNickActivity confirm = follow(ConfirmNickActivity.class);
		type(confirm, R.id.et_nick, "新股民");
		click(confirm, R.id.ll_confirm);
		waitFor(confirm::isFinishing);
		assertStarted(MainActivity.class);
		long uid = app.getLoginUser().getUid();
		assertEquals("新股民", server.user(uid).nick);
		assertEquals("13900000009", server.user(uid).phone);
		// Finishing registration also closes LoginActivity, leaving MainActivity as the only
		// screen.
		assertTrue(reg.isFinishing() && login.isFinishing());
	}

	@Test
	public void registrationMistakesAndABoundWeChatSignUp() throws Exception {
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.et_phone, "139");
		click(reg, R.id.ll_getPasswdBtn);
		// "139" fails the phone-format check, and registering before any password was requested is
		// refused.
		assertEquals("手机号格式不正确", toast());
		click(reg, R.id.ll_registerBtn);
		assertEquals("请先获取密码", toast());
		// a registered phone: the server's message, and no countdown
		type(reg, R.id.et_phone, "13800000002");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "该手机号已注册".equals(toast()));
		// After the server answers that the number is registered, the label is still the idle
		// text, so no countdown was started.
		assertEquals("获取密码", ((TextView) reg.findViewById(R.id.tv_getpasswd)).getText().toString());
		type(reg, R.id.et_phone, "13900000008");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "密码将通过短信发送到手机.".equals(toast()));
		type(reg, R.id.et_passwd, "000000x");
		click(reg, R.id.ll_registerBtn);
		// The typed password is refused before any request is made, and no screen is started.
		assertEquals("输入的密码有误", toast());
		assertNull(nextStarted());

		// a WeChat sign-up that comes back as already bound logs in as LoginActivity does
		weChatAnswers(reg, "wx-1004");
		// wx-1004 is the WeChat code bound to stub user 1004, so this sign-up ends as a login of
		// that user.
		waitFor(reg::isFinishing);
		assertStarted(MainActivity.class);
		assertNotNull(app.getLoginUser());
		assertEquals(1004, app.getLoginUser().getUid());
		assertNotNull(StockApplication.token);
	}

	/** Plays WeChat: its answer to the screen's sign-in request comes back through WXEntryActivity. */
	private void weChatAnswers(Activity screen, String code) throws Exception {
		// Reads the screen's private snsAuth field and that object's SnsID, so the fake answer
		// carries the same state value as the screen's request.
		Field f = screen.getClass().getDeclaredField("snsAuth");
		f.setAccessible(true);
		Field id = SNSAuth.class.getDeclaredField("SnsID");
		id.setAccessible(true);
		// errCode 0 means success and SNS_FLAG_LOGIN marks a sign-in; WXEntryActivity passes the
		// code and state back to the waiting screen.
		Intent answer = new Intent(app, WXEntryActivity.class).putExtra("errCode", 0).putExtra("transaction", "SNS_FLAG_LOGIN")
				.putExtra("code", code).putExtra("state", (String) id.get(f.get(screen)));
		open(WXEntryActivity.class, answer);
	}

	// ------------------------------------------------------------------ 5. confirm the nickname

	@Test
	public void weChatSignUpConfirmsTheNickname() throws Exception {
		LoginActivity login = startAtLogin();
		weChatAnswers(login, "wx-new-77");
		// A WeChat code with no account leads to ConfirmNickActivity. It is started from the
		// server's answer, hence followWhenStarted.
		ConfirmNickActivity confirm = followWhenStarted(ConfirmNickActivity.class);
		EditText nick = (EditText) confirm.findViewById(R.id.et_nick);
		assertTrue(nick.getText().toString().startsWith("微信用户"));

		// A nickname of blanks only is refused as empty.
		type(confirm, R.id.et_nick, "  ");
		click(confirm, R.id.ll_confirm);
		assertEquals("昵称不能为空", toast());
		// "张三" already belongs to another stub user, so the server refuses it and the screen stays
		// open.
		type(confirm, R.id.et_nick, "张三");
		click(confirm, R.id.ll_confirm);
		waitFor(() -> "昵称已存在".equals(toast()));
		assertFalse(confirm.isFinishing());

		type(confirm, R.id.et_nick, "微信老王");
		click(confirm, R.id.ll_confirm);
		waitFor(confirm::isFinishing);
		assertStarted(MainActivity.class);
		StubServer.User u = server.user(app.getLoginUser().getUid());
		assertEquals("微信老王", u.nick);
		// In the stub user record, slot 3 of sns holds the WeChat code, as the binding tests below
		// also read it.
		assertEquals("wx-new-77", u.sns.get(3));
		assertEquals("微信老王", app.getLoginUser().getNick());
		assertTrue(login.isFinishing());
	}

	// ------------------------------------------------------------------ 6. forgotten password

	@Test
	public void forgottenPasswordResetBySmsThenLogin() {
		LoginActivity login = startAtLogin();
		click(login, R.id.tv_forgetPasswd);
		ForgetPasswdActivity forget = follow(ForgetPasswdActivity.class);
		type(forget, R.id.et_phone, "13800000001");
		click(forget, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		// After the code is sent, the button label counts down in seconds.
		assertTrue(((TextView) forget.findViewById(R.id.tv_confirmCode)).getText().toString().endsWith("秒"));
		type(forget, R.id.et_confirmCode, server.lastSmsCode("13800000001"));
		type(forget, R.id.et_passwd, "newpw1");
		click(forget, R.id.ll_resetPasswd);
		waitFor(forget::isFinishing);
		assertEquals("重置密码成功", toast());

		// The old password must now fail before the new one succeeds.
		login(login, "13800000001", "abc123");
		waitFor(() -> "用户名或密码错误".equals(toast()));
		login(login, "13800000001", "newpw1");
		waitFor(login::isFinishing);
		assertStarted(MainActivity.class);
		assertEquals(1001, app.getLoginUser().getUid());
	}

	@Test
	public void forgottenPasswordMistakes() {
		ForgetPasswdActivity forget = open(ForgetPasswdActivity.class);
		click(forget, R.id.ll_confirmCodeBtn);
		assertEquals("手机号不能为空", toast());
		type(forget, R.id.et_phone, "13900000001");
		click(forget, R.id.ll_confirmCodeBtn);
		// An unregistered number gets the server's refusal when a code is requested.
		waitFor(() -> "该手机号未注册".equals(toast()));
		type(forget, R.id.et_phone, "13800000002");
		click(forget, R.id.ll_resetPasswd);
		assertEquals("请输入验证码", toast());
		type(forget, R.id.et_confirmCode, "123456");
		type(forget, R.id.et_passwd, "abc");
		click(forget, R.id.ll_resetPasswd);
		// A three-letter password fails the 6-16 length check before any request.
		assertEquals("密码长度应为6-16位", toast());
		click(forget, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		String code = server.lastSmsCode("13800000002");
		// The chosen code is always different from the one the server sent, so the reset is
		// refused.
		type(forget, R.id.et_confirmCode, code.equals("123456") ? "654321" : "123456");
		type(forget, R.id.et_passwd, "newpw2");
		click(forget, R.id.ll_resetPasswd);
		waitFor(() -> "验证码错误".equals(toast()));
		assertFalse(forget.isFinishing());
		// The refused reset leaves user 1002's password unchanged.
		assertEquals("abc123", server.user(1002).password);
	}

	private static void login(LoginActivity login, String account, String password) {
		// Only fills the fields and presses the button; the answer arrives later, so callers wait
		// on a toast or on the screen finishing.
		type(login, R.id.et_account, account);
		type(login, R.id.et_passwd, password);
		click(login, R.id.ll_loginBtn);
	}

	// ------------------------------------------------------------------ 7. change the password

	@Test
	public void changePasswordThenTheNextLoginNeedsIt() {
		SystemSettingActivity settings = openSettings(startApp(1001));
		// The token is captured before the change so the token that comes back can be compared
		// with it.
		String oldToken = StockApplication.token;
		click(settings, R.id.tv_chanagePasswd);
		PasswdModifyActivity modify = followWhenStarted(PasswdModifyActivity.class);
		// Settings marks the request as coming from a user who already has a password.
		assertTrue(modify.getIntent().getBooleanExtra(PasswdModifyActivity.PARAM_HASPASSWD, false));
		type(modify, R.id.et_oldPasswd, "abc123");
		type(modify, R.id.et_newPasswd, "xyz789");
		click(modify, R.id.ll_passwdModify);
		waitFor(modify::isFinishing);
		assertEquals("修改密码成功", toast());
		assertEquals("xyz789", server.user(1001).password);
		// the login keeps the token that came back
		assertNotNull(StockApplication.token);
		// The token returned by the change replaces the old one both in the static field and in
		// the stored login user.
		assertFalse(oldToken.equals(StockApplication.token));
		assertEquals(StockApplication.token, app.getLoginUser().getToken());

		click(settings, R.id.tv_exit);
		waitFor(settings::isFinishing);
		LoginActivity login = follow(LoginActivity.class);
		login(login, "13800000001", "abc123");
		waitFor(() -> "用户名或密码错误".equals(toast()));
		login(login, "13800000001", "xyz789");
		waitFor(login::isFinishing);
		assertEquals(1001, app.getLoginUser().getUid());
	}

	@Test
	public void changePasswordChecks() {
		loginAs(1001);
		PasswdModifyActivity modify = open(PasswdModifyActivity.class);
		// The checks come in order: an empty old password, a new one shorter than 6, a new one
		// equal to the old, and finally a wrong old password that only the server detects.
		click(modify, R.id.ll_passwdModify);
		assertEquals("旧密码不能为空", toast());
		type(modify, R.id.et_oldPasswd, "abc123");
		type(modify, R.id.et_newPasswd, "x1");
		click(modify, R.id.ll_passwdModify);
		assertEquals("新密码长度应为6-16位", toast());
		type(modify, R.id.et_newPasswd, "abc123");
		click(modify, R.id.ll_passwdModify);
		assertEquals("新密码和旧密码不能一样", toast());
		type(modify, R.id.et_oldPasswd, "abc999");
		type(modify, R.id.et_newPasswd, "xyz789");
		click(modify, R.id.ll_passwdModify);
		waitFor(() -> "原密码错误".equals(toast()));
		assertFalse(modify.isFinishing());
		assertEquals("abc123", server.user(1001).password);

		// a user without a password sets a first one: no old-password row
		loginAs(1004);
		// With PARAM_HASPASSWD false the old-password row is hidden, and a new password alone is
		// enough.
		PasswdModifyActivity first = open(PasswdModifyActivity.class,
				new Intent(app, PasswdModifyActivity.class).putExtra(PasswdModifyActivity.PARAM_HASPASSWD, false));
		assertEquals(View.GONE, first.findViewById(R.id.ll_oldPasswd).getVisibility());
		type(first, R.id.et_newPasswd, "first1");
		click(first, R.id.ll_passwdModify);
		waitFor(first::isFinishing);
		assertEquals("first1", server.user(1004).password);
	}

	// ------------------------------------------------------------------ 8. bind phone and social accounts

	@Test
	public void bindPhoneAndUnbindWeChat() throws Exception {
		// User 1004 (赵六) signs in only through WeChat and has no phone bound.
		SystemSettingActivity settings = openSettings(startApp(1004));
		click(settings, R.id.tv_bindSns);
		BindSnsActivity bind = followWhenStarted(BindSnsActivity.class);
		ListView list = (ListView) bind.findViewById(R.id.lv_sns);
		// All row texts are joined into one string and used as the failure message, so a mismatch
		// shows what the list held.
		String shown = texts(list);
		assertTrue(shown, shown.contains("微信账号\n赵六微信"));
		assertTrue(shown, shown.contains("手机号\n未绑定"));

		// Rows are phone (0), WeChat (1), Weibo (2) and QQ (3).
		tapSns(list, 0);
		BindPhoneActivity phone = follow(BindPhoneActivity.class);
		type(phone, R.id.et_phone, "13900000005");
		click(phone, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		type(phone, R.id.et_confirmCode, server.lastSmsCode("13900000005"));
		click(phone, R.id.ll_bindPhone);
		assertTrue(phone.isFinishing());
		// BindPhoneActivity finishes with a result, and receiveResult hands it to BindSnsActivity
		// by hand so that its result handling shows success and refreshes the list.
		shadowOf(bind).receiveResult(phone.getIntent(), shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		waitFor(() -> "绑定成功".equals(toast()));
		assertEquals("13900000005", server.user(1004).phone);
		assertTrue(texts(list).contains("手机号\n13900000005"));

		// unbind WeChat: the phone is left to sign in with
		tapSns(list, 1);
		// Unbinding WeChat is allowed now because the bound phone remains as a way to sign in.
		waitFor(() -> "取消绑定成功".equals(toast()));
		assertNull(server.user(1004).sns.get(3));
		assertTrue(texts(list).contains("微信账号\n未绑定"));

		// bind it again: WeChat's answer comes through WXEntryActivity with the request's state;
		// a bind broadcast from elsewhere, without it, binds nothing
		tapSns(list, 1);
		assertEquals("您尚未安装微信，请先安装微信", toast());
		// This broadcast carries no request state, so it must bind nothing.
		app.sendBroadcast(new Intent(BindSnsActivity.BROCAST_WXBIND).putExtra(BindSnsActivity.INTENT_KEY_WXTOKEN, "wx-other"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.user(1004).sns.get(3));
		// The private wxBindId is the state of the bind request; putting it in the fake answer
		// makes the bind go through.
		Field state = BindSnsActivity.class.getDeclaredField("wxBindId");
		state.setAccessible(true);
		open(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtra("errCode", 0)
				.putExtra("transaction", "SNS_FLAG_BIND").putExtra("code", "wx-1004b").putExtra("state", (String) state.get(bind)));
		waitFor(() -> "绑定成功".equals(toast()));
		assertEquals("wx-1004b", server.user(1004).sns.get(3));
		// After the new bind, the row shows the default WeChat user name.
		assertTrue(texts(list).contains("微信账号\n微信用户"));
	}

	private static void tapSns(ListView list, int position) {
		// Clicks the row's inner rl_snsItem view, then drains the main looper so the work posted
		// by the click runs before the caller's assertions.
		row(list, position).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindingMistakes() {
		loginAs(1004);
		BindPhoneActivity phone = open(BindPhoneActivity.class);
		click(phone, R.id.ll_bindPhone);
		assertEquals("请先获取验证码", toast());
		type(phone, R.id.et_phone, "13800000001");
		click(phone, R.id.ll_confirmCodeBtn);
		// A phone already bound to another account is refused by the server when a code is
		// requested.
		waitFor(() -> "该手机号已绑定其他账号".equals(toast()));
		type(phone, R.id.et_phone, "13900000006");
		click(phone, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		type(phone, R.id.et_confirmCode, "x");
		click(phone, R.id.ll_bindPhone);
		assertEquals("验证码不正确", toast());
		type(phone, R.id.et_confirmCode, server.lastSmsCode("13900000006"));
		type(phone, R.id.et_phone, "13900000007");
		click(phone, R.id.ll_bindPhone);
		// Changing the number after the code was sent is caught before binding and clears the code
		// field.
		assertEquals("手机号已改变,请重新获取验证码", toast());
		assertEquals("", ((EditText) phone.findViewById(R.id.et_confirmCode)).getText().toString());
		assertFalse(phone.isFinishing());

		// 赵六 has no password: his only sign-in can't be unbound; Weibo and QQ refuse to sign in
		SystemSettingActivity settings = open(SystemSettingActivity.class);
		click(settings, R.id.tv_bindSns);
		ListView list = (ListView) followWhenStarted(BindSnsActivity.class).findViewById(R.id.lv_sns);
		// Without a password, the WeChat sign-in is this user's only one, so it cannot be unbound
		// and slot 3 keeps wx-1004.
		tapSns(list, 1);
		assertEquals("请先设置密码再解除绑定", toast());
		tapSns(list, 2);
		assertEquals("新浪微博授权失败", toast());
		tapSns(list, 3);
		assertEquals("QQ授权失败", toast());
		assertEquals("wx-1004", server.user(1004).sns.get(3));
	}

	// ------------------------------------------------------------------ 9. log out, expired login

	@Test
	public void logoutFromSettingsLandsOnLoginAlsoAfterRestart() throws Exception {
		MainActivity main = startApp(1001);
		SystemSettingActivity settings = openSettings(main);
		click(settings, R.id.tv_exit);
		waitFor(settings::isFinishing);
		follow(LoginActivity.class);
		// Logging out closes every screen, including the main screen opened before settings.
		assertTrue("every screen closes", main.isFinishing());
		assertNull(StockApplication.token);

		// a restart: the process's memory is gone, its database stays
		Field user = StockApplication.class.getDeclaredField("loginUser");
		user.setAccessible(true);
		user.set(app, null);
		StockApplication.uid = 0;
		startAtLogin();
	}

	@Test
	public void aRejectedTokenTakesTheUserToLogin() {
		// the login kept on the phone holds a token that the server no longer accepts
		app.setLoginUser(1001, "张三", "", "expired-token");
		MainActivity main = startApp(0);
		waitFor(main::isFinishing);
		assertTrue(ShadowToast.showedToast("账号登陆信息已过期，请重新登陆"));
		follow(LoginActivity.class);
	}
}
