/*
 * Robolectric tests that drive the chance tab, the chance square, the topic square, a topic's page
 * and the my-topics screen through taps and list pulls, then check both what the views show and
 * what the server object recorded. Each test seeds content by posting straight to the server as a
 * user id, starts the app as another user through the base class, and waits on a list adapter
 * until its count matches before it touches any row. Row work goes through position lookups by
 * uuid or stock code plus a child view id. Screens opened by a tap are picked up with follow and
 * closed with back, which hands their result to the caller so that changes made on a child screen
 * can be checked once the test is back on the list.
 */
package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvilor.bean.ChanceBean;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.component.ChanceAdapter;
import com.zalvilor.component.ChanceTopicAdapter;
import com.zalvilor.component.KLineView;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.TopicDetailAdapter;
import com.zalvilor.component.TopicListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Chances and topics. */
public class ChancesAndTopicsTest extends JobTestBase {

	// ------------------------------------------------------------------ the chance tab

	@Test
	public void chanceTabShowsFeedNewBarRefreshAndLoadMore() {
		// Published by user 1002 before the app starts, so these three are the newest; the first
		// row is expected to be the third one, since the list is newest first.
		for (int i = 1; i <= 3; i++) {
			publishAs(1002, "#价值投资# 第" + i + "条");
		}
		MainActivity main = startApp(1001);
		click(main, R.id.ll_chance);
		PullToRefreshListView pv = (PullToRefreshListView) main.findViewById(R.id.pv_chanceContent);
		// The first page holds ten chances; the load-more below brings 13, so three older ones lie
		// beyond the first page.
		ChanceAdapter chances = chances(main, R.id.pv_chanceContent, 10);
		assertEquals("#价值投资# 第3条", chances.getData().get(0).getSummary());
		assertTrue(texts(pv).contains("#价值投资#"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_topicSquare).getVisibility());

		// load more: the older three arrive, then there is no next page
		pull(pv, false);
		waitFor(() -> chances.getCount() == 13);
		// A second load-more with nothing left; the settle gives any late answer time to arrive
		// before the count is checked as still 13.
		pull(pv, false);
		settle(300);
		assertEquals(13, chances.getCount());
		// 李四's trade in the suspended 格力电器 shows 停牌 for its price, also after the tab's refresh below
		int gl = at(chances, "000651.sz");
		assertEquals("停牌", rowText(main, R.id.pv_chanceContent, gl, R.id.tv_currentPrice));

		// a new chance: entering the tab again shows "N new", tapping it refreshes
		publishAs(1003, "#价值投资# 新的一条");
		// Leaving the tab and entering it again is what makes the tab check for chances posted
		// since and show the new-count bar.
		click(main, R.id.ll_myStock);
		click(main, R.id.ll_chance);
		waitFor(() -> main.findViewById(R.id.ll_chanceTip).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_newChanceCount)).getText().toString());
		// The settle lets the refresh started by re-entering the tab finish, so the price cell is
		// checked after it and not before.
		settle(300);
		assertEquals("停牌", rowText(main, R.id.pv_chanceContent, gl, R.id.tv_currentPrice));
		click(main, R.id.ll_chanceTip);
		waitFor(() -> chances.getCount() == 14);
		assertEquals("#价值投资# 新的一条", chances.getData().get(0).getSummary());
		assertEquals(View.GONE, main.findViewById(R.id.ll_chanceTip).getVisibility());
		// drawnTexts is needed because a row's article text is only set when the row is first
		// drawn; row 0 is the chance just posted.
		assertTrue(drawnTexts(row(pv.getRefreshableView(), 0)).contains("新的一条"));
	}

	@Test
	public void chanceItemActionsReachTheServer() {
		ChanceAdapter chances = chanceTab(1001, 10);
		MainActivity main = mainController.get();
		// The chance menu's add or remove label depends on whether the stock is already held, so
		// the three held stocks must be loaded first.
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
		// Cross-checks the comment count with a direct request as the same user, so the row's "1"
		// is not only a local change.
		assertTrue(postAs(1001, "http://api.stockforum.example/mobile/stock/getNewIndexChances", "opt", "3", "uuids", "a3")
				.contains("\"comment_counts\":1"));

		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_broadcast);
		// Forwarding is sent with empty text and is still expected to succeed.
		publish(main, "转发博文", "");
		waitFor(() -> "转发成功".equals(toast()));
		assertEquals(1, server.article("a3").bc);
		assertEquals("1", rowText(main, R.id.pv_chanceContent, a3, R.id.tv_brocast));

		// the menu of a stock chance removes a stock I hold and adds one I don't
		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_chanceMenu);
		// a3's stock is one user 1001 holds, so the menu offers removal; its order entry is hidden
		// because it is a Hong Kong code.
		assertEquals("取消自选", ((TextView) main.findViewById(R.id.tv_addStock)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.ll_order).getVisibility());
		((View) main.findViewById(R.id.tv_addStock).getParent()).performClick();
		waitFor(() -> "删除成功".equals(toast()) && app.getMyStock().size() == 2);
		assertFalse(server.myStocks(1001).contains("00700.hk"));
		int a23 = at(chances, "601318.sh");
		clickRow(main, R.id.pv_chanceContent, a23, R.id.ll_chanceMenu);
		// The label is compared exactly, including its trailing space.
		assertEquals("添加自选 ", ((TextView) main.findViewById(R.id.tv_addStock)).getText().toString());
		((View) main.findViewById(R.id.tv_addStock).getParent()).performClick();
		waitFor(() -> "添加成功".equals(toast()) && app.getMyStock().size() == 3);
		assertTrue(server.myStocks(1001).contains("601318.sh"));
	}

	@Test
	public void chanceItemOpensStockAuthorPictureAndTopic() {
		ChanceAdapter chances = chanceTab(1001, 10);
		MainActivity main = mainController.get();

		clickRow(main, R.id.pv_chanceContent, at(chances, "a2"), R.id.tv_nick);
		assertEquals(1002L, follow(UserInfoActivity.class).getIntent().getLongExtra(UserInfoActivity.PAGRAM_UID, 0));

		clickRow(main, R.id.pv_chanceContent, at(chances, "a2"), R.id.iv_chanceImage);
		assertEquals("http://img.stockapp.example/pic/a2.png",
				follow(ImageUploadActivity.class).getIntent().getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));

		// a topic chance shows no stock row, not even one left from a recycled stock chance's row
		assertFalse(row(lv(main, R.id.pv_chanceContent), at(chances, "a4")).findViewById(R.id.tv_stockName).isShown());
		clickRow(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.tv_topic);
		assertEquals("价值投资", follow(TopicDetailActivity.class).getIntent().getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		// A stock chance's topic text opens the company page with the stock code, not a topic
		// page.
		clickRow(main, R.id.pv_chanceContent, at(chances, "a1"), R.id.tv_topic);
		assertEquals("600000.sh", follow(CompanyMainActivity.class).getIntent().getStringExtra("STOCKCODE"));

		// the K-line drawn in the row opens the stock's page
		KLineView kline = (KLineView) row(lv(main, R.id.pv_chanceContent), at(chances, "a1")).findViewById(R.id.kv_kline);
		// a frame drawn asks for its data
		kline.draw(new Canvas(Bitmap.createBitmap(kline.getWidth(), kline.getHeight(), Bitmap.Config.ARGB_8888)));
		// Drawing a frame is what starts the K-line's data request; the tap is only sent once the
		// view reports that it is drawing.
		waitFor(() -> kline.state == KLineView.STATE.DRAWING);
		// A down and an up at the same point make a tap; idling the main looper then runs the
		// click the view posted.
		kline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		kline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("600000.sh", follow(CompanyMainActivity.class).getIntent().getStringExtra("STOCKCODE"));
	}

	@Test
	public void returningFromAChangedArticleShowsTheChange() {
		ChanceAdapter chances = chanceTab(1001, 10);
		MainActivity main = mainController.get();

		// The message area opens the article's detail page.
		clickRow(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.ll_chanceMsg);
		ArticleDetailActivity article = follow(ArticleDetailActivity.class);
		waitFor(() -> loaded(article));
		click(article, R.id.ll_recommend);
		waitFor(() -> "点赞成功".equals(toast()));
		assertTrue(server.article("a4").likes.contains(1001L));
		// back returns the article's result to the main activity, which is what updates the like
		// count in a4's row.
		back(main, article);
		assertEquals("1", rowText(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.tv_recommend));

		// my own chance deleted in the article leaves the list
		clickRow(main, R.id.pv_chanceContent, at(chances, "a1"), R.id.ll_chanceMsg);
		ArticleDetailActivity mine = follow(ArticleDetailActivity.class);
		waitFor(() -> loaded(mine));
		click(mine, R.id.ll_menu);
		click(mine, R.id.ll_del);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ll_positive).performClick();
		// After the confirmed delete the article page closes itself, so back skips its back button
		// and only hands over the result.
		waitFor(() -> mine.isFinishing());
		back(main, mine);
		assertNull(server.article("a1"));
		// Nine rows now: a1 is gone from the ten, and at reports -1 when no row matches.
		assertEquals(9, chances.getCount());
		assertEquals(-1, at(chances, "a1"));
	}

	// ------------------------------------------------------------------ the square

	@Test
	public void squareShowsEveryonesChancesFromTheEmptyChanceTab() {
		publishAs(1003, "#港股通# 南下资金继续流入");
		publishAs(1003, "#港股通# 关注高股息");
		// User 1004 has no chances of its own in the tab, so the tab shows its empty tip, which
		// leads to the square.
		MainActivity main = startApp(1004);
		click(main, R.id.ll_chance);
		// Waits for loading to end first, since the empty tip is only judged once the list has its
		// answer.
		waitFor(() -> main.findViewById(R.id.ll_chanceLoading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_chanceEmptyTip).getVisibility());
		click(main, R.id.iv_chanceEmptyTip);
		SquareChancesActivity square = follow(SquareChancesActivity.class);
		ChanceAdapter chances = chances(square, R.id.pv_chanceContent, 10);
		assertEquals("#港股通# 关注高股息", chances.getData().get(0).getSummary());
		assertTrue(drawnTexts(row(lv(square, R.id.pv_chanceContent), 0)).contains("关注高股息"));
		// false pulls for the next page, true pulls down to refresh from the top.
		pull((PullToRefreshListView) square.findViewById(R.id.pv_chanceContent), false);
		waitFor(() -> chances.getCount() == 13);
		// a pull-down brings what was posted since
		publishAs(1002, "#港股通# 加仓腾讯");
		pull((PullToRefreshListView) square.findViewById(R.id.pv_chanceContent), true);
		waitFor(() -> chances.getCount() == 14 && "#港股通# 加仓腾讯".equals(chances.getData().get(0).getSummary()));

		// the same item actions as the chance tab
		int a3 = at(chances, "a3");
		clickRow(square, R.id.pv_chanceContent, a3, R.id.ll_recommend);
		waitFor(() -> "点赞成功".equals(toast()));
		assertTrue(server.article("a3").likes.contains(1004L));
		assertEquals("1", rowText(square, R.id.pv_chanceContent, a3, R.id.tv_recommend));
		clickRow(square, R.id.pv_chanceContent, a3, R.id.ll_broadcast);
		publish(square, "转发博文", "看好");
		waitFor(() -> "转发成功".equals(toast()));
		assertEquals(1, server.article("a3").bc);
		clickRow(square, R.id.pv_chanceContent, a3, R.id.tv_nick);
		assertEquals(1003L, follow(UserInfoActivity.class).getIntent().getLongExtra(UserInfoActivity.PAGRAM_UID, 0));

		// the menu: a Hong Kong stock has no order entry; the mask closes the menu
		clickRow(square, R.id.pv_chanceContent, a3, R.id.ll_chanceMenu);
		assertEquals(View.GONE, square.findViewById(R.id.ll_order).getVisibility());
		// Tapping the mask has to hide both the menu and the mask itself.
		click(square, R.id.view_mask);
		assertEquals(View.GONE, square.findViewById(R.id.blogMenu_chance).getVisibility());
		assertEquals(View.GONE, square.findViewById(R.id.view_mask).getVisibility());
		// an A share can be ordered and added to my stocks
		int a1 = at(chances, "a1");
		clickRow(square, R.id.pv_chanceContent, a1, R.id.ll_chanceMenu);
		click(square, R.id.ll_order);
		assertEquals("600000.sh", follow(StockGameBuyActivity.class).getIntent().getStringExtra(StockGameBuyActivity.PARAM_STOCKCODE));
		// The menu is opened again because the order tap left for the buy screen.
		clickRow(square, R.id.pv_chanceContent, a1, R.id.ll_chanceMenu);
		assertEquals("添加自选 ", ((TextView) square.findViewById(R.id.tv_addStock)).getText().toString());
		((View) square.findViewById(R.id.tv_addStock).getParent()).performClick();
		waitFor(() -> "添加成功".equals(toast()));
		assertTrue(server.myStocks(1004).contains("600000.sh"));
	}

	// ------------------------------------------------------------------ the topic square

	@Test
	public void topicSquareListsTopicTypesAndFollowsFocusChanges() {
		MainActivity main = startApp(1001);
		click(main, R.id.ll_chance);
		click(main, R.id.ll_topicSquare);
		TopicListActivity square = follow(TopicListActivity.class);
		TopicListAdapter topics = (TopicListAdapter) lv(square, R.id.pv_topic).getAdapter();
		// Compared as sets because the test does not fix the order of topics.
		waitFor(() -> set(names(topics)).equals(set("价值投资", "银行股", "港股通")));
		// each topic with its latest discussion
		int bank = names(topics).indexOf("银行股");
		assertEquals("银行股的估值逻辑", topics.getData().get(bank).getTitle());
		assertTrue(drawnTexts(row(lv(square, R.id.pv_topic), bank)).contains("银行股的估值逻辑"));
		// the first type is kept: the square shows it again before the server answers
		TopicListActivity again = Robolectric.buildActivity(TopicListActivity.class).create().get();
		assertEquals(set(names(topics)), set(names(((TopicListAdapter) lv(again, R.id.pv_topic).getAdapter()).getData())));

		// the second type: the topics I subscribe to
		ViewGroup types = (ViewGroup) square.findViewById(R.id.ll_headerSelection);
		// The second header child switches to the topics the user subscribes to.
		tap(types.getChildAt(1));
		waitFor(() -> set(names(topics)).equals(set("价值投资", "港股通")));

		// subscribe to a topic on its page; the list shows it under my topics
		tap(types.getChildAt(0));
		waitFor(() -> topics.getCount() == 3);
		// The row's content area opens the topic's latest discussion, here a2.
		clickRow(square, R.id.pv_topic, names(topics).indexOf("银行股"), R.id.ll_content);
		assertEquals("a2", follow(ArticleDetailActivity.class).getIntent().getStringExtra(ArticleDetailActivity.PAGRAM_UUID));
		clickRow(square, R.id.pv_topic, names(topics).indexOf("银行股"), R.id.ll_topicName);
		focusOnTopicPage("银行股", "订阅成功");
		assertTrue(server.topic("银行股").fans.contains(1001L));
		// After subscribing, the subscribed type lists three topics.
		tap(types.getChildAt(1));
		waitFor(() -> set(names(topics)).equals(set("价值投资", "银行股", "港股通")));
		clickRow(square, R.id.pv_topic, names(topics).indexOf("银行股"), R.id.ll_topicName);
		focusOnTopicPage("银行股", "取消订阅成功");
		assertFalse(server.topic("银行股").fans.contains(1001L));
		// Switching to the first type and back reloads the subscribed list, which must now lack
		// the topic just unsubscribed.
		tap(types.getChildAt(0));
		waitFor(() -> topics.getCount() == 3);
		tap(types.getChildAt(1));
		waitFor(() -> set(names(topics)).equals(set("价值投资", "港股通")));
	}

	// ------------------------------------------------------------------ a topic's page

	@Test
	public void topicPageShowsArticlesFocusAndPublishes() {
		// Posted by user 1004 into a topic user 1001 subscribes to, so it shows in 1001's chance
		// tab.
		publishAs(1004, "#价值投资# 新人也看好");
		ChanceAdapter chances = chanceTab(1001, 10);
		MainActivity main = mainController.get();
		clickRow(main, R.id.pv_chanceContent, at(chances, "a4"), R.id.tv_topic);
		TopicDetailActivity page = follow(TopicDetailActivity.class);
		TopicDetailAdapter detail = topicPage(page);
		// Row 0 of the page is the topic's header, not an article.
		String header = texts(row(lv(page, R.id.pv_content), 0));
		for (String shown : new String[] { "价值投资", "长期持有优质公司", "张三" }) {
			assertTrue(header, header.contains(shown));
		}
		assertEquals("已订阅", rowText(page, R.id.pv_content, 0, R.id.tv_focusState));
		assertEquals("2", rowText(page, R.id.pv_content, 0, R.id.tv_focusCount));
		waitFor(() -> detail.getArticleList().size() == 2);
		// The older a4 sits second; the newer post is first.
		assertEquals("a4", detail.getArticleList().get(1).getUuid());
		clickRow(page, R.id.pv_content, 0, R.id.ll_topicMaster);
		assertEquals(1001L, follow(UserInfoActivity.class).getIntent().getLongExtra(UserInfoActivity.PAGRAM_UID, 0));

		// unsubscribing drops the topic's chances from the chance tab
		clickRow(page, R.id.pv_content, 0, R.id.ll_focus);
		waitFor(() -> "取消订阅成功".equals(toast()));
		assertFalse(server.topic("价值投资").fans.contains(1001L));
		assertEquals("订阅", rowText(page, R.id.pv_content, 0, R.id.tv_focusState));
		// Pausing and resuming the main activity reloads the chance tab; the wait passes once
		// 1004's chance is gone and ten rows remain.
		mainController.pause().resume();
		waitFor(() -> chances.getCount() == 10 && chances.getData().stream().noneMatch(c -> c.getUid() == 1004));
		clickRow(page, R.id.pv_content, 0, R.id.ll_focus);
		waitFor(() -> "订阅成功".equals(toast()));
		assertTrue(server.topic("价值投资").fans.contains(1001L));

		// publish into the topic
		click(page, R.id.ll_write);
		PublishActivity editor = follow(PublishActivity.class);
		// The editor opened from a topic page starts with that topic's tag.
		assertEquals("#价值投资#", ((TextView) editor.findViewById(R.id.editArea)).getText().toString());
		type(editor, R.id.editArea, "#价值投资# 今天加仓了一点");
		click(editor, R.id.ll_publish);
		// The editor closes itself after sending, so back only hands its result to the topic page.
		back(page, editor);
		waitFor(() -> "发表博文成功".equals(toast()));
		waitFor(() -> detail.getArticleList().size() == 3);
		// The newest article is at index 0; the server record confirms its topic and author.
		String uuid = detail.getArticleList().get(0).getUuid();
		assertEquals("价值投资", server.article(uuid).topic);
		assertEquals(1001, server.article(uuid).uid);
		// The row is fetched only for its side effect; the text check that follows draws the whole
		// list.
		row(lv(page, R.id.pv_content), 0);
		assertTrue(drawnTexts(lv(page, R.id.pv_content)).contains("今天加仓了一点"));
	}

	// ------------------------------------------------------------------ my topics

	@Test
	public void myTopicsFromChanceAndMeTabsSubscribe() {
		MainActivity main = startApp(1001);
		click(main, R.id.ll_chance);
		click(main, R.id.ll_myChance);
		// The chance tab's entry opens the my-topics screen; the person tab's entry below must
		// open it too.
		follow(ChanceTopicActivity.class);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_chance);
		ChanceTopicActivity mine = follow(ChanceTopicActivity.class);
		ChanceTopicAdapter topics = (ChanceTopicAdapter) lv(mine, R.id.lv_content).getAdapter();
		waitFor(() -> topics.getCount() == 3);
		// my topics first, then the recommended one
		assertEquals(set("价值投资", "港股通"), set(names(topics.getData().subList(0, 2))));
		assertEquals("银行股", topics.getData().get(2).getName());
		// A subscribed row offers to cancel, an unsubscribed one to subscribe.
		assertEquals("取消", rowText(mine, R.id.lv_content, 0, R.id.tv_subscribe));
		assertEquals("订阅", rowText(mine, R.id.lv_content, 2, R.id.tv_subscribe));

		clickRow(mine, R.id.lv_content, 2, R.id.ll_subscribe);
		waitFor(() -> "订阅成功".equals(toast()));
		assertTrue(server.topic("银行股").fans.contains(1001L));
		assertEquals("取消", rowText(mine, R.id.lv_content, 2, R.id.tv_subscribe));

		// a topic's page opened from here hands its new state back to the row
		clickRow(mine, R.id.lv_content, 0, R.id.ll_chanceTopic);
		TopicDetailActivity page = follow(TopicDetailActivity.class);
		String name = topics.getData().get(0).getName();
		assertEquals(name, page.getIntent().getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		topicPage(page);
		clickRow(page, R.id.pv_content, 0, R.id.ll_focus);
		waitFor(() -> "取消订阅成功".equals(toast()));
		// Unsubscribing on the topic page must reach the row only through the result handed back
		// here.
		back(mine, page);
		assertEquals("订阅", rowText(mine, R.id.lv_content, 0, R.id.tv_subscribe));
		assertFalse(server.topic(name).fans.contains(1001L));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void chanceActionsThatTheServerRefusesChangeNothing() {
		ChanceAdapter chances = chanceTab(1001, 10);
		MainActivity main = mainController.get();
		int a3 = at(chances, "a3"), a2 = at(chances, "a2");
		// liking twice: the second is refused and the count stays
		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_recommend);
		waitFor(() -> "点赞成功".equals(toast()));
		// A second like by the same user is refused, and the count must stay at 1.
		clickRow(main, R.id.pv_chanceContent, a3, R.id.ll_recommend);
		waitFor(() -> "点赞失败".equals(toast()));
		assertEquals("1", rowText(main, R.id.pv_chanceContent, a3, R.id.tv_recommend));

		// the author deletes it meanwhile: comment and forward fail
		postAs(1002, "http://www.stockapp.example/mobile/microblog/delArticle", "auuid", "a2");
		clickRow(main, R.id.pv_chanceContent, a2, R.id.ll_comment);
		publish(main, "评论", "还在吗");
		waitFor(() -> "评论失败".equals(toast()));
		clickRow(main, R.id.pv_chanceContent, a2, R.id.ll_broadcast);
		publish(main, "转发博文", "");
		waitFor(() -> "转发失败".equals(toast()));
		// With no comments or forwards the count cells show their labels instead of a number, so
		// the failed actions changed nothing.
		assertEquals("评论", rowText(main, R.id.pv_chanceContent, a2, R.id.tv_comment));
		assertEquals("转发", rowText(main, R.id.pv_chanceContent, a2, R.id.tv_brocast));
	}

	@Test
	public void unknownTopicAndTooShortDiscussion() {
		// Logs in without starting the main activity; the topic page is opened directly by intent.
		loginAs(1001);
		TopicDetailActivity page = open(TopicDetailActivity.class,
				new Intent(app, TopicDetailActivity.class).putExtra(TopicDetailActivity.PARAM_TOPICNAME, "不存在的话题"));
		topicPage(page);
		assertTrue(texts(row(lv(page, R.id.pv_content), 0)).contains("该话题不存在"));
		// Subscribing to a topic that does not exist is refused with the same message the header
		// shows.
		clickRow(page, R.id.pv_content, 0, R.id.ll_focus);
		waitFor(() -> "该话题不存在".equals(toast()));

		// a discussion needs four characters; a shorter one is not sent
		click(page, R.id.ll_write);
		PublishActivity editor = follow(PublishActivity.class);
		// One character, under the four the toast asks for, so nothing is sent and the editor
		// stays open.
		type(editor, R.id.editArea, "好");
		click(editor, R.id.ll_publish);
		assertEquals("内容不能少于4个字", toast());
		assertFalse(editor.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** Starts the app as that user and opens the chance tab, whose list has that many chances. */
	private ChanceAdapter chanceTab(long uid, int count) {
		// Returns only once the tab's adapter holds exactly count chances.
		MainActivity main = startApp(uid);
		click(main, R.id.ll_chance);
		return chances(main, R.id.pv_chanceContent, count);
	}

	/** Waits for a topic page's header and first articles. */
	private static TopicDetailAdapter topicPage(TopicDetailActivity page) {
		TopicDetailAdapter detail = (TopicDetailAdapter) lv(page, R.id.pv_content).getAdapter();
		// Both are awaited: the header data and the end of the first articles load.
		waitFor(() -> detail.getTopicDetail() != null && detail.isLoadDataComplete());
		return detail;
	}

	/** Opens the topic page the app started, taps its subscribe button and leaves it. */
	private void focusOnTopicPage(String name, String message) {
		// Expects the topic page the last tap opened and checks it was given that topic name.
		TopicDetailActivity page = follow(TopicDetailActivity.class);
		assertEquals(name, page.getIntent().getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		topicPage(page);
		clickRow(page, R.id.pv_content, 0, R.id.ll_focus);
		waitFor(() -> message.equals(toast()));
		// Leaves by the back button, so the caller's list is then reloaded by switching types
		// rather than by a result.
		click(page, R.id.ll_back);
	}

	/**
	 * A TreeSet ignores order and collapses duplicates, so a list with a repeated name still
	 * equals the set without the repeat.
	 */
	private static Set<String> set(Collection<String> c) {
		return new TreeSet<String>(c);
	}

	private static Set<String> set(String... names) {
		return set(Arrays.asList(names));
	}

	private static List<String> names(TopicListAdapter topics) {
		return names(topics.getData());
	}

	/**
	 * Keeps the adapter's order, so indexOf on the result gives a row position.
	 */
	private static List<String> names(List<TopicBean> topics) {
		List<String> out = new ArrayList<String>();
		for (TopicBean t : topics) {
			out.add(t.getName());
		}
		return out;
	}

	/**
	 * Waits for the exact count; a list that passes count without ever equalling it does not
	 * satisfy the wait.
	 */
	private ChanceAdapter chances(Activity a, int list, int count) {
		ChanceAdapter adapter = (ChanceAdapter) lv(a, list).getAdapter();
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

	private static void clickRow(Activity a, int list, int position, int id) {
		tap(row(lv(a, list), position).findViewById(id));
	}

	private static String rowText(Activity a, int list, int position, int id) {
		return text(row(lv(a, list), position), id);
	}

	/** The texts a view shows once drawn (an article's text is set in its first draw). */
	private static String drawnTexts(View v) {
		// Math.max(1, …) keeps the bitmap at least 1 by 1, because createBitmap throws on a zero
		// size, which a view not yet laid out has.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
		return texts(v);
	}

	/** The article page has its article. */
	private static boolean loaded(ArticleDetailActivity a) {
		// The detail list gets rows only once the article has arrived.
		return lv(a, R.id.pv_content).getCount() > 0;
	}

	/** Leaves the screen (by its back button unless it closed itself) and hands its result to the caller. */
	private static void back(Activity caller, Activity screen) {
		// A screen that closed itself, such as the editor after sending, must not be clicked
		// again.
		if (!screen.isFinishing()) {
			click(screen, R.id.ll_back);
		}
		returnTo(caller, screen);
	}

	/** Writes in the PublishActivity the caller opened (checked by its title) and sends it. */
	private void publish(Activity caller, String title, String text) {
		PublishActivity editor = follow(PublishActivity.class);
		// The title tells which editor opened: comment, forward or new post.
		assertEquals(title, ((TextView) editor.findViewById(R.id.tv_activityName)).getText().toString());
		type(editor, R.id.editArea, text);
		click(editor, R.id.ll_publish);
		// A send the editor accepts closes it; a refused one, as with too short text, leaves it
		// open.
		assertTrue(editor.isFinishing());
		back(caller, editor);
	}

	private void publishAs(long uid, String content) {
		// Posts straight to the server as that user, without going through the app's screens.
		postAs(uid, "http://www.stockapp.example/mobile/microblog/publish", "content", content);
	}

}
