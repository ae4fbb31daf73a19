/*
 * Drives the stock game's screens end to end under Robolectric against a stub server: the ranking
 * and its tabs, a player's page with positions, trades, articles and subscribing, the account with
 * open orders and cancelling, the order screen's checks and a suspended stock. Each test starts
 * from the main screen or opens an activity directly, acts on views, waits for the asynchronous
 * replies, and then checks both what is shown and what the stub server stored for users, orders
 * and trades. A child screen is picked up as the next started activity, and its result is handed
 * back to its parent explicitly with receiveResult. The helpers at the end find those screens,
 * place orders at a multiple of the quoted price, unwrap list adapters and read numbers shown as
 * text.
 */
package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.zalvilor.bean.StockGameRankBean;
import com.zalvilor.component.PositionAdapter;
import com.zalvilor.component.SearchForOrderAdapter;
import com.zalvilor.component.StockGameRankAdapter;
import com.zalvilor.component.TransactionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The stock game. */
public class StockGameTest extends JobTestBase {

	/**
	 * Opens the ranking as user 1001 from the discovery tab; the stub ranking holds four players.
	 */
	@Test
	public void rankTabsOpenPlayerPage() {
		StockGameRankActivity rank = fromApp(R.id.ll_find, R.id.ll_discovert_page_rank, StockGameRankActivity.class);
		ListView lv = lv(rank, R.id.pv_stock_game_rank);
		StockGameRankAdapter ranks = adapter(lv);
		// The loop below compares each row with the one before it, so three comparisons cover all
		// four rows; equal ratios pass.
		waitFor(() -> ranks.getCount() == 4);
		List<StockGameRankBean> day = ranks.getData();
		for (int i = 1; i < 4; i++) {
			assertTrue(day.get(i - 1).getRevenueratio() >= day.get(i).getRevenueratio());
		}
		// my own row offers no subscribing; 李四, whom 张三 subscribes to, offers 取消
		assertFalse(row(lv, indexOf(day, 1001)).findViewById(R.id.ll_subscribe).isShown());
		// Looked up by uid, not by position, because the row order comes from the revenue ratios.
		int li = indexOf(day, 1002);
		assertEquals("取消", text(row(lv, li), R.id.tv_subscribe));
		// subscribe to 赵六 from his row
		int zhao = indexOf(day, 1004);
		row(lv, zhao).findViewById(R.id.ll_subscribe).performClick();
		waitFor(() -> "订阅成功".equals(toast()));
		// The argument is the long literal 1001L because the set holds Long values; an int would
		// box to Integer and never be found.
		assertTrue(server.user(1004).subscribers.contains(1001L));
		assertEquals("取消", text(row(lv, zhao), R.id.tv_subscribe));
		assertEquals("1", text(row(lv, zhao), R.id.tv_subscribeCount));

		// the tabs: 日 → 周 → 月 → 日, each loads its own ranking
		for (String tab : new String[] { "周收益率", "月收益率", "日收益率" }) {
			// The first bean is taken before the tap, and the wait compares identity, so any
			// reload with new objects counts even if it holds the same data.
			StockGameRankBean first = ranks.getData().get(0);
			click(rank, R.id.ll_stockGameRankType);
			// The label changes at once on the tap, while the rows arrive later; three taps go
			// week, month and back to day.
			assertEquals(tab, text(rank.getWindow().getDecorView(), R.id.tv_stockGameRankType));
			waitFor(() -> ranks.getCount() == 4 && ranks.getData().get(0) != first);
		}

		// a row opens the player's page; unsubscribing there shows in the row on return
		li = indexOf(ranks.getData(), 1002);
		StockGameUserInfoActivity page = playerFromRank(rank, li);
		Intent pageIntent = page.getIntent();
		// The page gets the tapped row's position as an extra, which lets the ranking update that
		// one row when the page returns.
		assertEquals(li, pageIntent.getIntExtra(StockGameUserInfoActivity.PARAM_ITEMPOSITION, -1));
		assertTrue(texts(row(page.lv_content, 0)).contains("李四"));
		click(page, R.id.ll_subscribe);
		waitFor(() -> "取消订阅成功".equals(toast()));
		click(page, R.id.ll_back);
		assertTrue(page.isFinishing());
		// Hands the page's result code and intent back to the ranking, which then redraws the row.
		shadowOf(rank).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("订阅", text(row(lv, li), R.id.tv_subscribe));
		assertEquals("0", text(row(lv, li), R.id.tv_subscribeCount));
	}

