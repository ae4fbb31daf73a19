/*
 * Runs the stock-trading game's network tasks. httpExcute picks an endpoint and form fields from
 * taskID and the taskParam map. result2Bundle passes the response text to the parser for the same
 * taskID, which turns the JSON into a Bundle. Every parser writes an int under BUNDLE_KEY_STATE: 2
 * is the only value that makes it read the payload, and 1 marks a parse failure. Some parsers read
 * taskParam again (item position, type, uid, description), so those parameters must still be set
 * when the response is parsed. Article text in a user profile passes through parserSummaryHtml,
 * clearImageTag and paserHtmlTag before it is returned.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.StockGameBean;
import com.zalvilor.bean.StockGameDelegationBean;
import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.bean.StockGameRankBean;
import com.zalvilor.bean.StockGameTransactionBean;
import com.zalvilor.bean.StockGameUserBean;
import com.zalvilor.bean.StockInfoBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance handles the single request kind given as taskID to the constructor, and reads its
 * inputs from the inherited taskParam map.
 */
public class StockGameAction extends Task {
	//参数定义
	public static String PARAM_PAGESIZE = "PARAM_PAGEZISE";
	public static String PARAM_PAGENO = "PARAM_PAGENO";
	
	public static String PARAM_CODE = "PARAM_CODE";
	public static String PARAM_ID = "PARAM_ID";
	public static String PARAM_BARGAINTYPE = "PARAM_BARGAINTYPE";
	public static String PARAM_TRANSACTIONCOUNT="PARAM_TRANSACTIONCOUNT";
	public static String PARAM_TRANSACTIONTYPE ="PARAM_TRANSACTIONTYPE";
	//限价字段
	public static String PARAM_DELEGATETIME = "PARAM_DELEGATETIME";
	public static String PARAM_DELEGATEPRICE = "PARAM_DELEGATEPRICE";
	
	/**
	 * PARAM_ITEMPOSITION is never sent to the server; the cancel and subscribe parsers copy it
	 * into the result so the receiver can match the answer to a list row. PARAM_TYPE is sent for
	 * rank and subscribe, and the rank parser also echoes it.
	 */
	public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";
	public static String PARAM_TYPE = "PARAM_TYPE";
	public static String PARAM_UID = "PARAM_UID";
	/**
	 * The three limits are sent as eqLimit, stLimit and cmLimit when fetching one user's profile.
	 */
	public static String PARAM_GET_TRANSACTION_LIMIT = "PARAM_GET_TRANSACTION_LIMIT";
	public static String PARAM_GET_POSITION_LIMIT = "PARAM_GET_POSITION_LIMIT";
	public static String PARAM_GET_ARTICLE_LIMIT = "PARAM_GET_ARTICLE_LIMIT";
	public static String PARAM_TRANSACTION_DESC = "PARAM_USER_DESC";
	//结果定义
	public static String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_TYPE = "BUNDLE_KEY_TYPE";
	public static String BUNDLE_KEY_TRASACTIONDATA = "BUNDLE_KEY_TRASACTIONDATA";
	public static String BUNDLE_KEY_POSITIONDATA = "BUNDLE_KEY_POSITIONDATA";
	public static String BUNDLE_KEY_USERINFO = "BUNDLE_KEY_USERINFO";
	public static String BUNDLE_KEY_ARTICLEDATA = "BUNDLE_KEY_ARTICLEDATA";
	public static String BUNDLE_KEY_ENDTIME = "BUNDLE_KEY_ENDTIME";
	public static String BUNDLE_KEY_STARTTIME = "BUNDLE_KEY_STARTTIME";
	public static String BUNDLE_KEY_TRANSACTIONDESC = "BUNDLE_KEY_TRANSACTIONDESC";

	private String TAG = "StockGameAction";

	/**
	 * Matches a whole img tag whose src is in single or double quotes and captures the src value
	 * in group 1; clearImageTag removes each full match and does not use the capture.
	 */
	private String img_regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
	
