/*
 * Builds and updates the app's status-bar notifications: chat messages merged into one summary, a
 * version-update notice, subscription post alerts, and a progress notification for downloading a
 * new version. Notification IDs come from a per-instance counter. The version notice takes its ID
 * at construction; each other kind takes one on first use and keeps reusing it, so a later
 * notification of that kind replaces the earlier one. startDownLoadTask starts a SystemAction
 * whose messages return through the inner handler and drive downloadNotification through the
 * started, progress, finished and failed states. Unread counters live in this object until a clear
 * method resets them.
 */
package com.zalvilor.tools;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalvilor.action.SystemAction;
import com.zalvilor.mystock.ActivityManager;
import com.zalvilor.mystock.ChatActivity;
import com.zalvilor.mystock.MainActivity;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.SplashActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NotificationTools {

	/**
	 * Keys of the bundle read by downloadNotification; FILEURL holds the path of the downloaded
	 * package file.
	 */
	public static final String PAGRAM_DOWNLOADSTATE = "DOWNLOADSTATE";
	public static final String PAGRAM_DOWNLOADPROGRESS = "DOWNLOADPROGRESS";
	public static final String PAGRAM_FILEURL = "FILEURL";
	public static final String PAGRAM_NOTIFICATIONID = "NOTIFICATIONID";

	/**
	 * Extras put on the intents that the notifications open. They tell the target activity that
	 * the launch came from a notification and which screen or item to show.
	 */
	public static final String PENDING_KEY_NOTIFICATIONTYPE = "NOTIFICATIONTYPE";
	public static final String PENDING_KEY_FROMNOTIFICATION = "FROMNOTIFICATION";
	public static final String PENDING_KEY_MSGFROMCOMPANY = "MSGFROMCOMPANY";
	public static final String PENDING_KEY_CHANCEUUID = "PENDING_KEY_CHANCEUUID";
	public static final String PENDING_KEY_TAGACTIVITY = "TAGACTIVITY";

	public static final String NOTIFICATIONTYPE_PRIVATEMSG = "PRIVATEMSG";
	public static final String NOTIFICATIONTYPE_CHANCE = "CHANCE";

	private NotificationManager mNotificationManager;
	private Notification downloadNotification = null;
	private Handler handler;
	private Context context;
	/**
	 * Unread count per sender UID; its size is the number of distinct senders quoted in the
	 * summary text.
	 */
	private Map<Long, Integer> messageUnreadMap;

	/**
	 * Next ID to hand out. It starts at 0, so the version notification, whose ID is taken in the
	 * constructor, gets 0.
	 */
	private int notificationID;
	private int versionID;
	/**
	 * Set to -1 until that kind of notification first claims an ID from newNotificationID.
	 */
	private int messageID;
	private int downloadID;
	private int chanceID;

	/**
	 * False while a download started by startDownLoadTask is running; the finished and failed
	 * states set it back to true.
	 */
	private boolean isDownloadFinish;
	private int messageUnreadCount;
	private int chanceMsgCount;

	public NotificationTools(Context context) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = context;
		handler = new notificationHandler();
		messageUnreadMap = new HashMap<Long, Integer>();
		messageUnreadCount = 0;
		versionID = newNotificationID();
		messageID = -1;
		downloadID = -1;
		isDownloadFinish = true;
		chanceID = -1;
		chanceMsgCount = 0;
	}

	/**
	 * Post-increment: returns the current value and then advances it, so the first call after
	 * construction returns 1.
	 */
	public int newNotificationID() {
		return notificationID++;
	}

	/**
	 * Each call counts the message overall and per sender, then posts under the single messageID.
	 * The first unread message shows the sender's nick and the content. From the second on, title
	 * and content switch to a summary; for example, three messages from two senders give a text
	 * built from 2 and 3. If only one sender is unread, a tap opens the chat with that sender;
	 * with several senders it opens the main screen.
	 */
	public void MessageNotification(long sUid, String sNick,
			String sUserPicSrc, String content, long time, int isCompany) {

		if (messageID == -1) {
			messageID = newNotificationID();
		}

		String messageText = null;
		String messageTitle = null;
		messageUnreadCount++;
		if (messageUnreadMap.get(sUid) != null) {
			int count = messageUnreadMap.get(sUid) + 1;
			messageUnreadMap.put(sUid, count);
		} else {
			messageUnreadMap.put(sUid, 1);
		}

		if (messageUnreadCount == 1) {
			messageText = sNick + "发送了一条消息给你";
			messageTitle = sNick;
		} else {
			messageText = "有" + messageUnreadMap.size() + "个联系人给你发过来"
					+ messageUnreadCount + "条新消息";
			content = messageText;
			messageTitle = Constant.appName;
		}
		Intent intent = new Intent();
		intent.putExtra(PENDING_KEY_FROMNOTIFICATION, true);
		if (isCompany == 0) {
			intent.putExtra(PENDING_KEY_MSGFROMCOMPANY, false);
		} else {
			intent.putExtra(PENDING_KEY_MSGFROMCOMPANY, true);
		}
		// With no activity on top, the app is entered through SplashActivity. The intended screen
		// travels in PENDING_KEY_TAGACTIVITY instead of being the intent's class.
		if (ActivityManager.getInstance().getTopActivity() == null) {
			intent.setClass(context, SplashActivity.class);
			if (messageUnreadMap.size() == 1) {
				intent.putExtra(PENDING_KEY_TAGACTIVITY, ChatActivity.TAG);
				intent.putExtra(ChatActivity.PAGRAM_OTHERUID, sUid);
				intent.putExtra(ChatActivity.PAGRAM_OTHERNICK, sNick);
				intent.putExtra(ChatActivity.PAGRAM_OTHERUSERPIC, sUserPicSrc);
			} else {
				intent.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);
			}
		} else {
			if (messageUnreadMap.size() == 1) {
				intent.setClass(context, ChatActivity.class);
				intent.putExtra(PENDING_KEY_TAGACTIVITY, ChatActivity.TAG);
				intent.putExtra(ChatActivity.PAGRAM_OTHERUID, sUid);
				intent.putExtra(ChatActivity.PAGRAM_OTHERNICK, sNick);
				intent.putExtra(ChatActivity.PAGRAM_OTHERUSERPIC, sUserPicSrc);
			} else {
				intent.setClass(context, MainActivity.class);
				intent.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);
				// CLEAR_TOP finishes activities above an existing MainActivity, so the tap returns
				// to it instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(PENDING_KEY_NOTIFICATIONTYPE,
						NOTIFICATIONTYPE_PRIVATEMSG);
			}
		}

		Notification messageNotification = new Notification(
				R.drawable.ic_app, messageText, System.currentTimeMillis());
		messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messageNotification.defaults = Notification.DEFAULT_ALL;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.message_notification);
		contentView.setTextViewText(R.id.tv_messageTitle, messageTitle);
		contentView.setTextViewText(R.id.tv_messageTime,
				TimeUtils.getInstance().dateFormat(time));
		contentView.setTextViewText(R.id.tv_messageContent, content);
		messageNotification.contentView = contentView;
		// Intents that differ only in extras match one PendingIntent. The notification ID is the
		// request code, so with FLAG_UPDATE_CURRENT only a newer message notification replaces
		// these extras.
		messageNotification.contentIntent = PendingIntent.getActivity(context,
				messageID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationManager.notify(messageID, messageNotification);
	}

	/**
	 * States arrive as ints and are handled as listed in the switch. State 2 edits the views of
	 * the notification built for state 1 and posts it again. Every other state builds a new
	 * notification. Finished and failed drop the stored notification after posting it, so later
	 * progress needs a new state 1 first.
	 */
	public void downloadNotification(Bundle bundle) {
		int downloadState = bundle.getInt(PAGRAM_DOWNLOADSTATE);
		int downloadProgress = 0;
		String updateTitleText = null;
		String stickerText = null;
		Intent intent = null;
		// 1: started, 2: progress, 3: finished, 4: failed
		switch (downloadState) {
		// No break: state 1 falls into state 2, so it also reads the progress and sets the title.
		case 1:
			stickerText = "新版本" + Constant.appName + "正在下载";
		case 2:
			downloadProgress = bundle.getInt(PAGRAM_DOWNLOADPROGRESS);
			updateTitleText = Constant.appName;
			break;
		case 3:
			stickerText = "新版的" + Constant.appName + "下载完毕";
			String fileUrl = bundle.getString(PAGRAM_FILEURL);
			isDownloadFinish = true;
			File file = null;
			if (fileUrl != null && !"".equals(file)) {
				file = new File(fileUrl);
			}
			// The install intent is attached only when the file exists and is not empty. Otherwise
			// the notification shows a hint to download again and opens nothing when tapped.
			if ((file != null && file.exists() && file.length() > 0)) {
				Uri uri = Uri.fromFile(file);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updateTitleText = "请点击进行安装";
			} else {
				updateTitleText = "安装文件不存在，请重新下载";
			}
			break;
		case 4:
			updateTitleText = Constant.appName + "下载失败,请稍后再尝试";
			stickerText = "新版的" + Constant.appName + "下载失败,请稍后再尝试";
			isDownloadFinish = true;
			break;
		default:
			break;
		}
		// Progress edits the existing RemoteViews in place and keeps the same Notification object,
		// so the notify call below redraws it under downloadID.
		if (downloadState == 2) {
			RemoteViews contentView = downloadNotification.contentView;
			contentView.setTextViewText(R.id.notificationPercent,
					downloadProgress + "%");
			contentView.setProgressBar(R.id.notificationProgress, 100,
					downloadProgress, false);

		} else {
			downloadNotification = null;
			downloadNotification = new Notification(R.drawable.ic_app,
					stickerText, System.currentTimeMillis());
			// Plain assignment rather than |=, so the new notification carries only the
			// auto-cancel flag.
			downloadNotification.flags = Notification.FLAG_AUTO_CANCEL;

			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.download_notification);
			contentView.setTextViewText(R.id.notificationTitle, updateTitleText);
			// Only the start state shows the progress row, filled with the value read through the
			// fall-through; the finished and failed states hide it.
			if (downloadState == 1) {
				contentView.setViewVisibility(R.id.rl_downloadProgress,
						View.VISIBLE);
				contentView.setTextViewText(R.id.notificationPercent,
						downloadProgress + "%");
				contentView.setProgressBar(R.id.notificationProgress, 100,
						downloadProgress, false);
			} else {
				contentView.setViewVisibility(R.id.rl_downloadProgress,
						View.GONE);
			}

			downloadNotification.contentView = contentView;
			if (intent != null) {
				downloadNotification.contentIntent = PendingIntent
						.getActivity(context, 0, intent, 0);
			}
		}

		mNotificationManager.notify(downloadID, downloadNotification);

		if (downloadState == 4 || downloadState == 3) {
			downloadNotification = null;
		}
	}

	/**
	 * Posts under versionID, which is fixed at construction, so repeated calls replace one notice.
	 * SINGLE_TOP reuses a SplashActivity already at the top instead of starting another.
	 */
	public void versionNotification() {
		String stickerText = Constant.appName + "有新版本更新";

		Notification updateNotification = new Notification(
				R.drawable.ic_app, stickerText, System.currentTimeMillis());
		updateNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		updateNotification.defaults = Notification.DEFAULT_ALL;

		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.message_notification);
		contentView
				.setTextViewText(
						R.id.tv_messageTitle,
						context.getResources().getString(
								R.string.app_name));
		contentView.setViewVisibility(R.id.tv_messageTime, View.GONE);
		contentView.setTextViewText(R.id.tv_messageContent, Constant.appName + "的新版本已经发布，点击查看详情");

		updateNotification.contentView = contentView;
		updateNotification.contentIntent = PendingIntent.getActivity(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationManager.notify(versionID, updateNotification);
	}

	/**
	 * Counts posts since the last clearAllNotification. The first shows the given content, and
	 * later ones a count text, so the third call shows 3. Only the latest call's uuid reaches the
	 * tap, because FLAG_UPDATE_CURRENT on request code chanceID replaces earlier extras.
	 */
	@SuppressLint("NewApi")
	public void chanceNotification(String content, String uuid) {
		if (chanceID == -1) {
			chanceID = newNotificationID();
		}
		chanceMsgCount++;
		String messageText = null;

		if (chanceMsgCount > 1) {
			messageText = "新增" + chanceMsgCount + "条订阅博文";
		} else {
			messageText = content;
		}
		Notification chanceNotification = new Notification(
				R.drawable.ic_app, "新增订阅博文提醒", System.currentTimeMillis());
		chanceNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		chanceNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		chanceNotification.defaults = Notification.DEFAULT_ALL;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.message_notification);
		contentView.setTextViewText(R.id.tv_messageTitle, "新增订阅博文提醒");
		contentView.setTextViewText(R.id.tv_messageTime, TimeUtils
				.getInstance().dateFormat(System.currentTimeMillis()));
		contentView.setTextViewText(R.id.tv_messageContent, messageText);

		chanceNotification.contentView = contentView;
		// bigContentView exists only from API 16, hence the version check and the NewApi
		// suppression.
		if (Constant.sdkVersion >= 16) {
			chanceNotification.bigContentView = contentView;
		}
		Intent intent = new Intent();
		if (ActivityManager.getInstance().getTopActivity() == null) {
			intent.setClass(context, SplashActivity.class);
		} else {
			intent.setClass(context, MainActivity.class);
		}
		intent.putExtra(PENDING_KEY_NOTIFICATIONTYPE,
				NOTIFICATIONTYPE_CHANCE);
		intent.putExtra(PENDING_KEY_FROMNOTIFICATION, true);
		intent.putExtra(PENDING_KEY_CHANCEUUID, uuid);
		intent.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);
		chanceNotification.contentIntent = PendingIntent.getActivity(context,
				chanceID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationManager.notify(chanceID, chanceNotification);

	}

	/**
	 * Shows a toast and does nothing while a download is running. The download ID is claimed once
	 * and reused, so every download updates the same notification, driven by messages that the
	 * task sends to the inner handler.
	 */
	public void startDownLoadTask(String url) {
		if (!isDownloadFinish) {
			Toast.makeText(context, "新版本已经在下载..", Toast.LENGTH_SHORT).show();
		} else {
			if (downloadID == -1) {
				downloadID = newNotificationID();
			}
			isDownloadFinish = false;
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(SystemAction.PAGRAM_APPURL, url);
			// 43: download new version action
			SystemAction downloadTask = new SystemAction(TaskInterface.TASK_DOWNLOADAPP, handler);
			downloadTask.execute(param);
		}
	}

	/**
	 * Drops the context and manager, so the methods that use them cannot be called after this.
	 */
	public void onDestroy() {

		mNotificationManager = null;
		downloadNotification = null;
		context = null;
	}

	private void clearMessageUnreadCount() {
		messageUnreadCount = 0;
		messageUnreadMap.clear();
	}

	/**
	 * Resets the total and per-sender counters, so the next message starts a fresh single-sender
	 * notification, and removes the message notification.
	 */
	public void clearMessageNotification() {
		clearMessageUnreadCount();
		mNotificationManager.cancel(messageID);
	}

	/**
	 * cancelAll also removes a running download's notification, but isDownloadFinish is left as it
	 * is.
	 */
	public void clearAllNotification() {
		clearMessageNotification();
		chanceMsgCount = 0;
		mNotificationManager.cancelAll();
	}

	/**
	 * Created on the constructing thread, so it runs on that thread's looper. Only what 43 is
	 * handled, and its bundle goes to downloadNotification.
	 */
	private class notificationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch (msg.what) {
			case 43:
				downloadNotification(data);
				break;
			default:
				break;
			}
		}

	}
}
