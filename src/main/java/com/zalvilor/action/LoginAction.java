/*
 * Logs a user in over HTTP, either through a third-party account or with a username and password,
 * and picks the request from the integer platform value in taskParam. httpExcute builds the POST
 * form and endpoint for that platform and returns the raw response text. result2Bundle parses such
 * a response into a Bundle holding state, message and platform. It adds account fields when the
 * server reports state 3, or the third-party identity when it reports state 2. getNickBySina is
 * reached only from the state 2 branch for platform 0, where it sends a second GET request for a
 * display name. Both public methods unbox PAGRAM_PLATFORM, so it must be stored as an Integer
 * before either runs.
 */
package com.zalvilor.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginAction extends Task {

	private String TAG = "LoginAction";

	
	// params
	public static final String PAGRAM_USERNAME = "USERNAME";
	public static final String PAGRAM_PASSWORD = "PASSWORD";
	public static final String PAGRAM_PLATFORM = "PLATFORM";

	/**
	 * Read only for platform 0, where it is posted as openid and later returned under
	 * BUNDLE_KEY_OPENID.
	 */
	public static final String PAGRAM_UID = "UID";

	/**
	 * Holds the Weibo or QQ access token for platforms 0 and 1, but for platform 3 its value is
	 * posted as the code field.
	 */
	public static final String PAGRAM_TOKEN = "TOKEN";

	public static final String PAGRAM_OPENID = "OPENID";

	/**
	 * Copied into the result only for platforms 0 and 1 when the server answers state 2.
	 */
	public static final String PAGRAM_EXPIRESIN = "EXPIRESIN";
	
	public static final String PAGRAM_PHONE = "PHONE";

	// bundle key
	public static final String BUNDLE_KEY_MSG = "LoginActionMSG";
	/**
	 * UID, OPENID and EXPIRESIN use the same strings as the matching parameter keys, so taskParam
	 * and the result Bundle share those names.
	 */
	public static final String BUNDLE_KEY_STATE = "LoginActionSate";
	public static final String BUNDLE_KEY_TOKEN = "BUNDLE_KEY_TOKEN";
	public static final String BUNDLE_KEY_NICKNAME = "NICKNAME";
	public static final String BUNDLE_KEY_USERPIC = "BUNDLE_KEY_USERPIC";
	public static final String BUNDLE_KEY_USERNAME = "BUNDLE_KEY_USERNAME";
	public static final String BUNDLE_KEY_OPENID = "OPENID";
	public static final String BUNDLE_KEY_EXPIRESIN = "EXPIRESIN";
	public static final String BUNDLE_KEY_ACCESSTOKEN = "ACCESSTOKEN";
	public static final String BUNDLE_KEY_PLATFORM = "PLATFROM";
	public static final String BUNDLE_KEY_UID = "UID";

	public LoginAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * get nickname by sina
	 * @param uid sina's uid
	 * @param access_token		  sina weibo's token
	 */
	private String getNickBySina(String uid,String access_token) {
		// An empty response gives an empty nickname. A response without a name field throws, and
		// the exception reaches result2Bundle's catch, which turns the whole result into state 0.
		String nick = "";

		String jsonData = HttpService.getInstance().doGet(
				"https://api.weibo.com/2/users/show.json?uid=" + uid
						+ "&access_token=" + access_token);

		if (!TextUtils.isEmpty(jsonData)) {
			// 解析json串
			JsonParser jsonParser = new JsonParser();
			nick = jsonParser.parse(jsonData).getAsJsonObject().get("name")
					.getAsString();
		}

		return nick;
	}

	@Override
	public String httpExcute() {
		String httpResult = null;
		// This is an unboxing cast with no catch around it, so a missing PLATFORM entry throws
		// NullPointerException.
		int platform = (Integer) taskParam.get(PAGRAM_PLATFORM);
		
		// Default endpoint for the third-party platforms 0, 1 and 3; platforms 4 and 5 replace it
		// below.
		String url = "http://www.stock-app.example/mobile/sns/auth";//第三方登陆的地址

		Map<String, String> postParam = new HashMap<String, String>();
		// Platforms 0, 1 and 3 each send one identity field, and 4 and 5 send un, pw and isEncode
		// 0. Any other value, such as 2, leaves the form empty apart from the platform field added
		// below.
		switch (platform) {
		case 0:
			//新浪微博
			postParam.put("openid", String.valueOf(taskParam.get(PAGRAM_UID)));// 新浪的uid为postparam的openid
			break;
		case 1:
			//QQ
			String QQOpenId = String.valueOf(taskParam.get(PAGRAM_OPENID));
			postParam.put("openid", QQOpenId);
			break;
		case 3:
			//微信
			postParam.put("code", String.valueOf(taskParam.get(PAGRAM_TOKEN)));
			postParam.put("wxVersion", "1");
			break;
		case 4:
			postParam.put("un", String.valueOf(taskParam.get(PAGRAM_USERNAME)));
			postParam.put("pw", String.valueOf(taskParam.get(PAGRAM_PASSWORD)));
			postParam.put("isEncode", "0");
			url = "http://www.stock-app.example/mobile/user/members/simpleLogin";
			break;
		case 5:
			postParam.put("un", String.valueOf(taskParam.get(PAGRAM_USERNAME)));
			postParam.put("pw", String.valueOf(taskParam.get(PAGRAM_PASSWORD)));
			postParam.put("isEncode", "0");
			url = "http://www.stock-app.example/mobile/user/members/simpleLogin";
			break;
		default:
			break;
		}

		// Only third-party logins carry the platform field; for 4 and 5 the form holds just the
		// credentials.
		if (platform != 4 && platform != 5) {
			postParam.put("platform", String.valueOf(platform));
			httpResult = HttpService.getInstance().doPost(
					url,
					postParam);
		}else{
			//账号密码登录
			httpResult = HttpService.getInstance().doPost(
					url, postParam);
		}

		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = new Bundle();
		// These defaults survive only an empty response; a parse error or a missing field sets
		// state 0 in the catch instead.
		int state = 1;
		String msg = "登录失败";
		int platform = (Integer) taskParam.get(PAGRAM_PLATFORM);

		if (!TextUtils.isEmpty(result)) {

			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObject = jsonParser.parse(result)
						.getAsJsonObject();
				
				// Both state and msg must be present, because get returns null for a missing field
				// and getAsInt or getAsString then throws.
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();

				if (state == 3) {// 已经绑定过账户
					long uid = jsonObject.get("uid").getAsLong();
					bundle.putLong(BUNDLE_KEY_UID, uid);
					bundle.putString(BUNDLE_KEY_TOKEN, jsonObject.get("token")
							.getAsString());

					bundle.putString(BUNDLE_KEY_NICKNAME, jsonObject
							.get("nick").getAsString());

					bundle.putString(BUNDLE_KEY_USERNAME, String.valueOf(taskParam.get(PAGRAM_USERNAME)));

					// Avatar URL is built from the uid with the server time as a version query:
					// uid 42 and time 1000 give .../face/42.jpg?version=1000.
					bundle.putString(
							BUNDLE_KEY_USERPIC,
							"http://img.stock-app.example/imagecenter/face/" + uid
									+ ".jpg?version="
									+ TimeUtils.getInstance().getServerCurrentTime());
				} else if (state == 2) {// 尚未没定账户
					// Platforms 0 and 1 take their identity from taskParam, while platform 3 reads
					// it from the response; other platforms add nothing here.
					switch (platform) {
					case 0:// 新浪微博
						String acess_token = String.valueOf(taskParam.get(PAGRAM_TOKEN));
						String sinaUid = String.valueOf(taskParam.get(PAGRAM_UID));

						bundle.putString(BUNDLE_KEY_OPENID, sinaUid);
						// This network call runs inside the parse try, so its failure also ends in
						// state 0.
						bundle.putString(BUNDLE_KEY_NICKNAME,
								getNickBySina(sinaUid, acess_token));
						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, acess_token);
						bundle.putString(BUNDLE_KEY_EXPIRESIN,
								String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
						break;
					case 1:
						String QQopenId = String.valueOf(taskParam.get(PAGRAM_OPENID));
						String access_token = String.valueOf(taskParam.get(PAGRAM_TOKEN));
						
						bundle.putString(BUNDLE_KEY_OPENID, QQopenId);
						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, access_token);
						bundle.putString(BUNDLE_KEY_EXPIRESIN,
								String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
						break;
					case 3:// 微信
						bundle.putString(BUNDLE_KEY_OPENID, jsonObject.get(
								"openid").getAsString());

						bundle.putString(BUNDLE_KEY_NICKNAME, jsonObject.get(
								"nickname").getAsString());

						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, jsonObject
								.get("access_token").getAsString());

						bundle.putString(BUNDLE_KEY_EXPIRESIN, jsonObject.get(
								"expires_in").getAsString());
						break;
					}
				}
			} catch (Exception e) {
				state = 0;
				msg = "登陆失败";
			}

		}

		// State, message and platform are written on every path, including an empty response, so a
		// receiver can read them unconditionally.
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_PLATFORM, platform);

		return bundle;
	}

}
