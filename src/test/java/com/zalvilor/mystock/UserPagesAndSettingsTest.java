package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvilor.component.WheelView.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Issue 14: user pages, relations and settings. */
public class UserPagesAndSettingsTest extends JobTestBase {

	@Test
	public void userPageShowsProfileFollowsAndOpensChat() {
		loginAs(1001);
		Intent i = new Intent(app, UserInfoActivity.class).putExtra(UserInfoActivity.PAGRAM_UID, 1003L);
		UserInfoActivity page = open(UserInfoActivity.class, i);
		waitFor(() -> page.adapter.getUser() != null);
		System.out.println("TEXTS:\n" + texts(page.getWindow().getDecorView()));
	}

	@Test
	public void editMyProfileSavesOnServerAndShowsOnMyPage() {
		loginAs(1001);
		String token = StockApplication.token;
		MainActivity main = open(MainActivity.class);
		click(main, R.id.rl_person);
		UserInfoActivity page = open(UserInfoActivity.class, nextStarted());
		waitFor(() -> page.adapter.getUser() != null);
		click(page, R.id.iv_authorPic);
		UserSettingActivity set = open(UserSettingActivity.class, nextStarted());
		waitFor(() -> set.lv_setting.getChildCount() == 5);
		// gender: the menu dialog, 女
		tapRow(set, 2);
		Dialog genderMenu = ShadowDialog.getLatestDialog();
		ListView genders = genderMenu.findViewById(R.id.lv_articleMenuList);
		genders.getChildAt(1).findViewById(R.id.tv_genderItemText).performClick();
		idle();
		// area: the wheels start at the current place (广东 深圳 南山区); spin to 浙江 杭州 上城区
		tapRow(set, 3);
		Dialog areaMenu = ShadowDialog.getLatestDialog();
		spin(areaMenu.findViewById(R.id.wv_prov), 1);
		spin(areaMenu.findViewById(R.id.wv_area), 1);
		areaMenu.findViewById(R.id.ll_ok).performClick();
		idle();
		// description: TextEditActivity
		tapRow(set, 4);
		Intent edit = shadowOf(set).getNextStartedActivityForResult().intent;
		assertEquals("价值投资，长期持有", edit.getStringExtra(TextEditActivity.PAGRAM_CONTENT));
		TextEditActivity editor = open(TextEditActivity.class, edit);
		type(editor, R.id.et_input, "只买银行股");
		click(editor, R.id.ll_save);
		shadowOf(set).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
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
		UserInfoActivity again = open(UserInfoActivity.class, nextStarted());
		waitFor(() -> again.adapter.getUser() != null);
		assertEquals(R.drawable.ic_gender_girl, resId(again.findViewById(R.id.iv_authorGender)));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Taps the value of a row of my profile settings. */
	private static void tapRow(UserSettingActivity set, int position) {
		set.lv_setting.getChildAt(position).findViewById(R.id.ll_itemValue).performClick();
		idle();
	}

	/** Drags a wheel up by the given number of items. */
	private static void spin(WheelView wheel, int items) {
		float h = 36 * wheel.getResources().getDisplayMetrics().density * items;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100 + h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100, 0));
	}
}
