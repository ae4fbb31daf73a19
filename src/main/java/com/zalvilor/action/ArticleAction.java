/*
 * Turns article-related server calls into request parameters and decodes their JSON replies into
 * Bundles. httpExcute picks an endpoint and form fields from taskID and the entries in taskParam.
 * result2Bundle uses the same taskID to choose the matching parser for the reply. Every parser
 * reads the top-level "state" and "msg", treats state 2 as success, and falls back to a local
 * failure state and message when the reply is empty or cannot be parsed. Some parsers also copy
 * caller-supplied values from taskParam, such as the list position and the page limit, back into
 * the Bundle.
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
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.CommentBean;
import com.zalvilor.bean.User;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAction extends Task {

	/**
	 * Keys named BUNDLE_KEY_* label values in the result Bundle. Keys named PAGRAM_* are looked up
	 * in taskParam. STARTTIME and SARTTIME are distinct strings, so a PAGRAM key cannot be swapped
	 * for its BUNDLE_KEY counterpart.
	 */
	public static final String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	public static final String BUNDLE_KEY_COMMENTS = "BUNDLE_KEY_COMMENTS";
	public static final String BUNDLE_KEY_LIMIT = "BUNDLE_KEY_LIMIT";
	public static final String BUNDLE_KEY_GETARTICLECONENT = "GETARTICLECONTENT";
	public static final String BUNDLE_KEY_FAVORITETYPE = "FAVORITETYPE";
	public static final String BUNDLE_KEY_USERINFO = "USERINFO";
	public static final String PAGRAM_FETCHUSER = "FETCHUSER";
	public static final String PAGRAM_STARTTIME = "SARTTIME";
	public static final String PAGRAM_ENDTIME = "ENDTIME";
	public static final String PAGRAM_LIMIT = "PAGRAM_LIMIT";
	public static final String PAGRAM_UUID = "UUID";
	public static final String PAGRAM_ISFAVORITE = "ISFAVORITE";
	public static final String PAGRAM_CUUID = "PAGRAM_CUUID";
	public static final String PAGRAM_AUID = "AUID";
	public static final String PAGRAM_ITEMPOSITION = "ItemPOSITION";
	public static final String BUNDLE_KEY_STATE = "STATE";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_STARTTIME = "STARTTIME";
	public static final String BUNDLE_KEY_ENDTIME = "ENDTIME";
	public static final String BUNDLE_KEY_DATA = "DATA";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final String PAGRAM_REPORTTYPE = "REPORTTYPE";
	public static final String PAGRAM_REPORTCONTENT = "REPORTCONTENT";
	public static final String PAGRAM_REPORTREASON = "REPORTREASON";
	public static final String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public static final String PAGRAM_ISESSENCE = "ISESSENCE";

	private String TAG = "ArticleAction";
	/**
	 * taskID chooses both the request built in httpExcute and the parser used in result2Bundle. It
	 * must be one of the IDs handled in those switches.
	 */
	public ArticleAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	@Override
	public String httpExcute() {
		// Every parameter is turned into text with String.valueOf, so a key missing from taskParam
		// is posted as the four-letter text "null" rather than being left out. A taskID that no
		// case handles leaves httpResult null.
		Map<String, String> postParam = new HashMap<String, String>();
		String httpResult = null;
		switch (taskID) {
		case TASK_GETARTICLECOMMENT:
			postParam.put("startTime", String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			postParam.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getCommentByArticle", postParam);
			break;

		case TASK_GETARTICLECONTENTANDCOMMENT:
			postParam.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
			postParam.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			// Unlike the plain comment request, this request fixes the time window to the literal
			// values "-1" and "0". Only the page limit comes from taskParam.
			postParam.put("startTime", "-1");
			postParam.put("endTime", "0");
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getArticleAndComments", postParam);
			break;
		case TASK_ARTICLEFAVORITE:
			String url = "http://www.stockapp.example";
			// PAGRAM_ISFAVORITE holds the current state, not the target state. It must be present
			// as a Boolean, or the unboxing throws before any request is sent. For example, false
			// means "not yet a favorite", so the favorite endpoint is called and an extra "url"
			// field is posted; true calls the unfavorite endpoint without that field.
			boolean favoriteState = (Boolean)taskParam.get(PAGRAM_ISFAVORITE);
			// The acting user comes from the application-wide StockApplication.uid, not from
			// taskParam. The same holds for the two delete requests and the new-article count.
			postParam.put("uid", String.valueOf(StockApplication.uid));
			postParam.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			if (!favoriteState) {
				postParam.put("url", "\tarticle-info.html?uuid=" + taskParam.get(PAGRAM_UUID));
				url +="/mobile/microblog/favorite";
			} else {
				url += "/mobile/microblog/unfavorite";
			}
			httpResult = HttpService.getInstance().doPost(url, postParam);
			break;
		case TASK_DELARTICLECOMMENT:
			postParam.put("auuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			postParam.put("cuuid", String.valueOf(taskParam.get(PAGRAM_CUUID)));
			postParam.put("uid", String.valueOf(StockApplication.uid));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/delComment", postParam);
			break;
		case TASK_DELARTICLE:
			postParam.put("auuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			postParam.put("uid", String.valueOf(StockApplication.uid));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/delArticle", postParam);
			break;
		case TASK_GETUSERARTICLE:
			// Here "uid" is the author whose articles are listed, taken from PAGRAM_AUID. The
			// value of PAGRAM_FETCHUSER is also read again in getUserArticle to decide whether
			// profile fields are parsed.
			postParam.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
			postParam.put("fetchUser", String.valueOf(taskParam.get(PAGRAM_FETCHUSER)));
			postParam.put("startTime", String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/user/articles", postParam);
			break;
		case TASK_GETMYFAVORITE:
			postParam.put("startTime", String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getMyFavorite", postParam);
			break;

		case TASK_GETSTOCKZONEARTICLE:
			postParam.put("startTime", String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getFollowPageArticle", postParam);
			break;
		case TASK_REPORT:
			postParam.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			postParam.put("type", String.valueOf(taskParam.get(PAGRAM_REPORTTYPE)));
			postParam.put("content", String.valueOf(taskParam.get(PAGRAM_REPORTCONTENT)));
			postParam.put("reason", String.valueOf(taskParam.get(PAGRAM_REPORTREASON)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/report/insert", postParam);
			break;
		case TASK_GETCOMPANYARTICLE:
			postParam.put("companycode", String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			postParam.put("startTime", String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			// The "jh" field is sent only when PAGRAM_ISESSENCE is present. Without this check,
			// String.valueOf would post the text "null".
			if (taskParam.get(PAGRAM_ISESSENCE) != null)
				postParam.put("jh", String.valueOf(taskParam.get(PAGRAM_ISESSENCE)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getArticleListByCompany", postParam);
			break;
		case TASK_GETNEWARTILCECOUNTFORZONE:
			postParam.put("uid", String.valueOf(StockApplication.uid));
			// This request uses the lower-case field name "endtime", while the other requests use
			// "endTime".
			postParam.put("endtime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			httpResult = HttpService.getInstance().doPost("http://www.stockapp.example/mobile/microblog/getNewsArticleCount", postParam);
			break;
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = null;
		// Stock-zone, favorite and company lists share getNormalArticleList because their replies
		// share one layout. An unhandled taskID returns a null Bundle.
		switch (taskID) {
		case TASK_GETARTICLECOMMENT:
			bundle = getArticleComment(result);
			break;
		case TASK_DELARTICLECOMMENT:
			bundle = delectArticleComment(result);
			break;
		case TASK_GETARTICLECONTENTANDCOMMENT:
			bundle = getArticleContentAndComment(result);
			break;
		case TASK_ARTICLEFAVORITE:
			bundle = chanageFavoriteState(result);
			break;
		case TASK_DELARTICLE:
			bundle = delecteArticle(result);
			break;
		case TASK_GETSTOCKZONEARTICLE:
			bundle = getNormalArticleList(result);
			break;
		case TASK_GETMYFAVORITE:
			bundle = getNormalArticleList(result);
			break;
		case TASK_GETUSERARTICLE:
			bundle = getUserArticle(result);
			break;
		case TASK_REPORT:
			bundle = reportArticle(result);
			break;
		case TASK_GETCOMPANYARTICLE:
			bundle = getNormalArticleList(result);
			break;
		case TASK_GETNEWARTILCECOUNTFORZONE:
			bundle = checkZoneUpdate(result);
			break;
		}
		return bundle;
	}


	/**
	 * 获取文章内容和评论
	 */
	private Bundle getArticleContentAndComment(String result) {
		// Failure defaults to state 0 here. The list parsers use 1 as their failure default.
		int state = 0;
		String msg = "获取文章内容失败";
		ArticleBean articleBean = new ArticleBean();
		JsonParser jsonParser;
		JsonElement element;
		JsonObject object;
		if (!TextUtils.isEmpty(result)) {
			jsonParser = new JsonParser();
			try {
				element = jsonParser.parse(result);
				object = element.getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
				// The "data" object is mapped whole onto ArticleBean by Gson field names. This
				// differs from the hand-written field-by-field mapping in paserJson2ArticleList.
				if (state == 2) {
					JsonObject gushuo = object.get("data").getAsJsonObject();
					Gson gson = new Gson();
					articleBean = gson.fromJson(gushuo, ArticleBean.class);
				}
			} catch (Exception e) {
				state = 0;
				msg = "获取文章失败";
				Log.e(TAG, "getArticleContent error:" + e.getMessage());
				Log.e("TAG", "param:" + taskParam.toString());
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_GETARTICLECONENT, articleBean);
		// The same reply string is parsed a second time for its top-level "cc" and "cm" comment
		// fields. Because putAll runs after the article values are stored, the comment parser's
		// STATE and MSG replace the ones set above. A failure while reading comments therefore
		// reports state 1 even though the article itself was parsed.
		if (state == 2) {
			bundle.putAll(getArticleComment(result));
		}
		return bundle;
	}

	/**
	 * 改变收藏状态
	 */
	private Bundle chanageFavoriteState(String result) {
		// favoriteType starts as the state before the request and is flipped only when the server
		// answers state 2. For example, false plus a state 2 reply yields FAVORITETYPE true and
		// the "favorited" success text. Any other state keeps false and the server's own msg.
		boolean favoriteType = (Boolean)taskParam.get(PAGRAM_ISFAVORITE);
		int favoriteState = 1;
		String favoriteMsg;
		if (favoriteType) {
			favoriteMsg = "取消收藏失败";
		} else {
			favoriteMsg = "收藏失败";
		}
		if (!TextUtils.isEmpty(result)) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonElement element = jsonParser.parse(result);
				JsonObject object = element.getAsJsonObject();
				favoriteState = object.get("state").getAsInt();
				favoriteMsg = object.get("msg").getAsString();
				if (favoriteState == 2) {
					favoriteType = !favoriteType;
					if (favoriteType)
						favoriteMsg = "收藏成功";
					else
						favoriteMsg = "取消收藏成功";
				}
			} catch (Exception e) {
				// After an exception, favoriteType still holds the pre-request value, so the
				// failure text matches the action that was attempted.
				favoriteState = 1;
				if (favoriteType) {
					favoriteMsg = "取消收藏失败";
				} else {
					favoriteMsg = "收藏失败";
				}
				Log.e(TAG, "getArticleContent error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, favoriteState);
		bundle.putString(BUNDLE_KEY_MSG, favoriteMsg);
		bundle.putBoolean(BUNDLE_KEY_FAVORITETYPE, favoriteType);
		// The list position is copied back unchanged so the receiver can find the affected row. It
		// is only copied when the caller supplied it, and then it must be an Integer.
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null)
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}

	/**
	 * 删除文章
	 */
	private Bundle delecteArticle(String result) {
		// The server's state and msg are passed through as-is. Only the default and the exception
		// path force state 1.
		int delState = 1;
		String delMsg = "删除文章失败";
		if (!TextUtils.isEmpty(result)) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonElement element = jsonParser.parse(result);
				JsonObject object = element.getAsJsonObject();
				delState = object.get("state").getAsInt();
				delMsg = object.get("msg").getAsString();
			} catch (Exception e) {
				delState = 1;
				Log.e(TAG, "del article error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, delState);
		bundle.putString(BUNDLE_KEY_MSG, delMsg);
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null)
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}

	/**
	 * 获取普通文章列表
	 */
	private Bundle getNormalArticleList(String result) {
		int state = 1;
		String msg = "获取文章失败";
		// STime and ETime stay -1 unless the reply has state 2 and a non-empty "data" array. So -1
		// signals that there are no paging bounds.
		long STime = -1;
		long ETime = -1;
		List<ArticleBean> articleList = new ArrayList<ArticleBean>();
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonElement element = parser.parse(result);
				JsonObject object = element.getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
				if (state == 2) {
					JsonArray articles = object.getAsJsonArray("data");
					if (articles != null && articles.size() > 0) {
						STime = object.get("stime").getAsLong();
						ETime = object.get("etime").getAsLong();
						// paserJson2ArticleList throws IllegalStateException on any bad entry. The
						// catch below then reports state 1, and articleList keeps its empty
						// initial value, so no partial list is ever returned.
						articleList = paserJson2ArticleList(articles);
					}
				}
			} catch (Exception e) {
				state = 1;
				msg = "获取文章失败";
				Log.e(TAG, "getArticleContent error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putLong(BUNDLE_KEY_STARTTIME, STime);
		bundle.putLong(BUNDLE_KEY_ENDTIME, ETime);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) articleList);
		// The caller's requested page size is echoed back. PAGRAM_LIMIT must be an Integer, and
		// this cast runs outside the try, so a missing value throws from the parser itself.
		bundle.putInt(BUNDLE_KEY_LIMIT, (Integer)taskParam.get(PAGRAM_LIMIT));
		return bundle;
	}
	
	/**
	 * Builds one ArticleBean per element, and either succeeds for every element or throws.
	 * Optional fields are guarded by isJsonEmpty. Fields read without a guard (summary, type, rc,
	 * cc, bc, time, chanceType, rType, and for reposts rSummary, rNick, rUid, rUuid) must be
	 * present, or the list is cleared and an IllegalStateException is thrown.
	 */
	private List<ArticleBean> paserJson2ArticleList(JsonArray articles) {
		List<ArticleBean> articleList = new ArrayList<ArticleBean>();
		if (articles != null && articles.size() > 0) {
			try {
				for (JsonElement element : articles) {
					JsonObject article = element.getAsJsonObject();
					ArticleBean articleBean = new ArticleBean();
					if (!isJsonEmpty(article.get("uid"))) 
						articleBean.setUid(article.get("uid").getAsLong());
					if (!isJsonEmpty(article.get("uuid")))
						articleBean.setUuid(article.get("uuid").getAsString());
					if (!isJsonEmpty(article.get("title"))) {
						// Titles and summaries first have the "&lt"/"&gt" entities turned back
						// into angle brackets. They then go through Html.fromHtml, so markup is
						// reduced to plain text before being stored.
						String GSBody = paserHtml2Escap(article.get("title")
								.getAsString());
						articleBean.setTitle(String.valueOf(Html.fromHtml(GSBody)));
					}
					String GSSummary = paserHtml2Escap(article.get("summary")
							.getAsString());
					articleBean.setSummary(String.valueOf(Html.fromHtml(GSSummary)));
					articleBean.setType(article.get("type").getAsInt());
					if (!isJsonEmpty(article.get("uimg"))) 
						articleBean.setUimg(article.get("uimg").getAsString());
					articleBean.setRc(article.get("rc").getAsInt());
					articleBean.setCc(article.get("cc").getAsInt());
					articleBean.setBc(article.get("bc").getAsInt());
					articleBean.setTime(article.get("time").getAsLong());
					if (!isJsonEmpty(article.get("faceUrl"))) 
						articleBean.setFaceUrl(article.get("faceUrl").getAsString());
					if (!isJsonEmpty(article.get("nick")))
						articleBean.setNick(article.get("nick").getAsString());
					int chanceType = article.get("chanceType").getAsInt();
					articleBean.setChanceType(chanceType);
					// K-line fields are read only when chanceType is 2. The letter code becomes a
					// number: "d" gives 1, "w" gives 2, "m" gives 3. Any other letter leaves the
					// bean's default unchanged.
					if (chanceType == 2) {
						if (!isJsonEmpty(article.get("stockCode")))
							articleBean.setStockCode(article.get("stockCode").getAsString());
						if (!isJsonEmpty(article.get("stockName")))
							articleBean.setStockName(article.get("stockName").getAsString());
						String type = null;
						if (!isJsonEmpty(article.get("kLineType"))) {
							type = article.get("kLineType").getAsString();
						}
						// "f" or a missing code depends on the date. An article posted on the same
						// day as the server's current time gets 0; an older one gets 1, the same
						// value as "d".
						if ("f".equals(type) || type == null) {
							if (TimeUtils.getInstance().isSameDay(articleBean.getTime(), TimeUtils.getInstance()
											.getServerCurrentTime())) {
								articleBean.setKlinetype(0);
							} else {
								articleBean.setKlinetype(1);
							}
						} else if ("d".equals(type)) {
							articleBean.setKlinetype(1);
						} else if ("w".equals(type)) {
							articleBean.setKlinetype(2);
						} else if ("m".equals(type)) {
							articleBean.setKlinetype(3);
						}
					}
					int rType = article.get("rType").getAsInt();
					articleBean.setrType(rType);
					// Only rType values 0, 1 and 2 carry a quoted article, so only those read the
					// r* fields. Values such as -1 or 3 skip the block.
					if (rType > -1 && rType < 3) {
						if (!isJsonEmpty(article.get("rTitle")))
							articleBean.setrTitle(article.get("rTitle").getAsString());
						String rTSummary = paserHtml2Escap(article.get("rSummary").getAsString());
						articleBean.setrSummary(String.valueOf(Html.fromHtml(rTSummary)));
						if (!isJsonEmpty(article.get("rUimg")))
							articleBean.setrUimg(article.get("rUimg").getAsString());
						articleBean.setrNick(article.get("rNick").getAsString());
						articleBean.setrUid(article.get("rUid").getAsLong());
						articleBean.setrUuid(article.get("rUuid").getAsString());
					}
					articleList.add(articleBean);
				}
			} catch (Exception e) {
				Log.e(TAG, "解析文章失败");
				articleList.clear();
				throw new IllegalStateException(e);
			}
		}
		return articleList;
	}

	/**
	 * 获取用户文章
	 */
	private Bundle getUserArticle(String result) {
		User userInfo = new User();
		int state = 1;
		String msg = "获取失败";
		// PAGRAM_FETCHUSER must be an Integer. When it equals 1, profile fields are read from
		// "data", and only if "fetchSuccess" is true. Otherwise the returned User keeps its
		// default values.
		int userState = (Integer)taskParam.get(PAGRAM_FETCHUSER);
		long STime = -1;
		long ETime = -1;
		List<ArticleBean> articleList = new ArrayList<ArticleBean>();
		if (!TextUtils.isEmpty(result)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonElement element = jsonParser.parse(result);
				JsonObject object = element.getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
				if (state == 2) {
					JsonObject data = object.get("data").getAsJsonObject();
					if (userState == 1) {
						if (data.get("fetchSuccess").getAsBoolean()) {
							userInfo.setUserName(data.get("nick").getAsString());
							userInfo.setFollowCount(data.get("fc").getAsInt());
							userInfo.setBefollowCount(data.get("bfc").getAsInt());
							userInfo.setArticleCount(data.get("ac").getAsInt());
							userInfo.setStatus(data.get("status").getAsInt());
							String faceImg;
							JsonElement imageURL = data.get("faceImg");
							// A JSON null "faceImg" is replaced by an image path built from the
							// requested author id. For that case PAGRAM_AUID must hold a Long. A
							// missing "faceImg" key makes imageURL null, and the whole reply is
							// then reported as failure.
							if (imageURL.isJsonNull()) {
								long uid = (Long)taskParam.get(PAGRAM_AUID);
								faceImg = "http://img.stockapp.example/imagecenter/face/"
										+ uid + ".jpg";
							} else {
								faceImg = imageURL.getAsString();
							}
							userInfo.setUserPicSrc(faceImg);
							int gender = data.get("sex").getAsInt();
							// A "sex" value of 0 maps to gender true; every other value maps to
							// false.
							if (gender == 0) {
								userInfo.setGender(true);
							} else {
								userInfo.setGender(false);
							}
						}
					} 
					// Here the article array sits inside "data", unlike getNormalArticleList,
					// where "data" is the array itself. The bounds "stime" and "etime" are still
					// read from the top level, and only when at least one article was parsed.
					JsonArray articles = data.get("articles").getAsJsonArray();
					articleList= paserJson2ArticleList(articles);
					if (!articleList.isEmpty()) {
						STime = object.get("stime").getAsLong();
						ETime = object.get("etime").getAsLong();
					}
				}
			} catch (Exception e) {
				state = 1;
				msg = "获取失败";
				Log.e(TAG, "get user artilce error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_USERINFO, userInfo);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) articleList);
		bundle.putLong(BUNDLE_KEY_STARTTIME, STime);
		bundle.putLong(BUNDLE_KEY_ENDTIME, ETime);
		bundle.putInt(BUNDLE_KEY_LIMIT, (Integer)taskParam.get(PAGRAM_LIMIT));
		return bundle;
	}

	/**
	 * 举报文章
	 */
	private Bundle reportArticle(String result) {
		// The default is 0 for an empty reply but 1 after a parse error, so the two failures can
		// be told apart by state.
		int reportState = 0;
		String reportMsg = "举报失败,请重试";
		if (!TextUtils.isEmpty(result)) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonElement element = jsonParser.parse(result);
				JsonObject object = element.getAsJsonObject();
				reportState = object.get("state").getAsInt();
				reportMsg = object.get("msg").getAsString();
			} catch (Exception e) {
				reportState = 1;
				reportMsg = "举报失败,请重试";
				Log.e(TAG, "reprot error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, reportState);
		bundle.putString(BUNDLE_KEY_MSG, reportMsg);
		return bundle;
	}

	/**
	 * 检查圈子更新
	 */
	private Bundle checkZoneUpdate(String result) {
		int state = 1;
		int count = 0;
		if (!TextUtils.isEmpty(result)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonElement element = jsonParser.parse(result);
				JsonObject object = element.getAsJsonObject();
				state = object.get("state").getAsInt();
				// A reply without "newCount" throws and is reported as state 1 with count 0. The
				// count goes under BUNDLE_KEY_DATA as an int, and no message is stored.
				count = object.get("newCount").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "get new article count for stock zones error:" + e.getMessage());
				state = 1;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putInt(BUNDLE_KEY_DATA, count);
		return bundle;
	}

	/**
	 * 获取文章评论
	 */
	private Bundle getArticleComment(String result) {
		int getCommentState = 0;
		String getCommentMsg = "获取评论失败";
		int commentCount = 0;
		List<CommentBean> commentList = new ArrayList<CommentBean>();
		JsonElement element;
		JsonParser jsonParser;
		JsonObject object;
		if (!TextUtils.isEmpty(result)) {
			jsonParser = new JsonParser();
			try {
				element = jsonParser.parse(result);
				object = element.getAsJsonObject();
				getCommentState = object.get("state").getAsInt();
				getCommentMsg = object.get("msg").getAsString();
				if (getCommentState == 2) {
					// "cc" is the total comment count and may be absent or empty, leaving 0. It is
					// separate from the size of the "cm" array, which holds only the comments on
					// this page.
					if (!isJsonEmpty(object.get("cc")))
						commentCount = object.get("cc").getAsInt();
					if (!isJsonEmpty(object.get("cm"))) {
						JsonArray commetsArray = object.get("cm").getAsJsonArray();
						for (int i = 0; i < commetsArray.size(); i++) {
							JsonObject comment = commetsArray.get(i).getAsJsonObject();
							CommentBean comment1 = new CommentBean();
							String content = comment.get("content")
									.getAsString();
							// Empty content is not passed through Html.fromHtml, so the bean keeps
							// its default content. "uid", "time", "cuuid" and "nick" have no
							// guard, and a missing one sends the whole reply to the exception
							// path.
							if(!TextUtils.isEmpty(content))
							comment1.setContent(String.valueOf(Html
									.fromHtml(content)));
							comment1.setUid(comment.get("uid").getAsLong());
							comment1.setTime(comment.get("time").getAsLong());
							comment1.setCuuid(comment.get("cuuid").getAsString());
							if (comment.get("faceUrl") != null
									&& !comment.get("faceUrl").isJsonNull())
								comment1.setFaceUrl(comment.get("faceUrl")
										.getAsString());
							comment1.setNick(comment.get("nick").getAsString());
							// "at" and "rcontent" are set only when they are present, non-null and
							// non-empty. Only "rcontent" is converted from HTML.
							if (comment.get("at") != null
									&& !comment.get("at").isJsonNull()
									&& !TextUtils.isEmpty(comment.get("at")
											.getAsString()))
								comment1.setAt(comment.get("at").getAsString());
							if (comment.get("rcontent") != null
									&& !comment.get("rcontent").isJsonNull()
									&& !TextUtils.isEmpty(comment.get("rcontent")
											.getAsString()))
								comment1.setrContent(String.valueOf(Html.fromHtml(comment.get("rcontent").getAsString())));
							commentList.add(comment1);
						}
					}
				}
			} catch (Exception e) {
				// On failure the count and list are not reset, so comments parsed before the bad
				// element stay in the Bundle alongside state 1.
				getCommentState = 1;
				getCommentMsg = "获取评论异常";
				Log.e(TAG, "get article comment error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_COMMENTCOUNT, commentCount);
		bundle.putSerializable(BUNDLE_KEY_COMMENTS, (Serializable) commentList);
		// The PAGRAM_LIMIT cast runs outside the try. When getArticleContentAndComment reaches
		// this method, the caller's taskParam must also contain an Integer limit.
		bundle.putInt(BUNDLE_KEY_LIMIT, (Integer)taskParam.get(PAGRAM_LIMIT));
		bundle.putInt(BUNDLE_KEY_STATE, getCommentState);
		bundle.putString(BUNDLE_KEY_MSG, getCommentMsg);
		return bundle;
	}

	/**
	 * 删除文章评论
	 */
	private Bundle delectArticleComment(String result) {
		int delState = 0;
		String delMsg = "删除评论失败";
		// Only a null reply skips parsing here, whereas the other parsers skip empty strings as
		// well. Failure in every path is state 0.
		if (result != null) {
			JsonParser jsonParser = new JsonParser();
			JsonElement element;
			JsonObject jsonObject;
			try {
				element = jsonParser.parse(result);
				jsonObject = element.getAsJsonObject();
				delState = jsonObject.get("state").getAsInt();
				delMsg = jsonObject.get("msg").getAsString();
			} catch (Exception e) {
				delState = 0;
				delMsg = "删除评论失败";
				Log.e(TAG, "delArticleComment error:" + e.getMessage());
				Log.e(TAG, "param :" + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, delState);
		bundle.putString(BUNDLE_KEY_MSG, delMsg);
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null)
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}

	/**
	 * Only the entity names are replaced, without trailing semicolons. For example, "&ltb&gtx"
	 * becomes "<b>x". A null or empty input returns "" so that Html.fromHtml always receives a
	 * string.
	 */
	private String paserHtml2Escap(String str) {
		if (TextUtils.isEmpty(str))
			return "";
		return str.replace("&lt", "<").replace("&gt", ">");
	}
	
	/**
	 * Treats a value as empty when it is absent, JSON null, a zero-length array, or text that is
	 * empty. Any other value is checked through getAsString, so it should be a JSON primitive; a
	 * JSON object would throw there.
	 */
	private boolean isJsonEmpty(JsonElement element) {
		return (element == null || element.isJsonNull())
				|| (element.isJsonArray() ? element.getAsJsonArray().size() == 0 : TextUtils.isEmpty(element.getAsString()));
	}
}