	public StockGameAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * Builds the form fields for the current taskID and returns the raw response body from
	 * HttpService, or null when taskID matches no case. The account request is a GET with no
	 * fields; every other case POSTs a map.
	 */
	@Override
	public String httpExcute() {
		String result=null;
		Map<String, String> param = null;
		switch (taskID) {
		case TASK_STOCKGAME_GETACCOUNT: // 当前用户账户
			// The account request ignores taskParam entirely.
			result = HttpService.getInstance().doGet("http://www.stockgame.example/mobile/stockgame/accountInfo");
			break;
		case TASK_STOCKGAME_GETPOSITION: // 当前用户持仓
			// When taskParam is null, param stays null and the POST is made without a map. Each of
			// the three fields is sent only if its key is present.
			if(taskParam != null) {
				param = new HashMap<String,String>();
				if(taskParam.get(PARAM_PAGESIZE) != null) {
					param.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				}
				if(taskParam.get(PARAM_PAGENO) != null) {
					param.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
				}
				if(taskParam.get(PARAM_UID) != null) {
					param.put("uid", String.valueOf(taskParam.get(PARAM_UID)));
				}
			}
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/stockgame/equity", param);
			break;
		case TASK_STOCKGAME_GETDELEGATION: // 当前用户委托
			if(taskParam != null) {
				param = new HashMap<String,String>();
				// Both keys are sent unconditionally; String.valueOf on a missing value yields the
				// text "null", and that text is what gets sent.
				param.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				param.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
			}
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/delegation/list", param);
			break;
		case TASK_STOCKGAME_GETTRANSACTION: // 当前用户成交
			if(taskParam != null) {
				param = new HashMap<String,String>();
				if(taskParam.get(PARAM_PAGESIZE) != null) {
					param.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				}
				if(taskParam.get(PARAM_PAGENO) != null) {
					param.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
				}
				if(taskParam.get(PARAM_UID) != null) {
					param.put("uid", String.valueOf(taskParam.get(PARAM_UID)));
				}
			}
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/transaction/list", param);
			break;
		case TASK_STOCKGAME_GETSTOCKINFO: // 股票信息
			// From here on taskParam is dereferenced without a null check, so these tasks need a
			// non-null taskParam.
			param = new HashMap<String,String>();
			param.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			param.put("bargainType", String.valueOf(taskParam.get(PARAM_BARGAINTYPE)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/stock/info", param);
			break;
		case TASK_STOCKGAME_TRANSACTION: // 交易
			param = new HashMap<String,String>();
			// The cast unboxes directly, so PARAM_TRANSACTIONTYPE must be set as an Integer or
			// this line throws.
			int type = (Integer)taskParam.get(PARAM_TRANSACTIONTYPE);
			param.put("type", String.valueOf(type));
			param.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			param.put("count", String.valueOf(taskParam.get(PARAM_TRANSACTIONCOUNT)));
			param.put("bargainType",String.valueOf(taskParam.get(PARAM_BARGAINTYPE)));
			// Type 1 also carries a time and a limit price. For example, type 1 with code, count
			// 100, bargain type, time and price sends six fields, while any other type sends four.
			if(type == 1) {
				param.put("delegateTime", String.valueOf(taskParam.get(PARAM_DELEGATETIME)));
				param.put("delegationprice", String.valueOf(taskParam.get(PARAM_DELEGATEPRICE)));
			}
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/delegate/stock", param);
			break;
		case TASK_STOCKGAME_CANCEL: // 撤单
			param = new HashMap<String,String>();
			param.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			// The id field here is the same field that getDelegation reads into each delegation
			// bean.
			param.put("id", String.valueOf(taskParam.get(PARAM_ID)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/cancel/delegate", param);
			break;
		case TASK_STOCKGAME_UPDATERANK: // 排行
			param = new HashMap<String,String>();
			// The rank type is sent as type; getRankData echoes it back under BUNDLE_KEY_TYPE.
			param.put("type", String.valueOf(taskParam.get(PARAM_TYPE)));
			param.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
			param.put("PageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/stockgame/site/rank", param);
			break;
		case TASK_STOCKGAME_SUBSCRIBE: // 订阅 / 取消订阅
			param = new HashMap<String,String>();
			// The target user goes as suid and PARAM_TYPE as isSubscribe; getSubscribeData treats
			// 1 as subscribe and any other value as unsubscribe.
			param.put("suid", String.valueOf(taskParam.get(PARAM_UID)));
			param.put("isSubscribe", String.valueOf(taskParam.get(PARAM_TYPE)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/stockgame/subscribe", param);
			break;
		case TASK_STOCkGAME_GETUSERINFO: // 选中用户信息
			param = new HashMap<String,String>();
			// The user id and the three limits are sent together; the response carries the eqList,
			// trList and cmData arrays that getUserinfo reads.
			param.put("ouid", String.valueOf(taskParam.get(PARAM_UID)));
			param.put("eqLimit", String.valueOf(taskParam.get(PARAM_GET_POSITION_LIMIT)));
			param.put("stLimit", String.valueOf(taskParam.get(PARAM_GET_TRANSACTION_LIMIT)));
			param.put("cmLimit", String.valueOf(taskParam.get(PARAM_GET_ARTICLE_LIMIT)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/stockgame/syncUserInfo", param);
			break;
		case TASK_STOCKGAME_SUBMIT_DESC: // 编辑用户简介
			param = new HashMap<String,String>();
			// The same description is echoed into the result by editUserDesc, so the receiver gets
			// back what was sent.
			param.put("desc",String.valueOf(taskParam.get(PARAM_TRANSACTION_DESC)));
			result = HttpService.getInstance().doPost("http://www.stockgame.example/mobile/sr/edit", param);
			break;
		}
		return result;
	}

	/**
	 * Dispatches on the same taskID as httpExcute and returns null for an unknown taskID.
	 */
	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = null;
		switch (taskID) {
		case TASK_STOCKGAME_GETACCOUNT:
			bundle = getAccount(result);
			break;
		case TASK_STOCKGAME_GETPOSITION:
			bundle = getPosition(result);
			break;
		case TASK_STOCKGAME_GETDELEGATION:
			bundle = getDelegation(result);
			break;
		case TASK_STOCKGAME_GETTRANSACTION:
			bundle = getTransaction(result);
			break;
		case TASK_STOCKGAME_GETSTOCKINFO:
			bundle = getStockInfo(result);
			break;
		case TASK_STOCKGAME_TRANSACTION:
			bundle = doTransaction(result);
			break;
		case TASK_STOCKGAME_CANCEL:
			bundle = cancelTransaction(result);
			break;
		case TASK_STOCKGAME_UPDATERANK:
			bundle = getRankData(result);
			break;
		case TASK_STOCKGAME_SUBSCRIBE:
			bundle = getSubscribeData(result);
			break;
		case TASK_STOCkGAME_GETUSERINFO:
			bundle = getUserinfo(result);
			break;
		case TASK_STOCKGAME_SUBMIT_DESC:
			bundle = editUserDesc(result);
			break;
		}
		return bundle;
	}
	/**
	 * 获取模拟炒股账户信息
	 * @param result
	 * @return
	 */
	private Bundle getAccount(String result) {
		// An empty or null response leaves state 0 and a null bean. State 2 fills the bean from
		// top-level fields. Bad JSON or a missing field drops to state 1 with the default message,
		// and the bean may still hold whatever was read before the failure. The bean is put into
		// the bundle even when it is null.
		int state = 0;
		String msg = "获取失败";
		StockGameBean bean = null;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				// Only state 2 means success; any other server state keeps the server's msg and a
				// null bean.
				if(state == 2) {
					bean = new StockGameBean();
					bean.setRank(obj.get("rank").getAsLong());
					bean.setStockValue(obj.get("currentMarketVal").getAsFloat());
					bean.setAvailValue(obj.get("balance").getAsFloat());
					bean.setYieldRate(obj.get("revenueratio").getAsFloat());
					bean.setGain(obj.get("profit").getAsFloat());
				}
			}catch(Exception e) {
				Log.e(TAG, "get Account error:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_DATA, bean);
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		return bundle;
	}
	/**
	 * 获取我的持仓
	 * @param result
	 * @return
	 */
	private Bundle getPosition(String result) {
		// hasNext starts true, so an empty response or a failure still reports more pages. data is
		// left out of the bundle unless parsing reached state 2.
		int state = 0;
		String msg = "获取失败";
		List<StockGamePositionBean> data = null;
		boolean hasNext = true;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					data = new ArrayList<StockGamePositionBean>();
					// With state 2, both hasNext and the data array are required; if either is
					// missing, the result becomes state 1.
					hasNext = obj.get("hasNext").getAsBoolean();
					JsonArray array = obj.get("data").getAsJsonArray();
					for(JsonElement e : array) {
						JsonObject o = e.getAsJsonObject();
						StockGamePositionBean bean = new StockGamePositionBean();
						// The ratio is scaled to a percentage here, so 0.0523 becomes 5.23;
						// getUserinfo stores the same field unscaled.
						bean.setProfitRatio(o.get("profitRatio").getAsFloat()*100);
						bean.setBargainMoney(o.get("bargainMoney").getAsFloat());
						bean.setStockName(o.get("stockName").getAsString());
						bean.setStockCode(o.get("stockCode").getAsString());
						bean.setStockType(o.get("stockType").getAsInt());
						bean.setCostprice(o.get("costprice").getAsFloat());
						bean.setProfitMoney(o.get("profitMoney").getAsFloat());
						bean.setState(o.get("state").getAsInt());
						bean.setVendibilitycount(o.get("vendibilitycount").getAsLong());
						bean.setNowPrice(o.get("nowPrice").getAsFloat());
						bean.setEquitycount(o.get("equitycount").getAsLong());
						data.add(bean);
					}
				}
			}catch(Exception e) {
				Log.e(TAG, "getPosition error:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		if(data != null) {
			bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)data);
		}
		return bundle;
	}
	
	private Bundle getDelegation(String result) {
		// Unlike getAccount, state starts at 1, so an empty response already reads as a failure.
		// data is put even when null, and no hasNext is returned.
		int state = 1;
		String msg = "获取失败";
		List<StockGameDelegationBean> data = null;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					data = new ArrayList<>();
					JsonArray array = obj.get("data").getAsJsonArray();
					for(JsonElement e : array) {
						JsonObject o = e.getAsJsonObject();
						StockGameDelegationBean bean = new StockGameDelegationBean();
						bean.setId(o.get("id").getAsLong());
						bean.setDelegationCount(o.get("delegationCount").getAsLong());
						bean.setTime(o.get("time").getAsInt());
						bean.setStockType(o.get("stockType").getAsInt());
						bean.setStockCode(o.get("stockCode").getAsString());
						bean.setStockName(o.get("stockName").getAsString());
						bean.setState(o.get("state").getAsInt());
						bean.setBargainType(o.get("bargainType").getAsInt());
						bean.setDelegationPrice(o.get("delegationPrice").getAsFloat());
						bean.setNowPirce(o.get("nowPrice").getAsFloat());
						data.add(bean);
					}
				}
			}catch(Exception e) {
				Log.e(TAG, "getDelegation error:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)data);
		return bundle;
	}
	
	private Bundle getTransaction(String result) {
		// data starts as an empty list, so BUNDLE_KEY_DATA is never null. A missing or JSON-null
		// data field with state 2 returns success with no rows and hasNext false.
		int state = 1;
		String msg = "获取失败";
		List<StockGameTransactionBean> data = new ArrayList<>();
		boolean hasNext = false;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					if(obj.get("data") != null && !obj.get("data").isJsonNull()) {
						// hasNext is read only once data is known to exist; if hasNext is missing,
						// this throws and the result becomes state 1.
						hasNext = obj.get("hasNext").getAsBoolean();
					JsonArray array = obj.get("data").getAsJsonArray();
					for(JsonElement e : array) {
						JsonObject o = e.getAsJsonObject();
						StockGameTransactionBean bean = new StockGameTransactionBean();
						bean.setStockType(o.get("stockType").getAsInt());
						bean.setCostPrice(o.get("costPrice").getAsFloat());
						bean.setStockCode(o.get("stockCode").getAsString());
						bean.setStockName(o.get("stockName").getAsString());
						bean.setBargainPrice(o.get("bargainPrice").getAsFloat());
						bean.setBargainTime(o.get("bargaintime").getAsLong());
						bean.setBargainCount(o.get("bargainCount").getAsInt());
						bean.setBargainType(o.get("bargaintype").getAsInt());
						data.add(bean);
					}
				}
				}
			}catch(Exception e) {
				Log.e(TAG, "getDelegation error:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)data);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		return bundle;
	}
	
	private Bundle getStockInfo(String result) {
		// Follows the same pattern as getAccount: state 0 for empty input, state 2 fills a
		// StockInfoBean from top-level fields including balance and tradeStatus, and any missing
		// field gives state 1.
		int state = 0;
		String msg = "获取数据失败";
		StockInfoBean info = null;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					info = new StockInfoBean();
					info.setAvailValue(obj.get("balance").getAsFloat());
					info.setBrokerageFee(obj.get("brokerageFee").getAsFloat());
					info.setIsStop(obj.get("isStop").getAsInt());
					info.setMaxCount(obj.get("maxCount").getAsLong());
					info.setMaxDelegateCount(obj.get("maxDelegateCount").getAsLong());
					info.setPrice(obj.get("price").getAsFloat());
					info.setSgvp(obj.get("sgvp").getAsBoolean());
					info.setSte(obj.get("ste").getAsInt());
					info.setStockType(obj.get("stockType").getAsInt());
					info.setTradeState(obj.get("tradeStatus").getAsInt());
				}
			}catch(Exception e) {
				Log.e(TAG, "getStockInfo:"+e.getMessage());
				state = 1;
				msg = "获取数据失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, info);
		return bundle;
	}
	
	/**
	 * No payload is read; only the server's state and msg reach the bundle. Empty input gives
	 * state 0 with the default failure message.
	 */
	private Bundle doTransaction(String result) {
		int state = 0;
		String msg = "交易失败";
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
			}catch(Exception e) {
				Log.e(TAG, "doTransaction error:"+e.getMessage());
				state = 1;
				msg = "交易失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		return bundle;
	}
	
	/**
	 * On state 2, a fixed success text replaces the server message; otherwise the server's msg is
	 * used. PARAM_ITEMPOSITION is unboxed without a check outside the try, so a cancel task must
	 * always set it or building the bundle throws.
	 */
	private Bundle cancelTransaction(String result) {
		int state = 0;
		String msg = "撤单失败";
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				if(state == 2) {
					msg ="撤单成功";
				}else {
					msg = obj.get("msg").getAsString();
				}
			}catch(Exception e) {
				Log.e(TAG, "cancelTransaction error:"+e.getMessage());
				state = 1;
				msg = "撤单失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PARAM_ITEMPOSITION));
		return bundle;
	}
	
	private Bundle getRankData(String result) {
		// The list is never null, and the rank type from PARAM_TYPE, which must be an Integer, is
		// echoed under BUNDLE_KEY_TYPE. hasNext is read before the data check, so state 2 without
		// hasNext becomes state 1.
		int state = 0;
		String msg = "获取失败";
		List<StockGameRankBean> data = new ArrayList<>();
		boolean hasNext = false;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					hasNext = obj.get("hasNext").getAsBoolean();
					if(obj.get("data") != null && !obj.get("data").isJsonNull()) {
						JsonArray array =obj.get("data").getAsJsonArray();
						for(JsonElement e : array) {
							JsonObject object = e.getAsJsonObject();
							StockGameRankBean bean = new StockGameRankBean();
							// faceUrl may be absent or JSON null, and then setFaceUrl is not
							// called. Every other field is required, and a single missing one
							// fails the whole page.
							if(object.get("faceUrl") != null && !object.get("faceUrl").isJsonNull()) {
								bean.setFaceUrl(object.get("faceUrl").getAsString());
							}
							bean.setSubscribe(object.get("isSubscribe").getAsBoolean());
							bean.setMarketValue(object.get("marketVal").getAsFloat());
							bean.setNickName(object.get("nickname").getAsString());
							bean.setProfit(object.get("profit").getAsFloat());
							bean.setRank(object.get("rank").getAsLong());
							bean.setRevenueratio(object.get("revenueratio").getAsFloat());
							bean.setSubscribeCount(object.get("subscribeCount").getAsLong());
							bean.setUid(object.get("uid").getAsLong());
							data.add(bean);
						}
					}
				}
			}catch(Exception e) {
				Log.e(TAG, "get rank data error:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)data);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		bundle.putInt(BUNDLE_KEY_TYPE, (Integer)taskParam.get(PARAM_TYPE));
		return bundle;
	}
	
	private Bundle getSubscribeData(String result) {
		// PARAM_TYPE is read first and must be an Integer. A value of 1 selects subscribe wording
		// and any other value selects unsubscribe wording, for both the default and the result
		// messages.
		int type = (Integer)taskParam.get(PARAM_TYPE);
		int state = 0;
		String msg = type == 1 ? "订阅失败" : "取消订阅失败";
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				// For state 2, the server msg is replaced by a fixed success text; for other
				// states the server's msg stays. Unlike most parsers, a parse failure here is not
				// logged.
				if(state == 2) {
					msg = type == 1 ? "订阅成功" : "取消订阅成功";
				}
			}catch(Exception e) {
				state = 1;
				msg = type == 1 ? "订阅失败" : "取消订阅失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		// The item position is optional here, unlike in cancelTransaction.
		if(taskParam.get(PARAM_ITEMPOSITION) != null) {
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PARAM_ITEMPOSITION));
		}
		return bundle;
	}
	
	private Bundle getUserinfo(String result) {
		// Builds up to four results from one response: user info, trade history from trList,
		// positions from eqList and articles from cmData. Each part stays null when its array is
		// missing or JSON null. The times default to -1 and the article hasNext to false. On a
		// parse failure state becomes 1, but parts built before the failure are still put into the
		// bundle.
		int state = 0;
		String msg = "获取失败";
		List<StockGameTransactionBean> transactionData = null;
		List<StockGamePositionBean> positionData = null;
		StockGameUserBean userInfo = null;
		List<ArticleBean> articleData = null;
		long endTime = -1;
		long startTime = -1;
		boolean hasNexet = false;
		
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				if(state == 2) {
					// 用户信息部分
					userInfo = new StockGameUserBean();
					// The user id is not read from the response but from PARAM_UID, which must be
					// a Long for this cast to succeed.
					userInfo.setUid((Long)taskParam.get(PARAM_UID));
					userInfo.setNick(obj.get("nick").getAsString());
					if(obj.get("faceUrl") != null && !obj.get("faceUrl").isJsonNull()) {
						userInfo.setFaceUrl(obj.get("faceUrl").getAsString());
					}
					if(obj.get("desc") != null && !obj.get("desc").isJsonNull()) {
						userInfo.setDesc(obj.get("desc").getAsString());
					}
					userInfo.setDrr(obj.get("drr").getAsFloat());
					userInfo.setWrr(obj.get("wrr").getAsFloat());
					userInfo.setMrr(obj.get("mrr").getAsFloat());
					userInfo.setFollowStat(obj.get("followStat").getAsInt());
					userInfo.setSubscribe(obj.get("isSubscribe").getAsBoolean());
					userInfo.setRank(obj.get("rank").getAsLong());
					userInfo.setSubscribeCount(obj.get("subscribeCount").getAsLong());
					
					// 历史成交部分
					if(obj.get("trList") != null && !obj.get("trList").isJsonNull()) {
						transactionData = new ArrayList<>();
						JsonArray historyArray = obj.get("trList").getAsJsonArray();
						for(JsonElement e : historyArray) {
							JsonObject o = e.getAsJsonObject();
							StockGameTransactionBean bean = new StockGameTransactionBean();
							bean.setBargainPrice(o.get("bargainPrice").getAsFloat());
							bean.setBargainTime(o.get("bargaintime").getAsLong());
							bean.setBargainType(o.get("bargainType").getAsInt());
							bean.setStockCode(o.get("stockCode").getAsString());
							bean.setStockName(o.get("stockName").getAsString());
							transactionData.add(bean);
						}
					    
					}
					// 持仓股票部分
					if(obj.get("eqList") != null && !obj.get("eqList").isJsonNull()) {
						positionData = new ArrayList<StockGamePositionBean>();
						JsonArray transactionArray = obj.get("eqList").getAsJsonArray();
						for(JsonElement e : transactionArray) {
							JsonObject o = e.getAsJsonObject();
							StockGamePositionBean bean = new StockGamePositionBean();
							bean.setStockCode(o.get("stockCode").getAsString());
							bean.setStockName(o.get("stockName").getAsString());
							bean.setCostprice(o.get("costprice").getAsFloat());
							// The current price is read only when the position state is 0; other
							// states leave nowPrice unset. profitRatio is stored as sent, without
							// the percent scaling done in getPosition.
							int stockState = o.get("state").getAsInt();
							if(stockState == 0) {
								bean.setNowPrice(o.get("nowPrice").getAsFloat());
							}
							bean.setProfitRatio(o.get("profitRatio").getAsFloat());
							bean.setState(stockState);
							positionData.add(bean);
						}
					}
					// 文章部分
					if(obj.get("cmData") != null && !obj.get("cmData").isJsonNull()) {
						JsonArray articleArray = obj.get("cmData").getAsJsonArray();
						// An empty cmData array leaves articleData null and skips etime, stime and
						// cmNext, so the bundle then holds -1, -1 and false.
						if(articleArray.size() > 0) {
							articleData = new ArrayList<>();
							Gson gson = new Gson();
							// Gson maps each article object by field name into ArticleBean, and
							// its result replaces the list created just above.
							articleData =  gson.fromJson(articleArray.toString(), 
									new TypeToken<List<ArticleBean>>(){}.getType());
							parserSummaryHtml(articleData);
							 // The time window and cmNext are read only when at least one article
							 // came back; if any of them is missing, this throws and the whole
							 // result becomes state 1.
							 endTime = obj.get("etime").getAsLong();
							 startTime = obj.get("stime").getAsLong();
							 hasNexet = obj.get("cmNext").getAsBoolean();
						}
					}
						
				}
				
			}catch(Exception e) {
				state = 1;
				msg = "获取失败";
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_POSITIONDATA, (Serializable)positionData);
		bundle.putSerializable(BUNDLE_KEY_TRASACTIONDATA, (Serializable)transactionData);
		bundle.putSerializable(BUNDLE_KEY_ARTICLEDATA, (Serializable)articleData);
		bundle.putSerializable(BUNDLE_KEY_USERINFO, userInfo);
		bundle.putLong(BUNDLE_KEY_ENDTIME, endTime);
		bundle.putLong(BUNDLE_KEY_STARTTIME, startTime);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNexet);
		return bundle;
	}
	
