/*
 * Fetches one company's stock data by company code and maps the reply onto a StockBean. On state
 * 2, Gson fills the bean from the whole reply object, and stockState and marketState are read
 * beside it. The stock type is then derived from the bean's code.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.bean.StockBean;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.Task;

import java.util.HashMap;
import java.util.Map;

public class CompanyInfoAction extends Task{

	public static final String PAGRAM_COMPANYCODE = "COMPANYCODE";
	
	public static final String BUNDLE_KEY_STATE = "STATE";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_COMPANYINFO = "COMPANYINFO";
	public static final String BUNDLE_KEY_STOCKSTATE = "STOCKSTATE";
	public static final String BUNDLE_KEY_MARKETSATE = "MARKETSTATE";
	
	public CompanyInfoAction(int taskID, Handler taskHandler) {
		super(taskID, taskHandler);
	}

	@Override
	public String httpExcute() {
		Map<String, String> postParam = new HashMap<String, String>();
		// The value is cast to String, so taskParam must hold a String under PAGRAM_COMPANYCODE.
		postParam.put("companyCode", (String) this.taskParam.get(PAGRAM_COMPANYCODE));
		String httpResult = HttpService.getInstance().doPost("http://api.stockforum.example/mobile/list/getOneCompany", postParam);
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String json) {

		// These defaults go out when the reply is empty: an empty StockBean, state 0, a fixed
		// message and zero stock and market states.
		StockBean sb = new StockBean();
		int state = 0;
		String msg = "无法连接服务器";
		int stockState = 0;
		int marketState = 0;
		if (!TextUtils.isEmpty(json)) {
			JsonParser jsonParse = new JsonParser();
			try {
				JsonObject jsonObject = jsonParse.parse(json)
						.getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if (state == 2) {
					Gson gson = new Gson();
					// Gson fills StockBean fields from matching reply members; stockState and
					// marketState are returned as separate bundle entries beside the bean.
					sb = gson.fromJson(jsonObject, StockBean.class);
					stockState = jsonObject.get("stockState").getAsInt();
					marketState = jsonObject.get("marketState").getAsInt();
					sb.setStockType(StringUtil.getInstance().checkStockType(sb.getCode()));
				}
			} catch (Exception e) {

			}
		}
		// Exceptions are swallowed without logging, so the bundle holds whatever state, msg and
		// bean had been set before the failure.
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_STOCKSTATE, stockState);
		bundle.putInt(BUNDLE_KEY_MARKETSATE, marketState);
		bundle.putSerializable(BUNDLE_KEY_COMPANYINFO, sb);
		return bundle;
	}

}
