/*
 * Runs a group of network tasks chosen by taskID: a version check, a push topic list fetch, a user
 * search and an app download. httpExcute builds and sends the request for each task and returns
 * the raw response text. result2Bundle turns a given string into a Bundle through the matching
 * parser method; the download case ignores that string and runs downLoadApp, which fetches the
 * file itself and reports only through handler messages. Inputs come from taskParam under the
 * PAGRAM keys, and results go out under the BUNDLE_KEY keys, where a state of 2 marks success.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.bean.User;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.FileUtils;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.PushService;
import com.zalvilor.tools.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemAction extends Task {
	/**
	 * Codes sent under "DOWNLOADSTATE" by downLoadApp: 1 start, 2 downloading, 3 finish, 4 error;
	 * deriving them from START keeps them consecutive.
	 */
	public static final int DOWNLOADSTATE_START = 1;
	public static final int DOWNLOADSTATE_DOWNLOADING = DOWNLOADSTATE_START + 1;
	public static final int DOWNLOADSTATE_FINISH = DOWNLOADSTATE_START + 2;
	public static final int DOWNLOADSTATE_ERROR = DOWNLOADSTATE_START + 3;
	/**
	 * Keys read from taskParam: the search fields, the search FTYPE echoed into results, and the
	 * download URL.
	 */
	public static String PAGRAM_SEARCH_KEY = "PAGRAM_SEARCH_KEY";
	public static String PAGRAM_SEARCH_TYPE = "PAGRAM_SEARCH_TYPE";
	public static String PAGRAM_SEARCH_PAGE_NO = "PAGRAM_SEARCH_PAGE_NO";
	public static String PAGRAM_SEARCH_PAGE_LIMIT = "PAGRAM_SEARCH_PAGE_LIMIT";
	public static String PAGRAM_FTYPE = "PAGRAM_FTYPE";
	public static String PAGRAM_APPURL = "APPURL";
	/**
	 * Keys of the Bundles built by the parser methods.
	 */
	public static String BUNDLE_KEY_STATE = "state";
	public static String BUNDLE_KEY_MSG = "msg";
	public static String BUNDLE_KEY_URL = "url";
	public static String BUNDLE_KEY_VERSION = "versionNumber";
	public static String BUNDLE_KEY_VERSIONINTRODUCTION = "versionIntroduction";
	public static String BUNDLE_KEY_TOPICVERSION = "TOPICVERSION";
	public static String BUNDLE_KEY_FORCEUPDATE = "FORCEUPDATE";
	public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static String BUNDLE_KEY_FTYPE = "BUNDLE_KEY_FTYPE";
	public static String BUNDLE_KEY_HAS_NEXT = "BUNDLE_KEY_HAS_NEXT";

	private String TAG = "SystemAction";

	public SystemAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	@Override
	public String httpExcute() {
		// Stays null for any taskID not listed, including the download task, whose fetch happens
		// in downLoadApp instead.
		String jsonString = null;
		Map<String, String> param = new HashMap<String, String>();
		switch (taskID) {
		case TASK_FORCEUPDATE:
			param.put("version", Constant.appVersion);
			jsonString = HttpService.getInstance().doPost(
					"http://www.site.example/mobile/microblog/checkVersion", param);
			break;
		case TASK_GETPUSHTOPICLIST:
			jsonString = HttpService.getInstance().doGet(
					"http://www.site.example/topic/mobile/myMD5List");
			break;
		case TASK_SEARCHFROMNET:
			// String.valueOf turns a missing parameter into the text "null" instead of throwing.
			param.put("q", String.valueOf(taskParam.get(PAGRAM_SEARCH_KEY)));
			param.put("type", String.valueOf(taskParam.get(PAGRAM_SEARCH_TYPE)));
			param.put("pageNo", String.valueOf(taskParam.get(PAGRAM_SEARCH_PAGE_NO)));
			param.put("pageSize", String.valueOf(taskParam.get(PAGRAM_SEARCH_PAGE_LIMIT)));
			jsonString = HttpService.getInstance().doPost(
					"http://www.site.example/mobile/search", param);
			break;
		default:
			break;
		}
		return jsonString;
	}

	@Override
	public Bundle result2Bundle(String result) {
		// Stays null for any taskID without a parser here.
		Bundle bundle = null;
		switch (taskID) {
		case TASK_FORCEUPDATE:
			bundle = forceUpdate(result);
			break;
		case TASK_DOWNLOADAPP:
			// the download posts its own messages, so no result follows it
			resultType = resultType_noResult;
			bundle = downLoadApp();
			break;
		case TASK_GETPUSHTOPICLIST:
			bundle = parserPushTopicList(result);
			break;
		case TASK_SEARCHFROMNET:
			bundle = paserSearch(result);
			break;
		default:
			break;
		}
		return bundle;
	}

	/**
	 * 是否更新
	 * 
	 * @param result
	 * @return Bundle versionNumber
	 *         ：版本号；versionIntroduction：版本介绍；url:下载地址；FORCEUPDATE
	 *         ：是否强制更新；TOPICVERSION：话题版本；state:接口状态码（1 接口出错或解析json出错，2：请求成功）
	 */
	public Bundle forceUpdate(String result) {
		// These defaults are returned when result is empty or parsing fails: state 1, no forced
		// update, null strings and topic version 0.
		String versionNumber = null;
		String versionIntroduction = null;
		String url = null;
		boolean forceUpdate = false;
		long topicVersion = 0;
		int state = 1;
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject response = parser.parse(result).getAsJsonObject();
				// Gson's get returns null for an absent key, so a missing "state" throws here and
				// the catch leaves state at 1.
				state = response.get("state").getAsInt();
				if (state == 2) {
					// These four fields are required when state is 2; if one is missing the catch
					// resets state to 1, but fields read before it keep their values, e.g.
					// forceUpdate may already be true.
					forceUpdate = response.get("forceUpdate").getAsBoolean();
					versionIntroduction = response.get("desc").getAsString();
					versionNumber = response.get("lastVersion").getAsString();
					url = response.get("url").getAsString();
					// Optional field; when present it is written into the static
					// PushService.TOPIC_TIME_OUT as a side effect, visible to any code reading
					// that field.
					if (response.get("topicTimeOut") != null) {
						PushService.TOPIC_TIME_OUT = response.get(
								"topicTimeOut").getAsLong();
					}
					if (response.get("topicVersion") != null) {
						topicVersion = response.get("topicVersion")
								.getAsLong();
					}
				}
			} catch (Exception e) {
				state = 1;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putBoolean(BUNDLE_KEY_FORCEUPDATE, forceUpdate);
		bundle.putString(BUNDLE_KEY_URL, url);
		bundle.putString(BUNDLE_KEY_VERSION, versionNumber);
		bundle.putString(BUNDLE_KEY_VERSIONINTRODUCTION, versionIntroduction);
		bundle.putLong(BUNDLE_KEY_TOPICVERSION, topicVersion);
		return bundle;
	}

	/**
	 * 解析推送话题列表
	 * 
	 * @param resultString
	 * @return
	 */
	private Bundle parserPushTopicList(String resultString) {
		// With no empty check, an empty or unparsable string fails inside the try, giving state 1
		// and an empty list.
		int state = 1;
		List<String> topicList = new ArrayList<String>();

		JsonParser parser = new JsonParser();
		try {
			JsonObject response = parser.parse(resultString).getAsJsonObject();
			state = response.get("state").getAsInt();
			if (state == 2) {
				JsonArray array = response.get("list").getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					// Each element must be a JSON primitive; one that fails aborts the loop but
					// keeps earlier entries, so a three-item list whose second item fails yields
					// one entry with state 2.
					topicList.add(array.get(i).getAsString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "pasre push topic list error:" + e.getMessage());
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		// The cast holds because ArrayList is Serializable.
		bundle.putSerializable(BUNDLE_KEY_DATA,
				(Serializable) topicList);

		return bundle;
	}

	/**
	 * paser search result
	 * 
	 * @param resultString
	 * @return
	 */
	private Bundle paserSearch(String resultString) {
		// -1 is returned only for an empty response, set apart from the 1 written on a parse
		// failure.
		int state = -1;
		String msg = "获取搜素结果失败";
		List<User> userList = new ArrayList<User>();
		boolean hasNext = false;
		if (!TextUtils.isEmpty(resultString)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject response = parser.parse(resultString)
						.getAsJsonObject();
				state = response.get("state").getAsInt();
				// msg and hasNext are read for every parsed response, whatever its state, so a
				// response lacking either goes to the catch.
				msg = response.get("msg").getAsString();
				hasNext = response.get("hasNext").getAsBoolean();
				if (response.get("data") != null) {
					JsonArray users = response.get("data").getAsJsonArray();
					for (JsonElement userTemp : users) {
						JsonObject userObject = userTemp.getAsJsonObject();
						User user = new User();
						// uid and nick are required for each user; faceUrl and desc are optional
						// and skipped when absent or JSON null.
						user.setUid(userObject.get("uid").getAsLong());
						if (userObject.get("faceUrl") != null
								&& !userObject.get("faceUrl").isJsonNull()) {
							user.setUserPicSrc(userObject.get("faceUrl").getAsString());
						}
						user.setNick(userObject.get("nick").getAsString());
						if (userObject.get("desc") != null
								&& !userObject.get("desc").isJsonNull()) {
							user.setDesc(userObject.get("desc").getAsString());
						}
						userList.add(user);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "paserSearch fall:" + e.getMessage());
				// Users added before the failure remain in userList and are still returned.
				state = 1;
				msg = "获取搜素结果失败";
				hasNext = false;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) userList);
		// taskParam must hold an Integer under PAGRAM_FTYPE; it is echoed unchanged into the
		// result.
		bundle.putInt(BUNDLE_KEY_FTYPE,
				(Integer) taskParam.get(PAGRAM_FTYPE));
		bundle.putBoolean(BUNDLE_KEY_HAS_NEXT, hasNext);

		return bundle;
	}

	/**
	 * 下载apk，通过handler通知下载状态和进度
	 */
	public Bundle downLoadApp() {
		Bundle bundle = new Bundle();
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		String url = null;
		File file = null;
		HttpClient client = null;
		// Without a URL one error message is sent and no file is created.
		if (taskParam.get(PAGRAM_APPURL) == null) {
			bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_ERROR);
			MessageTools.getInstance().sendMessage(handler, bundle, taskID);
			return null;
		}
		try {

			url = String.valueOf(taskParam.get(PAGRAM_APPURL)).trim();
			// The file name is the text after the last slash, e.g. "a/b/app.apk" gives "app.apk".
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			FileUtils fileUtils = FileUtils.getInstance();
			// A file with that name is taken as a finished download: one finish message with
			// progress 100 and its path is sent, and no request is made.
			if (fileUtils.isFileExists(fileName)) {
				bundle.putInt("DOWNLOADPROGRESS", 100);
				bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_FINISH);
				bundle.putString("FILEURL",
						fileUtils.getFilePath(fileName));
				MessageTools.getInstance().sendMessage(handler, bundle, taskID);

				return null;
			}
			file = fileUtils.createNewFile(fileName);
			int progress = 0;
			bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_START);
			bundle.putInt("DOWNLOADPROGRESS", progress);
			// A copy is sent so that later puts on the reused bundle do not reach this message.
			MessageTools.getInstance().sendMessage(handler, new Bundle(bundle), taskID);

			// 用于从互联网获取文件
			client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpEntity entity = client.execute(get).getEntity();
			long length = entity.getContentLength();
			inputStream = entity.getContent();
			if (inputStream != null) {
				fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int ch = 0;
				long count = 0;
				while ((ch = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, ch);
					int currentProgress;
					count += ch;
					// Percentage of bytes received, e.g. 51200 of 204800 gives 25.
					currentProgress = (int) ((double) count / length * 100);
					// 如果进度与之前进度相等，则不更新，如果更新太频繁，否则会造成界面卡顿
					if (currentProgress - progress < 1) {
						continue;
					}
					progress = currentProgress;
					bundle.putInt("DOWNLOADPROGRESS", progress);
					bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_DOWNLOADING);
					MessageTools.getInstance().sendMessage(handler, new Bundle(bundle),
							taskID);
				}
				fileOutputStream.flush();
				// The last finish message sends the bundle itself, since nothing changes it
				// afterwards.
				bundle.putInt("DOWNLOADPROGRESS", 100);
				bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_FINISH);
				bundle.putString("FILEURL", file.getPath());
				MessageTools.getInstance().sendMessage(handler, bundle, taskID);
			}
		} catch (Exception e) {
			// The partial file is deleted so the existence check above does not take it for a
			// finished download on the next attempt.
			if (file != null) {
				file.delete();
			}
			bundle.putInt("DOWNLOADSTATE", DOWNLOADSTATE_ERROR);
			MessageTools.getInstance().sendMessage(handler, bundle, taskID);
			Log.e(TAG, "download error:" + e.getMessage());
			Log.e(TAG, "url:" + url);
		} finally {
			// Each close has its own try so one failing close does not skip the other or the
			// client shutdown.
			try {
				inputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "close inputStream error:" + e.getMessage());
				Log.e(TAG, "url:" + url);
			}
			try {
				fileOutputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "close fileOutputStream error:" + e.getMessage());
				Log.e(TAG, "url:" + url);
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		// Outcomes are only sent through the handler, which is why result2Bundle marks this task
		// as having no result.
		return null;
	}
}