	/**
	 * Rewrites article text fields in place. Img tags are stripped, the rest goes through
	 * Html.fromHtml to plain text, and &lt and &gt sequences are turned back into angle brackets.
	 * Entries with an empty uuid or a uid of 0 are left untouched. The list's size does not
	 * change.
	 */
	public void parserSummaryHtml(List<ArticleBean> mArticles){
		for(int i=0; i<mArticles.size(); ++i){
			ArticleBean bean = mArticles.get(i);
			// 无 uuid 或 uid 为 0 的文章不处理
			if(TextUtils.isEmpty(bean.getUuid()) || bean.getUid() == 0 ){
				continue ;
			}
			String title, mSummary;
			// Only type 2 articles have their title cleaned; the summary is cleaned for every
			// processed article.
			if(bean.getType() == 2){
				title = String.valueOf(Html.fromHtml(clearImageTag(bean.getTitle())));
				bean.setTitle(paserHtmlTag(title));
			}
			
			mSummary = String.valueOf(Html.fromHtml(clearImageTag(bean.getSummary())));
			bean.setSummary(paserHtmlTag(mSummary));
			// The r-fields are processed unless rType is -1 or 3, and within that, rTitle is
			// cleaned only for rType 2. For example, rType 1 cleans only rSummary, while rType 3
			// cleans neither.
			if(bean.getrType() != -1 && bean.getrType() != 3){
				if(bean.getrType() == 2){
					title = String.valueOf(Html.fromHtml(clearImageTag(bean.getrTitle())));
					bean.setrTitle(paserHtmlTag(title));
				}
				
				mSummary = String.valueOf(Html.fromHtml(clearImageTag(bean.getrSummary())));
				bean.setrSummary(paserHtmlTag(mSummary));
			}
			// Removing and reinserting at the same index keeps the list's size and order, so the
			// loop index stays valid.
			mArticles.remove(i);
			mArticles.add(i, bean);
		}
	}
	/**
	 * Removes each full img tag found by img_regex and returns the rest; for example a<img
	 * src='x.png'>b becomes ab. Text without such tags comes back unchanged.
	 */
	public String clearImageTag(String str) {
		Pattern pattern = Pattern.compile(img_regex);
		Matcher matcher = pattern.matcher(str);
		// String.replace removes every identical copy of the matched tag at once, so repeated
		// identical tags need no extra pass.
		while(matcher.find()){
			str = str.replace(matcher.group(), "");
		}
		return str;
	}
	/**
	 * Null or empty input returns an empty string, which covers a text that held only images.
	 * Otherwise each &lt becomes < and each &gt becomes >, so &ltb&gt becomes <b>.
	 */
	private String paserHtmlTag(String summaryHtml){
		if(TextUtils.isEmpty(summaryHtml))
			return "";
		summaryHtml = summaryHtml.replace("&lt", "<");
		summaryHtml = summaryHtml.replace("&gt", ">");
		return summaryHtml;
	}
	/**
	 * Empty input gives state 0, unparseable input or a missing state gives 1, and otherwise the
	 * server's state is returned. No message is put; instead, the description from
	 * PARAM_TRANSACTION_DESC is echoed back under BUNDLE_KEY_TRANSACTIONDESC.
	 */
	private Bundle editUserDesc(String result) {
		int state = 0;
		if(!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			state = 1;
			try {
				state = parser.parse(result).getAsJsonObject().get("state").getAsInt();
			}catch(Exception e) {}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_TRANSACTIONDESC, String.valueOf(taskParam.get(PARAM_TRANSACTION_DESC)));
		return bundle;
	}
}