	/** A reply for the rank type shown before a second tap must not leave the list stuck. */
	@Test
	public void rankTypeTappedTwiceWhileLoading() {
		// Two taps go from day past week to month, so a reply for the week request may still
		// arrive after the month label shows.
		loginAs(1001);
		StockGameRankActivity rank = open(StockGameRankActivity.class);
		StockGameRankAdapter ranks = adapter(lv(rank, R.id.pv_stock_game_rank));
		waitFor(() -> ranks.getCount() == 4);
		StockGameRankBean first = ranks.getData().get(0);
		click(rank, R.id.ll_stockGameRankType);
		click(rank, R.id.ll_stockGameRankType);
		assertEquals("月收益率", text(rank.getWindow().getDecorView(), R.id.tv_stockGameRankType));
		waitFor(() -> ranks.getCount() == 4 && ranks.getData().get(0) != first);
		// and the list still reloads afterwards
		StockGameRankBean month = ranks.getData().get(0);
		// One more tap, back to day, must still bring a fresh first row.
		click(rank, R.id.ll_stockGameRankType);
		waitFor(() -> ranks.getCount() == 4 && ranks.getData().get(0) != month);
	}

	/**
	 * Opens the page of user 1002 from the ranking; the stub gives that player three positions,
	 * three trades and three tagged articles, and 1001 already subscribes to him.
	 */
	@Test
	public void playerPageShowsAccountPositionsTradesArticlesAndSubscribes() {
		StockGameRankActivity rank = fromApp(R.id.ll_find, R.id.ll_discovert_page_rank, StockGameRankActivity.class);
		StockGameRankAdapter ranks = adapter(lv(rank, R.id.pv_stock_game_rank));
		waitFor(() -> ranks.getCount() == 4);
		StockGameUserInfoActivity page = playerFromRank(rank, indexOf(ranks.getData(), 1002));
		ListView lv = page.lv_content;
		String head = texts(row(lv, 0));
		assertTrue(head, head.contains("李四") && head.contains("银行股长线"));
		// The daily revenue ratio is shown with a percent sign, and some rank text is present.
		assertTrue(text(row(lv, 0), R.id.tv_drr).endsWith("%") && !text(row(lv, 0), R.id.tv_rank).isEmpty());
		assertEquals("1", text(row(lv, 0), R.id.tv_subscribeCount));
		assertEquals("已订阅", text(page.getWindow().getDecorView(), R.id.tv_subscribeStatus));
		StubServer.User li = server.user(1002);
		// positions (the suspended one's price is 停牌), then the trades tab, newest first
		List<String> codes = new ArrayList<String>(li.positions.keySet());
		assertEquals(3, codes.size());
		for (int i = 0; i < 3; i++) {
			// Rows 2 to 4 are the positions, after the header at 0 and the tab bar at 1.
			View r = row(lv, 2 + i);
			assertTrue(codes.contains(text(r, R.id.tv_stockCode)));
			// Two booleans are compared, so 停牌 must show in the price column for 000651.sz and for
			// no other row.
			assertEquals("000651.sz".equals(text(r, R.id.tv_stockCode)), "停牌".equals(text(r, R.id.tv_item1)));
		}
		row(lv, 1).findViewById(R.id.ll_transaction).performClick();
		for (int i = 0; i < 3; i++) {
			// Trades are stored oldest first, so row 2+i pairs with trade 2−i: row 2 shows the
			// last one.
			StubServer.Trade t = li.trades.get(2 - i);
			View r = row(lv, 2 + i);
			assertEquals(t.code, text(r, R.id.tv_stockCode));
			assertEquals("买入", text(r, R.id.tv_item1));
			// The price is formatted to three decimals with Locale.CHINA, which writes a dot as
			// decimal separator.
			assertEquals(String.format(Locale.CHINA, "%.3f", t.price), text(r, R.id.tv_item2));
		}
		// Row 5 is the foot after the three trade rows.
		assertEquals("查看更多", text(row(lv, 5), R.id.tv_more));
		// the discussion: the articles tagged with the player's investments
		assertEquals(3, page.adapter.getArticleList().size());
		for (int i = 0; i < 3; i++) {
			// Each article on the page is checked against the server's copy, found by its uuid.
			assertEquals("李四的投资", server.article(page.adapter.getArticleList().get(i).getUuid()).tags);
		}
		assertTrue(texts(row(lv, 6)).contains("李四"));

		// unsubscribe and subscribe again
		click(page, R.id.ll_subscribe);
		waitFor(() -> "取消订阅成功".equals(toast()));
		assertEquals("订阅", text(page.getWindow().getDecorView(), R.id.tv_subscribeStatus));
		assertEquals("0", text(row(lv, 0), R.id.tv_subscribeCount));
		assertFalse(li.subscribers.contains(1001L));
		click(page, R.id.ll_subscribe);
		waitFor(() -> "订阅成功".equals(toast()));
		assertEquals("已订阅", text(page.getWindow().getDecorView(), R.id.tv_subscribeStatus));
		assertEquals("1", text(row(lv, 0), R.id.tv_subscribeCount));
		assertTrue(li.subscribers.contains(1001L));
	}

