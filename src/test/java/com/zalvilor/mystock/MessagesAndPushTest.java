/*
 * Tests for the messages tab, chat, contacts, user search, a company's account cards and push, run
 * through JobTestBase against the stub server. Other users act through sendAs, newUser and postAs,
 * which post forms to the server with their own tokens. The app's screens then load what the
 * server holds. The tests open screens with startApp or openChat and wait on adapter counts with
 * waitFor. startPush must come after startApp, because it builds the push service from the start
 * intent the main screen queued, and stopPush destroys that service after each test. Rows are read
 * through the adapter (drawn, rows), so rows off screen count too.
 */
package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.action.ImageAction;
import com.zalvilor.bean.ChanceBean;
import com.zalvilor.bean.MessageBean;
import com.zalvilor.component.KLineView;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.tools.PushService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, chat, contacts and push. */
public class MessagesAndPushTest extends JobTestBase {

	/**
	 * The push service that startPush runs. JUnit makes a new instance for each test, so this is
	 * null in every test that never calls startPush.
	 */
	private ServiceController<PushService> push;

	@After
	public void stopPush() {
		// Only a service that was built is destroyed; tests without push leave nothing to stop.
		if (push != null) {
			push.destroy();
		}
	}

	// ------------------------------------------------------------ the messages tab

	@Test
	public void messagesTabShowsConversationsUnreadBadgeRefreshAndOlderPages() {
		// ten more users write to 张三: twelve conversations, the page holds ten
		for (int i = 1; i <= 10; i++) {
			// Each new user signs up on the server and writes to uid 1001. With the two seeded
			// conversations that makes twelve, and the first page holds ten.
			sendAs(newUser("股友" + i), 1001, "第" + i + "条");
		}
		MainActivity main = startApp(1001);
		click(main, R.id.ll_message);
		ListView lv = messageList(main);
		// The list loads in the background, so the test waits on the adapter's count; waitFor
		// keeps the main looper running meanwhile.
		waitFor(() -> lv.getAdapter().getCount() == 10);
		// The test expects the badge to follow the loaded unread conversations: 10 after the first
		// page, 12 after the older page, 13 after one more sender.
		assertEquals("10", badge(main));
		// Newest first: the last new user's row leads, its nick and last message each followed by
		// a newline, as drawn joins them.
		assertTrue(rows(lv).startsWith("股友10\n第10条"));

		// Pulling up at the list's end asks for the older page, which brings the two seeded
		// conversations.
		pull((PullToRefreshListView) main.findViewById(R.id.pv_messageList), false);
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertTrue(rows(lv).contains("王五\n周末一起聊聊港股？\n"));
		assertEquals("12", badge(main));

		// A new message from 1004 only shows after a pull down, and its conversation comes first.
		sendAs(1004, 1001, "新来的消息");
		pull((PullToRefreshListView) main.findViewById(R.id.pv_messageList), true);
		waitFor(() -> lv.getAdapter().getCount() == 13);
		assertTrue(rows(lv).startsWith("赵六\n新来的消息\n"));
		assertEquals("13", badge(main));
	}

