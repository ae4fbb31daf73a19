/*
 * Fetches lists of stock-related posts, a count of them and refreshed stock figures for given
 * posts from the forum server, and turns each JSON reply into a Bundle. httpExcute picks the
 * endpoint and POST fields from taskID and taskParam. result2Bundle switches on the same taskID to
 * choose a parser, so both must run on the same task with the same parameters. Task 53's parser
 * re-reads the UUID parameter to find each entry in the reply. Every bundle built here carries a
 * state under BUNDLE_KEY_STATE; data is parsed only when the server returns 2, and failures fall
 * back to state 1 with a logged error.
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
import com.zalvilor.bean.ChanceBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChanceAction extends Task {

	/**
	 * Keys read from taskParam when building the request; whether PARAM_TIME is present also
	 * decides whether time and ftype are sent at all.
	 */
	public static final String PARAM_TIME = "PARAM_TIME";
	public static final String PARAM_OPT = "PARAM_OPT";
	public static final String PARAM_FTYPE = "PARAM_FTYPE";
	public static final String PARAM_LIMIT = "PARAM_LIMIT";
	public static final String PARAM_UUID = "PARAM_UUID";

	/**
	 * Keys written into the result Bundle; the parsers below fill STATE, MSG, DATA, HASNEXT,
	 * LASTUPDATETIME and HISTORYTIME.
	 */
	public static final String BUNDLE_KEY_MENU = "BUNDLE_KEY_MENU";
	public static final String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
	public static final String BUNDLE_KEY_OPT = "BUNDLE_KEY_OPT";
	public static final String BUNDLE_KEY_POS = "BUNDLE_KEY_POS";
	public static final String BUNDLE_KEY_FTYPE = "BUNDLE_KEY_FTYPE";
	public static final String BUNDLE_KEY_LIMIT = "BUNDLE_KEY_LIMIT";
	public static final String BUNDLE_KEY_HISTORYTIME = "BUNDLE_KEY_HISTORYTIME";
	public static final String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static final String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static final String BUNDLE_KEY_CHANCECONTENT = "BUNDLE_KEY_CHANCECONTENT";
	public static final String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static final String BUNDLE_KEY_COUNTLIST = "BUNDLE_KEY_COUNTLIST";
	public static final String BUNDLE_KEY_LASTUPDATETIME = "BUNDLE_KEY_LASTUPDATETIME";
	public static final String BUNDLE_KEY_COUNTTIME = "BUNDLE_KEY_COUNTTIME";

	private String TAG = "ChanceAction";

	public ChanceAction(int taskID, Handler taskHandler) {
		super(taskID, taskHandler);
	}

	/**
	 * Builds the POST fields for the task and returns HttpService's raw response string. Task 83
	 * posts to the square endpoint and returns at once; 51, 52, 53 and any other ID fall through
	 * to the shared endpoint below. String.valueOf turns a missing parameter into the text "null"
	 * instead of leaving the field out.
	 */
	@Override
	public String httpExcute() {
		String httpResult = null;
		Map<String, String> postParam = new HashMap<String, String>();

		switch (this.taskID) {
		case 83:
			// time and ftype are sent together and only when a time is given; otherwise just limit
			// is posted.
			if (this.taskParam.get(PARAM_TIME) != null) {
				postParam.put("time", String.valueOf(this.taskParam
						.get(PARAM_TIME)));
				postParam.put("ftype",
						String.valueOf(this.taskParam.get(PARAM_FTYPE)));
			}
			postParam.put("limit",
					String.valueOf(this.taskParam.get(PARAM_LIMIT)));
			httpResult = HttpService
					.getInstance()
					.doPost(
							"http://api.stockforum.example/mobile/stock/getSquareIndexChances",
							postParam);
			return httpResult;
		// Same fields as task 83, but they go to the shared endpoint together with opt.
		case 51:
			postParam.put("limit",
					String.valueOf(this.taskParam.get(PARAM_LIMIT)));
			if (this.taskParam.get(PARAM_TIME) != null) {
				postParam.put("ftype",
						String.valueOf(this.taskParam.get(PARAM_FTYPE)));
				postParam.put("time", String.valueOf(this.taskParam
						.get(PARAM_TIME)));
			}
			break;
		case 52:
			postParam.put("time",
					String.valueOf(this.taskParam.get(PARAM_TIME)));
			break;
		// PARAM_UUID is expected as a comma-separated string, the same string result2Bundle later
		// splits to read the reply.
		case 53:
			postParam.put("uuids",
					String.valueOf(this.taskParam.get(PARAM_UUID)));
			break;
		default:
			break;
		}
		// all other tasks post to the same endpoint with the opt parameter
		postParam.put("opt",
				String.valueOf(this.taskParam.get(PARAM_OPT)));
		httpResult = HttpService.getInstance().doPost(
				"http://api.stockforum.example/mobile/stock/getNewIndexChances",
				postParam);
		return httpResult;
	}

	/**
	 * Task 51 and task 83 share the list parser, 52 uses the count parser and 53 is parsed inline
	 * here; any other ID returns null.
	 */
	@Override
	public Bundle result2Bundle(String json) {
		Bundle bundle = null;
		switch (this.taskID) {
		case 51:
		case 83:
			bundle = getChance(json);
			break;
		case 52:
			bundle = getChanceCount(json);
			break;
		case 53:
			// state starts at 1 and msg at a failure text, so an empty reply gives state 1 with an
			// empty list.
			int state = 1;
			String msg = "刷新机会失败";
			List<ChanceBean> chanceList = new ArrayList<ChanceBean>();
			if (!TextUtils.isEmpty(json)) {
				JsonParser jsonPar = new JsonParser();
				try {
					JsonObject jsonObject = jsonPar.parse(json)
							.getAsJsonObject();
					state = jsonObject.get("state").getAsInt();
					if (state == 2) {
						// UUIDs come from the request parameter, not from the reply: "a,b" looks
						// up reply members "a" and "b". A missing member throws, which ends in the
						// catch with only the beans built so far.
						String uuids = String
								.valueOf(this.taskParam.get(PARAM_UUID));
						String[] uuidArray = uuids.split(",");
						for (String uuid : uuidArray) {
							JsonObject info = jsonObject.get(uuid)
									.getAsJsonObject();
							ChanceBean bean = new ChanceBean();
							bean.setUuid(uuid);
							bean.setBrocastCount(info
									.get("broadcast_counts").getAsInt());
							bean.setCommentCount(info.get("comment_counts")
									.getAsInt());
							bean.setRecommendCount(info.get("recommend_counts")
									.getAsInt());
							// Stock state 0 copies c, zde and zdf from the reply; 1 and 2 put a
							// fixed label into c and any other value puts "--", and in all three
							// cases zde and zdf become "--".
							int sState = info.get("state").getAsInt();
							if (sState == 0) { // 正常交易
								bean.setC(info.get("c").getAsString());
								bean.setZde(info.get("zde").getAsString());
								bean.setZdf(info.get("zdf").getAsString());
							} else {
								if (sState == 1) {
									bean.setC("停牌");
								} else if (sState == 2) {
									bean.setC("退市");
								} else {
									bean.setC("--");
								}
								bean.setZde("--");
								bean.setZdf("--");
							}
							chanceList.add(bean);
						}
					}
				} catch (Exception e) {
					// State 1 is returned together with whatever beans were added before the
					// error.
					state = 1;
					msg = "刷新机会失败";
					Log.e(TAG, "refresh chance error:" + e.getMessage());
					Log.e(TAG, "post param:" + this.taskParam.toString());
				}
			}
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, state);
			bundle.putString(BUNDLE_KEY_MSG, msg);
			bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) chanceList);
			break;
		default:
			break;
		}
		return bundle;
	}

	/**
	 * Parses a list reply into ChanceBeans plus paging values. An empty reply returns only state 1
	 * and the failure message, with no data or paging keys. Otherwise hasNext starts as true and
	 * both times as -1. They keep those values unless state is 2 and el is present and non-null.
	 */
	private Bundle getChance(String json) {
		int state = 1;
		String msg = "获取机会失败 ";
		Bundle bundle;
		if (TextUtils.isEmpty(json)) {
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, state);
			bundle.putString(BUNDLE_KEY_MSG, msg);
			return bundle;
		}
		List<ChanceBean> data = new ArrayList<ChanceBean>();
		boolean hasNext = true;
		long historyTime = -1, lastUpdateTime = -1;
		JsonParser param = new JsonParser();
		try {
			JsonObject jsonObject = param.parse(json).getAsJsonObject();
			state = jsonObject.get("state").getAsInt();
			msg = jsonObject.get("msg").getAsString();
			if (state == 2
					&& jsonObject.get("el") != null
					&& !jsonObject.get("el").isJsonNull()) {
				// Server time is read once per reply and compared with each item's time when kType
				// is f.
				long currentSystemTime = TimeUtils.getInstance()
						.getServerCurrentTime();
				// stime goes out as BUNDLE_KEY_LASTUPDATETIME and etime as BUNDLE_KEY_HISTORYTIME.
				lastUpdateTime = jsonObject.get("stime").getAsLong();
				historyTime = jsonObject.get("etime").getAsLong();
				hasNext = jsonObject.get("hasNext").getAsBoolean();
				JsonArray jsonArray = jsonObject.get("el").getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject object = jsonArray.get(i).getAsJsonObject();
					// Items lacking uuid, uid or nick are skipped silently. Every other required
					// field (summary, time, kType, the counts, topic, sgType) must be present, or
					// the loop stops in the catch.
					if (object.get("uuid") == null
							|| object.get("uuid").isJsonNull()
							|| object.get("uid") == null
							|| object.get("uid").isJsonNull()
							|| object.get("nick") == null
							|| object.get("nick").isJsonNull())
						continue;
					ChanceBean bean = new ChanceBean();
					bean.setUid(object.get("uid").getAsLong());
					bean.setUuid(object.get("uuid").getAsString());
					// title and img are optional; title and summary pass through Html.fromHtml, so
					// the bean holds plain text.
					if (object.get("title") != null
							&& !object.get("title").isJsonNull()) {
						String title = object.get("title").getAsString();
						bean.setTitle(String.valueOf(Html.fromHtml(title)));
					}
					String summary = object.get("summary").getAsString();
					bean.setSummary(String.valueOf(Html.fromHtml(summary)));
					bean.setTime(object.get("time").getAsLong());
					bean.setNick(object.get("nick").getAsString());
					if (object.get("img") != null
							&& !object.get("img").isJsonNull()) {
						bean.setImageUrl(object.get("img").getAsString());
					}
					// kType maps to kLineType: d is 1, w is 2 and m is 3. f is 0 when the item's
					// time falls on the server's current day and 1 otherwise. Any other value
					// leaves kLineType unset. For example, an f item from the day before gets 1,
					// the same as d.
					String type = object.get("kType").getAsString();
					if ("f".equals(type)) {
						if (TimeUtils.getInstance().isSameDay(bean.getTime(),
								currentSystemTime)) {
							bean.setkLineType(0);
						} else {
							bean.setkLineType(1);
						}
					} else if ("d".equals(type)) {
						bean.setkLineType(1);
					} else if ("w".equals(type)) {
						bean.setkLineType(2);
					} else if ("m".equals(type)) {
						bean.setkLineType(3);
					}
					bean.setBrocastCount(object.get("broadcast_counts")
							.getAsInt());
					bean.setCommentCount(object.get("comment_counts")
							.getAsInt());
					bean.setRecommendCount(object.get("recommend_counts")
							.getAsInt());
					if (object.get("from") != null
							&& !object.get("from").isJsonNull()) {
						bean.setTopicFrom(object.get("from").getAsInt());
					}
					bean.setTopic(object.get("topic").getAsString());
					// sgType 1 and 2 carry stock code, name and state; 2 also carries equityCount.
					// Other types keep only the common fields.
					int sType = object.get("sgType").getAsInt();
					bean.setChanceType(sType);
					if (sType == 1 || sType == 2) {
						bean.setStockcode(object.get("stockcode").getAsString());
						bean.setStockname(object.get("stockname").getAsString());
						// Same stock-state mapping as the refresh parser: 0 copies the figures,
						// other states put a label or "--" into c and "--" into both change
						// fields.
						int sState = object.get("state").getAsInt();
						bean.setStockState(sState);
						if (sState == 0) {
							bean.setC(object.get("c").getAsString());
							bean.setZde(object.get("zde").getAsString());
							bean.setZdf(object.get("zdf").getAsString());
						} else {
							if (sState == 1) {
								bean.setC("停牌");
							} else if (sState == 2) {
								bean.setC("退市");
							} else {
								bean.setC("--");
							}
							bean.setZde("--");
							bean.setZdf("--");
						}
						if (sType == 2) {
							bean.setEquityCount(object.get("equityCount")
									.getAsLong());
						}
					}
					data.add(bean);
				}
			}
		} catch (Exception e) {
			// On any parse error state becomes 1, but data keeps the beans already added. hasNext
			// and both times keep any values read before the failure.
			state = 1;
			msg = "获取机会失败";
			Log.e(TAG, "getChance error:" + e.getMessage());
			Log.e(TAG, "param:" + this.taskParam.toString());
		}

		// This path always writes all six keys, so a reply without a list still gives hasNext true
		// and both times as -1.
		bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		bundle.putLong(BUNDLE_KEY_LASTUPDATETIME, lastUpdateTime);
		bundle.putLong(BUNDLE_KEY_HISTORYTIME, historyTime);
		return bundle;
	}

	/**
	 * BUNDLE_KEY_DATA holds the int size when state is 2 and 0 otherwise. An empty reply yields
	 * state 1 and no DATA key, so a reader gets Bundle.getInt's default of 0.
	 */
	private Bundle getChanceCount(String json) {
		Bundle bundle;
		if (TextUtils.isEmpty(json)) {
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, 1);
			return bundle;
		}
		int state = 1;
		int chanceCount = 0;
		JsonParser param = new JsonParser();
		try {
			JsonObject jsonObject = param.parse(json).getAsJsonObject();
			state = jsonObject.get("state").getAsInt();
			if (state == 2) {
				chanceCount = jsonObject.get("size").getAsInt();
			}
		} catch (Exception e) {
			state = 1;
			chanceCount = 0;
			Log.e(TAG, "get chance count error:" + e.getMessage());
			Log.e(TAG, "param:" + this.taskParam.toString());
		}

		bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putInt(BUNDLE_KEY_DATA, chanceCount);
		return bundle;
	}
}
