package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Topic requests, chosen by taskID: 54 topic list, 55 topic detail, 56 subscribe or unsubscribe,
 * 66 the user's subscribed topics, 67 recommended topics. In every reply state 2 means success,
 * and 1 is the local failure value. Topic objects are mapped with Gson onto TopicBean, so their
 * keys are its field names.
 */
public class TopicAction extends Task {

	public static final String PARAM_TYPE = "PARAM_TYPE";
	public static final String PARAM_SORTBY = "PARAM_SORTBY";
	public static final String PARAM_FTYPE = "PARAM_FTYPE";
	public static final String PARAM_LIMIT = "PARAM_LIMIT";
	public static final String PARAM_IDENTIFY = "PARAM_IDENTIFY";
	public static final String PARAM_FOCUS = "PARAM_FOCUS";

	public static final String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static final String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static final String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static final String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
	public static final String BUNDLE_KEY_STARTTAG = "BUNDLE_KEY_STARTTAG";
	public static final String BUNDLE_KEY_ENDTAG = "BUNDLE_KEY_ENDTAG";
	public static final String BUNDLE_KEY_TOPICISEXIT = "BUNDLE_KEY_TOPICISEXIT";
	public static final String BUNDLE_KEY_FOCUS = "BUNDLE_KEY_FOCUS";

	private String TAG = "TopicAction";

	public TopicAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	@Override
	public String httpExcute() {
		Map<String, String> postParam = new HashMap<String, String>();
		String url = null;
		switch (taskID) {
		case TASK_GETTOPICLIST:
			postParam.put("type", String.valueOf(taskParam.get(PARAM_TYPE)));
			url = Constant.getTopicList;
			break;
		case TASK_GETTOPICDETAIL:
			url = Constant.getTopicDetail;
			break;
		case TASK_FOCUSTOPIC:
			// 传入当前的订阅状态，服务器切换后返回新的状态
			postParam.put("focus", String.valueOf(taskParam.get(PARAM_FOCUS)));
			url = Constant.focuseTopic;
			break;
		case TASK_MYCHANCETOPIC:
			url = Constant.myChanceTopic;
			break;
		case TASK_RECOMMENDCHANCETOPIC:
			url = Constant.recommendChanceTopic;
			break;
		default:
			return null;
		}
		// The topic name and the paging values are sent only when the caller gave them. Without
		// sortBy a list starts from its first page; ftype 0 asks for the items before sortBy, 1
		// for those after it.
		if (taskParam.get(PARAM_IDENTIFY) != null) postParam.put("identify", String.valueOf(taskParam.get(PARAM_IDENTIFY)));
		if (taskParam.get(PARAM_SORTBY) != null) postParam.put("sortBy", String.valueOf(taskParam.get(PARAM_SORTBY)));
		if (taskParam.get(PARAM_FTYPE) != null) postParam.put("ftype", String.valueOf(taskParam.get(PARAM_FTYPE)));
		if (taskParam.get(PARAM_LIMIT) != null) postParam.put("limit", String.valueOf(taskParam.get(PARAM_LIMIT)));
		return HttpService.getInstance().doPost(Constant.host + url, postParam);
	}

	/**
	 * List replies carry "list", "hasNext" and the cursors "stime" (first item) and "etime" (last
	 * item); the detail carries "data", or "isExist" false when there is no such topic; the
	 * subscribe reply carries the new "focus" (1 subscribed, -1 not).
	 */
	@Override
	public Bundle result2Bundle(String result) {
		int state = 1;
		String msg = taskID == 56 ? "订阅操作失败" : "获取话题失败";
		boolean isExist = true;
		List<TopicBean> topicList = new ArrayList<TopicBean>();
		Bundle bundle = new Bundle();
		try {
			JsonObject response = new JsonParser().parse(result).getAsJsonObject();
			state = response.get("state").getAsInt();
			msg = response.get("msg").getAsString();
			Gson gson = new Gson();
			if (state == 2 && taskID == 55) {
				bundle.putSerializable(BUNDLE_KEY_DATA,
						gson.fromJson(response.get("data"), TopicBean.class));
			} else if (state == 2 && taskID == 56) {
				bundle.putInt(BUNDLE_KEY_FOCUS, response.get("focus").getAsInt());
			} else if (state == 2) {
				JsonArray array = response.get("list").getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					TopicBean topic = gson.fromJson(array.get(i), TopicBean.class);
					// 话题列表第一页作为缓存读取
					if (taskID == 54) {
						topic.setKey(Constant.TOPIC_TYPE_LAST_TOPIC_LIST);
					}
					topicList.add(topic);
				}
				bundle.putBoolean(BUNDLE_KEY_HASNEXT, response.get("hasNext").getAsBoolean());
				if (!topicList.isEmpty()) {
					bundle.putLong(BUNDLE_KEY_STARTTAG, response.get("stime").getAsLong());
					bundle.putLong(BUNDLE_KEY_ENDTAG, response.get("etime").getAsLong());
				}
			} else if (response.get("isExist") != null) {
				isExist = response.get("isExist").getAsBoolean();
			}
		} catch (Exception e) {
			state = 1;
			Log.e(TAG, "task " + taskID + " error:" + e.getMessage());
		}
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putBoolean(BUNDLE_KEY_TOPICISEXIT, isExist);
		if (taskID != 55 && taskID != 56) {
			bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) topicList);
		}
		return bundle;
	}
}
