package com.zalvilor.mystock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ChanceBean;
import com.zalvilor.component.ChanceAdapter;
import com.zalvilor.component.CustomVersionDialog;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.WheelView.WheelView;
import com.zalvilor.tools.Constant;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** User pages, relations and settings. */
public class UserPagesAndSettingsTest extends JobTestBase {

	@Test
	public void userPageShowsProfileFollowsAndOpensChat() {
		MainActivity main = startApp(1001);
		// an author's page, as his name on the chance list opens it
		click(main, R.id.ll_chance);
		ListView chances = ((PullToRefreshListView) main.findViewById(R.id.pv_chanceContent)).getRefreshableView();
		waitFor(() -> chance(chances, "a3") >= 0);
		tap(row(chances, chance(chances, "a3")).findViewById(R.id.tv_nick));
		UserInfoActivity page = follow(UserInfoActivity.class);
		waitFor(() -> page.adapter.getUser() != null);
		assertEquals("TA的主页", text(page, R.id.tv_activityName));
		String shown = texts(page.lv_content);
		assertTrue(shown, shown.startsWith("王五\n2\n关注\n0\n粉丝\n加关注\n私信\nTA的博文\n博文 \n4\n王五\n"));
		// follow, then unfollow
		click(page, R.id.ll_relationshipBtn);
		waitFor(() -> "互相关注".equals(text(page, R.id.tv_relationshipText)));
		assertEquals("关注成功", toast());
		assertTrue(server.user(1001).follows.contains(1003L));
		click(page, R.id.ll_relationshipBtn);
		waitFor(() -> "加关注".equals(text(page, R.id.tv_relationshipText)));
		assertFalse(server.user(1001).follows.contains(1003L));
		// a private message
		click(page, R.id.ll_sendMessageBtn);
		ChatActivity chat = follow(ChatActivity.class);
		assertEquals(1003L, chat.getIntent().getLongExtra(ChatActivity.PAGRAM_OTHERUID, 0));
		assertEquals("王五", text(chat, R.id.tv_friendNick));
	}

	@Test
	public void myFollowsAndFansOpenAUsersPage() {
		UserInfoActivity page = myPage(startApp(1001));
		assertEquals("我的主页", text(page, R.id.tv_activityName));
		click(page, R.id.ll_followLayout);
		RelationshipActivity follows = follow(RelationshipActivity.class);
		ListView followList = lv(follows, R.id.pv_relationList);
		waitFor(() -> followList.getChildCount() == 1);
		assertEquals("关注", text(follows, R.id.tv_activityName));
		assertEquals("李四\n专注银行股\n", texts(followList));
		click(page, R.id.ll_befollowLayout);
		RelationshipActivity fans = follow(RelationshipActivity.class);
		ListView fanList = lv(fans, R.id.pv_relationList);
		waitFor(() -> fanList.getChildCount() == 2);
		assertEquals("粉丝", text(fans, R.id.tv_activityName));
		assertEquals("李四\n专注银行股\n王五\n港股爱好者\n", texts(fanList));
		assertEquals(R.drawable.ic_relationship_unfollow, resId(row(fanList, 1).findViewById(R.id.iv_relationship)));
		// follow a fan back from the list: the icon turns to mutual
		tap(row(fanList, 1).findViewById(R.id.ll_relationshipIcon));
		waitFor(() -> "关注成功".equals(toast()));
		assertTrue(server.user(1001).follows.contains(1003L));
		assertEquals(R.drawable.ic_relationship_each, resId(row(fanList, 1).findViewById(R.id.iv_relationship)));
		// the row opens the user's page
		tap(row(fanList, 1).findViewById(R.id.ll_relationshipItem));
		UserInfoActivity user = follow(UserInfoActivity.class);
		waitFor(() -> user.adapter.getUser() != null);
		assertEquals("TA的主页", text(user, R.id.tv_activityName));
		assertTrue(texts(user.lv_content).startsWith("王五\n"));
		assertEquals("互相关注", text(user, R.id.tv_relationshipText));
	}

