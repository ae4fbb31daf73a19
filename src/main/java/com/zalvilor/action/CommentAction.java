/*
 * Loads and deletes comments on an article. Task 6 posts a time window, a limit and the article
 * uuid, then parses the reply into CommentBeans plus a total count. Task 7 posts the article uuid,
 * the comment uuid and a user id, and keeps only the server's state and message. httpExcute and
 * result2Bundle both switch on taskID and read taskParam, and result2Bundle copies the requested
 * limit or item position from taskParam into the bundle.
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
import com.zalvilor.bean.CommentBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAction extends Task {

	/**
	 * taskParam keys; PAGRAM_UUID holds the article uuid for both tasks.
	 */
	public static final String PAGRAM_UUID = "UUID";
	public static final String PAGRAM_STARTTIME = "STARTTIME";
	public static final String PAGRAM_LIMIT = "LIMIT";
	public static final String PAGRAM_ENDTIME = "ENDTIME";
	public static final String PAGRAM_CUUID = "CUUID";
	public static final String PAGRAM_UID = "PAGRAM_UID";

	public static final String BUNDLE_KEY_LIMIT = "BUNDLEKEYLIMIT";
	public static final String BUNDLE_KEY_STATE = "BUNDLEKEYSTATE";
	public static final String BUNDLE_KEY_MSG = "BUNDLEKEYMSG";
	public static final String BUNDLE_KEY_COMMENTS = "BUNDLEKEYCOMMENTS";
	public static final String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	/**
	 * PAGRAM_ITEMPOSITION and BUNDLE_KEY_ITEMPOSITION hold the same string, so a position stored
	 * under one can be read with the other.
	 */
	public static final String PAGRAM_ITEMPOSITION = "ITEMPOSITION";
	public static final String BUNDLE_KEY_START = "BUNDLEKEYSTART";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";

	private String TAG = "CommentAction";

	public CommentAction(int taskID, Handler taskHandler) {
		super(taskID, taskHandler);
	}

	/**
	 * Any taskID other than 6 or 7 posts nothing and returns null.
	 */
	@Override
	public String httpExcute() {
		String httpResult = null;
		Map<String, String> postParam = new HashMap<String, String>();
		switch (this.taskID) {

		case 6:
			postParam.put("startTime",
					String.valueOf(this.taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("limit", String.valueOf(this.taskParam.get(PAGRAM_LIMIT)));
			postParam.put("endTime", String.valueOf(this.taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("uuid", String.valueOf(this.taskParam.get(PAGRAM_UUID)));

			httpResult = HttpService
					.getInstance()
					.doPost(
							"http://api.stockforum.example/mobile/microblog/getCommentByArticle",
							postParam);
			break;
		case 7:
			// Delete sends the article uuid as auuid, the comment as cuuid and the user as uid.
			postParam.put("auuid", String.valueOf(this.taskParam.get(PAGRAM_UUID)));
			postParam.put("cuuid",
					String.valueOf(this.taskParam.get(PAGRAM_CUUID)));
			postParam.put("uid", String.valueOf(this.taskParam.get(PAGRAM_UID)));

			httpResult = HttpService.getInstance().doPost(
					"http://api.stockforum.example/mobile/microblog/delComment",
					postParam);
			break;
		default:
			break;
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String json) {

		// A new bundle is returned for every ID; an unknown ID gives an empty one.
		Bundle bundle = new Bundle();

		switch (this.taskID) {
		case 6:

			// An empty reply keeps state 0, a fixed message, a count of 0 and an empty list. A
			// state other than 2 keeps the server's msg with an empty list.
			List<CommentBean> lisCommentBeans = new ArrayList<CommentBean>();
			String getCommentMsg = "无法连接服务器";
			int commentCount = 0;
			int getCommentState = 0;

			JsonParser jsonParser;
			JsonObject jsonObject;

			if (!TextUtils.isEmpty(json)) {
				jsonParser = new JsonParser();
				jsonObject = jsonParser.parse(json)
						.getAsJsonObject();

				getCommentState = jsonObject.get("state").getAsInt();
				getCommentMsg = jsonObject.get("msg").getAsString();

				if (getCommentState == 2) {
					try {
						// cc is the total count sent by the server, read separately from the
						// length of the cm array.
						commentCount = jsonObject.get("cc").getAsInt();
						JsonArray jsonArray = jsonObject.get("cm")
								.getAsJsonArray();
						for (int i = 0; i < jsonArray.size(); i++) {
							JsonObject arrayElm = jsonArray.get(i)
									.getAsJsonObject();
							CommentBean cmtBean = new CommentBean();
							String content = arrayElm.get("content")
									.getAsString();
							// Empty content leaves the bean's content unset. at and rcontent are
							// set only when present, non-null and non-empty, and rcontent is
							// reduced to plain text like content.
							if (!TextUtils.isEmpty(content)) {
								cmtBean.setContent(String.valueOf(Html
										.fromHtml(content)));
							}
							cmtBean.setUid(arrayElm.get("uid").getAsLong());
							cmtBean.setTime(arrayElm.get("time").getAsLong());
							cmtBean.setCuuid(arrayElm.get("cuuid")
									.getAsString());
							if (arrayElm.get("faceUrl") != null
									&& !arrayElm.get("faceUrl").isJsonNull()) {
								cmtBean.setFaceUrl(arrayElm.get("faceUrl")
										.getAsString());
							}
							cmtBean.setNick(arrayElm.get("nick").getAsString());
							if (arrayElm.get("at") != null && !arrayElm.get("at").isJsonNull() && !TextUtils.isEmpty(arrayElm.get("at").getAsString())) {
								cmtBean.setAt(arrayElm.get("at").getAsString());
							}
							if (arrayElm.get("rcontent") != null && !arrayElm.get("rcontent").isJsonNull() && !TextUtils.isEmpty(arrayElm.get("rcontent").getAsString())) {
								cmtBean.setrContent(String.valueOf(Html.fromHtml(arrayElm.get("rcontent").getAsString())));
							}
							lisCommentBeans.add(cmtBean);
						}
					} catch (Exception e) {
						// A malformed entry sets state 1 and a fixed message; commentCount and the
						// beans added so far still go into the bundle.
						getCommentState = 1;
						getCommentMsg = "获取评论异常";
						Log.e(TAG, "get article comment error:"
								+ e.getMessage());
						Log.e(TAG, "param:" + this.taskParam.toString());
					}
				}
			}
			bundle.putInt(BUNDLE_KEY_COMMENTCOUNT, commentCount);
			bundle.putSerializable(BUNDLE_KEY_COMMENTS,
					(Serializable) lisCommentBeans);
			// Unboxes the Integer limit from taskParam, the same value that was sent with the
			// request.
			bundle.putInt(BUNDLE_KEY_LIMIT,
					(Integer) this.taskParam.get(PAGRAM_LIMIT));
			bundle.putInt(BUNDLE_KEY_STATE, getCommentState);
			bundle.putString(BUNDLE_KEY_MSG, getCommentMsg);
			break;
		case 7:
			// Delete defaults to state 0 and a failure message. A null reply keeps these defaults,
			// and an unparsable one is reset to them in the catch.
			int state = 0;
			String msg = "删除评论失败";

			if (json != null) {
				JsonParser param = new JsonParser();
				try {
					jsonObject = param.parse(json)
							.getAsJsonObject();
					state = jsonObject.get("state").getAsInt();
					msg = jsonObject.get("msg").getAsString();
				} catch (Exception e) {
					state = 0;
					msg = "删除评论失败";
					Log.e(TAG, "delArticleComment error:" + e.getMessage());
					Log.e(TAG, "param :" + this.taskParam.toString());
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, state);
			bundle.putString(BUNDLE_KEY_MSG, msg);
			// The item position is copied only when the caller supplied one.
			if (this.taskParam.get(PAGRAM_ITEMPOSITION) != null) {
				bundle.putInt(PAGRAM_ITEMPOSITION,
						(Integer) this.taskParam.get(PAGRAM_ITEMPOSITION));
			}
			break;
		default:
			break;
		}

		return bundle;
	}

}
