package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ChanceBean;
import com.zalvilor.component.ChanceAdapter;
import com.zalvilor.component.KLineView;
import com.zalvilor.component.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

/** Issue 12: chances and topics. */
public class ChancesAndTopicsTest extends JobTestBase {

	// ------------------------------------------------------------------ job 1: the chance tab

	@Test
	public void chanceTabShowsFeedNewBarRefreshAndLoadMore() {
		for (int i = 1; i <= 3; i++) {
			publishAs(1002, "#价值投资# 第" + i + "条");
		}
		loginAs(1001);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.ll_chance);
		PullToRefreshListView pv = (PullToRefreshListView) main.findViewById(R.id.pv_chanceContent);
		ChanceAdapter chances = (ChanceAdapter) pv.getRefreshableView().getAdapter();
		waitFor(() -> chances.getCount() == 10);
		assertEquals("#价值投资# 第3条", chances.getData().get(0).getSummary());
		assertTrue(texts(pv).contains("#价值投资#"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_topicSquare).getVisibility());

		// load more: the older two arrive, then there is no next page
		pull(pv, false);
		waitFor(() -> chances.getCount() == 12);
		pull(pv, false);
		settle(300);
		assertEquals(12, chances.getCount());

		// a new chance: entering the tab again shows "N new", tapping it refreshes
		publishAs(1003, "#价值投资# 新的一条");
		click(main, R.id.ll_myStock);
		click(main, R.id.ll_chance);
		waitFor(() -> main.findViewById(R.id.ll_chanceTip).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_newChanceCount)).getText().toString());
		click(main, R.id.ll_chanceTip);
		waitFor(() -> chances.getCount() == 13);
		assertEquals("#价值投资# 新的一条", chances.getData().get(0).getSummary());
		assertEquals(View.GONE, main.findViewById(R.id.ll_chanceTip).getVisibility());
	}


	@Test
	public void chanceItemActionsReachTheServer() {
		loginAs(1001);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.ll_chance);
		ChanceAdapter chances = chances(main, R.id.pv_chanceContent, 9);
		waitFor(() -> app.getMyStock().size() == 3);
		int a3 = at(chances, "a3");

		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_recommend);
		waitFor(() -> "点赞成功".equals(toast()));
		assertTrue(server.article("a3").likes.contains(1001L));
		assertEquals("1", rowText(main, R.id.pv_chanceContent, a3, R.id.tv_recommend));

		// no comments yet: the comment button opens the comment editor
		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_comment);
		publish(main, "评论", "回购是好事");
		waitFor(() -> "评论成功".equals(toast()));
		assertEquals("1", rowText(main, R.id.pv_chanceContent, a3, R.id.tv_comment));
		assertTrue(post(1001, "http://api.stockforum.example/mobile/stock/getNewIndexChances", "opt=3&uuids=a3").contains("\"comment_counts\":1"));

		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_broadcast);
		publish(main, "转发博文", "");
		waitFor(() -> "转发成功".equals(toast()));
		assertEquals(1, server.article("a3").bc);
		assertEquals("1", rowText(main, R.id.pv_chanceContent, a3, R.id.tv_brocast));

		// the menu of a stock chance removes a stock I hold and adds one I don't
		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_chanceMenu);
		assertEquals("取消自选", ((TextView) main.findViewById(R.id.tv_addStock)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.ll_order).getVisibility());
		((View) main.findViewById(R.id.tv_addStock).getParent()).performClick();
		waitFor(() -> !server.myStocks(1001).contains("00700.hk"));
		int a23 = at(chances, "601318.sh");
		waitFor(() -> app.getMyStock().size() == 2);
		clickRow(main, R.id.pv_chanceContent, a23, R.id.ll_chanceMenu);
		assertEquals("添加自选 ", ((TextView) main.findViewById(R.id.tv_addStock)).getText().toString());
		((View) main.findViewById(R.id.tv_addStock).getParent()).performClick();
		waitFor(() -> server.myStocks(1001).contains("601318.sh"));
		waitFor(() -> app.getMyStock().size() == 3);
	}

	@Test
	public void chanceItemOpensStockAuthorPictureAndTopic() {
		loginAs(1001);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.ll_chance);
		ChanceAdapter chances = chances(main, R.id.pv_chanceContent, 9);

		clickRow(main, R.id.pv_chanceContent, at(chances, "a2"), R.id.tv_nick);
		Intent user = nextStarted();
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(1002L, user.getLongExtra(UserInfoActivity.PAGRAM_UID, 0));

		clickRow(main, R.id.pv_chanceContent, at(chances, "a2"), R.id.iv_chanceImage);
		Intent picture = nextStarted();
		assertEquals(ImageUploadActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("http://img.stockapp.example/pic/a2.png", picture.getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));

		clickRow(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.tv_topic);
		assertEquals("价值投资", nextStarted().getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		clickRow(main, R.id.pv_chanceContent, at(chances, "a1"), R.id.tv_topic);
		assertEquals("600000.sh", nextStarted().getStringExtra("STOCKCODE"));

		// the K-line drawn in the first row opens the stock's page
		KLineView kline = (KLineView) ((ListView) ((PullToRefreshListView) main.findViewById(R.id.pv_chanceContent)).getRefreshableView())
				.getChildAt(0).findViewById(R.id.kv_kline);
		// a frame drawn asks for its data
		kline.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(kline.getWidth(), kline.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		waitFor(() -> kline.state == KLineView.STATE.DRAWING);
		kline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		kline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent stock = nextStarted();
		assertEquals(CompanyMainActivity.class.getName(), stock.getComponent().getClassName());
		assertEquals("600000.sh", stock.getStringExtra("STOCKCODE"));
	}

	@Test
	public void returningFromAChangedArticleShowsTheChange() {
		loginAs(1001);
		MainActivity main = open(MainActivity.class);
		click(main, R.id.ll_chance);
		ChanceAdapter chances = chances(main, R.id.pv_chanceContent, 9);

		clickRow(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.ll_chanceMsg);
		ArticleDetailActivity article = openForResult(main, ArticleDetailActivity.class);
		waitFor(() -> loaded(article));
		click(article, R.id.ll_recommend);
		waitFor(() -> server.article("a4").likes.contains(1001L));
		back(main, article);
		assertEquals("1", rowText(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.tv_recommend));

		// my own chance deleted in the article leaves the list
		clickRow(main, R.id.pv_chanceContent, at(chances, "a1"), R.id.ll_chanceMsg);
		ArticleDetailActivity mine = openForResult(main, ArticleDetailActivity.class);
		waitFor(() -> loaded(mine));
		click(mine, R.id.ll_menu);
		((View) mine.findViewById(R.id.ll_del)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ll_positive).performClick();
		waitFor(() -> mine.isFinishing());
		back(main, mine);
		assertNull(server.article("a1"));
		assertEquals(8, chances.getCount());
		assertEquals(-1, at(chances, "a1"));
	}

	// ------------------------------------------------------------------ helpers

	private ChanceAdapter chances(Activity a, int list, int count) {
		ChanceAdapter adapter = (ChanceAdapter) ((PullToRefreshListView) a.findViewById(list)).getRefreshableView().getAdapter();
		waitFor(() -> adapter.getCount() == count);
		return adapter;
	}

	/** The position of the chance with that uuid, or of the first on that stock; -1 if none. */
	private static int at(ChanceAdapter chances, String key) {
		List<ChanceBean> data = chances.getData();
		for (int i = 0; i < data.size(); i++) {
			if (key.equals(data.get(i).getUuid()) || key.equals(data.get(i).getStockcode())) {
				return i;
			}
		}
		return -1;
	}

	/** The row as the list binds it at that position. */
	private static View row(Activity a, int list, int position) {
		ListView lv = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView();
		return lv.getAdapter().getView(position, null, lv);
	}

	private static void clickRow(Activity a, int list, int position, int id) {
		row(a, list, position).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String rowText(Activity a, int list, int position, int id) {
		return ((TextView) row(a, list, position).findViewById(id)).getText().toString();
	}

	/** The article page has its article. */
	private static boolean loaded(ArticleDetailActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pv_content)).getRefreshableView().getCount() > 0;
	}

	/** Opens the screen the caller started for a result, as the system would. */
	private <T extends Activity> T openForResult(Activity caller, Class<T> cls) {
		started = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return open(cls, started);
	}

	private Intent started;

	/** Leaves the screen by its back button and hands its result to the caller. */
	private void back(Activity caller, Activity screen) {
		if (!screen.isFinishing()) {
			click(screen, R.id.ll_back);
		}
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes in the PublishActivity the caller opened (checked by its title) and sends it. */
	private void publish(Activity caller, String title, String text) {
		PublishActivity editor = openForResult(caller, PublishActivity.class);
		assertEquals(title, ((TextView) editor.findViewById(R.id.tv_activityName)).getText().toString());
		type(editor, R.id.editArea, text);
		click(editor, R.id.ll_publish);
		shadowOf(caller).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a form to the stand-in server as that user; returns the reply. */
	private String post(long uid, String url, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("token", server.login(uid));
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, c.getResponseCode());
			try (java.io.InputStream in = new java.util.zip.GZIPInputStream(c.getInputStream())) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private void publishAs(long uid, String content) {
		try {
			post(uid, "http://www.stockapp.example/mobile/microblog/publish", "content=" + URLEncoder.encode(content, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger pull on the list: down at its top refreshes, up at its end loads more. */
	private static void pull(PullToRefreshListView p, boolean down) {
		ListView lv = p.getRefreshableView();
		lv.setSelection(down ? 0 : lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		lv.scrollListBy(down ? -10000 : 10000);
		shadowOf(Looper.getMainLooper()).idle();
		float s = down ? 1 : -1, y = p.getHeight() / 2f;
		float[][] steps = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } };
		for (float[] e : steps) {
			MotionEvent ev = MotionEvent.obtain(0, 0, (int) e[0], 100, y + s * e[1], 0);
			p.dispatchTouchEvent(ev);
			ev.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