	@Test
	public void deletingEveryConversationThenPullingKeepsTheTabWorking() {
		MainActivity main = startApp(1001);
		click(main, R.id.ll_message);
		ListView lv = messageList(main);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// Each round long-presses the current top row and picks delete in the menu dialog. It then
		// waits until the row count drops and the success toast shows. Resetting the toast stops
		// the next round's wait from matching this round's text.
		for (int n = 2; n > 0; n--) {
			row(lv, 0).findViewById(R.id.ll_msgEnter).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog menu = ShadowDialog.getLatestDialog();
			menu.findViewById(R.id.tv_delMsg).performClick();
			// The lambda can capture only an effectively final value, and n changes in each round.
			final int left = n - 1;
			waitFor(() -> lv.getAdapter().getCount() == left && "删除成功".equals(toast()));
			ShadowToast.reset();
		}
		assertEquals(View.GONE, main.findViewById(R.id.rl_messageNewMsg).getVisibility());
		// A deleted conversation's messages stay on the server, marked as hidden for 1001.
		assertTrue(server.messages(1001).stream().allMatch(m -> m.hidden.contains(1001L)));
		PullToRefreshListView pv = (PullToRefreshListView) main.findViewById(R.id.pv_messageList);
		// Pulling both ways on the empty list must load nothing; the settles give those requests
		// time to answer.
		pull(pv, true);
		settle(300);
		pull(pv, false);
		settle(300);
		assertEquals(0, lv.getAdapter().getCount());
		// a new message brings its conversation back
		sendAs(1002, 1001, "还在吗？");
		// The conversation comes back with only its new message counted unread.
		pull(pv, true);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rows(lv).startsWith("李四\n还在吗？\n"));
		assertEquals("1", badge(main));
	}

	// ------------------------------------------------------------ chat

	@Test
	public void chatFromTheConversationListShowsHistorySendsAndMarksRead() {
		MainActivity main = startApp(1001);
		click(main, R.id.ll_message);
		ListView lv = messageList(main);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("2", badge(main));
		// Entering the row lowers the badge from 2 to 1 at once, before the chat screen is even
		// opened.
		row(lv, 0).findViewById(R.id.ll_msgEnter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge(main));
		// follow checks that the started screen is the chat and opens it with that intent.
		ChatActivity chat = follow(ChatActivity.class);
		assertEquals(1002, chat.getIntent().getLongExtra(ChatActivity.PAGRAM_OTHERUID, -1));
		assertEquals("李四", nick(chat));
		ListView history = history(chat);
		waitFor(() -> history.getAdapter().getCount() == 3);
		String shown = rows(history);
		// History runs oldest first: the earlier message's index must be smaller.
		assertTrue(shown, shown.indexOf("你好，浦发银行你还拿着吗？") < shown.indexOf("还在拿，准备长期持有。"));
		assertTrue(shown.contains("好的，有消息告诉你。"));
		// read marks: the messages from 李四 are read now
		assertTrue(server.messages(1001).stream().filter(m -> m.from == 1002).allMatch(m -> m.read));

		type(chat, R.id.et_inputMessage, "明天见");
		click(chat, R.id.ll_sendMessageBtn);
		// The input is cleared and the text shows in the history at once. The wait that follows
		// checks that the server stored it for 1002, still unread.
		assertEquals("", ((TextView) chat.findViewById(R.id.et_inputMessage)).getText().toString());
		assertTrue(rows(history).endsWith("明天见\n"));
		waitFor(() -> server.messages(1002).stream().anyMatch(m -> m.from == 1001 && "明天见".equals(m.content) && !m.read));

		click(chat, R.id.ll_back);
		assertTrue(chat.isFinishing());
		// Robolectric does not deliver a finished screen's result by itself, so the test hands it
		// to the main screen with RESULT_OK.
		shadowOf(main).receiveResult(chat.getIntent(), Activity.RESULT_OK, shadowOf(chat).getResultIntent());
		pull((PullToRefreshListView) main.findViewById(R.id.pv_messageList), true);
		// After the refresh the conversation with 1002 leads with the text just sent, and the
		// badge is expected to stay at 1.
		waitFor(() -> rows(lv).startsWith("李四\n明天见\n"));
		assertEquals("1", badge(main));
	}

	@Test
	public void chatRefusesEmptyBlankAndOverlongMessages() {
		loginAs(1001);
		// loginAs plus openChat skip the splash and main screens; the chat only needs the other
		// user's uid and nick.
		ChatActivity chat = openChat(1002, "李四");
		ListView history = history(chat);
		waitFor(() -> history.getAdapter().getCount() == 3);
		// Recording the server's count for 1002 proves that no refused send ever reached the
		// server.
		int before = server.messages(1002).size();
		click(chat, R.id.ll_sendMessageBtn);
		assertEquals("内容不能为空", toast());
		type(chat, R.id.et_inputMessage, "   ");
		click(chat, R.id.ll_sendMessageBtn);
		assertEquals("内容不能全为空格", toast());
		// 141 CJK characters count 141 of the 140 allowed
		type(chat, R.id.et_inputMessage, "长".repeat(141));
		click(chat, R.id.ll_sendMessageBtn);
		assertEquals("输入字数超过限制", toast());
		// If a refused send had gone out anyway, this wait gives it time to reach the history or
		// the server before the checks.
		settle(300);
		assertEquals(3, history.getAdapter().getCount());
		assertEquals(before, server.messages(1002).size());
		// exactly at the limit it goes
		type(chat, R.id.et_inputMessage, "长".repeat(140));
		click(chat, R.id.ll_sendMessageBtn);
		// At exactly 140 characters the server gains exactly one message.
		waitFor(() -> server.messages(1002).size() == before + 1);
	}

	@Test
	public void chatHistoryLoadsOlderPagesUntilTheFirstMessage() {
		// Thirty new messages and the three seeded ones make 33. The first page holds the newest
		// 25, from 行情6 to 行情30, and the pull adds the other 8.
		for (int i = 1; i <= 30; i++) {
			sendAs(1002, 1001, "行情" + i);
		}
		loginAs(1001);
		ChatActivity chat = openChat(1002, "李四");
		PullToRefreshListView pv = (PullToRefreshListView) chat.findViewById(R.id.pv_content);
		ListView history = pv.getRefreshableView();
		waitFor(() -> history.getAdapter().getCount() == 25);
		// drawn reads positions 0 and 24 straight from the adapter, whether they are on screen or
		// not.
		assertTrue(drawn(history, 0).endsWith("行情6\n"));
		assertTrue(drawn(history, 24).endsWith("行情30\n"));
		pull(pv, true);
		waitFor(() -> history.getAdapter().getCount() == 33);
		assertTrue(drawn(history, 0).endsWith("你好，浦发银行你还拿着吗？\n"));
		// the first message is reached: pulling again loads nothing
		pull(pv, true);
		// The wait lets a request that should not happen have its chance to change the count.
		settle(300);
		assertEquals(33, history.getAdapter().getCount());
	}

	// ------------------------------------------------------------ contacts and user search

	@Test
	public void contactsAndUsersFoundOnTheServerLeadToTheChat() {
		// Twelve users sharing a nickname prefix give the search two pages: ten, then two.
		for (int i = 1; i <= 12; i++) {
			newUser("老股民" + i);
		}
		MainActivity main = startApp(1001);
		click(main, R.id.ll_message);
		click(main, R.id.ll_contacts);
		ContactActivity contacts = follow(ContactActivity.class);
		ListView lv = (ListView) contacts.findViewById(R.id.lv_content);
		// Uid 1001 has one contact, and entering that contact's row opens a chat showing the three
		// seeded messages.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rows(lv).contains("李四"));
		row(lv, 0).findViewById(R.id.ll_relationshipItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChatActivity chat = follow(ChatActivity.class);
		assertEquals("李四", nick(chat));
		waitFor(() -> history(chat).getAdapter().getCount() == 3);

		// The contacts screen is still usable after it started the chat, so its search button is
		// clicked there.
		click(contacts, R.id.ll_search);
		SearchFromNet s = follow(SearchFromNet.class);
		PullToRefreshListView pv = (PullToRefreshListView) s.findViewById(R.id.pv_content);
		ListView found = pv.getRefreshableView();
		// Typing alone starts the search; no button is pressed before the wait.
		type(s, R.id.et_searchInput, "老股民");
		waitFor(() -> found.getAdapter().getCount() == 10);
		pull(pv, false);
		waitFor(() -> found.getAdapter().getCount() == 12);
		assertTrue(rows(found).contains("老股民12"));
		// the last page is in: pulling up loads nothing more
		pull(pv, false);
		settle(300);
		assertEquals(12, found.getAdapter().getCount());

		// nothing found, then an empty keyword clears the list
		type(s, R.id.et_searchInput, "没有这个人");
		waitFor(() -> found.getAdapter().getCount() == 0);
		// The clear button shows while the keyword is not empty; clicking it empties the keyword
		// and hides it again.
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_clear).getVisibility());
		click(s, R.id.ll_clear);
		assertEquals(View.GONE, s.findViewById(R.id.ll_clear).getVisibility());

		// a found user's page, and from there the chat
		type(s, R.id.et_searchInput, "王五");
		waitFor(() -> found.getAdapter().getCount() == 1);
		row(found, 0).findViewById(R.id.ll_relationshipItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserInfoActivity user = follow(UserInfoActivity.class);
		ListView page = user.lv_content;
		// The adapter is still null until the page's data arrives, so it is checked before rows
		// reads it.
		waitFor(() -> page.getAdapter() != null && rows(page).contains("王五"));
		row(page, 0).findViewById(R.id.ll_sendMessageBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChatActivity chat3 = follow(ChatActivity.class);
		assertEquals("王五", nick(chat3));
		waitFor(() -> rows(history(chat3)).contains("周末一起聊聊港股？"));
	}

	/** Old-format and picture messages: the K-line icon opens the chart, the first picture the viewer. */
	@Test
	public void chatShowsAnOldFormatKLineAndAPicture() {
		loginAs(1003);
		ChatActivity chat = openChat(1002, "李四");
		ListView history = history(chat);
		// User 1003's history with 1002 holds two messages: an old-format K-line message, then a
		// picture.
		waitFor(() -> history.getAdapter().getCount() == 2);
		assertEquals("万科A这段走势", ((MessageBean) history.getAdapter().getItem(0)).getContent());
		// getView with a null convertView builds a fresh row outside the list. Tapping its image
		// still starts a screen, which nextStarted reads.
		tap(history.getAdapter().getView(0, null, history).findViewById(R.id.iv_messageImage));
		Intent kLine = nextStarted();
		assertEquals(KLineActivity.class.getName(), kLine.getComponent().getClassName());
		assertEquals("000002.sz", kLine.getStringExtra(KLineActivity.PAGRAM_COMPANYCODE));
		// This message opens chart type 1; today's minute chart in the company test opens type 0.
		assertEquals(1, kLine.getIntExtra(KLineActivity.PAGRAM_TYPE, -1));
		tap(history.getAdapter().getView(1, null, history).findViewById(R.id.iv_messageImage));
		assertEquals("http://img.stockapp.example/pic/chat1.png",
				follow(ImageUploadActivity.class).getIntent().getStringExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC));
	}

	// ------------------------------------------------------------ job: a company's official account

	@Test
	public void companyMessagesShowAsCardsThatOpenTheirScreens() {
		MainActivity main = startApp(1003);
		click(main, R.id.ll_message);
		ListView lv = messageList(main);
		// Uid 1003 has three conversations. The first is the company's, drawn in the company nick
		// color; the second is drawn in the user color.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		TextView company = row(lv, 0).findViewById(R.id.tv_userNick);
		assertEquals("万科A", company.getText().toString());
		assertEquals(app.getResources().getColor(R.color.companyNickColor), company.getCurrentTextColor());
		assertEquals(app.getResources().getColor(R.color.userNickColor), ((TextView) row(lv, 1).findViewById(R.id.tv_userNick)).getCurrentTextColor());
		row(lv, 0).findViewById(R.id.ll_msgEnter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChatActivity chat = follow(ChatActivity.class);
		ListView history = history(chat);
		// Five rows: one text message and four cards.
		waitFor(() -> history.getAdapter().getCount() == 5);
		// a text with the company's face, then cards: an alert (day chart), news, an article, today's alert (minute chart)
		String[] labels = { "行情异动", "新闻推送", "精华推荐", "行情异动" };
		for (int i = 1; i <= 4; i++) {
			// Each card's label must be directly followed by its details line, since drawn joins
			// texts with newlines.
			assertTrue(drawn(history, i), drawn(history, i).contains(labels[i - 1] + "\n查看详情"));
		}
		tap(history.getAdapter().getView(0, null, history).findViewById(R.id.iv_userPic));
		Intent page = nextStarted();
		assertEquals(CompanyMainActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("000002.sz", page.getStringExtra("STOCKCODE"));
		// The extra keys are spelled exactly as the company screen reads them.
		assertEquals("万科A", page.getStringExtra("TOCKNAME"));

		// The array is sized five so that each index matches a row position; index 0 stays unused.
		Intent[] opened = new Intent[5];
		for (int i = 1; i <= 4; i++) {
			tap(history.getAdapter().getView(i, null, history).findViewById(R.id.ll_messageContent));
			opened[i] = nextStarted();
		}
		assertEquals(CompanyMainActivity.class.getName(), opened[1].getComponent().getClassName());
		assertEquals("http://www.stocknews.example/000002.html", opened[2].getStringExtra(WebPageActivity.PAGRAM_URL));
		assertEquals("a2", opened[3].getStringExtra(ArticleDetailActivity.PAGRAM_UUID));
		assertEquals(1002, opened[3].getLongExtra(ArticleDetailActivity.PAGRAM_AUID, 0));
		MessageBean today = (MessageBean) history.getAdapter().getItem(4);
		assertEquals("000002.sz", opened[4].getStringExtra("STOCKCODE"));
		// Today's alert hands the message's own time to the chart as its mark.
		assertEquals(today.getTime(), opened[4].getLongExtra("KLINEMARKTIME", -1));

		// today's alert shows its minute chart, whose tap opens the K-line screen
		// (a finger scrolls down to it: rows that can't be selected don't scroll there by setSelection here)
		for (int k = 0; k < 10 && history.getLastVisiblePosition() < 4; k++) {
			// The loop makes at most ten half-height scrolls, stopping once row 4 is laid out.
			history.scrollListBy(history.getHeight() / 2);
			settle(30);
		}
		// A child's index is its adapter position minus the first visible position.
		KLineView kv = history.getChildAt(4 - history.getFirstVisiblePosition()).findViewById(R.id.kv_kline);
		// charted draws the screen once per check, until the chart holds data.
		waitFor(() -> charted(kv));
		touch(kv);
		Intent kLine = nextStarted();
		assertEquals(KLineActivity.class.getName(), kLine.getComponent().getClassName());
		assertEquals("000002.sz", kLine.getStringExtra(KLineActivity.PAGRAM_COMPANYCODE));
		assertEquals(0, kLine.getIntExtra(KLineActivity.PAGRAM_TYPE, -1));
	}

	// ------------------------------------------------------------ push

	@Test
	public void pushedMessageNotifiesBadgesAndItsTapOpensTheChat() {
		MainActivity main = startApp(1001);
		startPush();
		// The badge reads 2 once the seeded conversations have loaded.
		waitFor(() -> "2".equals(badge(main)));

		sendAs(1003, 1001, "港股通额度又满了");
		Notification n = notification();
		// contentView is a RemoteViews; apply inflates it into real views so their texts can be
		// read.
		View content = n.contentView.apply(app, null);
		assertEquals("王五", text(content, R.id.tv_messageTitle));
		assertEquals("港股通额度又满了", text(content, R.id.tv_messageContent));
		// The pushed message raises the badge from 2 to 3 without a pull.
		waitFor(() -> "3".equals(badge(main)));

		tap(n);
		ChatActivity chat = follow(ChatActivity.class);
		assertEquals("王五", nick(chat));
		waitFor(() -> rows(history(chat)).contains("港股通额度又满了"));
		// the chat's opening clears the message notification
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushedChanceNotifiesDotsTheTabAndItsTapShowsTheChance() {
		MainActivity main = startApp(1001);
		startPush();
		// two people write first: their notification leads to the message tab
		sendAs(1003, 1001, "港股通额度又满了");
		sendAs(1002, 1001, "周末一起复盘");
		// Four: the two seeded conversations plus the two new writers.
		waitFor(() -> "4".equals(badge(main)));
		// There is one notification at this point, so the first one is the messages' notification.
		Notification messages = notification();
		View dot = main.findViewById(R.id.iv_chanceNewTip);
		assertEquals(View.GONE, dot.getVisibility());
		// the chance list has loaded from the server, so the new post counts as newer than it
		ListView chances = ((PullToRefreshListView) main.findViewById(R.id.pv_chanceContent)).getRefreshableView();
		waitFor(() -> main.findViewById(R.id.ll_chanceLoading).getVisibility() == View.GONE
				&& chances.getAdapter() != null && !chances.getAdapter().isEmpty());

		// 李四 posts on 价值投资, a topic 张三 follows
		postAs(1002, "http://www.stockapp.example/mobile/microblog/publish", "content", "#价值投资# 低估值的银行股值得关注");
		// Two notifications exist now: the messages one and the new post's.
		waitFor(() -> notifications().size() == 2);
		// The order of the notifications is not relied on; the post's notification is picked by
		// its title.
		Notification n = notifications().stream().filter(x -> "新增订阅博文提醒".equals(text(x.contentView.apply(app, null), R.id.tv_messageTitle))).findFirst().get();
		View content = n.contentView.apply(app, null);
		assertEquals("新增订阅博文提醒", text(content, R.id.tv_messageTitle));
		assertEquals("#价值投资# 低估值的银行股值得关注", text(content, R.id.tv_messageContent));
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		List<String> published = server.published();
		// The server keeps each publish reply as JSON; the regex takes the uuid from the last one,
		// whose author must be 1002.
		String uuid = published.get(published.size() - 1).replaceAll(".*\"uuid\":\"([^\"]+)\".*", "$1");
		assertEquals("李四", server.user(server.article(uuid).uid).nick);

		tap(n);
		Intent tapped = nextStarted();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		// The tapped intent goes to the running main screen instead of building a second one.
		mainController.newIntent(tapped);
		shadowOf(Looper.getMainLooper()).idle();
		// on the chance tab now; the new post waits above the list ("1 new"), unless the resume
		// reloaded the list in full: either way the user reaches it at the top
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_myChance).getVisibility());
		View bar = main.findViewById(R.id.ll_chanceTip);
		// Both outcomes pass: the new-post bar shows, or the post already sits at the top of the
		// list.
		waitFor(() -> bar.getVisibility() == View.VISIBLE || uuid.equals(firstChance(chances)));
		if (bar.getVisibility() == View.VISIBLE) {
			assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_newChanceCount));
			click(main, R.id.ll_chanceTip);
		}
		waitFor(() -> bar.getVisibility() == View.GONE && uuid.equals(firstChance(chances)));

		// the messages' notification still leads to the message tab, not to the chance
		tap(messages);
		// Tapping the messages notification after the chance shows the message tab, whose contacts
		// button is then visible.
		mainController.newIntent(nextStarted());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_contacts).getVisibility());
	}

	@Test
	public void aTopicFocusedWhileRunningIsPushedToo() {
		startApp(1001);
		startPush();
		// The subscription time before following the topic is the baseline that proves a fresh
		// subscription later.
		long subscribed = app.getDataFromPref("PREF_SUBSCRIB_TIME", 0L);
		Intent i = new Intent(app, TopicDetailActivity.class).putExtra(TopicDetailActivity.PARAM_TOPICNAME, "银行股");
		TopicDetailActivity topic = open(TopicDetailActivity.class, i);
		ListView lv = topic.lv_content;
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// Following the topic from its first row must show the success toast.
		row(lv, 0).findViewById(R.id.ll_focus).performClick();
		waitFor(() -> "订阅成功".equals(toast()));
		// the service asks for the topics again and subscribes to the new one
		waitFor(() -> app.getDataFromPref("PREF_SUBSCRIB_TIME", 0L) > subscribed);
		// The settle lets the fresh subscription take hold before the post is made.
		settle(500);
		postAs(1002, "http://www.stockapp.example/mobile/microblog/publish", "content", "#银行股# 分红季到了");
		View content = notification().contentView.apply(app, null);
		assertEquals("#银行股# 分红季到了", text(content, R.id.tv_messageContent));
	}

	@Test
	public void aMessageFromTheOneChattedWithShowsInTheChatWithoutANotification() {
		startApp(1001);
		startPush();
		ChatActivity chat = openChat(1002, "李四");
		ListView history = history(chat);
		// With the chat already showing its three messages, the pushed one must arrive as a fourth
		// row and post no notification.
		waitFor(() -> history.getAdapter().getCount() == 3);
		sendAs(1002, 1001, "在线吗");
		waitFor(() -> history.getAdapter().getCount() == 4);
		assertTrue(rows(history).endsWith("在线吗\n"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void receivingAfterExitKeepsThePushService() {
		MainActivity main = startApp(1001);
		startPush();
		click(main, R.id.ll_message);
		// Back shows the exit dialog. Clicking its content sets the keep-receiving option, whose
		// icon tag turns TRUE, and the positive button confirms the exit.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.rl_exitDialogContent).performClick();
		assertEquals(Boolean.TRUE, exit.findViewById(R.id.iv_selectedIcon).getTag());
		exit.findViewById(R.id.ll_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// After the main screen is destroyed, no service stop was recorded and the keep-receiving
		// preference is true.
		mainController.pause().stop().destroy();
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(app.getDataFromPref("RECEIVEMSGAFTEREXIT", false));

		// with no screen left a pushed message still notifies, and its tap starts the app at that chat
		sendAs(1002, 1001, "收盘了吗");
		// With no screen left, the tap starts the splash, which after its delay starts the main
		// screen, which starts the chat; each is followed in turn.
		tap(notification());
		follow(SplashActivity.class);
		// The same wait as startApp uses for the splash before it moves on.
		settle(1100);
		follow(MainActivity.class);
		ChatActivity chat = follow(ChatActivity.class);
		assertEquals(1002, chat.getIntent().getLongExtra(ChatActivity.PAGRAM_OTHERUID, -1));
		waitFor(() -> rows(history(chat)).contains("收盘了吗"));
	}

	@Test
	public void aNewVersionIsPushedAndItsNotificationOpensTheSplash() {
		startApp(1001);
		startPush();
		// The server announces version 4.1, and the push service turns it into a notification
		// titled with the app's name.
		server.release("4.1", "新增行情提醒");
		Notification n = notification();
		assertEquals(app.getString(R.string.app_name), text(n.contentView.apply(app, null), R.id.tv_messageTitle));
		tap(n);
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// ------------------------------------------------------------ helpers

	/** Runs the push service that the main screen started, and waits until it has subscribed. */
	private void startPush() {
		// Reading the queued start intent consumes it. The service is built from that intent and
		// sent one start command, then the wait holds until the service records a positive
		// subscription time.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		push = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		waitFor(() -> app.getDataFromPref("PREF_SUBSCRIB_TIME", 0L) > 0);
		settle(500);
	}

	private List<Notification> notifications() {
		// The shadow notification manager lists every notification the app has posted and not
		// cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Waits for the app's first notification. */
	private Notification notification() {
		// Waits until any notification exists, then returns the earliest.
		waitFor(() -> !notifications().isEmpty());
		return notifications().get(0);
	}

	/** Taps a notification: the app starts the screen it names (see nextStarted / follow). */
	private static void tap(Notification n) {
		try {
			// Sending the content intent records the started screen, as a real tap would; any
			// failure fails the test.
			n.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private ChatActivity openChat(long uid, String nick) {
		// The two extras the chat reads: the other user's uid and the nick shown in its title.
		Intent i = new Intent(app, ChatActivity.class).putExtra(ChatActivity.PAGRAM_OTHERUID, uid)
				.putExtra(ChatActivity.PAGRAM_OTHERNICK, nick);
		return open(ChatActivity.class, i);
	}

	private static ListView messageList(MainActivity main) {
		return lv(main, R.id.pv_messageList);
	}

	private static ListView history(ChatActivity chat) {
		return lv(chat, R.id.pv_content);
	}

	private static String nick(ChatActivity chat) {
		return text(chat.getWindow().getDecorView(), R.id.tv_friendNick);
	}

	private static String firstChance(ListView chances) {
		// The uuid of the row on top, the one the user sees first.
		return ((ChanceBean) chances.getAdapter().getItem(chances.getFirstVisiblePosition())).getUuid();
	}

	/** The messages tab's unread badge, or null while it is hidden. */
	private static String badge(MainActivity main) {
		// Returning null while the badge is hidden lets the waits compare with "2".equals(...)
		// without a null check.
		if (main.findViewById(R.id.rl_messageNewMsg).getVisibility() != View.VISIBLE) {
			return null;
		}
		return ((TextView) main.findViewById(R.id.tv_messageUnreadSize)).getText().toString();
	}

	/**
	 * The texts of a row as the adapter draws it, shown or not (the chat's rows can't be selected, so
	 * row() can't scroll to them outside touch mode).
	 */
	private static String drawn(ListView lv, int position) {
		StringBuilder sb = new StringBuilder();
		// A null convertView makes the adapter inflate a new row on every call.
		visibleTexts(lv.getAdapter().getView(position, null, lv), sb);
		return sb.toString();
	}

	/** The texts of every row the adapter holds, in order. */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Every adapter position is drawn, not only the rows on screen.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(drawn(lv, i));
		}
		return sb.toString();
	}

	private static void visibleTexts(View v, StringBuilder sb) {
		// This uses getVisibility rather than isShown: rows from getView have no parent, so
		// isShown would return false for them.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleTexts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** A user who signs up on the stand-in server (as another phone would); returns the uid. */
	private long newUser(String nick) {
		// The token of uid 0 signs the request. The openid is built from the nick, so each
		// distinct nick becomes its own account, and the regex takes the new uid from the JSON
		// reply.
		String reply = postAs(0, "http://www.app.example/mobile/sns/create", "platform", "3", "openid", "wx-" + nick, "nickname", nick);
		long uid = Long.parseLong(reply.replaceAll(".*\"uid\":(\\d+).*", "$1"));
		assertEquals(nick, server.user(uid).nick);
		// his face is cached, as the seeded users' are (see JobTestBase)
		new ImageAction(18, null).getBitmapByUrl("http://img.stockapp.example/imagecenter/face/" + uid + ".jpg");
		return uid;
	}

	private void sendAs(long from, long to, String text) {
		// The form carries the receiver's uid as duid, and the sender's token identifies who
		// writes.
		postAs(from, "http://www.stock-app.example/mobile/msg/sendTalkMsgByme", "duid", String.valueOf(to), "content", text);
	}

}
