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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.CommentBean;
import com.zalvilor.component.ArticleAdapter;
import com.zalvilor.component.DragImageView;
import com.zalvilor.component.XRTextView;
import com.zalvilor.tools.AtSpan;
import com.zalvilor.tools.TopicSpan;
import com.zalvilor.tools.URLTools;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Articles, comments, publishing and sharing. */
public class ArticlesTest extends JobTestBase {

	private static final String PUBLISH = "http://www.stockapp.example/mobile/microblog/publish";

	/** The zone lists the articles of the people I follow; refresh, load more, the new-articles dot. */
	@Test
	public void stockZoneFeedRefreshLoadMoreAndNewArticlesDot() {
		for (int k = 1; k <= 8; k++) {
			postAs(1002, PUBLISH, "content", "李四的第" + k + "篇博文");
		}
		MainActivity main = startApp(1001);
		waitFor(() -> main.findViewById(R.id.iv_discoverNewMsg).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_zoneItem_newMsgTip).getVisibility());

		StockZoneActivity zone = openZone(main);
		assertEquals(View.GONE, main.findViewById(R.id.iv_discoverNewMsg).getVisibility());
		waitFor(() -> zone.adapter.getArticleList().size() == 10);
		// newest first: the eight new posts of 李四, then a1 (30 min) and a5 (1 h)
		assertEquals("李四的第8篇博文", zone.adapter.getArticleList().get(0).getSummary());
		assertEquals("a5", zone.adapter.getArticleList().get(9).getUuid());
		assertTrue(texts(zone.lv_content).contains("李四"));

		postAs(1002, PUBLISH, "content", "刚刚发的");
		pull(zone.pv_content, true);
		waitFor(() -> zone.adapter.getArticleList().size() == 11);
		assertEquals("刚刚发的", zone.adapter.getArticleList().get(0).getSummary());

		pull(zone.pv_content, false);
		waitFor(() -> zone.adapter.getArticleList().size() > 11);
		// a short older page (a2, a4, a8 and the game's trade posts) ends the loading
		assertEquals("a2", zone.adapter.getArticleList().get(11).getUuid());
		waitFor(() -> "没有更多文章了".equals(toast()));