	@Test
	public void editMyProfileSavesOnServerAndShowsOnMyPage() {
		MainActivity main = startApp(1001);
		String token = StockApplication.token;
		UserInfoActivity page = myPage(main);
		click(page, R.id.iv_authorPic);
		UserSettingActivity set = follow(UserSettingActivity.class);
		waitFor(() -> set.lv_setting.getChildCount() == 5);
		// gender: the menu dialog, 女
		tapRow(set, 2);
		Dialog genderMenu = ShadowDialog.getLatestDialog();
		ListView genders = genderMenu.findViewById(R.id.lv_articleMenuList);
		tap(genders.getChildAt(1).findViewById(R.id.tv_genderItemText));
		// area: the wheels start at the current place (广东 深圳 南山区); spin to 浙江 杭州 上城区
		tapRow(set, 3);
		Dialog areaMenu = ShadowDialog.getLatestDialog();
		spin(areaMenu.findViewById(R.id.wv_prov), 1);
		spin(areaMenu.findViewById(R.id.wv_area), 1);
		tap(areaMenu.findViewById(R.id.ll_ok));
		// description: TextEditActivity
		tapRow(set, 4);
		TextEditActivity editor = follow(TextEditActivity.class);
		assertEquals("价值投资，长期持有", text(editor, R.id.et_input));
		type(editor, R.id.et_input, "只买银行股");
		click(editor, R.id.ll_save);
		shadowOf(set).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertEquals("上传头像\n昵称\n张三\n性别\n女\n所在地\n浙江 杭州 上城区\n个人说明\n只买银行股\n", texts(set.lv_setting));
		click(set, R.id.ll_back);
		waitFor(set::isFinishing);
		StubServer.User me = server.user(1001);
		assertEquals("true|浙江|杭州|上城区|只买银行股", me.gender + "|" + me.prov + "|" + me.city + "|" + me.area + "|" + me.desc);
		// still logged in: the token stays, and my page (opened again) shows the new gender
		assertEquals(token, StockApplication.token);
		assertEquals(token, app.getLoginUser().getToken());
		click(main, R.id.rl_person);
		UserInfoActivity again = follow(UserInfoActivity.class);
		waitFor(() -> again.adapter.getUser() != null);
		assertEquals(R.drawable.ic_gender_girl, resId(again.findViewById(R.id.iv_authorGender)));
	}

