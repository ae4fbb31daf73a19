package com.zalvilor.mystock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.KLineBean;
import com.zalvilor.component.KLineLayout;
import com.zalvilor.component.KLineView;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.tools.TimeUtils;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** My stocks, search, K-line and the stock's page. */
public class MyStocksTest extends JobTestBase {

	/** Gives the app its clock back. */
	@After
	public void realClock() {
		TimeUtils.getInstance().setServerCurrentTime(System.currentTimeMillis());
	}

	// ------------------------------------------------------------------ the my-stocks tab

	@Test
	public void myStocksTabShowsQuotesAndRefreshesByButtonAndPull() {
		MainActivity main = startStocks(1001);
		String rows = rows(main);
		assertTrue(rows, rows.indexOf("浦发银行") < rows.indexOf("贵州茅台") && rows.indexOf("贵州茅台") < rows.indexOf("腾讯控股"));
		assertTrue(rows, shows(rows, "600000.sh") && shows(rows, "00700.hk"));
		assertTrue(rows, rows.matches("(?s)K线 浦发银行 600000.sh [\\d.]+ [\\d.]+万 [-+]?[\\d.]+ [-+]?[\\d.]+% \n.*"));
		assertTrue(toast(), toast().startsWith("行情更新成功"));

		// another device adds a stock: the title button brings it
		server.user(1001).stocks.put("000002.sz", System.currentTimeMillis());
		click(main, R.id.ll_stockRefrsh);
		waitFor(() -> rows(main).contains("万科A"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_stockRefresh).getVisibility());
		// and removes it again: pulling the list down brings that
		server.user(1001).stocks.remove("000002.sz");
		pull(main.findViewById(R.id.pv_myStockList), true);
		waitFor(() -> !rows(main).contains("万科A"));
		assertEquals(3, list(main).getCount());
	}