		// back on the main screen nothing is new since the zone's newest article; a new one shows the dot
		click(zone, R.id.ll_back);
		mainController.pause().resume();
		settle(500);
		assertEquals(View.GONE, main.findViewById(R.id.iv_discoverNewMsg).getVisibility());
		postAs(1002, PUBLISH, "content", "又一篇");
		mainController.pause().resume();
		waitFor(() -> main.findViewById(R.id.iv_discoverNewMsg).getVisibility() == View.VISIBLE);
	}

	/** Write an article in the zone; it shows at the top of the zone and on my page. */
	@Test
	public void publishFromZoneShowsInZoneAndOnMyPage() {
		MainActivity main = startApp(1001);
		StockZoneActivity zone = openZone(main);
		click(zone, R.id.ll_writeBlog);
		PublishActivity publish = follow(PublishActivity.class);
		assertTrue(texts(publish.getWindow().getDecorView()).contains("发表博文"));
		type(publish, R.id.editArea, "今天加仓了浦发银行");
		click(publish, R.id.ll_publish);
		backTo(zone, publish);
		waitToast("发表博文成功");
		waitFor(() -> "今天加仓了浦发银行".equals(zone.adapter.getArticleList().get(0).getSummary()));
		String uuid = zone.adapter.getArticleList().get(0).getUuid();
		assertEquals(1001, server.article(uuid).uid);

		click(zone, R.id.ll_back);
		click(main, R.id.ll_person);
		click(main, R.id.rl_person);
		UserInfoActivity me = follow(UserInfoActivity.class);
		waitFor(() -> !me.adapter.getArticleList().isEmpty());
		assertEquals(uuid, me.adapter.getArticleList().get(0).getUuid());
	}

	/** What may be written: empty, blank and too short texts stay on the screen; a long one is kept whole. */
	@Test
	public void publishRejectsEmptyBlankAndShortTexts() {
		loginAs(1001);
		StockZoneActivity zone = open(StockZoneActivity.class);
		waitFor(() -> !zone.adapter.getArticleList().isEmpty());
		click(zone, R.id.ll_writeBlog);
		PublishActivity publish = follow(PublishActivity.class);
		String[][] cases = { { "", "内容不能为空" }, { "    ", "内容不能全部为空格" }, { "好的", "内容不能少于4个字" } };
		for (String[] c : cases) {
			type(publish, R.id.editArea, c[0]);
			click(publish, R.id.ll_publish);
			assertEquals(c[1], toast());
			assertFalse(publish.isFinishing());
		}
		// the zone sets no word limit: a long text goes out whole and its row offers the full text
		StringBuilder longText = new StringBuilder();
		while (longText.length() < 200) {
			longText.append("长线持有，耐心等待。");
		}
		type(publish, R.id.editArea, longText.toString());
		click(publish, R.id.ll_publish);
		backTo(zone, publish);
		waitToast("发表博文成功");
		// type 1: the row shows the start of the text with the "全文" tip
		waitFor(() -> zone.adapter.getArticleList().get(0).getType() == 1);
		String uuid = zone.adapter.getArticleList().get(0).getUuid();
		assertEquals(longText.toString(), server.article(uuid).content);

		// where a caller turns the 140 limit on, the counter turns red and publishing is refused
		Intent limited = new Intent(app, PublishActivity.class).putExtra(PublishActivity.PAGRAM_HASWORDCOUNTLIMIT, true);
		PublishActivity counted = open(PublishActivity.class, limited);
		type(counted, R.id.editArea, longText.substring(0, 141));
		shadowOf(Looper.getMainLooper()).idle();
		TextView count = counted.findViewById(R.id.tv_textCount);
		assertEquals("141", count.getText().toString());
		assertEquals(0xFFE53333, count.getCurrentTextColor());
		click(counted, R.id.ll_publish);
		assertEquals("输入字数超过限制", toast());
		assertFalse(counted.isFinishing());
	}

	/** An article's page with its comments and older ones; comment, delete my comment, reply, report a comment. */
	@Test
	public void articlePageCommentsReplyDeleteAndReport() {
		for (int k = 1; k <= 10; k++) {
			postAs(1004, "http://www.stockapp.example/mobile/microblog/addComments", "puuid", "a1", "content", "赵六的评论" + k);
		}
		StockZoneActivity zone = openZone(startApp(1001));
		assertEquals("a1", zone.adapter.getArticleList().get(0).getUuid());
		ArticleDetailActivity detail = openRow(zone.lv_content, 0);
		ArticleAdapter a = pageLoaded(detail);
		assertTrue(html(detail).contains("浦发银行估值偏低"));
		String shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown.contains("张三"));
		assertTrue(shown.contains("赵六"));
		assertEquals(10, a.getCommentData().size());

		// older comments come with the pull up
		pull(detail.findViewById(R.id.pv_content), false);
		waitFor(() -> a.getCommentData().size() == 12);
		assertEquals("同意，银行股防守性强", a.getCommentData().get(11).getContent());

		click(detail, R.id.ll_comment);
		PublishActivity comment = follow(PublishActivity.class);
		type(comment, R.id.editArea, "谢谢大家的评论");
		click(comment, R.id.ll_publish);
		backTo(detail, comment);
		waitToast("发表成功");
		waitFor(() -> "谢谢大家的评论".equals(a.getCommentData().get(0).getContent()));

		// my comment offers delete (after confirming), not report
		String mine = a.getCommentData().get(0).getCuuid();
		commentMenu(detail, 0);
		assertNull(menuItemOrNull("举报"));
		press(menuItem("删除"));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("是否删除该评论?"));
		press(confirm.findViewById(R.id.ll_positive));
		waitToast("删除文章评论成功");
		assertFalse(mine.equals(a.getCommentData().get(0).getCuuid()));
		assertNull(server.comment(mine));

		// reply to 王五's comment through the comment menu
		commentMenu(detail, commentOf(a, 1003));
		press(menuItem("回复"));
		PublishActivity reply = follow(PublishActivity.class);
		assertTrue(texts(reply.getWindow().getDecorView()).contains("回复评论"));
		type(reply, R.id.editArea, "确实不错");
		click(reply, R.id.ll_publish);
		backTo(detail, reply);
		waitFor(() -> "确实不错".equals(a.getCommentData().get(0).getContent()));
		assertEquals("1003:王五", a.getCommentData().get(0).getAt());
		assertTrue(a.getCommentData().get(0).getFormatRContent().toString().contains("王五:分红也还不错"));

		// 李四's comment offers report instead of delete
		CommentBean li = a.getCommentData().get(commentOf(a, 1002));
		commentMenu(detail, commentOf(a, 1002));
		assertNull(menuItemOrNull("删除"));
		press(menuItem("举报"));
		ReportActivity report = follow(ReportActivity.class);
		report(report, 5, "人身攻击");
		waitToast("举报成功");
		assertTrue(report.isFinishing());
		assertEquals("[1001, " + li.getCuuid() + ", 2, 6, 人身攻击]", Arrays.toString(server.reports.get(0)));
	}

	/** Like, forward with a text and favourite in the zone; My favourites lists and drops it. */
	@Test
	public void likeForwardFavouriteAndMyFavourites() {
		MainActivity main = startApp(1001);
		StockZoneActivity zone = openZone(main);
		ArticleBean a5 = zone.adapter.getArticleList().get(1);
		assertEquals("a5", a5.getUuid());

		press(row(zone.lv_content, 1).findViewById(R.id.ll_recommend));
		waitToast("点赞成功");
		assertEquals("1", ((TextView) row(zone.lv_content, 1).findViewById(R.id.tv_recommendCount)).getText().toString());
		assertTrue(server.article("a5").likes.contains(1001L));
		// a second like is refused by the server
		press(row(zone.lv_content, 1).findViewById(R.id.ll_recommend));
		waitToast("点赞失败");
		assertEquals(1, a5.getRc());

		tool(zone.lv_content, 1, R.id.ll_tool_favorite);
		waitToast("收藏成功");
		assertTrue(server.user(1001).favorites.containsKey("a5"));
		tool(zone.lv_content, 1, R.id.ll_tool_favorite);
		assertEquals("该文章已经收藏", toast());

		// a5 forwards a4: the editor starts with its text and the forward quotes the original
		tool(zone.lv_content, 1, R.id.ll_tool_brocast);
		PublishActivity forward = follow(PublishActivity.class);
		assertEquals("//@李四 :说得对", ((TextView) forward.findViewById(R.id.editArea)).getText().toString());
		type(forward, R.id.editArea, "转给大家看看");
		click(forward, R.id.ll_publish);
		backTo(zone, forward);
		waitToast("转发博文成功");
		assertEquals(1, a5.getBc());
		waitFor(() -> "转给大家看看".equals(zone.adapter.getArticleList().get(0).getSummary()));
		assertEquals("a4", zone.adapter.getArticleList().get(0).getrUuid());

		click(zone, R.id.ll_back);
		click(main, R.id.ll_person);
		click(main, R.id.ll_person_page_collect);
		MyFavoriteActivity favorites = follow(MyFavoriteActivity.class);
		waitFor(() -> favorites.adapter.getArticleList().size() == 2);
		assertEquals("a5", favorites.adapter.getArticleList().get(0).getUuid());
		tool(favorites.lv_content, 0, R.id.ll_tool_favorite);
		waitToast("取消收藏成功");
		assertFalse(server.user(1001).favorites.containsKey("a5"));
		assertEquals(1, favorites.adapter.getArticleList().size());

		// unfavourite a2 on its page: back in the list the row is gone
		press(row(favorites.lv_content, 0).findViewById(R.id.ll_titleArticle));
		ArticleDetailActivity detail = follow(ArticleDetailActivity.class);
		pageLoaded(detail);
		click(detail, R.id.ll_menu);
		View menu = detail.findViewById(R.id.blogPopMenu);
		assertEquals("取消收藏", ((TextView) menu.findViewById(R.id.tv_favorite)).getText().toString());
		press((View) menu.findViewById(R.id.tv_favorite).getParent());
		waitToast("取消收藏成功");
		assertTrue(server.user(1001).favorites.isEmpty());
		click(detail, R.id.ll_back);
		backTo(favorites, detail);
		assertTrue(favorites.adapter.getArticleList().isEmpty());
	}

	/** Delete my article from its page after confirming; it is gone from the zone. */
	@Test
	public void deleteMyArticleWithConfirmation() {
		StockZoneActivity zone = openZone(startApp(1001));
		int before = zone.adapter.getArticleList().size();
		ArticleDetailActivity detail = openRow(zone.lv_content, 0);
		pageLoaded(detail);
		click(detail, R.id.ll_menu);
		View menu = detail.findViewById(R.id.blogPopMenu);
		assertEquals(View.GONE, menu.findViewById(R.id.ll_report).getVisibility());
		press(menu.findViewById(R.id.ll_del));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("是否删除该博文?"));
		press(confirm.findViewById(R.id.ll_negative));
		settle(200);
		assertNotNull(server.article("a1"));
		assertFalse(detail.isFinishing());

		click(detail, R.id.ll_menu);
		press(menu.findViewById(R.id.ll_del));
		press(ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive));
		waitFor(detail::isFinishing);
		assertNull(server.article("a1"));
		backTo(zone, detail);
		assertEquals(before - 1, zone.adapter.getArticleList().size());
		assertEquals("a5", zone.adapter.getArticleList().get(0).getUuid());
	}

	/** A refused delete: the server refuses it (the article is already gone); the page says so. */
	@Test
	public void deleteRefusedShowsTheServerMessage() {
		loginAs(1001);
		ArticleDetailActivity detail = openArticle(1001, "a4");
		pageLoaded(detail);
		postAs(1001, "http://www.stockapp.example/mobile/microblog/delArticle", "auuid", "a4");
		click(detail, R.id.ll_menu);
		press(detail.findViewById(R.id.blogPopMenu).findViewById(R.id.ll_del));
		press(ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive));
		waitToast("删除失败");
		assertFalse(detail.isFinishing());
	}

	/** An article that is gone: the page says so, and its actions ask to reload instead of failing. */
	@Test
	public void articleThatIsGoneAsksToReload() {
		loginAs(1001);
		ArticleDetailActivity detail = openArticle(1002, "a404");
		waitToast("该文章已被删除");
		for (int id : new int[] { R.id.ll_comment, R.id.ll_brocast, R.id.ll_recommend }) {
			click(detail, id);
			assertEquals("请重新加载文章", toast());
			assertNull(nextStarted());
		}
		click(detail, R.id.ll_menu);
		View menu = detail.findViewById(R.id.blogPopMenu);
		assertEquals(View.GONE, menu.findViewById(R.id.ll_del).getVisibility());
		press(menu.findViewById(R.id.ll_report));
		assertEquals("请重新加载文章", toast());
		assertNull(nextStarted());
		click(detail, R.id.ll_share);
		press(detail.findViewById(R.id.ll_qZone));
		assertEquals("无法获取分享内容", toast());
		click(detail, R.id.ll_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
	}

	/** Report another's article with a reason; a report the server refuses keeps the screen. */
	@Test
	public void reportAnArticleWithAReason() {
		StockZoneActivity zone = openZone(startApp(1001));
		assertEquals("a5", zone.adapter.getArticleList().get(1).getUuid());
		ArticleDetailActivity detail = openRow(zone.lv_content, 1);
		pageLoaded(detail);
		click(detail, R.id.ll_menu);
		View menu = detail.findViewById(R.id.blogPopMenu);
		assertEquals(View.GONE, menu.findViewById(R.id.ll_del).getVisibility());
		press(menu.findViewById(R.id.ll_report));
		ReportActivity report = follow(ReportActivity.class);
		assertTrue(texts(report.getWindow().getDecorView()).contains("垃圾广告"));
		// the list may inflate its one row anew (a measure pass drops the first): that grid shows the reasons too
		ListView rows = report.findViewById(R.id.lv_content);
		assertNotNull(((GridView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.gv_reportReason)).getAdapter());
		// details are optional
		report(report, 4, "");
		waitToast("举报成功");
		assertTrue(report.isFinishing());
		assertEquals("[1001, a5, 1, 5, null]", Arrays.toString(server.reports.get(0)));

		postAs(1002, "http://www.stockapp.example/mobile/microblog/delArticle", "auuid", "a5");
		press(menu.findViewById(R.id.ll_report));
		ReportActivity again = follow(ReportActivity.class);
		report(again, 0, "广告");
		waitToast("举报的内容不存在");
		assertFalse(again.isFinishing());
		assertEquals(1, server.reports.size());
	}

	/** Share to WeChat, Weibo or QQ from a zone row and from the article page; the stand-ins refuse. */
	@Test
	public void shareRefusedByTheShareStandIns() {
		StockZoneActivity zone = openZone(startApp(1001));
		tool(zone.lv_content, 0, R.id.ll_tool_share);
		assertEquals(View.VISIBLE, zone.findViewById(R.id.view_mask).getVisibility());
		frames(zone);
		press(zone.findViewById(R.id.ll_qZone));
		waitToast("QQ空间分享失败");
		frames(zone);
		assertEquals(View.GONE, zone.findViewById(R.id.view_mask).getVisibility());

		ArticleDetailActivity detail = openRow(zone.lv_content, 0);
		pageLoaded(detail);
		String[][] cases = { { "ll_weChatFriend", "请安装该软件" }, { "ll_weChatZone", "请安装该软件" },
				{ "ll_sinaWeiBo", "新浪分享失败" }, { "ll_qZone", "QQ空间分享失败" } };
		for (String[] c : cases) {
			click(detail, R.id.ll_share);
			assertEquals(View.VISIBLE, detail.findViewById(R.id.view_mask).getVisibility());
			press(detail.findViewById(detail.getResources().getIdentifier(c[0], "id", detail.getPackageName())));
			waitToast(c[1]);
			frames(detail);
			press(detail.findViewById(R.id.view_mask));
			frames(detail);
			assertEquals(View.GONE, detail.findViewById(R.id.view_mask).getVisibility());
		}
	}

	/**
	 * In a post's text a URL, a #topic# and an @nick open their screens, an emotion shows as its
	 * image; the same on an article's page.
	 */
	@Test
	public void linksAndEmotionsInTextAndOnAnArticlePage() {
		postAs(1002, PUBLISH, "content", "看 http://www.stocknews.example/a.html #价值投资# @张三 [微笑] 买入万科A(000002.sz)");
		StockZoneActivity zone = openZone(startApp(1001));
		XRTextView summary = row(zone.lv_content, 0).findViewById(R.id.tv_summary);
		Spanned text = drawn(summary);
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

		tapSpan(summary, URLTools.class);
		Intent web = nextStarted();
		assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.stocknews.example/a.html", web.getStringExtra(WebPageActivity.PAGRAM_URL));

		tapSpan(summary, TopicSpan.class);
		Intent topic = nextStarted();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("价值投资", topic.getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));

		tapSpan(summary, AtSpan.class);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent user = nextStarted();
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(1001, user.getLongExtra("UID", 0));

		// on the page the server's content links them; the links reach the app through its WebView client
		ArticleDetailActivity detail = openRow(zone.lv_content, 0);
		pageLoaded(detail);
		String page = html(detail);
		assertTrue(page.contains("<img src=file:///android_res/drawable/emotion_weixiao.png"));
		WebView wv = list(detail).findViewById(R.id.wv_articleContent);
		Matcher href = Pattern.compile("<a href=\"([^\"]+)\">").matcher(page);
		String[] screens = { WebPageActivity.class.getName(), TopicDetailActivity.class.getName(), UserInfoActivity.class.getName(),
				CompanyMainActivity.class.getName() };
		Intent[] started = new Intent[screens.length];
		for (int k = 0; k < screens.length; k++) {
			assertTrue(page, href.find());
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, href.group(1).replace("&amp;", "&")));
			shadowOf(Looper.getMainLooper()).idle();
			started[k] = nextStarted();
			assertEquals(screens[k], started[k].getComponent().getClassName());
		}
		assertEquals("http://www.stocknews.example/a.html", started[0].getStringExtra(WebPageActivity.PAGRAM_URL));
		assertEquals("价值投资", started[1].getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		assertEquals(1001, started[2].getLongExtra("UID", 0));
		assertEquals("000002.sz", started[3].getStringExtra("STOCKCODE"));
		assertEquals("万科A", started[3].getStringExtra("TOCKNAME"));
	}

	/** Tap a picture in an article, see it full size and zoom it with two fingers. */
	@Test
	public void viewAPictureFullSizeAndZoomIt() throws Exception {
		StockZoneActivity zone = openZone(startApp(1001));
		assertEquals("a2", zone.adapter.getArticleList().get(2).getUuid());
		ArticleDetailActivity detail = openRow(zone.lv_content, 2);
		pageLoaded(detail);
		WebView wv = list(detail).findViewById(R.id.wv_articleContent);
		// the page's script reports the tapped image through the app's bridge
		Object bridge = shadowOf(wv).getJavascriptInterface("imageOnClickListener");
		Method onClick = bridge.getClass().getDeclaredMethod("onClick", String.class);
		onClick.setAccessible(true);
		onClick.invoke(bridge, "http://img.stockapp.example/pic/a2.png");
		shadowOf(Looper.getMainLooper()).idle();
		ImageUploadActivity image = follow(ImageUploadActivity.class);
		DragImageView picture = image.findViewById(R.id.iv_review);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, image.findViewById(R.id.iv_nosources).getVisibility());
		assertEquals(View.GONE, image.findViewById(R.id.ll_submit).getVisibility());

		float before = scale(picture);
		long t = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		picture.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		picture.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 100));
		picture.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		assertEquals(2 * before, scale(picture), 0.01f);

		click(image, R.id.ll_back);
		assertEquals(ImageUploadActivity.RESULTCODE_CLOSE, shadowOf(image).getResultCode());

		// a picture that cannot be had shows the placeholder and says so
		ImageUploadActivity missing = open(ImageUploadActivity.class, new Intent(app, ImageUploadActivity.class)
				.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, "http://nowhere.invalid/x.png"));
		waitToast("无法获取到图片");
		assertEquals(View.VISIBLE, missing.findViewById(R.id.iv_nosources).getVisibility());
	}

	/** A short article's picture shows in its row and opens the viewer; a forward of it shows the picture as well. */
	@Test
	public void aShortArticlesPictureShowsInItsRowAndInAForward() {
		String pic = server.article("a6").uimg;
		postAs(1002, "http://www.stockapp.example/mobile/microblog/broadcast", "suuid", "a6", "content", "转发看看");
		StockZoneActivity zone = openZone(startApp(1003));
		assertEquals("a6", zone.adapter.getArticleList().get(0).getrUuid());
		View forwarded = row(zone.lv_content, 0).findViewById(R.id.iv_subArticle_image);
		assertTrue(forwarded.isShown());
		assertEquals(pic, forwarded.getTag(R.id.itemValue));
		int a6 = 0;
		while (!"a6".equals(zone.adapter.getArticleList().get(a6).getUuid())) {
			a6++;
		}
		tap(row(zone.lv_content, a6).findViewById(R.id.iv_articleImage));
		assertEquals(pic, follow(ImageUploadActivity.class).getIntent().getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));
	}

	// ---------------------------------------------------------------- helpers

	/** From the main screen: the discover tab, then its zone row; waits for the zone's first page. */
	private StockZoneActivity openZone(MainActivity main) {
		click(main, R.id.ll_find);
		click(main, R.id.ll_discovert_page_zone);
		StockZoneActivity zone = follow(StockZoneActivity.class);
		waitFor(() -> !zone.adapter.getArticleList().isEmpty());
		return zone;
	}

	/** Taps an article's row in a list; its page opens. */
	private ArticleDetailActivity openRow(ListView lv, int position) {
		press(row(lv, position).findViewById(R.id.ll_articleItem));
		return follow(ArticleDetailActivity.class);
	}

	/** Waits for a toast with that text, then forgets it, so the next wait needs a new toast. */
	private static void waitToast(String text) {
		waitFor(() -> text.equals(toast()));
		ShadowToast.reset();
	}

	/** Like JobTestBase.tap, and the view must have handled the click. */
	private static void press(View v) {
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the finished callee's result to the caller that started it for a result. */
	private static void backTo(Activity caller, Activity callee) {
		assertTrue(callee.isFinishing());
		returnTo(caller, callee);
	}

	/** Opens the tools bar of a list row and taps one of its buttons. */
	private static void tool(ListView lv, int position, int button) {
		press(row(lv, position).findViewById(R.id.ll_tool));
		View bar = row(lv, position).findViewById(R.id.ll_toolsBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		press(bar.findViewById(button));
	}

	private static ListView list(ArticleDetailActivity detail) {
		return lv(detail, R.id.pv_content);
	}

	/** Opens an article's page as a list row would. */
	private static ArticleDetailActivity openArticle(long uid, String uuid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
		i.putExtra(ArticleDetailActivity.PAGRAM_AUID, uid).putExtra(ArticleDetailActivity.PAGRAM_UUID, uuid)
				.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, 0);
		return open(ArticleDetailActivity.class, i);
	}

	/** Waits for the article, then lets its WebView report the page loaded, as the browser engine does. */
	private static ArticleAdapter pageLoaded(ArticleDetailActivity detail) {
		ListView lv = list(detail);
		ArticleAdapter a = (ArticleAdapter) lv.getAdapter();
		waitFor(() -> a.getArticleBean() != null && lv.findViewById(R.id.wv_articleContent) != null);
		WebView wv = lv.findViewById(R.id.wv_articleContent);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String html(ArticleDetailActivity detail) {
		WebView wv = list(detail).findViewById(R.id.wv_articleContent);
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** The index of the first comment of that user on the page. */
	private static int commentOf(ArticleAdapter a, long uid) {
		for (int k = 0; k < a.getCommentData().size(); k++) {
			if (a.getCommentData().get(k).getUid() == uid) {
				return k;
			}
		}
		throw new AssertionError("no comment of " + uid);
	}

	/** Taps a comment on the article's page (below the article and the comments' header): its menu opens. */
	private static void commentMenu(ArticleDetailActivity detail, int comment) {
		press(row(list(detail), comment + 2).findViewById(R.id.ll_commentDetail));
	}

	/** The row of the open comment menu with that text. */
	private static View menuItem(String text) {
		View v = menuItemOrNull(text);
		assertNotNull("menu item " + text, v);
		return v;
	}

	private static View menuItemOrNull(String text) {
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lv_articleMenuList);
		for (int k = 0; k < menu.getChildCount(); k++) {
			TextView tv = menu.getChildAt(k).findViewById(R.id.tv_itemName);
			if (text.contentEquals(tv.getText())) {
				return tv;
			}
		}
		return null;
	}

	/** Picks the reason (0-based) in the report screen's grid, types the details and submits. */
	private static void report(ReportActivity report, int reason, String details) {
		ListView lv = report.findViewById(R.id.lv_content);
		GridView reasons = lv.findViewById(R.id.gv_reportReason);
		press(reasons.getChildAt(reason));
		((TextView) lv.findViewById(R.id.et_reportContent)).setText(details);
		press(lv.findViewById(R.id.bt_reportSubmit));
	}

	/** Draws the screen for 600 ms of frames, which runs the share panel's slide to its end. */
	private static void frames(Activity a) {
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 12; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(canvas);
		}
	}

	/** Lets the text view draw once, which lays its text out with the spans of its links and emotions. */
	private static Spanned drawn(XRTextView tv) {
		tv.draw(new Canvas(Bitmap.createBitmap(Math.max(1, tv.getWidth()), Math.max(1, tv.getHeight()), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		return (Spanned) tv.getText();
	}

	/** Clicks the first span of that kind in the drawn text, as the link movement method does under a finger. */
	private static void tapSpan(XRTextView tv, Class<?> kind) {
		Spanned text = (Spanned) tv.getText();
		Object span = null;
		for (Object o : text.getSpans(0, text.length(), ClickableSpan.class)) {
			span = kind.isInstance(o) && span == null ? o : span;
		}
		assertNotNull(kind.getSimpleName(), span);
		((ClickableSpan) span).onClick(tv);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float scale(DragImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** Two fingers 100 px apart at first, spread to twice that by the move. */
	private static MotionEvent twoFingers(long t, int action, int half) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = 150 - half;
		c[1].x = 150 + half;
		c[0].y = c[1].y = 150;
		return MotionEvent.obtain(t, t + 20, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

}