	/**
	 * User 1004 has no positions or trades: the adapter holds three items, the header, the tab bar
	 * and one empty-record row, on both tabs.
	 */
	@Test
	public void playerWithoutPositionsOrTradesOpens() {
		loginAs(1001);
		StockGameUserInfoActivity page = openPlayer(1004);
		ListView lv = page.lv_content;
		assertTrue(texts(row(lv, 0)).contains("赵六"));
		assertEquals(3, page.adapter.getCount());
		assertTrue(row(lv, 2).findViewById(R.id.tv_noRecorder).isShown());
		row(lv, 1).findViewById(R.id.ll_transaction).performClick();
		assertEquals(3, page.adapter.getCount());
		assertTrue(row(lv, 2).findViewById(R.id.tv_noRecorder).isShown());
	}

	/**
	 * With no description stored, editing must still start; the page is opened as user 1001's own.
	 */
	@Test
	public void editMyDescription() {
		// no style written yet: the page has no description to put the cursor after
		server.user(1001).desc = null;
		StockGameUserInfoActivity page = loaded(fromApp(R.id.ll_person, R.id.ll_person_page_transaction, StockGameUserInfoActivity.class));
		ListView lv = page.lv_content;
		// my own page: no subscribing, a pencil on the style
		assertEquals(View.GONE, page.findViewById(R.id.ll_subscribe).getVisibility());
		View head = row(lv, 0);
		assertTrue(head.findViewById(R.id.iv_descEdit).isShown());
		TextView desc = head.findViewById(R.id.et_desc);
		assertFalse(desc.isEnabled());
		// A real touch through the activity, not performClick, enables the field.
		tap(page, head.findViewById(R.id.ll_editDesc));
		assertTrue(desc.isEnabled());
		desc.setText("短线打板");
		// Tapping another row, not a button, ends the edit and sends the style; the server keeps
		// it in gameDesc.
		tap(page, row(lv, 1));
		waitFor(() -> "投资风格修改成功".equals(toast()));
		assertEquals("短线打板", server.user(1001).gameDesc);
		assertFalse(desc.isEnabled());
		assertEquals("短线打板", text(row(lv, 0), R.id.et_desc));
		// an unchanged style is not sent again
		int toasts = ShadowToast.shownToastCount();
		tap(page, row(lv, 0).findViewById(R.id.ll_editDesc));
		tap(page, row(lv, 1));
		settle(300);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** On a player's page an article's author opens the author's page, the header the player's. */
	@Test
	public void discussionAuthorOpensOwnPage() {
		// Publishing an article with the player's tag must add it to his page.
		loginAs(1001);
		StockGameUserInfoActivity page = openPlayer(1002);
		click(page, R.id.ll_discuss);
		PublishActivity publish = follow(PublishActivity.class);
		type(publish, R.id.editArea, "跟着李四买银行股 #李四的投资#");
		click(publish, R.id.ll_publish);
		assertTrue(publish.isFinishing());
		// The publish screen's result goes back to the page, which reloads its articles: the new
		// one comes first, by user 1001.
		shadowOf(page).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		waitFor(() -> page.adapter.getArticleList().size() == 4);
		assertEquals(1001, page.adapter.getArticleList().get(0).getUid());
		// header 0, tab 1, three positions, the foot, then the articles
		row(page.lv_content, 6).findViewById(R.id.tv_nick).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1001, nextStarted().getLongExtra("UID", 0));
		row(page.lv_content, 0).findViewById(R.id.tv_nick).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1002, nextStarted().getLongExtra("UID", 0));
	}

	/**
	 * User 1001 holds 2000 shares of 600000.sh; cash is read from the server before the screen
	 * loads.
	 */
	@Test
	public void accountShowsOrdersAndCancelReturnsFrozenCashAndShares() {
		StockGameActivity game = fromApp(R.id.ll_person, R.id.ll_person_page_game, StockGameActivity.class);
		double cash = server.user(1001).cash;
		ListView positions = game.findViewById(R.id.lv_position);
		waitFor(() -> positions.getAdapter().getCount() == 1 && number(game, R.id.tv_totalValue) > 0);
		assertEquals(cash, number(game, R.id.tv_availValue), 0.01);
		// the shares at the price of this minute or the one before
		long now = System.currentTimeMillis();
		double total = number(game, R.id.tv_totalValue);
		assertTrue(total + "", Math.abs(cash + 2000 * server.price("600000.sh", now) - total) < 0.01
				|| Math.abs(cash + 2000 * server.price("600000.sh", now - 60000) - total) < 0.01);
		// 总资产 less 盈亏: the game's starting cash, which open orders must not change
		double start = total - number(game, R.id.tv_gain);
		View r = row(positions, 0);
		assertEquals("2000", text(r, R.id.tv_equityCount));
		assertEquals("2000", text(r, R.id.tv_vendibilityCount));

		// 加仓 below the market and 平仓 above it: both orders stay open
		r.findViewById(R.id.ll_stock_game_order).performClick();
		double low = order(orderScreen(0), 0.5, "1000");
		assertEquals("委托成功", toast());
		row(positions, 0).findViewById(R.id.ll_stock_game_close).performClick();
		order(orderScreen(1), 2, "1000");
		assertEquals("委托成功", toast());
		backTo(game);
		View delegations = game.findViewById(R.id.ll_delegation);
		// After both orders: two rows, 1000 of 2000 shares still sellable, and cash lowered by the
		// buy's frozen amount, for example 5.20 × 1000 = 5200 less.
		waitFor(() -> ((android.view.ViewGroup) delegations).getChildCount() == 2
				&& "1000".equals(text(row(positions, 0), R.id.tv_vendibilityCount))
				&& Math.abs(number(game, R.id.tv_availValue) - (cash - low * 1000)) < 0.01
				&& Math.abs(number(game, R.id.tv_totalValue) - number(game, R.id.tv_gain) - start) < 0.05);
		String rows = texts(delegations);
		assertTrue(rows, rows.contains("买入") && rows.contains("卖出") && rows.contains("浦发银行"));

		// cancel both: the order goes, the cash and the shares come back
		for (int left = 1; left >= 0; left--) {
			final int n = left;
			((android.view.ViewGroup) delegations).getChildAt(0).findViewById(R.id.tv_cancel).performClick();
			waitFor(() -> "撤单成功".equals(toast()) && ((android.view.ViewGroup) delegations).getChildCount() == n);
			// Cleared so the next wait cannot match the previous cancel's toast.
			ShadowToast.reset();
		}
		// With both orders cancelled, the frozen cash and shares come back, and every stored order
		// of user 1001 ends in state 2.
		waitFor(() -> Math.abs(number(game, R.id.tv_availValue) - cash) < 0.01);
		waitFor(() -> "2000".equals(text(row(positions, 0), R.id.tv_vendibilityCount)));
		for (StubServer.Order o : server.orders(1001)) {
			assertEquals(2, o.state);
		}
	}

	/**
	 * A limit above the market buys and one below sells, both filling at once.
	 */
	@Test
	public void buyAndSellFillAtCurrentPrice() {
		StockGameActivity game = fromApp(R.id.ll_person, R.id.ll_person_page_game, StockGameActivity.class);
		StubServer.User me = server.user(1001);
		ListView positions = game.findViewById(R.id.lv_position);
		waitFor(() -> positions.getAdapter().getCount() == 1);

		// pick the stock through the search
		click(game, R.id.ll_order);
		SearchForOrderActivity search = follow(SearchForOrderActivity.class);
		type(search, R.id.et_searchInput, "601318");
		ListView hits = search.findViewById(R.id.lv_searchContent);
		SearchForOrderAdapter found = adapter(hits);
		waitFor(() -> found.getCount() > 0);
		// Choosing a hit closes the search and opens the order screen for that code, with the
		// exchange suffix added.
		row(hits, 0).findViewById(R.id.rl_searchItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(search.isFinishing());
		StockGameBuyActivity buy = follow(StockGameBuyActivity.class);
		assertEquals("601318.sh", buy.getIntent().getStringExtra(StockGameBuyActivity.PARAM_STOCKCODE));
		double cash = me.cash;
		// The price is taken before ordering, so a minute's change during the fill is still
		// accepted below.
		double before = server.price("601318.sh");
		// 1.05 times the quote lies above the market, so the buy fills at once.
		double limit = order(buy, 1.05, "100");
		assertEquals("委托成功，已成交", toast());
		StubServer.Trade t = me.trades.get(me.trades.size() - 1);
		assertEquals("601318.sh", t.code);
		assertEquals(100, t.count);
		// at the market's price, not the limit (the minute's price may have moved on meanwhile)
		assertTrue(t.price < limit && (t.price == before || t.price == server.price("601318.sh")));
		assertEquals(100, me.positions.get("601318.sh").count);
		// Cash must fall by at least the trade's value.
		assertTrue(me.cash <= cash - t.price * 100);
		backTo(game);
		waitFor(() -> positions.getAdapter().getCount() == 2 && Math.abs(number(game, R.id.tv_availValue) - me.cash) < 0.01);

		// sell 1000 of 浦发银行 below the market: it fills at the market price
		int pf = "600000.sh".equals(text(row(positions, 0), R.id.tv_stockCode)) ? 0 : 1;
		row(positions, pf).findViewById(R.id.ll_stock_game_close).performClick();
		cash = me.cash;
		// At 0.95 times the quote the sell fills at the market price; bargainType 1 is a sell.
		order(orderScreen(1), 0.95, "1000");
		assertEquals("委托成功，已成交", toast());
		t = me.trades.get(me.trades.size() - 1);
		assertEquals(1, t.bargainType);
		assertEquals(1000, me.positions.get("600000.sh").count);
		// Cash must rise by the trade value, less at most 10.
		assertTrue(me.cash > cash + t.price * 1000 - 10);
		backTo(game);
		waitFor(() -> "1000".equals(text(row(positions, pf), R.id.tv_equityCount)));
	}

	/**
	 * The order screen is opened directly with code and name; the wait lets the maximum count load
	 * before typing.
	 */
	@Test
	public void orderChecksStopHarmlessMistakes() {
		loginAs(1001);
		Intent i = new Intent(app, StockGameBuyActivity.class);
		i.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, "600000.sh");
		i.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, "浦发银行");
		StockGameBuyActivity b = open(StockGameBuyActivity.class, i);
		waitFor(() -> text(b.getWindow().getDecorView(), R.id.tv_maxCount).startsWith("可买"));
		String price = text(b.getWindow().getDecorView(), R.id.et_price);
		// Each case is price, count and the expected message; these checks toast at once, before
		// any request, so no wait is needed.
		String[][] cases = { { "0", "100", "请输入正确的委托价格" }, { price, "0", "请输入正确的委托数量" }, { price, "", "请输入正确的委托数量" },
				{ price, "1000000", "可用资金不足" } };
		for (String[] k : cases) {
			type(b, R.id.et_price, k[0]);
			type(b, R.id.et_count, k[1]);
			click(b, R.id.ll_submit);
			assertEquals(k[2], toast());
		}
		// Selling checks the held count, 2000, so 2100 is refused.
		click(b, R.id.tv_sell);
		waitFor(() -> "可卖2000股".equals(text(b.getWindow().getDecorView(), R.id.tv_maxCount)));
		type(b, R.id.et_count, "2100");
		click(b, R.id.ll_submit);
		assertEquals("可卖股数不足", toast());
		// the server refuses an odd lot; the screen stays
		click(b, R.id.tv_buy);
		waitFor(() -> text(b.getWindow().getDecorView(), R.id.tv_maxCount).startsWith("可买"));
		type(b, R.id.et_count, "150");
		click(b, R.id.ll_submit);
		waitFor(() -> "委托数量或价格不正确".equals(toast()));
		assertFalse(b.isFinishing());
		assertTrue(server.orders(1001).isEmpty());
	}

	/** A suspended stock (李四's 格力电器): 停牌 in his positions and on its page, and the game refuses an order on it. */
	@Test
	public void aSuspendedStockShowsStoppedAndTakesNoOrders() {
		// Runs as user 1002, whose three positions include 000651.sz; the loop finds its row.
		MainActivity main = startApp(1002);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_game);
		StockGameActivity game = follow(StockGameActivity.class);
		ListView positions = game.findViewById(R.id.lv_position);
		waitFor(() -> positions.getAdapter().getCount() == 3);
		int gl = 0;
		while (!"000651.sz".equals(text(row(positions, gl), R.id.tv_stockCode))) {
			gl++;
		}
		assertEquals("停牌", text(row(positions, gl), R.id.tv_nowPrice));
		row(positions, gl).findViewById(R.id.ll_stock_game_order).performClick();
		// The order screen still shows the stub's price for the suspended stock; the order is
		// refused by the game.
		StockGameBuyActivity buy = orderScreen(0);
		waitFor(() -> number(buy, R.id.tv_price) > 0);
		assertEquals(server.price("000651.sz"), number(buy, R.id.tv_price), 0.001);
		type(buy, R.id.et_price, text(buy.getWindow().getDecorView(), R.id.tv_price));
		type(buy, R.id.et_count, "100");
		click(buy, R.id.ll_submit);
		waitFor(() -> "该股票已停牌，暂不能交易".equals(toast()));
		assertFalse(buy.isFinishing());
		assertTrue(server.orders(1002).isEmpty());

		// The company page takes the code and name as the extras STOCKCODE and TOCKNAME.
		Intent i = new Intent(app, CompanyMainActivity.class).putExtra("STOCKCODE", "000651.sz").putExtra("TOCKNAME", "格力电器");
		CompanyMainActivity page = open(CompanyMainActivity.class, i);
		waitFor(() -> page.lv_content.getChildCount() > 0 && texts(page.lv_content.getChildAt(0)).contains("停牌"));
	}

	/**
	 * On user 1001's page the trades tab has two rows, 2 and 3, so row 4 is the foot that opens
	 * the full list.
	 */
	@Test
	public void allMyTransactions() {
		StockGameUserInfoActivity page = loaded(fromApp(R.id.ll_person, R.id.ll_person_page_transaction, StockGameUserInfoActivity.class));
		ListView lv = page.lv_content;
		row(lv, 1).findViewById(R.id.ll_transaction).performClick();
		row(lv, 4).findViewById(R.id.tv_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StockGameMoreTransactionActivity more = follow(StockGameMoreTransactionActivity.class);
		Intent moreIntent = more.getIntent();
		assertEquals(1001, moreIntent.getLongExtra(StockGameMoreTransactionActivity.PARAM_UID, 0));
		// Tab index 1 is the trades tab the page was on.
		assertEquals(1, moreIntent.getIntExtra(StockGameMoreTransactionActivity.PARAM_TAB_INDEX, -1));
		ListView ml = lv(more, R.id.pv_content);
		waitFor(() -> ml.getAdapter() != null && adapter(ml) instanceof TransactionAdapter && ml.getAdapter().getCount() == 2);
		List<StubServer.Trade> trades = server.user(1001).trades;
		for (int k = 0; k < 2; k++) {
			// Newest first: row k shows trade 1−k.
			StubServer.Trade t = trades.get(1 - k);
			View r = row(ml, k);
			assertEquals(t.code, text(r, R.id.tv_stockCode));
			// bargainType 0 is a buy, any other value a sell.
			assertEquals(t.bargainType == 0 ? "买入" : "卖出", text(r, R.id.tv_bargainType));
			assertEquals(String.valueOf(t.count), text(r, R.id.tv_bargainCount));
			assertEquals(String.format(Locale.CHINA, "%.3f", t.price), text(r, R.id.tv_bargainPrice));
		}
		// the positions tab, with my own buttons
		click(more, R.id.tv_position);
		// The positions tab swaps in another adapter, with the close button for one's own shares.
		waitFor(() -> adapter(ml) instanceof PositionAdapter && ml.getAdapter().getCount() == 1);
		assertEquals("平仓", text(row(ml, 0), R.id.tv_stock_game_close));
		assertEquals("2000", text(row(ml, 0), R.id.tv_equityCount));
		// back: the player's page shows the tab I left on
		click(more, R.id.ll_back);
		shadowOf(page).receiveResult(moreIntent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		// The page takes the tab left on the full list, 0 for positions.
		assertEquals(0, page.adapter.getStockTypeIndex());
	}

	// ---------------------------------------------------------------- helpers

	/** From the app's start as 张三: a tab of the main screen, then one of its rows; returns the screen it started. */
	private <T extends Activity> T fromApp(int tab, int item, Class<T> cls) {
		// Always starts as user 1001.
		MainActivity main = startApp(1001);
		click(main, tab);
		click(main, item);
		return follow(cls);
	}

	/** A rank row's tap: the page of the player in that row, loaded. */
	private StockGameUserInfoActivity playerFromRank(StockGameRankActivity rank, int position) {
		// The row's uid is read before the tap, to check it against the extra of the page that
		// opens.
		long uid = ((StockGameRankAdapter) adapter(lv(rank, R.id.pv_stock_game_rank))).getData().get(position).getUid();
		row(lv(rank, R.id.pv_stock_game_rank), position).findViewById(R.id.rl_item).performClick();
		// Runs the posted work so the page's start has happened before it is followed.
		shadowOf(Looper.getMainLooper()).idle();
		StockGameUserInfoActivity page = loaded(follow(StockGameUserInfoActivity.class));
		assertEquals(uid, page.getIntent().getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));
		return page;
	}

	/**
	 * Opens a player's page directly by uid, without the ranking.
	 */
	private StockGameUserInfoActivity openPlayer(long uid) {
		Intent i = new Intent(app, StockGameUserInfoActivity.class);
		i.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
		return loaded(open(StockGameUserInfoActivity.class, i));
	}

	private static StockGameUserInfoActivity loaded(StockGameUserInfoActivity page) {
		// The page counts as loaded once its adapter holds the user info.
		waitFor(() -> page.adapter.getUserInfo() != null);
		return page;
	}

	/** Back on a screen from one it started: it resumes and reloads. */
	private static void backTo(Activity a) {
		// Pause then resume through Instrumentation, as a return from a child screen does; idle
		// runs the reload's posted work.
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The order screen a position row's button started, buying (0) or selling (1). */
	private StockGameBuyActivity orderScreen(int type) {
		// Idle first so the start posted by the row's button has happened before it is followed.
		shadowOf(Looper.getMainLooper()).idle();
		StockGameBuyActivity b = follow(StockGameBuyActivity.class);
		assertEquals(type, b.getIntent().getIntExtra(StockGameBuyActivity.PARAM_BARGAINTYPE, -1));
		assertEquals(type == 0 ? "买入" : "卖出", text(b.getWindow().getDecorView(), R.id.tv_submit));
		return b;
	}

	/** Places an order at the current price times factor and waits for the screen to close; returns the price sent. */
	private static double order(StockGameBuyActivity s, double factor, String count) {
		// number reads an empty price as 0, so this waits for the quote to arrive.
		waitFor(() -> number(s, R.id.tv_price) > 0);
		// Two decimals with a dot, parseable by Double.parseDouble; for example 10.40 × 0.5 gives
		// "5.20" and returns 5.2.
		String price = String.format(Locale.CHINA, "%.2f", number(s, R.id.tv_price) * factor);
		type(s, R.id.et_price, price);
		type(s, R.id.et_count, count);
		click(s, R.id.ll_submit);
		// Waits for the screen to close, which only an accepted order does.
		waitFor(s::isFinishing);
		return Double.parseDouble(price);
	}

	@SuppressWarnings("unchecked")
	private static <T> T adapter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// A ListView with headers or footers wraps its adapter, so the inner one is returned; a
		// wrong target type fails with ClassCastException where the result is used.
		return (T) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
	}

	private static double number(Activity a, int id) {
		String s = text(a.getWindow().getDecorView(), id);
		// Empty text reads as 0, letting waits poll before loading; text that is not a number,
		// such as 停牌, throws.
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	private static int indexOf(List<StockGameRankBean> rows, long uid) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getUid() == uid) {
				return i;
			}
		}
		// Fails the test naming the missing uid, rather than returning −1.
		throw new AssertionError("no row for " + uid);
	}

	/** A finger down and up on the middle of a view, through the activity. */
	private static void tap(Activity a, View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		// The centre of the view in window coordinates.
		float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
		// Down at 0 ms and up at 10 ms, a quick tap; sent through the activity so its own touch
		// handling sees it.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