	@Test
	public void myPictureIsPickedAndUploaded() throws Exception {
		loginAs(1001);
		// a photo on the phone, as the media store lists it
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		photo.getParentFile().mkdirs();
		byte[] bytes = Files.readAllBytes(new File("stubs/data/pic.png").toPath());
		Files.write(photo.toPath(), bytes);
		Photos.path = photo.getPath();
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		UserSettingActivity set = openSettings(1001);
		String face = "http://img.stockapp.example/imagecenter/face/1001.jpg";
		// my picture itself is shown full size
		tap(set.lv_setting.getChildAt(0).findViewById(R.id.ll_userPic));
		assertEquals(face, follow(ImageUploadActivity.class).getIntent().getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));
		// the upload row: pick the photo, look at it, send it
		tap(set.lv_setting.getChildAt(0));
		ImageReViewActivity photos = follow(ImageReViewActivity.class);
		tap(((GridView) photos.findViewById(R.id.gv_selected)).getChildAt(0));
		ImageUploadActivity upload = follow(ImageUploadActivity.class);
		Intent chosen = upload.getIntent();
		assertEquals(photo.getPath(), chosen.getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));
		waitFor(() -> ((ImageView) upload.findViewById(R.id.iv_review)).getDrawable() instanceof BitmapDrawable);
		assertTrue(upload.findViewById(R.id.ll_submit).isShown());
		click(upload, R.id.ll_submit);
		waitFor(upload::isFinishing);
		shadowOf(photos).receiveResult(chosen, shadowOf(upload).getResultCode(), null);
		assertTrue(photos.isFinishing());
		shadowOf(set).receiveResult(photos.getIntent(), shadowOf(photos).getResultCode(), null);
		waitFor(() -> !face.equals(app.getLoginUser().getUserPicSrc()));
		// the server keeps it and serves it at my picture's new address
		String url = app.getLoginUser().getUserPicSrc();
		assertArrayEquals(bytes, server.user(1001).face);
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		UserInfoActivity page = open(UserInfoActivity.class);
		waitFor(() -> page.adapter.getUser() != null);
		assertEquals(url, page.adapter.getUser().getUserPicSrc());
		// a photo gone before it is sent: the app's message, and the screen stays to send again
		ImageUploadActivity again = open(ImageUploadActivity.class, chosen);
		photo.delete();
		click(again, R.id.ll_submit);
		waitFor(() -> "上传头像失败".equals(toast()));
		assertFalse(again.isFinishing());
		assertTrue(again.findViewById(R.id.tv_submit).isShown());
	}

	@Test
	public void onlyMyOwnProfileIsEditable() {
		loginAs(1001);
		UserSettingActivity mine = openSettings(1001);
		int dialogs = ShadowDialog.getShownDialogs().size();
		// the nickname row opens nothing
		tapRow(mine, 1);
		assertNull(nextStarted());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// a cancelled area dialog changes nothing, and an unchanged profile closes without a request
		tapRow(mine, 3);
		Dialog areaMenu = ShadowDialog.getLatestDialog();
		spin(areaMenu.findViewById(R.id.wv_prov), 1);
		tap(areaMenu.findViewById(R.id.ll_cancel));
		assertFalse(areaMenu.isShowing());
		assertEquals("广东 深圳 南山区", text(mine.lv_setting.getChildAt(3), R.id.tv_itemValue));
		click(mine, R.id.ll_back);
		assertTrue(mine.isFinishing());
		// someone else's profile is shown read-only
		UserSettingActivity other = openSettings(1003);
		dialogs = ShadowDialog.getShownDialogs().size();
		assertEquals("上传头像\n昵称\n王五\n性别\n男\n所在地\n北京 北京 海淀区\n个人说明\n港股爱好者\n", texts(other.lv_setting));
		tapRow(other, 2);
		tapRow(other, 4);
		assertNull(nextStarted());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		click(other, R.id.ll_back);
		assertTrue(other.isFinishing());
		assertEquals("张三", app.getLoginUser().getNick());
	}

	@Test
	public void descriptionKeepsItsLimitAndAnEmptyOneIsSaved() {
		loginAs(1001);
		UserSettingActivity set = openSettings(1001);
		tapRow(set, 4);
		TextEditActivity editor = follow(TextEditActivity.class);
		TextView count = editor.findViewById(R.id.tv_textCount);
		// 200 units fit: an ASCII letter is half a unit, a Chinese character one
		type(editor, R.id.et_input, "a".repeat(400));
		idle();
		assertEquals("200", count.getText().toString());
		assertEquals(0xff333333, count.getCurrentTextColor());
		type(editor, R.id.et_input, "股".repeat(201));
		idle();
		assertEquals("201", count.getText().toString());
		assertEquals(0xffe53333, count.getCurrentTextColor());
		click(editor, R.id.ll_save);
		assertEquals("输入的内容超过最大字数", toast());
		assertFalse(editor.isFinishing());
		// emoji are dropped as they are typed
		type(editor, R.id.et_input, "好\ud83d\ude00");
		assertEquals("好", text(editor, R.id.et_input));
		// the harmless mistake: an empty description is taken as it is and clears mine on the server
		type(editor, R.id.et_input, "");
		click(editor, R.id.ll_save);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(set).receiveResult(editor.getIntent(), android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		idle();
		assertEquals("", text(set.lv_setting.getChildAt(4), R.id.tv_itemValue));
		click(set, R.id.ll_back);
		waitFor(set::isFinishing);
		assertTrue(server.user(1001).desc == null || server.user(1001).desc.isEmpty());
	}

	@Test
	public void settingsPicturesOnWifiAndClearCache() {
		MainActivity main = startApp(1001);
		// my picture on the "me" tab is cached in the storage directory
		File cache = new File(Constant.STORAGE_DIRECTORY);
		waitFor(() -> files(cache) > 0);
		SystemSettingActivity sys = settings(main);
		click(sys, R.id.tv_gender);
		GenderSettingActivity gen = follow(GenderSettingActivity.class);
		assertEquals(R.drawable.ic_show_image_on_wifi, resId(gen.findViewById(R.id.iv_loadImageOnWifi)));
		click(gen, R.id.ll_loadImageOnWifi);
		assertEquals(R.drawable.ic_show_image_on_wifi_lighted, resId(gen.findViewById(R.id.iv_loadImageOnWifi)));
		// the choice is kept: the screen opened again shows it
		click(gen, R.id.ll_back);
		shadowOf(sys).receiveResult(gen.getIntent(), shadowOf(gen).getResultCode(), null);
		click(sys, R.id.tv_gender);
		gen = follow(GenderSettingActivity.class);
		assertEquals(R.drawable.ic_show_image_on_wifi_lighted, resId(gen.findViewById(R.id.iv_loadImageOnWifi)));
		// clear the cache after the question
		click(gen, R.id.tv_clearLocalCache);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("缓存清空\n是否清空缓存?\n取消\n确定\n", texts(ask.getWindow().getDecorView()));
		tap(ask.findViewById(R.id.ll_positive));
		assertEquals("清除完毕", toast());
		assertEquals(0, files(cache));
		// the cleared cache goes back to the main screen, which fetches my picture again
		click(gen, R.id.ll_back);
		assertEquals(GenderSettingActivity.RESULTCODE_CLEARCACHE, shadowOf(gen).getResultCode());
		shadowOf(sys).receiveResult(gen.getIntent(), GenderSettingActivity.RESULTCODE_CLEARCACHE, null);
		click(sys, R.id.ll_back);
		assertEquals(SystemSettingActivity.RESULTCODE_CLEARCACHE, shadowOf(sys).getResultCode());
		shadowOf(main).receiveResult(sys.getIntent(), SystemSettingActivity.RESULTCODE_CLEARCACHE, null);
		// on mobile data no picture is loaded; on Wi-Fi the main screen fetches mine again
		network(ConnectivityManager.TYPE_MOBILE);
		mainController.resume();
		settle(500);
		assertEquals(0, files(cache));
		mainController.pause();
		network(ConnectivityManager.TYPE_WIFI);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(main).receiveResult(sys.getIntent(), SystemSettingActivity.RESULTCODE_CLEARCACHE, null);
		mainController.resume();
		waitFor(() -> files(cache) > 0);
	}

	@Test
	public void aboutChecksTheVersionAndDownloadsTheUpdate() {
		// an older version is installed, and an earlier start has offered the update already
		Constant.appVersion = "3.9";
		app.saveData2Pref("LASTUPDATEVERSION", "4.0");
		SystemSettingActivity sys = settings(startApp(1001));
		click(sys, R.id.tv_about);
		AboutSettingActivity about = follow(AboutSettingActivity.class);
		assertEquals("3.9", text(about, R.id.tv_versionNumber));
		click(about, R.id.ll_version);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
		Dialog version = ShadowDialog.getLatestDialog();
		assertEquals("我的股票4.0\n修复已知问题，提升稳定性\n取消\n升级\n", texts(version.getWindow().getDecorView()));
		version.findViewById(R.id.ll_positive).performClick();
		assertFalse(version.isShowing());
		// the download shows its progress in a notification, which at last offers the installer
		List<String> states = new ArrayList<>();
		Notification n = pumpDownload(states);
		assertEquals("我的股票 0%", states.get(0));
		assertTrue(states.toString(), states.contains("我的股票 100%"));
		assertEquals("请点击进行安装", states.get(states.size() - 1));
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void versionCheckRules() {
		loginAs(1001);
		AboutSettingActivity about = open(AboutSettingActivity.class);
		// the newest version is installed
		click(about, R.id.ll_version);
		waitFor(() -> "已经是最新版本".equals(toast()));
		assertTrue(about.findViewById(R.id.ll_version).isClickable());
		// below the server's minimum the update is forced: it downloads in the dialog, then installs
		Constant.appVersion = "0.9";
		click(about, R.id.ll_version);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
		Dialog version = ShadowDialog.getLatestDialog();
		assertEquals("我的股票4.0\n修复已知问题，提升稳定性\n退出\n升级\n", texts(version.getWindow().getDecorView()));
		version.findViewById(R.id.ll_positive).performClick();
		View progress = version.findViewById(R.id.ll_forceUpdate);
		assertTrue(progress.isShown());
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = nextStarted()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("100%", text(progress, R.id.tv_progress));
		assertFalse(progress.isShown());
		// a second download while one runs is refused
		Constant.appVersion = "3.9";
		AboutSettingActivity again = open(AboutSettingActivity.class);
		click(again, R.id.ll_version);
		waitFor(() -> ShadowDialog.getLatestDialog() != version && ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.ll_positive).performClick();
		offer.show();
		offer.findViewById(R.id.ll_positive).performClick();
		assertEquals("新版本已经在下载..", toast());
	}

	@Test
	public void backOnTheMainScreenOffersExitWithReceiveMessagesRow() {
		Constant.appVersion = "3.9"; // the start offers the update first
		MainActivity main = startApp(1001);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		click(main, R.id.ll_person);
		// Back closes the update dialog, then offers the exit
		back(main);
		assertFalse(update.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() == update);
		back(main);
		Dialog exit = ShadowDialog.getLatestDialog();
		String asked = texts(exit.getWindow().getDecorView());
		assertTrue(asked, asked.startsWith("退出") && asked.endsWith("\n退出后仍接收消息\n取消\n确定\n"));
		assertEquals(R.drawable.ic_radio_unselected, resId(exit.findViewById(R.id.iv_selectedIcon)));
		exit.findViewById(R.id.rl_exitDialogContent).performClick();
		assertEquals(R.drawable.ic_radio_selected, resId(exit.findViewById(R.id.iv_selectedIcon)));
		tap(exit.findViewById(R.id.ll_positive));
		assertTrue(main.isFinishing());
		// the choice is kept, and the exit dialog of the next start shows it
		mainController.pause().stop().destroy();
		assertTrue(app.getDataFromPref("RECEIVEMSGAFTEREXIT", false));
		MainActivity next = startApp(1001);
		click(next, R.id.ll_person);
		back(next);
		assertEquals(R.drawable.ic_radio_selected, resId(ShadowDialog.getLatestDialog().findViewById(R.id.iv_selectedIcon)));
	}

	/**
	 * Runs the main looper one message at a time while the update downloads, noting each state of
	 * the download notification until it offers the installer; returns the notification left after
	 * the download task has ended.
	 */
	private Notification pumpDownload(List<String> states) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 10000;
		while (!states.contains("请点击进行安装")) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				String state = downloadState(n);
				if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
					states.add(state);
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no download: " + states);
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				settleBriefly();
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		settle(300);
		Notification last = shadowOf(nm).getAllNotifications().get(0);
		states.add(downloadState(last));
		return last;
	}

	private String downloadState(Notification n) {
		View v = n.contentView.apply(app, null);
		String state = text(v, R.id.notificationTitle);
		if (v.findViewById(R.id.rl_downloadProgress).getVisibility() == View.VISIBLE) {
			state += " " + text(v, R.id.notificationPercent);
		}
		return state;
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The phone's media store with one photo. */
	public static class Photos extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// thumbnails: _ID, IMAGE_ID, DATA; pictures: _ID, DATA
			c.addRow(projection.length == 3 ? new Object[] { 1, "7", path } : new Object[] { "7", path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void settleBriefly() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static int files(File dir) {
		return dir.list() == null ? 0 : dir.list().length;
	}

	/** My page, as the "me" tab's head opens it. */
	private UserInfoActivity myPage(MainActivity main) {
		click(main, R.id.ll_person);
		click(main, R.id.rl_person);
		UserInfoActivity page = follow(UserInfoActivity.class);
		waitFor(() -> page.adapter.getUser() != null);
		return page;
	}

	/** The settings, as the "me" tab opens them; the main screen goes to the background under them. */
	private SystemSettingActivity settings(MainActivity main) {
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_setting);
		SystemSettingActivity sys = follow(SystemSettingActivity.class);
		mainController.pause();
		return sys;
	}

	/** The position of the chance with that uuid on the list, or -1. */
	private static int chance(ListView chances, String uuid) {
		List<ChanceBean> data = ((ChanceAdapter) chances.getAdapter()).getData();
		for (int i = 0; i < data.size(); i++) {
			if (uuid.equals(data.get(i).getUuid())) {
				return i;
			}
		}
		return -1;
	}

	private UserSettingActivity openSettings(long uid) {
		UserSettingActivity set = open(UserSettingActivity.class,
				new Intent(app, UserSettingActivity.class).putExtra(UserSettingActivity.PAGRAM_UID, uid));
		waitFor(() -> set.lv_setting.getChildCount() == 5);
		return set;
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Taps the value of a row of my profile settings. */
	private static void tapRow(UserSettingActivity set, int position) {
		tap(set.lv_setting.getChildAt(position).findViewById(R.id.ll_itemValue));
	}

	/** Drags a wheel up by the given number of items. */
	private static void spin(WheelView wheel, int items) {
		float h = 36 * wheel.getResources().getDisplayMetrics().density * items;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100 + h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100, 0));
	}
}
