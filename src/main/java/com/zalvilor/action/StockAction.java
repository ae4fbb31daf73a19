/*
 * Manages the user's saved stock list (fetch, add, delete, sync) and stock search by sending HTTP
 * requests and decoding the JSON replies into Bundles. httpExcute switches on taskID to choose the
 * endpoint and GET or POST, and it reads its inputs from taskParam under the PAGRAM_ keys.
 * result2Bundle switches on the same taskID and hands the response text to the matching private
 * decoder. Each decoder starts from state 0 and a fallback message and then overwrites them from
 * the server's reply. The decoders that return lists read the payload only when state is 2.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalvilor.bean.SearchBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockAction extends Task {


	public StockAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	private String TAG = "StockAction";

	//传递Message返回值
	public static final String BUNDLE_KEY_HASHK = "HASHK";
	public static final String BUNDLE_KEY_POSITION = "POSITION";
	public static final String BUNDLE_KEY_STATE = "OPTMYSTOCKSTATE";
	public static final String BUNDLE_KEY_MSG = "OPTMYSTOCKMSG";
	public static final String BUNDLE_KEY_SEARCHVERSION = "BUNDLE_KEY_SEARCHVERSION";
	public static final String BUNDLE_KEY_DATA = "DATA";
	public static final String BUNDLE_KEY_GETMYSTOCK = "GETMYSTOCK";
	public static final String BUNDLE_KEY_DELSTOCK = "DELSTOCK";
	public static final String BUNDLE_KEY_UPDATEMYSTOCK = "UPDATEMYSTOCK";
	
	//传递Task参数
	public static final String PAGRAM_LIMIT = "PAGRAM_LIMIT";
	public static final String PAGRAM_POSITION = "POSITION";
	public static final String PAGRAM_SEARCHVERSION = "SEARCHVERSION";
	public static final String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public static final String PAGRAM_SEARCHKEY = "PAGRAM_SEARCHKEY";



	/**
	 * 获取自选股列表
	 */
	private Bundle getMyStockList(String result) {

		// The list stays empty, never null, when there is no response, when parsing fails or when
		// state is not 2. Each bean's stockType is recomputed from its code with checkStockType,
		// and a result of 2 for any entry sets hasHK.
		List<StockBean> myStockList = new ArrayList<StockBean>();
		int state = 0;
		String msg = "无法连接服务器";
		boolean hasHK = false;

		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();

			try {
				JsonObject data = parser.parse(result).getAsJsonObject();
				state = data.get("state").getAsInt();
				msg = data.get("msg").getAsString();

				if (state == 2) {
					JsonArray jsonArray = data.get("data").getAsJsonArray();
					myStockList = gson.fromJson(jsonArray,
							new TypeToken<List<StockBean>>() {
							}.getType());
					StringUtil stringUtil = StringUtil.getInstance();
					if (!myStockList.isEmpty()) {
						for (int i = 0; i < myStockList.size(); i++) {
							StockBean sb = myStockList.get(i);
							int stockType = stringUtil.checkStockType(sb
									.getCode());
							sb.setStockType(stockType);
							if (stockType == 2) {
								hasHK = true;
							}
						}
					}
				}

			} catch (Exception e) {
				// Only state changes here, so a reply that has no msg field reports state 1 with
				// the cannot-connect text still in place.
				state = 1;
				Log.e(TAG, "data:" + result);
			}
		}

		Bundle bd = new Bundle();
		bd.putSerializable(BUNDLE_KEY_GETMYSTOCK, (Serializable) myStockList);
		bd.putString(BUNDLE_KEY_MSG, msg);
		bd.putInt(BUNDLE_KEY_STATE, state);
		bd.putBoolean(BUNDLE_KEY_HASHK, hasHK);
		return bd;
	}

	/**
	 * 更新自选股
	 */
	private Bundle updateMyStock(String result) {

		// The message is derived from state, and any server msg is ignored. A parse failure is
		// only logged, so the result is state 0 with the cannot-connect text.
		int state = 0;
		String msg = "无法连接服务器";

		if (!TextUtils.isEmpty(result)) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject data = jsonParser.parse(result).getAsJsonObject();
				state = data.get("state").getAsInt();
				if (state == 2) {
					msg = "同步自选股成功";
				} else {
					msg = "同步自选股失败";
				}

			} catch (Exception e) {
				Log.e(TAG, "updateMyStock return ERROR:" + result);
			}
		}
		Bundle bd = new Bundle();
		bd.putInt(BUNDLE_KEY_STATE, state);
		bd.putString(BUNDLE_KEY_MSG, msg);
		return bd;
	}

	/**
	 * 添加自选股
	 */
	private Bundle addMyStock(String result) {
		int state = 0;
		String msg = "无法连接服务器";

		// Only null is checked, so an empty string reaches the parser and throws, which gives
		// state 1. The add-failed message is set before parsing so that a failure reports it
		// instead of the connection text.
		if (result != null) {
			try {
				msg = "添加失败";
				JsonParser jsonParser = new JsonParser();
				JsonObject data = jsonParser.parse(result).getAsJsonObject();
				state = data.get("state").getAsInt();
				if (state == 2) {
					msg = "添加成功";
				}

			} catch (Exception e) {
				state = 1;
			}
		}
		Bundle bd = new Bundle();
		bd.putInt(BUNDLE_KEY_STATE, state);
		bd.putString(BUNDLE_KEY_MSG, msg);
		// The caller's position, which must be an Integer, is echoed so the receiver can update
		// that row.
		if(taskParam.get(PAGRAM_POSITION) != null){
			bd.putInt(BUNDLE_KEY_POSITION, (Integer) taskParam.get(PAGRAM_POSITION));
		}
		return bd;
	}

	/**
	 * 删除自选股
	 */
	private Bundle delMyStock(String result) {

		Bundle bd = new Bundle();
		int state = 0;
		String msg = "无法连接服务器";

		// On success, state and msg come straight from the server. msg is the last field read, so
		// any exception leaves the delete-failed text, and the catch resets state to 0.
		if (result != null) {
			msg = "删除股票失败";
			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject data = jsonParser.parse(result).getAsJsonObject();
				state = data.get("state").getAsInt();
				msg = data.get("msg").getAsString();
			} catch (Exception e) {
				state = 0;
			}

		}
		bd.putInt(BUNDLE_KEY_STATE, state);
		bd.putString(BUNDLE_KEY_MSG, msg);
		if(taskParam.get(PAGRAM_POSITION) != null){
			// PAGRAM_POSITION and BUNDLE_KEY_POSITION have the same value "POSITION", so readers
			// using either constant find the position.
			bd.putInt(PAGRAM_POSITION, (Integer) taskParam.get(PAGRAM_POSITION));
		}
		return bd;
	}

	/**
	 * 获取查询数据的详细信息
	 */
	private Bundle getSearchData(String result){
		int state = 0;
		List<SearchBean> data_list = new ArrayList<SearchBean>();
		// PAGRAM_SEARCHVERSION must hold an Integer, because it is unboxed outside the try. It is
		// the returned version unless the server reports a newer one. Example: local 5 and server
		// v 7 returns 7 with the full list; v 5 returns 5 with an empty list.
		int reVersion = (Integer) taskParam.get(PAGRAM_SEARCHVERSION);
		if(!TextUtils.isEmpty(result)){
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject JsonData = jsonParser.parse(result).getAsJsonObject();
				state = JsonData.get("state").getAsInt();
				if(state == 2){
					reVersion = JsonData.get("v").getAsInt();
					if(reVersion > (Integer) taskParam.get(PAGRAM_SEARCHVERSION)){
						JsonArray data = JsonData.get("data").getAsJsonArray();
						StringBuffer sb =  new StringBuffer();
						StringUtil stringUtil =  StringUtil.getInstance();
						for (int i = 0; i < data.size(); i++) {
							JsonObject childData = data
									.get(i).getAsJsonObject();
							SearchBean item = new SearchBean();
							// The code, name, sx and py fields are required; if any is missing the
							// loop throws and the catch takes over.
							String code = childData.get("code").getAsString();
							String name = childData.get("name").getAsString();
							String sx = childData.get("sx").getAsString();
							String py = childData.get("py").getAsString();
							int stockType = stringUtil.checkStockType(code);
							item.setCode(code);
							item.setName(name);
							item.setPy(py);
							item.setSx(sx);
							item.setStockType(stockType);
							sb.append(code).append(",")
							.append(name).append(",")
							.append(sx).append(",")
							.append(py).append(",")
							.append(String.valueOf(stockType))
							.append("\n");
							data_list.add(item);
						}
					}
				}
			} catch (Exception e) {
				// reVersion may already hold the server's v at this point, so a failure partway
				// through the entries returns the newer version with a partly filled list.
				state = 1;
				Log.e(TAG, "getSearchData:"+e.getMessage());
			}
		}
		Bundle bd = new Bundle();
		bd.putInt(BUNDLE_KEY_STATE, state);
		bd.putInt(BUNDLE_KEY_SEARCHVERSION, reVersion);
		bd.putSerializable(BUNDLE_KEY_DATA, (Serializable) data_list);
		return bd;
	}

	@Override
	public String httpExcute() {
		// Listing and adding use GET, with the company code appended directly to the query string;
		// the other tasks POST form fields. An unmatched taskID sends nothing and returns null.
		String httpResult = null;
		String url = "";
		Map<String, String> pagram = new HashMap<String, String>();
		switch (taskID) {
		case TASK_GETMYSTOCK:
			url = "http://www.stockapp.example/mobile/user/mystock/getOptional";
			httpResult = HttpService.getInstance().doGet(url);
			break;
		case TASK_ADDMYSTOCK:
			String companyCodes = (String) taskParam.get(PAGRAM_COMPANYCODE);
			url = "http://www.stockapp.example/mobile/user/mystock/save"+"?companyCode="+companyCodes;
			httpResult = HttpService.getInstance().doGet(url);
			break;
		case TASK_DELMYSTOCK:
			url = "http://www.stockapp.example/mobile/user/mystock/del";
			// Delete sends the key companyCodes and update sends stockCodes; both take the value
			// stored under PAGRAM_COMPANYCODE.
			Map<String,String> StringMap = new HashMap<String,String>();
			StringMap.put("companyCodes", String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			httpResult = HttpService.getInstance().doPost(url, StringMap);
			break;
		case TASK_UPDATESTOCK:
			url = "http://www.stockapp.example/mobile/user/mystock/update";
			pagram.put("stockCodes", String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			httpResult = HttpService.getInstance().doPost(url, pagram);
			break;
		case TASK_GETSEARCHDATA:
			url = "http://www.stockapp.example/mobile/getStocksByVersion";
			pagram.put("v", String.valueOf(taskParam.get(PAGRAM_SEARCHVERSION)));
			httpResult = HttpService.getInstance().doPost(url, pagram);
			break;
		case TASK_SEARCHFORORDER:
			url = "http://www.stockapp.example/mobile/stock/search";
			pagram.put("q", String.valueOf(taskParam.get(PAGRAM_SEARCHKEY)));
			// stockType is always "0". A missing search key or limit is sent as the text "null".
			pagram.put("stockType", String.valueOf(0));
			pagram.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost(url, pagram);
			break;
		default:
			break;
		}
		return httpResult;
	}
	
	private Bundle getSearchForOrderData(String result){
		
		// data remains null unless state is 2, so receivers must handle a null list. Each item
		// gets its name and takes uidentify as its code, and no stockType is set. A failure
		// restores the fetch-failed message.
		int state = 0;
		String msg = "获取失败";
		List<SearchBean> data = null;
		
		if(!TextUtils.isEmpty(result)){

			JsonParser parser = new JsonParser();
			try {
				JsonObject obj = parser.parse(result).getAsJsonObject();
				state = obj.get("state").getAsInt();
				msg = obj.get("msg").getAsString();
				
				if(state == 2){
					
					data = new ArrayList<SearchBean>();
					JsonArray array = obj.get("data").getAsJsonArray();
					for (JsonElement jsonElement : array) {
						JsonObject itemObj = jsonElement.getAsJsonObject();
						SearchBean searchItem = new SearchBean();
						searchItem.setName(itemObj.get("name").getAsString());
						searchItem.setCode(itemObj.get("uidentify").getAsString());
						data.add(searchItem);
					}
					
				}
				
			} catch (Exception e) {
				Log.e(TAG, "getSearchForOrderData:"+e.getMessage());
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

	

	@Override
	public Bundle result2Bundle(String result) {
		// Each case mirrors a case in httpExcute. A taskID with no decoder returns null instead of
		// a Bundle.
		Bundle bundle = null;
		switch (taskID) {
		case TASK_GETMYSTOCK:
			bundle = getMyStockList(result);
			break;
		case TASK_ADDMYSTOCK:
			bundle = addMyStock(result);
			break;
		case TASK_DELMYSTOCK:
			bundle = delMyStock(result);
			break;
		case TASK_UPDATESTOCK:
			bundle = updateMyStock(result);
			break;
		case TASK_GETSEARCHDATA:
			bundle = getSearchData(result);
			break;
		case TASK_SEARCHFORORDER:
			bundle = getSearchForOrderData(result);
			break;
		default:
			break;
		}
		return bundle;

	}

}
