/*
 * Drives four message endpoints, selected by the inherited taskID: listing conversations, loading
 * one conversation, sending a chat message and deleting a conversation. httpExcute builds the POST
 * form from taskParam for the current task and returns the raw response. result2Bundle sends the
 * same taskID to one of four private parsers, and each turns the JSON into a Bundle with a state
 * plus, per task, a message list, a time and uuid, or an item position. Some parsers copy LIMIT or
 * ITEMPOSITION from taskParam into the Bundle outside their try blocks, so those must be set as
 * Integers for the tasks that read them. A taskID outside the four gives a null request result and
 * a null Bundle.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.bean.MessageBean;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Filter;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAction extends Task {
	private String TAG = "MessageAction";

	// params
	public static final String PAGRAM_APPID = "appid";
	public static final String PAGRAM_TIME = "TIME";
	public static final String PAGRAM_userID = "user_id";
	public static final String PAGRAM_LIMIT = "LIMIT";
	public static final String PAGRAM_NEWMESSAGE = "NEWMESSAGE";
	/**
	 * This key and the content and duid keys below double as literal form field names in
	 * httpExcute.
	 */
	public static final String PAGRAM_FTYPE = "fType";
	public static final String PAGRAM_MESSAGECONTENT = "content";
	public static final String PAGRAM_DUID = "duid";
	public static final String PAGRAM_ISCOMPANY = "ISCOMPANY";
	public static final String PAGRAM_ITEMPOSITION = "ITEMPOSITION";

	// bundle key
	public static final String BUNDLE_KEY_STATE = "STATE";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_MESSAGELIST = "MSGLIST";
	public static final String BUNDLE_KEY_LIMIT = "LIMIT";
	public static final String BUNDLE_KEY_TIME = "TIME";
	public static final String BUNDLE_KEY_UUID = "UUID";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final String BUNDLE_KEY_NEWMESSAGE = "NEWMESSAGE";

	public MessageAction(int taskID, Handler handler) {
		super(taskID, handler);

	}

	/**
	 * 进入消息列表
	 */
	private Bundle getEnterMessage(String result) {
		// State 0 with a connection message is kept for an empty response; a parse failure sets
		// state 1.
		int state = 0;
		String msg = "无法连接服务器";
		// 消息返回list
		List<MessageBean> messageList = new ArrayList<MessageBean>();

		if (!TextUtils.isEmpty(result)) {

			JsonParser jsonParser = new JsonParser();

			try {
				JsonObject jsonObject = jsonParser.parse(result)
						.getAsJsonObject();

				// Parsing continues only for a non-null state; a JSON null state leaves the
				// defaults and an empty list.
				if (!jsonObject.get("state").isJsonNull()) {
					state = jsonObject.get("state").getAsInt();
					msg = jsonObject.get("msg").getAsString();

					// Stores the server clock in the shared TimeUtils singleton, the value
					// LoginAction reads to version avatar URLs.
					TimeUtils.getInstance().setServerCurrentTime(
							jsonObject.get("serverCurrTime").getAsLong());

					if (state == 2) {// 请求成功
						if (jsonObject.get("data").isJsonArray()) {// 服务器返回了列表
							JsonArray dataArray = jsonObject.get("data")
									.getAsJsonArray();

							// The other party is worked out against the logged-in uid: with myUid
							// 7, sUid 7 and dUid 9 the other user is 9, otherwise the sender is.
							long myUid = StockApplication.uid;
							Filter fileter = Filter.getInstance();

							for (int i = 0; i < dataArray.size(); i++) {
								JsonObject itemObject = dataArray.get(i)
										.getAsJsonObject();
								MessageBean mb = new MessageBean();
								mb.setKey("KEY_ENTER");
								mb.setsUid(itemObject.get("sUid").getAsLong());
								mb.setsNick(itemObject.get("sNick")
										.getAsString());
								mb.setsUserPicSrc(itemObject.get("sUserPicSrc")
										.getAsString());
								mb.setdUid(itemObject.get("dUid").getAsLong());
								mb.setdNick(itemObject.get("dNick")
										.getAsString());
								mb.setdUserPicSrc(itemObject.get("dUserPicSrc")
										.getAsString());

								if (myUid == mb.getsUid()) {// 我回复别人的。,别人是对方
									mb.setOtherUserPic(mb.getdUserPicSrc());
									mb.setOtherUid(mb.getdUid());
									mb.setOtherNick(mb.getdNick());
								} else {
									mb.setOtherUserPic(mb.getsUserPicSrc());
									mb.setOtherUid(mb.getsUid());
									mb.setOtherNick(mb.getsNick());
								}

								mb.setCompany(itemObject.get("isCompany")
										.getAsBoolean());
								mb.setTime(itemObject.get("time").getAsLong());
								mb.setArticleUuid(itemObject.get("uuid")
										.getAsString());

								mb.setUnreadSize((int) itemObject
										.get("unreadSize").getAsInt());

								String content = itemObject.get("content")
										.getAsString();

								if (!TextUtils.isEmpty(content)) {

									// Html.fromHtml reduces the markup to styled text, and
									// concatenating "" converts that Spanned into a plain String.
									content = Html.fromHtml(content) + "";

								} else {
									content = "";
								}

								// An item with attr shows a placeholder only when it has an image
								// and no text. Without attr, images embedded in the content are
								// replaced by the placeholder through Filter.
								if (itemObject.get("attr") != null) {

									JsonObject attrObject = itemObject.get(
											"attr").getAsJsonObject();

									if (attrObject.get("i") != null) {
										if (TextUtils.isEmpty(content)) {
											// 内容为空，则显示为[图片]
											content = "[图片]";
										}
									}

								} else {// 如果为old,则需要过滤掉其中的图片
									content = fileter.filterHtmlImage(
											content + "", "[图片]");
								}

								mb.setContent(content);
								messageList.add(mb);
							}

						}
					}

				}

			} catch (Exception e) {
				state = 1;
				msg = "无法获取消息列表";
			}
		}

		// 转成bundle返回
		Bundle bundle = new Bundle();
		// Echoes the requested limit; because the unboxing sits outside the try, a missing LIMIT
		// throws.
		bundle.putInt(BUNDLE_KEY_LIMIT, (Integer) taskParam.get(PAGRAM_LIMIT));
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_MESSAGELIST,
				(Serializable) messageList);

		return bundle;
	}

	/**
	 * 获取聊天列表
	 */
	private Bundle getTaikMessage(String result) {
		// Limit is fixed at 10 in this result whatever was requested.
		int limit = 10;
		int state = 1;
		String msg = "获取聊天列表失败";
		// 消息返回list
		List<MessageBean> messageList = new ArrayList<MessageBean>();
		JsonArray jsonArray;

		if (null != result) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObject = jsonParser.parse(result)
						.getAsJsonObject();

				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();

				// isCompany and companyCode are read once per response and applied to every item.
				if (state == 2) {// 成功返回了聊天列表
					jsonArray = jsonObject.get("data").getAsJsonArray();
					boolean isCompany = jsonObject.get("isCompany")
							.getAsBoolean();
					String companyCode = null;
					if (isCompany) {
						companyCode = jsonObject.get("companyCode")
								.getAsString();
					}

					MessageBean mb;
					JsonObject itemObject;
					for (int i = 0; i < jsonArray.size(); i++) {
						itemObject = jsonArray.get(i).getAsJsonObject();

						mb = new MessageBean();

						if (isCompany) {
							mb.setCompany(isCompany);
							mb.setCompanyCode(companyCode);
						}

						// -1 stays as the kLineType unless a type 4 stock link sets it below.
						mb.setkLineType(-1);

						mb.setUuid(itemObject.get("uuid").getAsString());
						mb.setsUid(itemObject.get("sUid").getAsLong());
						mb.setsNick(itemObject.get("sNick").getAsString());
						mb.setsUserPicSrc(itemObject.get("sUserPicSrc")
								.getAsString());
						mb.setdUid(itemObject.get("dUid").getAsLong());
						mb.setdNick(itemObject.get("dNick").getAsString());
						mb.setdUserPicSrc(itemObject.get("dUserPicSrc")
								.getAsString());

						// otherUid comes from the server here, unlike the conversation list, which
						// compares against the logged-in uid.
						mb.setOtherUid(itemObject.get("otherUid").getAsLong());

						// 设置聊天对象的用户名与头像
						if (mb.getOtherUid() == mb.getsUid()) {// 聊天对象是S
							mb.setOtherUserPic(mb.getsUserPicSrc());

							mb.setOtherNick(mb.getsNick());
						} else {
							mb.setOtherUserPic(mb.getdUserPicSrc());

							mb.setOtherNick(mb.getdNick());
						}

						mb.setUnreadSize((int) itemObject.get("unreadSize")
								.getAsInt());

						mb.setTime(itemObject.get("time").getAsLong());

						mb.setContent(itemObject.get("content").getAsString());

						mb.setSendSate(MessageBean.SENDING_STATE.SUCCESS);

						// 解析过滤attr
						boolean isOldFormat = true;
						if (itemObject.get("attr") != null) {// 新版本
							JsonObject attrObject = itemObject.get("attr")
									.getAsJsonObject();

							if (attrObject.get("t") != null) {
								isOldFormat = false;

								int type = attrObject.get("t").getAsInt();
								mb.setType(type);

								// 是否存在h
								if (attrObject.get("h") != null) {
									mb.setTitle(attrObject.get("h")
											.getAsString());
								}

								// 是否存在i
								if (attrObject.get("i") != null) {
									String imageUrl = attrObject.get("i")
											.getAsString();

									// Each caret-separated piece is passed to setImageUrl in
									// order, so "a^b" calls it with a and then b.
									for (String url : imageUrl
											.split("\\^")) {
										mb.setImageUrl(url);
									}
								}

								// 是否存在l
								if (attrObject.get("l") != null) {
									String l = attrObject.get("l").getAsString();

									// Fields depend on type: 2 is a URL, 3 is an article uid and
									// uuid, and 4 is stock name, code and kLine type. Too few
									// pieces throws, and the catch then sets state 1 while items
									// added earlier stay in the list.
									String[] lineParam = l.split("\\^");

									switch (type) {
									case 2:// 网址
										mb.setArticleURL(lineParam[0]);
										break;

									case 3:// 文章
										mb.setArticleUid(Long
												.parseLong(lineParam[0]));

										mb.setArticleUuid(lineParam[1]);
										break;

									case 4:// stk
										mb.setStockName(lineParam[0]);
										mb.setStockCode(lineParam[1]);
										mb.setkLineType(Integer
												.parseInt(lineParam[2]));
										break;
									}
								}
							}

						}

						// Old-format items go through Filter with an empty replacement and are
						// treated as text, type 1.
						if (isOldFormat) {// 老版本
							Filter.getInstance()
									.filterMessageContentImage(mb, "");

							mb.setType(1);// 老版本默认是文本
						}

						// 添加到List
						messageList.add(mb);
					}

				}
			} catch (Exception e) {

				msg = "获取列表失败";
				state = 1;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_LIMIT, limit);
		bundle.putSerializable(BUNDLE_KEY_MESSAGELIST,
				(Serializable) messageList);

		return bundle;
	}

	/**
	 * 发送聊天消息
	 */
	private Bundle sendTaikMessage(String result) {
		// State 0 is kept for a null response and 1 is set on a parse error; a missing time field
		// throws, so it is required.
		int state = 0;
		String msg = "消息发送失败";
		long time = 0;// 消息发送时间
		String uuid = null;
		JsonObject jsonObject;

		if (null != result) {
			try {
				JsonParser jsonParser = new JsonParser();
				jsonObject = jsonParser.parse(result).getAsJsonObject();

				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();

				time = jsonObject.get("time").getAsLong();

				// uuid is optional, and the Bundle receives null when it is absent.
				if (jsonObject.get("uuid") != null) {
					uuid = jsonObject.get("uuid").getAsString();
				}

			} catch (Exception e) {
				state = 1;
				msg = "消息发送失败";
				Log.e(TAG, "消息发送失败.." + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putLong(BUNDLE_KEY_TIME, time);
		bundle.putString(BUNDLE_KEY_UUID, uuid);
		// ITEMPOSITION is echoed from taskParam; like LIMIT, it is unboxed outside the try.
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
				(Integer) taskParam.get(PAGRAM_ITEMPOSITION));

		return bundle;
	}

	/**
	 * 消息删除
	 */
	private Bundle delEnterMsg(String result) {
		// Stays 0 when the response is empty or cannot be parsed; errors are only logged.
		int state = 0;

		if (!TextUtils.isEmpty(result)) {
			JsonParser jsonParser = new JsonParser();

			try {
				state = jsonParser.parse(result).getAsJsonObject()
						.get("state").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "del enter msg.error:" + e);
			}

		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
				(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}

	@Override
	public String httpExcute() {
		String httpResult = null;
		Map<String, String> postParam = new HashMap<String, String>();

		switch (taskID) {
		case TASK_GETMYMESSAGE:// 消息
			// The literal "LIMIT" equals PAGRAM_LIMIT, so both tasks read the same entry.
			postParam.put("limit", String.valueOf(taskParam.get("LIMIT")));
			postParam.put("fType",
					String.valueOf(taskParam.get(PAGRAM_FTYPE)));
			// time
			if (taskParam.get(PAGRAM_TIME) != null) {
				postParam.put("time", String.valueOf(taskParam.get(PAGRAM_TIME)));
			}

			httpResult = HttpService.getInstance().doPost(
					"http://www.stock-app.example/mobile/msg/getMyMsgList", postParam);

			break;

		case TASK_GETTAIKMESSAGE:// 聊天
			postParam.put(PAGRAM_DUID, String.valueOf(taskParam.get(PAGRAM_DUID)));

			if (taskParam.get(PAGRAM_TIME) != null) {

				postParam.put("time", String.valueOf(taskParam.get(PAGRAM_TIME)));
			}
			postParam.put(PAGRAM_FTYPE,
					String.valueOf(taskParam.get(PAGRAM_FTYPE)));

			postParam.put("limit",
					String.valueOf(taskParam.get(PAGRAM_LIMIT)));

			httpResult = HttpService.getInstance().doPost(
					"http://www.stock-app.example/mobile/msg/getTalkMessage",
					postParam);

			break;

		case TASK_SENDTAIKMESSAGE:// 发送聊天消息
			String content = String.valueOf(taskParam.get(PAGRAM_MESSAGECONTENT));

			// Content passes through Filter.filterHtml before posting, and String.valueOf has
			// already made a missing entry the text "null".
			content = Filter.getInstance().filterHtml(content);

			postParam.put(PAGRAM_MESSAGECONTENT, content);

			postParam.put(PAGRAM_DUID, String.valueOf(taskParam.get(PAGRAM_DUID)));

			httpResult = HttpService.getInstance().doPost(
					"http://www.stock-app.example/mobile/msg/sendTalkMsgByme",
					postParam);

			break;

		case TASK_DELENTERMSG:// 进入 消息列表 删除消息
			postParam.put(PAGRAM_DUID, String.valueOf(taskParam.get(PAGRAM_DUID)));

			httpResult = HttpService.getInstance().doPost(
					"http://www.stock-app.example/mobile/msg/delTalkMsg", postParam);
			break;

		}

		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		// Stays null for any taskID outside the four handled cases.
		Bundle bundle = null;

		switch (taskID) {
		case TASK_GETMYMESSAGE:// 消息
			bundle = getEnterMessage(result);
			break;

		case TASK_GETTAIKMESSAGE:// 聊天
			bundle = getTaikMessage(result);
			break;

		case TASK_SENDTAIKMESSAGE:// 发送消息
			bundle = sendTaikMessage(result);
			break;

		case TASK_DELENTERMSG:// 进入消息列表时,直接
				// 选择删除聊天消息
			bundle = delEnterMsg(result);
			break;
		}

		return bundle;
	}

}
