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

/** Issue 9: start, sign-in and account. */
public class StartAndAccountTest extends JobTestBase {

	// ------------------------------------------------------------------ 1. first start

	@Test
	public void firstStartShowsSplashGuideOnceThenLogin() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = open(SplashActivity.class, launch);
		settle(300);
		assertNull("the splash stays a second", nextStarted());
		waitFor(splash::isFinishing);
		// the guide is started last, on top of the login screen
		Intent guide = nextStarted();
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		WelcomeActivity welcome = open(WelcomeActivity.class, guide);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_content);
		LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.ll_welcomePoint);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 0));
		pager.setCurrentItem(1);
		assertEquals(R.drawable.ic_welcome_point, dotRes(dots, 0));
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 1));
		pager.setCurrentItem(2);
		assertEquals(R.drawable.ic_welcome_point_light, dotRes(dots, 2));
		assertFalse(welcome.isFinishing());
		pager.setCurrentItem(3);
		assertEquals(View.GONE, dots.getVisibility());
		assertTrue("the blank page closes the guide", welcome.isFinishing());

		// the second start: no guide; logged in: straight to the main screen
		Activity again = open(SplashActivity.class, launch);
		waitFor(again::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
		loginAs(1001);
		Activity loggedIn = open(SplashActivity.class, launch);
		waitFor(loggedIn::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
	}

	private static int dotRes(LinearLayout dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	// ------------------------------------------------------------------ 2. phone and email login

	@Test
	public void phoneLoginOpensMainScreen() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_account, "13800000001");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		waitFor(() -> login.isFinishing());
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNotNull(app.getLoginUser());
		assertEquals(1001, app.getLoginUser().getUid());
	}

	@Test
	public void emailLoginShowsNameAndPictureOnMeTab() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.ll_acountLogin);
		assertEquals("邮箱/用户名", ((EditText) login.findViewById(R.id.et_account)).getHint().toString());
		assertEquals(View.GONE, login.findViewById(R.id.tv_forgetPasswd).getVisibility());
		type(login, R.id.et_account, "lisi@stockapp.example");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		waitFor(login::isFinishing);
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1002, StockApplication.uid);
		assertNotNull(StockApplication.token);

		MainActivity main = open(MainActivity.class, next);
		click(main, R.id.ll_person);
		View person = main.findViewById(R.id.rl_person);
		assertEquals("李四", ((TextView) person.findViewById(R.id.tv_userName)).getText().toString());
		ImageView pic = (ImageView) person.findViewById(R.id.iv_userPic);
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void loginMistakesSendNothingOrShowTheServersMessage() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.ll_loginBtn);
		assertEquals("手机号不能为空", toast());
		type(login, R.id.et_account, "1380000");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		assertEquals("手机号格式不正确", toast());
		assertNull("no request, no progress", ShadowDialog.getLatestDialog());

		// the switch clears both fields; an empty or "null" account is refused in email mode
		click(login, R.id.ll_acountLogin);
		assertEquals("", ((EditText) login.findViewById(R.id.et_passwd)).getText().toString());
		click(login, R.id.ll_loginBtn);
		assertEquals("账号不能为空", toast());
		type(login, R.id.et_account, "null");
		click(login, R.id.ll_loginBtn);
		assertEquals("账号不能为空", toast());
		assertNull(ShadowDialog.getLatestDialog());
		// back to phone mode
		click(login, R.id.ll_acountLogin);
		assertEquals("手机号码", ((EditText) login.findViewById(R.id.et_account)).getHint().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.tv_forgetPasswd).getVisibility());

		type(login, R.id.et_account, "13800000001");
		type(login, R.id.et_passwd, "wrong1");
		click(login, R.id.ll_loginBtn);
		waitFor(() -> "用户名或密码错误".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(app.getLoginUser());
	}

	// ------------------------------------------------------------------ 3. Weibo, QQ, WeChat

	@Test
	public void socialLoginsAreRefusedAndTheScreenStaysUsable() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.ll_wxLogin);
		assertEquals("您尚未安装微信，请先安装微信", toast());
		click(login, R.id.ll_sinaLogin);
		assertEquals("微博登录失败", toast());
		click(login, R.id.ll_qqLogin);
		assertEquals("腾讯登陆失败", toast());
		assertFalse(login.isFinishing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d == null || !d.isShowing());

		type(login, R.id.et_account, "13800000003");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		waitFor(login::isFinishing);
		assertEquals(1003, app.getLoginUser().getUid());
	}

	// ------------------------------------------------------------------ 4. register

	@Test
	public void phoneRegistrationWithSmsPasswordAndCountdown() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.tv_register);
		RegisterActivity reg = open(RegisterActivity.class, nextStarted());
		type(reg, R.id.et_phone, "13900000009");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "密码将通过短信发送到手机.".equals(toast()));
		TextView countdown = (TextView) reg.findViewById(R.id.tv_getpasswd);
		View button = reg.findViewById(R.id.ll_getPasswdBtn);
		assertTrue(countdown.getText().toString().matches("(60|59)秒"));
		assertFalse(button.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(countdown.getText().toString().matches("5[78]秒"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取密码", countdown.getText().toString());
		assertTrue(button.isClickable());

		type(reg, R.id.et_passwd, server.lastSmsCode("13900000009"));
		click(reg, R.id.ll_registerBtn);
		ConfirmNickActivity confirm = open(ConfirmNickActivity.class, nextStarted());
		type(confirm, R.id.et_nick, "新股民");
		click(confirm, R.id.ll_confirm);
		waitFor(confirm::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		long uid = app.getLoginUser().getUid();
		assertEquals("新股民", server.user(uid).nick);
		assertEquals("13900000009", server.user(uid).phone);
		assertTrue(reg.isFinishing() && login.isFinishing());
	}

	@Test
	public void registrationMistakes() {
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.et_phone, "139");
		click(reg, R.id.ll_getPasswdBtn);
		assertEquals("手机号格式不正确", toast());
		click(reg, R.id.ll_registerBtn);
		assertEquals("请先获取密码", toast());
		// a registered phone: the server's message, and no countdown
		type(reg, R.id.et_phone, "13800000002");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "该手机号已注册".equals(toast()));
		assertEquals("获取密码", ((TextView) reg.findViewById(R.id.tv_getpasswd)).getText().toString());
		type(reg, R.id.et_phone, "13900000008");
		click(reg, R.id.ll_getPasswdBtn);
		waitFor(() -> "密码将通过短信发送到手机.".equals(toast()));
		type(reg, R.id.et_passwd, "000000x");
		click(reg, R.id.ll_registerBtn);
		assertEquals("输入的密码有误", toast());
		assertNull(nextStarted());
	}

	@Test
	public void weChatSignUpAlreadyBoundLogsIn() throws Exception {
		RegisterActivity reg = open(RegisterActivity.class);
		weChatAnswers(reg, "wx-1004");
		waitFor(reg::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNotNull(app.getLoginUser());
		assertEquals(1004, app.getLoginUser().getUid());
		assertNotNull(StockApplication.token);
	}

	/** Plays WeChat: its answer to the screen's sign-in request comes back through WXEntryActivity. */
	private void weChatAnswers(Activity screen, String code) throws Exception {
		Field f = screen.getClass().getDeclaredField("snsAuth");
		f.setAccessible(true);
		Field id = SNSAuth.class.getDeclaredField("SnsID");
		id.setAccessible(true);
		Intent answer = new Intent(app, WXEntryActivity.class).putExtra("errCode", 0).putExtra("transaction", "SNS_FLAG_LOGIN")
				.putExtra("code", code).putExtra("state", (String) id.get(f.get(screen)));
		open(WXEntryActivity.class, answer);
	}

	// ------------------------------------------------------------------ 5. confirm the nickname

	@Test
	public void weChatSignUpConfirmsTheNickname() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		weChatAnswers(login, "wx-new-77");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ConfirmNickActivity confirm = open(ConfirmNickActivity.class, nextStarted());
		EditText nick = (EditText) confirm.findViewById(R.id.et_nick);
		assertTrue(nick.getText().toString().startsWith("微信用户"));

		type(confirm, R.id.et_nick, "  ");
		click(confirm, R.id.ll_confirm);
		assertEquals("昵称不能为空", toast());
		type(confirm, R.id.et_nick, "张三");
		click(confirm, R.id.ll_confirm);
		waitFor(() -> "昵称已存在".equals(toast()));
		assertFalse(confirm.isFinishing());

		type(confirm, R.id.et_nick, "微信老王");
		click(confirm, R.id.ll_confirm);
		waitFor(confirm::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		StubServer.User u = server.user(app.getLoginUser().getUid());
		assertEquals("微信老王", u.nick);
		assertEquals("wx-new-77", u.sns.get(3));
		assertEquals("微信老王", app.getLoginUser().getNick());
		assertTrue(login.isFinishing());
	}

	// ------------------------------------------------------------------ 6. forgotten password

	@Test
	public void forgottenPasswordResetBySmsThenLogin() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.tv_forgetPasswd);
		ForgetPasswdActivity forget = open(ForgetPasswdActivity.class, nextStarted());
		type(forget, R.id.et_phone, "13800000001");
		click(forget, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		assertTrue(((TextView) forget.findViewById(R.id.tv_confirmCode)).getText().toString().endsWith("秒"));
		type(forget, R.id.et_confirmCode, server.lastSmsCode("13800000001"));
		type(forget, R.id.et_passwd, "newpw1");
		click(forget, R.id.ll_resetPasswd);
		waitFor(forget::isFinishing);
		assertEquals("重置密码成功", toast());

		login(login, "13800000001", "abc123");
		waitFor(() -> "用户名或密码错误".equals(toast()));
		login(login, "13800000001", "newpw1");
		waitFor(login::isFinishing);
		assertEquals(1001, app.getLoginUser().getUid());
	}

	@Test
	public void forgottenPasswordMistakes() {
		ForgetPasswdActivity forget = open(ForgetPasswdActivity.class);
		click(forget, R.id.ll_confirmCodeBtn);
		assertEquals("手机号不能为空", toast());
		type(forget, R.id.et_phone, "13900000001");
		click(forget, R.id.ll_confirmCodeBtn);
		waitFor(() -> "该手机号未注册".equals(toast()));
		type(forget, R.id.et_phone, "13800000002");
		click(forget, R.id.ll_resetPasswd);
		assertEquals("请输入验证码", toast());
		type(forget, R.id.et_confirmCode, "123456");
		type(forget, R.id.et_passwd, "abc");
		click(forget, R.id.ll_resetPasswd);
		assertEquals("密码长度应为6-16位", toast());
		click(forget, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		String code = server.lastSmsCode("13800000002");
		type(forget, R.id.et_confirmCode, code.equals("123456") ? "654321" : "123456");
		type(forget, R.id.et_passwd, "newpw2");
		click(forget, R.id.ll_resetPasswd);
		waitFor(() -> "验证码错误".equals(toast()));
		assertFalse(forget.isFinishing());
		assertEquals("abc123", server.user(1002).password);
	}

	private static void login(LoginActivity login, String account, String password) {
		type(login, R.id.et_account, account);
		type(login, R.id.et_passwd, password);
		click(login, R.id.ll_loginBtn);
	}

	// ------------------------------------------------------------------ 7. change the password

	@Test
	public void changePasswordThenTheNextLoginNeedsIt() {
		loginAs(1001);
		String oldToken = StockApplication.token;
		SystemSettingActivity settings = open(SystemSettingActivity.class);
		click(settings, R.id.tv_chanagePasswd);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = nextStarted();
		assertTrue(next.getBooleanExtra(PasswdModifyActivity.PARAM_HASPASSWD, false));
		PasswdModifyActivity modify = open(PasswdModifyActivity.class, next);
		type(modify, R.id.et_oldPasswd, "abc123");
		type(modify, R.id.et_newPasswd, "xyz789");
		click(modify, R.id.ll_passwdModify);
		waitFor(modify::isFinishing);
		assertEquals("修改密码成功", toast());
		assertEquals("xyz789", server.user(1001).password);
		// the login keeps the token that came back
		assertNotNull(StockApplication.token);
		assertFalse(oldToken.equals(StockApplication.token));
		assertEquals(StockApplication.token, app.getLoginUser().getToken());

		LoginActivity login = open(LoginActivity.class);
		login(login, "13800000001", "abc123");
		waitFor(() -> "用户名或密码错误".equals(toast()));
		login(login, "13800000001", "xyz789");
		waitFor(login::isFinishing);
	}

	@Test
	public void changePasswordChecks() {
		loginAs(1001);
		PasswdModifyActivity modify = open(PasswdModifyActivity.class);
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
	public void bindPhoneAndUnbindWeChat() {
		loginAs(1004);
		SystemSettingActivity settings = open(SystemSettingActivity.class);
		click(settings, R.id.tv_bindSns);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		BindSnsActivity bind = open(BindSnsActivity.class, nextStarted());
		ListView list = (ListView) bind.findViewById(R.id.lv_sns);
		String shown = texts(list);
		assertTrue(shown, shown.contains("微信账号\n赵六微信"));
		assertTrue(shown, shown.contains("手机号\n未绑定"));

		list.getChildAt(0).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent forPhone = shadowOf(bind).getNextStartedActivityForResult().intent;
		BindPhoneActivity phone = open(BindPhoneActivity.class, forPhone);
		type(phone, R.id.et_phone, "13900000005");
		click(phone, R.id.ll_confirmCodeBtn);
		waitFor(() -> "验证码已下发到手机，请注意查收".equals(toast()));
		type(phone, R.id.et_confirmCode, server.lastSmsCode("13900000005"));
		click(phone, R.id.ll_bindPhone);
		assertTrue(phone.isFinishing());
		shadowOf(bind).receiveResult(forPhone, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		waitFor(() -> "绑定成功".equals(toast()));
		assertEquals("13900000005", server.user(1004).phone);
		assertTrue(texts(list).contains("手机号\n13900000005"));

		// unbind WeChat: the phone is left to sign in with
		list.getChildAt(1).findViewById(R.id.rl_snsItem).performClick();
		waitFor(() -> "取消绑定成功".equals(toast()));
		assertNull(server.user(1004).sns.get(3));
		assertTrue(texts(list).contains("微信账号\n未绑定"));

		// bind it again: WeChat's answer comes through WXEntryActivity
		list.getChildAt(1).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您尚未安装微信，请先安装微信", toast());
		open(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtra("errCode", 0)
				.putExtra("transaction", "SNS_FLAG_BIND").putExtra("code", "wx-1004b"));
		waitFor(() -> "绑定成功".equals(toast()));
		assertEquals("wx-1004b", server.user(1004).sns.get(3));
		assertTrue(texts(list).contains("微信账号\n微信用户"));
	}

	@Test
	public void bindingMistakes() {
		loginAs(1004);
		BindPhoneActivity phone = open(BindPhoneActivity.class);
		click(phone, R.id.ll_bindPhone);
		assertEquals("请先获取验证码", toast());
		type(phone, R.id.et_phone, "13800000001");
		click(phone, R.id.ll_confirmCodeBtn);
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
		assertEquals("手机号已改变,请重新获取验证码", toast());
		assertEquals("", ((EditText) phone.findViewById(R.id.et_confirmCode)).getText().toString());
		assertFalse(phone.isFinishing());

		// 赵六 has no password: his only sign-in can't be unbound; Weibo and QQ refuse to sign in
		SystemSettingActivity settings = open(SystemSettingActivity.class);
		click(settings, R.id.tv_bindSns);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		BindSnsActivity bind = open(BindSnsActivity.class, nextStarted());
		ListView list = (ListView) bind.findViewById(R.id.lv_sns);
		list.getChildAt(1).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请先设置密码再解除绑定", toast());
		list.getChildAt(2).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新浪微博授权失败", toast());
		list.getChildAt(3).findViewById(R.id.rl_snsItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("QQ授权失败", toast());
		assertEquals("wx-1004", server.user(1004).sns.get(3));
	}

	// ------------------------------------------------------------------ 9. log out, expired login

	@Test
	public void logoutFromSettingsLandsOnLoginAlsoAfterRestart() throws Exception {
		loginAs(1001);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_setting);
		SystemSettingActivity settings = open(SystemSettingActivity.class, started(SystemSettingActivity.class));
		click(settings, R.id.tv_exit);
		waitFor(settings::isFinishing);
		started(LoginActivity.class);
		assertTrue("every screen closes", main.isFinishing());
		assertNull(StockApplication.token);

		// a restart: the process's memory is gone, its database stays
		Field user = StockApplication.class.getDeclaredField("loginUser");
		user.setAccessible(true);
		user.set(app, null);
		StockApplication.uid = 0;
		app.saveData2Pref("PREF_FIRSTENTER_SPLASH", false);
		Activity splash = open(SplashActivity.class);
		waitFor(splash::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aRejectedTokenTakesTheUserToLogin() {
		app.setLoginUser(1001, "张三", "", "expired-token");
		MainActivity main = open(MainActivity.class);
		waitFor(main::isFinishing);
		assertTrue(ShadowToast.showedToast("账号登陆信息已过期，请重新登陆"));
		started(LoginActivity.class);
	}

	/** The next screen of this class that the app started, skipping others. */
	private Intent started(Class<?> cls) {
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}
}
