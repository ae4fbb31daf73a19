/*
 * Runs an HTTP request off the UI thread and delivers its parsed result as a Bundle. A subclass
 * supplies httpExcute, which can read taskParam, and result2Bundle, and doInBackground calls them
 * in that order. onPostExecute then sends the bundle to handler under taskID unless resultType is
 * resultType_noResult. Login-redirect and network-error replies instead post an empty
 * TASK_LOGINREDICT or TASK_NETERROR message and leave the bundle null.
 */
package com.zalvilor.tools;

import android.os.Bundle;
import android.os.Handler;

import com.litesuits.android.async.AsyncTask;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.mystock.ActivityManager;
import com.zalvilor.mystock.LoginActivity;
import com.zalvilor.services.HttpService;

import java.util.Map;

public abstract class Task extends AsyncTask<Map<String, Object>, Integer, Bundle> implements TaskInterface {
	public Map<String, Object> taskParam;
	public int taskID;
	public Handler handler;
	public static String SUCCESS = "SUCCESS";
	public static String ERROR = "ERROR";
	// 请求的不同方式
	protected final int resultType_return = 0;
	protected final int resultType_noResult = 1;
	protected int resultType = 0;

	public Task(int taskID, Handler handler) {
		this.taskID = taskID;
		this.handler = handler;
	}
	
	@Override
	protected Bundle doInBackground(Map<String, Object>... params) {
		Bundle bundle = null;
		// Only the first map passed to execute is used. It is stored before httpExcute runs so the
		// subclass can read it.
		taskParam = params[0];
		String httpResult = this.httpExcute();
		if (handler != null) {
			if (HttpService.REQ_RESULT_LOGINREDICT.equals(httpResult)) {
				String tag = getTopicActivityTag();
				// While the login screen is on top, a redirect is parsed like any other reply
				// instead of posting TASK_LOGINREDICT.
				if (LoginActivity.TAG.equals(tag)) {
					bundle = result2Bundle(httpResult);
				} else {
					handler.sendEmptyMessage(TASK_LOGINREDICT);
				}
			} else if (HttpService.REQ_RESULT_NETERROR.equals(httpResult)) {
				handler.sendEmptyMessage(TASK_NETERROR);
			} else {
				bundle = result2Bundle(httpResult);
			}
		}
		return bundle;
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		if (resultType != resultType_noResult) {
			MessageTools.getInstance().sendMessage(handler, bundle, taskID);
		}
	}

	private String getTopicActivityTag() {
		BaseActivity activity = ActivityManager.getInstance().getTopActivity();
		if(activity == null) {
			return null; 
		} else {
			return activity.getTag();
		} 
	}
	
}