	@Test
	public void emptyListShowsTheTipThatOpensSearch() {
		MainActivity main = startApp(1004);
		waitLoaded(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_emptyTip).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.pv_myStockList).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_stockEdit).getVisibility());
		click(main, R.id.ll_emptyTip);
		follow(SearchActivity.class);
	}

	/**
	 * The timer runs in market hours on a network whose interval is not 0, and stops once the market
	 * closes. (The app takes its clock from the server's message list reply, so the clock is set after it.)
	 */
	@Test
	public void autoRefreshRunsOnlyInMarketHoursWithAnInterval() {
		wifi();
		MainActivity main = startStocks(1001);
		marketClock(true);
		click(main, R.id.ll_stockRefrsh);
		waitLoaded(main);
		assertTrue(autoRefreshed(main, 6));

		// the market closes: the refresh already timed runs, and then no more
		marketClock(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitLoaded(main);
		assertFalse(autoRefreshed(main, 30));

		// mobile data, whose interval is 0 unless set: none even in market hours
		mobile(main);
		marketClock(true);
		click(main, R.id.ll_stockRefrsh);
		waitLoaded(main);
		assertFalse(autoRefreshed(main, 30));
	}

	// ------------------------------------------------------------------ refresh settings

	/** The settings from the "me" tab; back on the stock tab (mobile data here) the timer takes the new interval. */
	@Test
	public void refreshSettingsSetTheIntervalTheAutoRefreshUses() {
		MainActivity main = startStocks(1001);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_setting);
		SystemSettingActivity system = follow(SystemSettingActivity.class);
		click(system, R.id.tv_refreshSet);
		RefreshSettingActivity settings = follow(RefreshSettingActivity.class);
		ViewGroup gprs = settings.findViewById(R.id.ll_gprs_time_remain);
		ViewGroup wifi = settings.findViewById(R.id.ll_wifi_time_remain);
		// the defaults checked: mobile 0 (off), Wi-Fi 5 s
		assertEquals(View.VISIBLE, option(gprs, 0).getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, option(wifi, 1).getChildAt(0).getVisibility());
		ViewGroup tenSeconds = option(gprs, 2);
		tenSeconds.performClick();
		option(wifi, 0).performClick();
		assertEquals(View.VISIBLE, tenSeconds.getChildAt(0).getVisibility());
		assertEquals(View.GONE, option(gprs, 0).getChildAt(0).getVisibility());
		click(settings, R.id.ll_back);
		assertTrue(settings.isFinishing());
		assertEquals(10, app.getDataFromPref("GPRSTIME", 0));
		assertEquals(0, app.getDataFromPref("WIFITIME", 5));
		click(system, R.id.ll_back);
		assertTrue(system.isFinishing());

		marketClock(true);
		click(main, R.id.ll_myStock);
		waitLoaded(main);
		assertFalse(autoRefreshed(main, 8));
		assertTrue(autoRefreshed(main, 3));
	}

	// ------------------------------------------------------------------ search

	@Test
	public void searchFiltersTheCodeTableAndAddsToMyStocks() {
		MainActivity main = startStocks(1001);
		click(main, R.id.ll_stockSearch);
		SearchActivity search = follow(SearchActivity.class);
		ListView lv = search.findViewById(R.id.lv_searchContent);
		waitFor(() -> lv.getCount() == 8);
		type(search, R.id.et_searchInput, "wanke");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.ll_clear).getVisibility());
		assertEquals("万科A 000002\n", searchRows(lv));
		row(lv, 0).findViewById(R.id.ll_stockAdd).performClick();
		waitFor(() -> searchRows(lv).contains("已添加"));
		assertTrue(server.myStocks(1001).contains("000002.sz"));
		assertEquals("000002.sz", app.getMyStock().get(0).getCode());

		click(search, R.id.ll_back);
		assertTrue(search.isFinishing());
		mainController.pause().resume();
		waitFor(() -> rows(main).contains("万科A"));
	}

	/**
	 * The code table: fetched while the server's version is newer than the stored one, else read from
	 * the saved file (the bundled table without one); typed codes, initials and names filter it, and a
	 * code that matches nothing leaves the list empty until the text is cleared.
	 */
	@Test
	public void searchCodeTableFollowsTheVersionAndFilters() {
		loginAs(1001);
		app.getMyStock().clear();
		SearchActivity first = open(SearchActivity.class);
		ListView lv1 = first.findViewById(R.id.lv_searchContent);
		waitFor(() -> lv1.getCount() > 0);
		assertEquals(1, app.getDataFromPref("SEARCH_VERSION_KEY", 0));
		assertEquals(8, lv1.getCount());
		filter(first, "999999");
		assertEquals(0, lv1.getCount());
		filter(first, "0000");
		assertEquals("浦发银行 600000\n平安银行 000001\n万科A 000002\n汇丰控股 00005\n", searchRows(lv1));
		filter(first, "ZGPA");
		assertEquals("中国平安 601318\n", searchRows(lv1));
		filter(first, "腾讯");
		assertEquals("腾讯控股 00700\n", searchRows(lv1));
		click(first, R.id.ll_clear);
		assertEquals(8, lv1.getCount());

		// the same version again: the server sends nothing, and the saved table is read
		SearchActivity again = open(SearchActivity.class);
		ListView lv2 = again.findViewById(R.id.lv_searchContent);
		waitFor(() -> lv2.getCount() > 0);
		assertEquals(8, lv2.getCount());

		// no saved table: the bundled one
		new java.io.File(com.zalvilor.tools.Constant.STORAGE_DIRECTORY, "search.data").delete();
		SearchActivity bundled = open(SearchActivity.class);
		ListView lv3 = bundled.findViewById(R.id.lv_searchContent);
		waitFor(() -> lv3.getCount() > 0);
		filter(bundled, "zsyh");
		assertEquals("招商银行 600036\n", searchRows(lv3));
		// a code the server does not know is refused, and the row stays addable
		row(lv3, 0).findViewById(R.id.ll_stockAdd).performClick();
		waitFor(() -> "添加失败".equals(toast()));
		assertEquals("招商银行 600036\n", searchRows(lv3));
		assertTrue(app.getMyStock().isEmpty());
		assertFalse(server.myStocks(1001).contains("600036.sh"));
	}

	/** The server-side search, offered by the stock game's order button, lists the server's matches. */
	@Test
	public void orderSearchFromTheGameAsksTheServer() {
		MainActivity main = startApp(1001);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_game);
		click(follow(StockGameActivity.class), R.id.ll_order);
		SearchForOrderActivity search = follow(SearchForOrderActivity.class);
		ListView lv = search.findViewById(R.id.lv_searchContent);
		type(search, R.id.et_searchInput, "pingan");
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("平安银行 000001\n中国平安 601318\n", searchRows(lv));
	}

	// ------------------------------------------------------------------ edit my stocks

	@Test
	public void editReordersByDragAndDeletesAfterConfirming() {
		MainActivity main = startStocks(1001);
		MyStockEditActivity edit = edit(main);
		ListView lv = edit.findViewById(R.id.dslv_editList);
		assertEquals(3, lv.getChildCount());

		// 腾讯控股 dragged by its handle to the top, then the page left: the order is saved and shown
		drag(lv, 2, 0);
		assertTrue(texts(lv.getChildAt(0)), texts(lv.getChildAt(0)).contains("00700.hk"));
		click(edit, R.id.ll_back);
		waitFor(edit::isFinishing);
		assertEquals(Arrays.asList("00700.hk", "600000.sh", "600519.sh"), server.myStocks(1001));
		mainController.pause().resume();
		waitFor(() -> rows(main).startsWith("K线 腾讯控股"));

		// 贵州茅台 checked and deleted after the confirmation
		MyStockEditActivity edit2 = edit(main);
		ListView lv2 = edit2.findViewById(R.id.dslv_editList);
		lv2.getChildAt(2).findViewById(R.id.iv_selectedIcon).performClick();
		click(edit2, R.id.ll_del);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.ll_positive).performClick();
		waitFor(() -> lv2.getChildCount() == 2);
		assertEquals("删除成功", toast());
		assertEquals(Arrays.asList("00700.hk", "600000.sh"), server.myStocks(1001));
		click(edit2, R.id.ll_back);
		assertTrue(edit2.isFinishing());
		mainController.pause().resume();
		waitFor(() -> list(main).getCount() == 2);
		assertTrue(rows(main), rows(main).startsWith("K线 腾讯控股"));
	}

	/** Delete needs a checked row and the confirmation; leaving sends the order only after a move (here by 置顶). */
	@Test
	public void editChecksTheSelectionAndSavesOnlyAChangedOrder() {
		MainActivity main = startStocks(1001);
		MyStockEditActivity edit = edit(main);
		ListView lv = edit.findViewById(R.id.dslv_editList);
		click(edit, R.id.ll_del);
		assertEquals("请先选择要删除的股票", toast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof com.zalvilor.component.CustomConfigureDialog);

		lv.getChildAt(0).findViewById(R.id.iv_selectedIcon).performClick();
		click(edit, R.id.ll_del);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ll_negative).performClick();
		settle(300);
		assertFalse(confirm.isShowing());
		assertEquals(3, lv.getChildCount());
		assertEquals(3, server.myStocks(1001).size());
		click(edit, R.id.ll_back);
		assertTrue(edit.isFinishing());

		MyStockEditActivity top = edit(main);
		ListView lv2 = top.findViewById(R.id.dslv_editList);
		lv2.getChildAt(2).findViewById(R.id.tv_stockTop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(lv2.getChildAt(0)).contains("00700.hk"));
		click(top, R.id.ll_back);
		waitFor(top::isFinishing);
		assertEquals(Arrays.asList("00700.hk", "600000.sh", "600519.sh"), server.myStocks(1001));
	}

	// ------------------------------------------------------------------ K-line

	@Test
	public void kLineRowsFollowTheMenuAndTheKLineScreen() {
		MainActivity main = startStocks(1001);
		ListView lv = list(main);
		// a row's K-line button opens its minute chart
		row(lv, 0).findViewById(R.id.ll_kLineBtn).performClick();
		waitFor(() -> drawn(lv.getChildAt(0), 0));

		// the floating menu: every row weekly
		click(main, R.id.iv_kLineTypeBtn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_kLineTypeBtn_weekly).getVisibility());
		click(main, R.id.iv_kLineTypeBtn_weekly);
		assertEquals(View.GONE, main.findViewById(R.id.iv_kLineTypeBtn_weekly).getVisibility());
		waitFor(() -> drawn(lv.getChildAt(0), 2) && drawn(lv.getChildAt(1), 2));

		// a tap on the chart opens the K-line screen with that type
		touch(lv.getChildAt(0).findViewById(R.id.kv_kline));
		KLineActivity kLine = follow(KLineActivity.class);
		Intent open = kLine.getIntent();
		assertEquals("600000.sh", open.getStringExtra("COMPANYCODE"));
		assertEquals(2, open.getIntExtra("TYPE", -1));
		View screen = kLine.getWindow().getDecorView();
		TextView price = kLine.findViewById(R.id.tv_currentPrice);
		waitFor(() -> price.length() > 0);
		assertTrue(shows(price.getText().toString(), "600000.sh"));
		assertEquals("浦发银行", ((TextView) kLine.findViewById(R.id.tv_companyName)).getText().toString());
		waitFor(() -> drawn(screen, 2));
		click(kLine, R.id.ll_monthlyKLine);
		waitFor(() -> drawn(screen, 3));
		// with the moving averages of the bars
		assertEquals(View.VISIBLE, kLine.findViewById(R.id.kv_ma).getVisibility());
		KLineBean last = ((KLineView) kLine.findViewById(R.id.kv_kline)).data.get(0);
		assertTrue(last.getMa5() > 0 && last.getMa10() > 0 && last.getMa20() > 0);
		click(kLine, R.id.ll_close);
		assertTrue(kLine.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(kLine).getResultCode());
		Intent result = shadowOf(kLine).getResultIntent();
		assertEquals(3, result.getIntExtra("TYPE", -1));

		// back on the list, that row shows the monthly chart, the others stay weekly
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> drawn(lv.getChildAt(0), 3) && drawn(lv.getChildAt(1), 2));
	}

	/**
	 * A row's own tab choice outlives the list's redraws until the menu picks again; closing the menu by
	 * its toggle closes every chart; the K-line screen returns its type on Back as well.
	 */
	@Test
	public void kLineRowsKeepTheirOwnTypeAndTheMenuToggleClosesThem() {
		MainActivity main = startStocks(1001);
		ListView lv = list(main);
		click(main, R.id.iv_kLineTypeBtn);
		click(main, R.id.iv_kLineTypeBtn_daily);
		waitFor(() -> drawn(lv.getChildAt(0), 1) && drawn(lv.getChildAt(1), 1));
		lv.getChildAt(1).findViewById(R.id.ll_monthlyKLine).performClick();
		waitFor(() -> drawn(lv.getChildAt(1), 3));
		click(main, R.id.ll_stockRefrsh);
		waitLoaded(main);
		waitFor(() -> drawn(lv.getChildAt(0), 1) && drawn(lv.getChildAt(1), 3));

		click(main, R.id.iv_kLineTypeBtn);
		click(main, R.id.iv_kLineTypeBtn);
		settle(100);
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.ll_chanceKLine).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.ll_chanceKLine).getVisibility());

		Intent intent = new Intent(main, KLineActivity.class).putExtra("COMPANYCODE", "00700.hk").putExtra("TYPE", 1)
				.putExtra("COMPANYNAME", "腾讯控股");
		KLineActivity kLine = open(KLineActivity.class, intent);
		View screen = kLine.getWindow().getDecorView();
		TextView price = kLine.findViewById(R.id.tv_currentPrice);
		waitFor(() -> drawn(screen, 1));
		waitFor(() -> shows(price.getText().toString(), "00700.hk"));
		click(kLine, R.id.ll_weeklyKLine);
		kLine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(kLine.isFinishing());
		assertEquals(2, shadowOf(kLine).getResultIntent().getIntExtra("TYPE", -1));
		assertEquals("00700.hk", shadowOf(kLine).getResultIntent().getStringExtra("CODE"));
	}

	// ------------------------------------------------------------------ the stock's page

	@Test
	public void stockPageShowsChartArticlesAndChangesMyStocks() {
		MainActivity main = startStocks(1001);
		row(list(main), 0).findViewById(R.id.ll_stock).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CompanyMainActivity page = follow(CompanyMainActivity.class);
		ListView lv = page.lv_content;
		TextView add = page.findViewById(R.id.tv_addStock);
		waitFor(() -> lv.getCount() > 2 && drawn(lv.getChildAt(1), 0));
		assertEquals("删自选", add.getText().toString());
		String info = texts(lv.getChildAt(0));
		assertTrue(info, shows(info, "600000.sh"));
		assertTrue(texts(lv), texts(lv).contains("浦发银行估值偏低"));

		click(page, R.id.ll_addStock);
		waitFor(() -> "加自选".contentEquals(add.getText()));
		assertFalse(server.myStocks(1001).contains("600000.sh"));
		assertFalse(app.getMyStock().stream().anyMatch(s -> s.getCode().equals("600000.sh")));
		click(page, R.id.ll_addStock);
		waitFor(() -> "删自选".contentEquals(add.getText()));
		assertTrue(server.myStocks(1001).contains("600000.sh"));

		// the company info
		lv.getChildAt(0).findViewById(R.id.iv_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CompanyInfoDetail detail = follow(CompanyInfoDetail.class);
		String grid = texts(detail.findViewById(R.id.gv_companyInfo));
		assertTrue(grid, grid.matches("今开\n[\\d.]+\n昨收\n[\\d.]+\n最高\n[\\d.]+\n最低\n[\\d.]+\n成交量\n[\\d.]+万\n成交额\n[\\d.]+[万亿]\n市值\n[\\d.]+亿\n市盈率\n[\\d.]+\n"));
		click(detail, R.id.ll_back);
		assertTrue(detail.isFinishing());
	}

	/** A stock's page opened from search tells search whether the stock is still in my stocks. */
	@Test
	public void stockPageFromSearchReturnsWhetherItIsInMyStocks() {
		MainActivity main = startStocks(1001);
		click(main, R.id.ll_stockSearch);
		SearchActivity search = follow(SearchActivity.class);
		ListView lv = search.findViewById(R.id.lv_searchContent);
		waitFor(() -> lv.getCount() > 0);
		filter(search, "GZMT");
		assertEquals("贵州茅台 600519 已添加\n", searchRows(lv));
		row(lv, 0).findViewById(R.id.rl_searchItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CompanyMainActivity page = follow(CompanyMainActivity.class);
		TextView add = page.findViewById(R.id.tv_addStock);
		assertEquals("删自选", add.getText().toString());
		click(page, R.id.ll_addStock);
		waitFor(() -> "加自选".contentEquals(add.getText()));
		assertFalse(server.myStocks(1001).contains("600519.sh"));
		click(page, R.id.ll_back);
		assertTrue(page.isFinishing());
		shadowOf(search).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("贵州茅台 600519\n", searchRows(lv));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The app started for a user who has passed the guide once, on its stock tab with the stock list
	 * and the message list (whose reply sets the app's clock) loaded.
	 */
	private MainActivity startStocks(long uid) {
		app.saveData2Pref("PREF_GUIDE_ENABLE", false);
		MainActivity main = startApp(uid);
		ListView messages = ((PullToRefreshListView) main.findViewById(R.id.pv_messageList)).getRefreshableView();
		waitFor(() -> messages.getCount() > 0);
		waitLoaded(main);
		return main;
	}

	/** The edit screen, opened by the stock tab's edit button. */
	private MyStockEditActivity edit(MainActivity main) {
		click(main, R.id.ll_stockEdit);
		return follow(MyStockEditActivity.class);
	}

	/** Types into the search box, which filters as one types. */
	private static void filter(Activity search, String text) {
		type(search, R.id.et_searchInput, text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Name and code of each search row on the screen, with "已添加" where shown. */
	private static String searchRows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			sb.append(texts(lv.getChildAt(i)).trim().replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	/** Whether the chart inside v, drawn once, shows data of that type. */
	private static boolean drawn(View v, int type) {
		KLineView kv = v.findViewById(R.id.kv_kline);
		return charted(kv) && ((KLineLayout) kv.getParent().getParent()).getKLineType() == type;
	}

	/** A finger dragging the row at from by its handle onto the row at to. */
	private static void drag(ListView lv, int from, int to) {
		View handle = lv.getChildAt(from).findViewById(R.id.iv_dragHandle);
		int[] h = new int[2], l = new int[2];
		handle.getLocationOnScreen(h);
		lv.getLocationOnScreen(l);
		float x = h[0] + handle.getWidth() / 2f, y = h[1] + handle.getHeight() / 2f, toY = l[1] + lv.getChildAt(to).getTop() + 2;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// screen coordinates as raw, the list's own as x and y
			MotionEvent e = MotionEvent.obtain(t, t + i * 30, action, x, i == 0 ? y : y + (toY - y) * Math.min(i, 10) / 10, 0);
			e.offsetLocation(-l[0], -l[1]);
			lv.dispatchTouchEvent(e);
			frames(2);
		}
		frames(40);
	}

	/**
	 * Runs n frames of 16 ms, a bounded number of tasks each: the list's animations re-post
	 * themselves at once, which an idle() of the paused looper would run for ever.
	 */
	private static void frames(int n) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int k = 0; k < 50 && !looper.isIdle(); k++) {
				looper.runOneTask();
			}
		}
	}

	private static void waitLoaded(MainActivity main) {
		waitFor(() -> main.findViewById(R.id.iv_stockLoading).getVisibility() == View.GONE);
	}

	private static ListView list(MainActivity main) {
		return lv(main, R.id.pv_myStockList);
	}

	/** The texts of the my-stocks rows on the screen, a line each. */
	private static String rows(MainActivity main) {
		ListView lv = list(main);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			sb.append(texts(lv.getChildAt(i)).replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	private String price(String code, long time) {
		return String.format(Locale.US, code.endsWith(".hk") ? "%.3f" : "%.2f", server.price(code, time));
	}

	/** Whether a text shows the stock's price of this minute or of the one before (the quote may be older). */
	private boolean shows(String text, String code) {
		long now = System.currentTimeMillis();
		return text.contains(price(code, now)) || text.contains(price(code, now - 60000));
	}

	/** Lets seconds of the app's clock pass; true when meanwhile a refresh brought a stock added on the server. */
	private boolean autoRefreshed(MainActivity main, int seconds) {
		server.user(1001).stocks.put("000002.sz", System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// a refresh the timer started lands
		waitLoaded(main);
		boolean added = rows(main).contains("万科A");
		server.user(1001).stocks.remove("000002.sz");
		return added;
	}

	/** Sets the app's server clock to 10:00 (open) or 20:00 (closed) of the latest weekday. */
	private static void marketClock(boolean open) {
		LocalDate d = LocalDate.now();
		while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
			d = d.minusDays(1);
		}
		LocalTime t = open ? LocalTime.of(10, 0) : LocalTime.of(20, 0);
		TimeUtils.getInstance().setServerCurrentTime(d.atTime(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	private static void wifi() {
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** Switches to mobile data, and tells the screen as the system would. */
	private static void mobile(MainActivity main) {
		network(ConnectivityManager.TYPE_MOBILE);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewGroup option(ViewGroup group, int index) {
		int k = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof RelativeLayout && k++ == index) {
				return (ViewGroup) group.getChildAt(i);
			}
		}
		throw new AssertionError("no option " + index);
	}
}
