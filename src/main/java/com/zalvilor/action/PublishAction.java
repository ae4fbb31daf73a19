/*
 * Sends microblog write requests and turns the JSON reply into a Bundle; the requests cover blog
 * posts, comment replies, comments, broadcasts and recommendations. httpExcute switches on the
 * inherited taskID to pick a path under one base URL and to pick one of the get...Pagram builders.
 * Each builder reads values the caller stored in the inherited taskParam map under the PAGRAM_
 * keys, and each one that sends content passes it through Filter's filterHtml first. result2Bundle
 * decodes a response string into a state code and a message under the BUNDLE_KEY_ keys, and echoes
 * back any item position the caller supplied.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Filter;
import com.zalvilor.tools.Task;

import java.util.HashMap;
import java.util.Map;

public class PublishAction extends Task {

	public PublishAction(int taskID, Handler handler) {
		super(taskID, handler);
	}
	
	/**
	 * Keys of the Bundle built by result2Bundle; the code here writes only the state, message and
	 * item-position keys.
	 */
	public static final String BUNDLE_KEY_STATE = "DOACTIONRESULT";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final String BUNDLE_KEY_NOTIFICATIONID = "NOTIFICATIONID";

	public static final String SUCCESS = "SUCCESS";
	public static final String FAILT = "FAILT";

	/**
	 * Keys callers use to fill taskParam. TAGS changes role with taskID: it is sent as "tags",
	 * "from" or "stockcode".
	 */
	public static final String PAGRAM_TAGS = "TAGS";
	public static final String PAGRAM_CONTENT = "CONTENT";
	public static final String PAGRAM_REUUID = "REUUID";
	public static final String PAGRAM_PUUID = "PUUID";
	public static final String PAGRAM_CUUID = "CUUID";
	public static final String PAGRAM_AUID = "AUID";
	public static final String PAGRAM_ITEMPOSITION = "ITEMPOSITION";
	public static final String PAGRAM_NOTIFICATIONID = "NOTIFICATIONID";
	public static final String PAGRAM_ISCHANCE = "PAGRAM_ISCHANCE";
	
	
	
	/**
	 * Both category fields are always "1", and tags is added only when present. Content is cast to
	 * String, so PAGRAM_CONTENT must hold a String or null.
	 */
	public Map<String, String> getBlogPublishPagram() {
		Map<String, String> pagram = new HashMap<String, String>();
		pagram.put("system_category", String.valueOf(1));
		pagram.put("blog_category", String.valueOf(1));
		String content = (String) taskParam.get(PAGRAM_CONTENT);
		pagram.put("content", Filter.getInstance().filterHtml(content));
		if(taskParam.get(PublishAction.PAGRAM_TAGS) != null){
			pagram.put("tags", String.valueOf(taskParam.get(PublishAction.PAGRAM_TAGS)));
		}

		return pagram;
	}

	/**
	 * Content goes through String.valueOf here, unlike the blog builder, so a missing value is
	 * sent as the text "null"; the same holds for puuid and cuuid. zf is always "false".
	 */
	public Map<String, String> getCommentReplyPagram() {
		Map<String, String> pagram = new HashMap<String, String>();
		String content = String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content = Filter.getInstance().filterHtml(content);
		pagram.put("content", content);
		pagram.put("puuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		pagram.put("cuuid", String.valueOf(taskParam.get(PAGRAM_CUUID)));
		pagram.put("zf", String.valueOf(false));
		return pagram;
	}

	public Map<String, String> getCommentPublicPagram() {
		Map<String, String> pagram = new HashMap<String, String>();
		String content = String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content = Filter.getInstance().filterHtml(content);
		pagram.put("content", content);
		pagram.put("puuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		return pagram;
	}
	
	public Map<String,String> getBrocastPagram(){
		Map<String,String> pagram = new HashMap<String,String>();
		pagram.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
		String content = String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content = Filter.getInstance().filterHtml(content);
		pagram.put("content", content);
		pagram.put("suuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		if(taskParam.get(PAGRAM_REUUID) != null){
			pagram.put("reuuid", String.valueOf(taskParam.get(PAGRAM_REUUID)));
		}
		if(taskParam.get(PAGRAM_TAGS) != null){
			pagram.put("tags", String.valueOf(taskParam.get(PAGRAM_TAGS)));
		}
		return pagram;
	}
	
	/**
	 * Only the PUUID is sent, under the key uuid; the cast requires it to be a String or null.
	 */
	public Map<String,String>getRecommentPagram(){
		Map<String,String> pagram = new HashMap<String,String>();
		String puuid = (String) taskParam.get(PAGRAM_PUUID);
		pagram.put("uuid", puuid);
		return pagram;
	}

	@Override
	public String httpExcute() {

		HttpService httpService = HttpService.getInstance();

		String result = null;
		String url = "http://www.stockapp.example";
		Map<String, String> pagram = null;

		switch (taskID) {
		case TASK_REPLYCOMMENT:
			pagram = getCommentReplyPagram();
			if(taskParam.get(PAGRAM_TAGS) != null){
				pagram.put("from",String.valueOf(taskParam.get(PAGRAM_TAGS)));
			}
			url += "/mobile/microblog/addCommentByReply";
			break;
		case TASK_PUBLISHBLOG:
			pagram = getBlogPublishPagram();
			url += "/mobile/microblog/publish";
			break;
		case TASK_PUBLISHCOMMENT:
			pagram = getCommentPublicPagram();
			boolean isChanceComment = false;
			if(taskParam.get(PAGRAM_ISCHANCE) != null){
				// ISCHANCE must be stored as a Boolean; checking for null first avoids unboxing a
				// missing value.
				isChanceComment = (Boolean) taskParam.get(PAGRAM_ISCHANCE);
			}
			if(isChanceComment){
				pagram.put("stockcode",String.valueOf(taskParam.get(PAGRAM_TAGS)));
				url += "/mobile/microblog/addStockChanceComments";
			}else{
				if(taskParam.get(PAGRAM_TAGS) != null){
					pagram.put("from",String.valueOf(taskParam.get(PAGRAM_TAGS)));
				}
				url += "/mobile/microblog/addComments";
			}
			break;
		case TASK_BROCASTBLOG:
			pagram = getBrocastPagram();
			String tags = null;
			if(taskParam.get(PAGRAM_TAGS) != null){
				tags = String.valueOf(taskParam.get(PAGRAM_TAGS));
			}
			
			if(!TextUtils.isEmpty(tags)){
				pagram.put("tags", String.valueOf(taskParam.get(PAGRAM_TAGS)));
			}
			
			
			url += "/mobile/microblog/broadcast";
			break;
		case TASK_DOARTICLERECOMMENT:
			pagram = getRecommentPagram();
			url += "/mobile/microblog/recommend";
			break;
		default:
			break;
		}
		// The raw response text is returned unparsed; result2Bundle does the decoding.
		result = httpService.doPost(url, pagram);
		return result;
	}

	@Override
	public Bundle result2Bundle(String result) {

		// Outcomes: state 0 with the cannot-connect message when result is null or empty; state 1
		// with the operation-failed message when the text is not a JSON object or has no state
		// field; otherwise the server's state, plus its msg when one is present.
		int state = 0;
		String msg = "无法连接上服务器";
		Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(result)) {
			try {
				JsonParser parser = new JsonParser();
				
				JsonObject data = parser.parse(result).getAsJsonObject();
				
				state = data.get("state").getAsInt();
				
				if(data.get("msg") != null){
					msg =  data.get("msg").getAsString();
				}
				
			} catch (Exception e) {
				state = 1;
				msg = "操作失败";
			}
		}

		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		// The caller's item position is echoed so the receiver can match the result to that row;
		// the value must be an Integer.
		if(taskParam.get(PAGRAM_ITEMPOSITION) != null){
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		}
		
		return bundle;
	}

}
