/*
 * Runs account and social-relation requests against the app's HTTP server, one request type per
 * instance, chosen by taskID. httpExcute reads inputs from taskParam under the PAGRAM_ keys. It
 * builds the form fields or query for that task, sends them through the HttpService singleton and
 * returns the raw response body. result2Bundle takes such a body for the same taskID, parses it as
 * JSON with Gson and packs the outcome into a Bundle under the BUNDLE_KEY_ keys, usually a state
 * code and a message plus task-specific data. Both methods share only taskID and taskParam, which
 * are inherited from Task.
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
import com.zalvilor.bean.SnsBean;
import com.zalvilor.bean.User;
import com.zalvilor.services.HttpService;
import com.zalvilor.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor fixes taskID, so one instance serves exactly one kind of request. Both switch
 * statements must therefore gain a matching case whenever a task is added.
 */
public class UserAction extends Task {

	/**
	 * These are keys into taskParam. Gender, prov, city, area and desc reach the server unchanged
	 * as POST field names. The rest are renamed in httpExcute; for example, PAGRAM_UID becomes uid
	 * and PAGRAM_FOLLOWUID becomes fuid.
	 */
	public static String PAGRAM_PHONE = "PHONE";
	public static String PAGRAM_NICKNAME = "NICKNAME";
	public static String PAGRAM_GENDER = "gender";
	public static String PAGRAM_PROV = "prov";
	public static String PAGRAM_CITY = "city";
	public static String PAGRAM_AREA = "area";
	public static String PAGRAM_DESC = "desc";
	public static String PAGRAM_UNFOLLOWUID = "unfollowUID";
	public static String PAGRAM_ITEMPOSITION = "itemPosition";
	public static String PAGRAM_FOLLOWUID = "followUID";
	public static String PAGRAM_UID = "UID";
	public static String PAGRAM_RELATIONSHIPTYPE = "RELATIONSHIPTYPE";
	public static String PAGRAM_START = "START";
	public static String PAGRAM_PLATFORM = "PLATFORM";
	public static String PAGRAM_OPENID = "OPENID";
	public static String PAGRAM_USERNAME = "USERNAME";
	public static String PAGRAM_ACCESSTOKEN = "ACCESSTOKEN";
	public static String PAGRAM_EXPIRESIN = "EXPIRES";
	public static String PAGRAM_PASSWD = "PASSWD";
	public static String PAGRAM_CONFIRMCODE = "CONFIRMCODE";
	public static String PAGRAM_OLDPASSWD = "OLDPASSWD";
	public static String PAGRAM_NEWPASSWD = "NEWPASSWD";
	public static String PAGRAM_WXTOKEN = "WXTOKEN";
	public static String PAGRAM_CONFIRMCODETYPE = "CONFIRMCODETYPE";
	
	/**
	 * These are keys of the Bundle that result2Bundle returns. BUNDLE_KEY_UID shares its string
	 * with PAGRAM_UID, and BUNDLE_KEY_NICKNAME with PAGRAM_NICKNAME, but they index different
	 * containers and so never clash.
	 */
	public static String BUNDLE_KEY_USER = "USER";
	public static String BUNDLE_KEY_MSG = "MSG";
	public static String BUNDLE_KEY_STATE = "STATE";
	public static String BUNDLE_KEY_UNFOLLOWRESULT = "UNFOLLOWRESULT";
	public static String BUNDLE_KEY_FOLLOWRESULT = "FOLLOWRESULT";
	public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static String BUNDLE_KEY_RELATIONSHIPLIST = "RELATIONSHIPLIST";
	public static String BUNDLE_KEY_INCOMESTART = "INCOMESTART";
	public static String BUNDLE_KEY_FOLLOWSTATUS = "FOLLOWSTATUS";
	public static String BUNDLE_KEY_FOCUSUSERS = "FOCUSUSER";
	public static String BUNDLE_KEY_TOKEN = "TOKEN";
	public static String BUNDLE_KEY_UID = "UID";
	public static String BUNDLE_KEY_NICKNAME = "NICKNAME";
	public static String BUNDLE_KEY_DATA = "DATA";
	public static String BUNDLE_KEY_HASPASSWD = "HASPASSWD";
	public static String BUNDLE_KEY_PLATFORM = "BUNDLE_KEY_PLATFORM";
	public static String BUNDLE_KEY_ACTIONPAGRAM = "BUNDLE_KEY_ACTIONPAGRAM";
	public static String BUNDLE_KEY_PHONE="BUNDLE_KEY_PHONE";
	
	/**
	 * These values are for PAGRAM_CONFIRMCODETYPE. TASK_GETCONFIRM_CODE sends whatever is stored
	 * there, converted to text, as the type field.
	 */
	public static int CONFIRMCODE_TYPE_PASSWD = 1;
	public static int CONFIRMCODE_TYPE_FINDPW = 2;
	public static int CONFIRMCODE_TYPE_BIND = 3;

	/**
	 * Used as the log tag by every Log call in result2Bundle.
	 */
	private String TAG = "UserAction";

	/**
	 * taskID selects the branch in httpExcute and result2Bundle. handler is passed to Task
	 * untouched.
	 */
	public UserAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * Makes a synchronous GET to the Weibo users/show endpoint and returns the name field. A null
	 * or empty body skips parsing. A body that is not a JSON object, or one with no name, throws
	 * inside the try, and the empty default is returned. It is called only from TASK_BINDSNS for
	 * platform 0.
	 */
	private String getNickBySina(String openId, String access_token) {
		String nick = "";
		String url = "https://api.weibo.com/2/users/show.json?uid=" + openId
				+ "&access_token=" + access_token;
		String jsonData = HttpService.getInstance().doGet(url);
		if (!TextUtils.isEmpty(jsonData)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject data = jsonParser.parse(jsonData).getAsJsonObject();
				nick = data.get("name").getAsString();
			} catch (Exception e) {

			}

		}

		return nick;
	}

	/**
	 * Same pattern as getNickBySina but for the QQ simple user info endpoint, returning its
	 * nickname field. Any failure yields an empty string. It is called only from TASK_BINDSNS for
	 * platform 1.
	 */
	private String getNickByQQ(String openId, String access_token) {
		String nick = "";
		String url = "https://graph.qq.com/user/get_simple_userinfo?access_token="
				+ access_token
				+ "&oauth_consumer_key=YOUR_QQ_APP_ID&openid="
				+ openId + "&format=json";
		String jsonData = HttpService.getInstance().doGet(url);
		if (!TextUtils.isEmpty(jsonData)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject data = jsonParser.parse(jsonData).getAsJsonObject();
				nick = data.get("nickname").getAsString();
			} catch (Exception e) {

			}

		}

		return nick;
	}

	@Override
	public String httpExcute() {
		String httpResult = null;
		String postUrl;
		// One map serves every case. Cases that use doGet never fill it.
		Map<String,String> postParam = new HashMap<String,String>();
		switch (taskID) {
		case TASK_GETUSERINFO:
			postParam.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));
			postUrl = "http://www.app.example/mobile/user/getInfo";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;

		case TASK_GETUSERPIC:

			postParam.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));				
			postUrl = "http://www.app.example/mobile/user/getHeadImg";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_UPDATEUSERINFO:
			postParam.put(PAGRAM_GENDER,String.valueOf(taskParam.get(PAGRAM_GENDER)));				
			postParam.put(PAGRAM_PROV,String.valueOf(taskParam.get(PAGRAM_PROV)));				
			// City and area fall back to a single space, so both fields are always posted. Gender,
			// prov and desc have no fallback and become the text null when absent.
			String city = " ";
			if (taskParam.get(PAGRAM_CITY) != null) {
				city = String.valueOf(taskParam.get(PAGRAM_CITY));
			}
			String area = " ";
			if (taskParam.get(PAGRAM_AREA) != null) {
				area = String.valueOf(taskParam.get(PAGRAM_AREA));
			}

			postParam.put(PAGRAM_CITY,city);
			postParam.put(PAGRAM_AREA,area);
			postParam.put(PAGRAM_DESC,String.valueOf(taskParam.get(PAGRAM_DESC)));

			postUrl = "http://www.app.example/mobile/user/updateInfo";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_UNFOLLOWUSER:
			// Follow and unfollow both send the target user as fuid and the acting user as uid.
			postParam.put("fuid",String.valueOf(taskParam.get(PAGRAM_UNFOLLOWUID)));				
			postParam.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));

			postUrl = "http://www.app.example/mobile/user/unfollows";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_FOLLOWUSER:
			postParam.put("fuid",String.valueOf(taskParam.get(PAGRAM_FOLLOWUID)));				
			postParam.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));

			postUrl = "http://www.app.example/mobile/user/follow";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_GETRELATIONSHIP:
			// The unboxing cast throws a NullPointerException when the type is absent, and a
			// ClassCastException when it is not an Integer.
			int relationshipType = (Integer) taskParam
			.get(PAGRAM_RELATIONSHIPTYPE);// type:1-关注，2-粉丝

			postParam.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			postParam.put("type", String.valueOf(relationshipType));
			postUrl = "http://www.app.example/mobile/user/followers";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_REGISTERUSER:
			
			int platForm = (Integer) taskParam.get(PAGRAM_PLATFORM);
			postParam.put("platform",String.valueOf(platForm));			
			// platform 4 is a phone account, everything else is a third-party login
			if (platForm != 4) {
				// Third-party registration forwards the provider's openid, access_token and
				// expires_in to sns/create. The nickname comes from taskParam here, whereas
				// TASK_BINDSNS fetches it from the provider.
				postParam.put("openid",String.valueOf(taskParam.get(PAGRAM_OPENID)));	
				postParam.put("nickname",String.valueOf(taskParam.get(PAGRAM_NICKNAME)));									
				postParam.put("access_token",String.valueOf(taskParam.get(PAGRAM_ACCESSTOKEN)));					
				postParam.put("expires_in",String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));				
				postUrl = "http://www.app.example/mobile/sns/create";
			} else {
				
				postParam.put("account",String.valueOf(taskParam.get(PAGRAM_PHONE)));									
				postParam.put("nick",String.valueOf(taskParam.get(PAGRAM_NICKNAME)));									
				postParam.put("password",String.valueOf(taskParam.get(PAGRAM_PASSWD)));				
				postUrl = "http://www.app.example/mobile/members/register";
			}
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			
			break;
		case TASK_LOGOUT:
			// Logout, the bound-list query and the password check are parameterless GETs;
			// postParam stays empty for them.
			postUrl = "http://www.app.example/mobile/user/members/logOut";
			httpResult = HttpService.getInstance().doGet(postUrl);
			break;
		case TASK_GETCONFIRM_CODE:
			postParam.put("mobile",String.valueOf(taskParam.get(PAGRAM_PHONE)));								
			postParam.put("type",String.valueOf(taskParam.get(PAGRAM_CONFIRMCODETYPE)));	
			postUrl = "http://www.app.example/mobile/sms/send";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_RESETPASSED:
			postParam.put("phoneNum",String.valueOf(taskParam.get(PAGRAM_PHONE)));									
			postParam.put("password",String.valueOf(taskParam.get(PAGRAM_PASSWD)));									
			postParam.put("comfireNum",String.valueOf(taskParam.get(PAGRAM_CONFIRMCODE)));				
			postUrl = "http://www.app.example/mobile/sms/findpwd";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_CHANAGEPASSWD:
			postParam.put("newpwd",String.valueOf(taskParam.get(PAGRAM_NEWPASSWD)));								
			// oldpwd is dropped entirely when absent instead of being posted as the text null;
			// newpwd is always sent.
			if (taskParam.get(PAGRAM_OLDPASSWD) != null) {
				postParam.put("oldpwd",String.valueOf(taskParam.get(PAGRAM_OLDPASSWD)));								
			}
			postUrl = "http://www.app.example/mobile/sms/uppwd";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case TASK_GETSNSLIST:
			httpResult = HttpService.getInstance().doGet(
					"http://www.app.example/mobile/sms/bouldList");
			break;
		case TASK_BINDSNS:
			// type and password are posted for every platform. The inner switch only adds extras,
			// so a platform other than 0, 1, 3 or 4 sends just those two fields.
			int bindPlatform = (Integer) taskParam.get(PAGRAM_PLATFORM);
			postParam.put("type",String.valueOf(taskParam.get(PAGRAM_PLATFORM)));										
			postParam.put("password",String.valueOf(taskParam.get(PAGRAM_PASSWD)));						
			String account = "";
			String accessToken = "";
			switch (bindPlatform) {
			case 0: // Sina Weibo
			case 1: // QQ
				account = String.valueOf(taskParam.get(PAGRAM_OPENID));
				accessToken = String.valueOf(taskParam
						.get(PAGRAM_ACCESSTOKEN));
				postParam.put("account",account);	
				postParam.put("access_token",accessToken);
				postParam.put("expires_in",String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
				// The nick lookup is an extra blocking request made before the bind POST. If it
				// fails, an empty nick is posted and the bind still goes ahead.
				if (bindPlatform == 0) {
					postParam.put("nick",getNickBySina(account, accessToken));
				} else if (bindPlatform == 1) {
					postParam.put("nick",getNickByQQ(account, accessToken));
				}
				break;
			case 4: // phone
				account = String.valueOf(taskParam.get(PAGRAM_PHONE));
				postParam.put("account",account);	
				// The phone binding sends the SMS confirmation code as checkCode alongside the
				// number as account.
				postParam.put("checkCode",String.valueOf(taskParam.get(PAGRAM_CONFIRMCODE)));
				break;
			case 3: // WeChat
				// WeChat sends the token itself as account, with no access token, expiry or nick,
				// and a constant wxVersion of 1.
				postParam.put("account", String.valueOf(taskParam
						.get(PAGRAM_WXTOKEN)));	
				postParam.put("wxVersion", "1");
				break;
			}

			postUrl = "http://www.app.example/mobile/sms/bould";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case Task_UNBINDSNS:
			postParam.put("type",String.valueOf(taskParam.get(PAGRAM_PLATFORM)));										
			postUrl = "http://www.app.example/mobile/sms/unBould";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		case Task_HASPASSWD:
			postUrl = "http://www.app.example/mobile/sms/hasPwd";
			httpResult = HttpService.getInstance().doGet(postUrl);
			break;
		case TASK_GETUIDBYNICK:
			postParam.put("nick",String.valueOf(taskParam.get(PAGRAM_NICKNAME)));
			postUrl = "http://www.app.example/mobile/user/getUserIdByNick";
			httpResult = HttpService.getInstance().doPost(postUrl, postParam);
			break;
		}

		return httpResult;
	}
	
	/**
	 * Parses a TASK_GETUIDBYNICK body. The defaults are state 0, a failure message and uid -1, and
	 * an empty result keeps all three. The uid is read only on state 2. A parse error or a missing
	 * state, msg or uid sets state 1 and leaves uid at -1. For example, {state:2,msg:ok,uid:42}
	 * gives state 2 and uid 42, while {state:5,msg:x} gives state 5 and uid -1.
	 */
	private Bundle getUidByNick(String result)
	{
		int getUserUidState = 0;
		String getUserUidMsg = "获取用户信息失败";
		long uid = -1;
		if (!TextUtils.isEmpty(result)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject jsonObject = jsonParser.parse(result)
						.getAsJsonObject();
				getUserUidState = jsonObject.get("state").getAsInt();
				getUserUidMsg = jsonObject.get("msg").getAsString();
				if(getUserUidState == 2)
				{
					uid = jsonObject.get("uid").getAsLong();
				}

			} catch (Exception e) {
				getUserUidState = 1;
				getUserUidMsg = "获取用户信息失败";
			}

		}
		Bundle bundle= new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, getUserUidState);
		bundle.putString(BUNDLE_KEY_MSG, getUserUidMsg);
		bundle.putLong(BUNDLE_KEY_UID, uid);
		return bundle;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = new Bundle();
		switch (taskID) {
		case TASK_GETUIDBYNICK:
			bundle = getUidByNick(result);
			break;
		case TASK_GETUSERINFO:
			// State 0 with the connection message means no body arrived, and state 1 means the
			// body could not be read. Any other value is the server's own state.
			int getUserInfoState = 0;
			String getUserInfomsg = "无法连接服务器";
			if (result != null) {
				JsonParser jsonParser = new JsonParser();
				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					getUserInfoState = jsonObject.get("state").getAsInt();
					getUserInfomsg = jsonObject.get("msg").getAsString();
					// A User is stored only on state 2. uid, nick, userName and gender must hold
					// values of the right type, or the response becomes state 1 and no user is
					// stored. prov, area, city, desc and picUrl must be present but may be JSON
					// null, in which case they stay unset.
					if (getUserInfoState == 2) {
						User user = new User();
						user.setUid(jsonObject.get("uid").getAsLong());
						user.setNick(jsonObject.get("nick").getAsString());
						user.setUserName(jsonObject.get("userName").getAsString());

						if (!jsonObject.get("prov").isJsonNull()) {
							user.setProv(jsonObject.get("prov").getAsString());
						}
						if (!jsonObject.get("area").isJsonNull()) {
							user.setArea(jsonObject.get("area").getAsString());
						}
						if (!jsonObject.get("city").isJsonNull()) {
							user.setCity(jsonObject.get("city").getAsString());
						}
						if (!jsonObject.get("desc").isJsonNull()) {
							user.setDesc(jsonObject.get("desc").getAsString());
						}
						if (!jsonObject.get("picUrl").isJsonNull()) {
							user.setUserPicSrc(jsonObject.get("picUrl")
									.getAsString());
						}
						user.setGender(jsonObject.get("gender").getAsBoolean());
						bundle.putSerializable(UserAction.BUNDLE_KEY_USER,
								user);
					}

				} catch (Exception e) {
					getUserInfoState = 1;
					getUserInfomsg = "获取信息失败";
				}

			}
			bundle.putInt(BUNDLE_KEY_STATE, getUserInfoState);
			bundle.putString(BUNDLE_KEY_MSG, getUserInfomsg);
			break;
		case TASK_UPDATEUSERINFO:
			// A parse error sets state 1 but keeps the failure default message, because msg is
			// read only after state.
			int updateUserInfoState = 0;
			String updateUserInfoMsg = "更新用户信息失败";
			if (result != null) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					updateUserInfoState = jsonObject.get("state").getAsInt();
					updateUserInfoMsg = jsonObject.get("msg").getAsString();
				} catch (Exception e) {
					updateUserInfoState = 1;
				}
			}

			bundle.putInt(BUNDLE_KEY_STATE, updateUserInfoState);
			bundle.putString(BUNDLE_KEY_MSG, updateUserInfoMsg);
			break;
		case TASK_UNFOLLOWUSER:
			// State is 1 for a null or unreadable body. The target uid and list position are
			// copied back from taskParam and must be a Long and an Integer.
			int unfollowState = 1;
			if (result != null) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject resultObject = jsonParser.parse(result)
							.getAsJsonObject();
					unfollowState = resultObject.get("state").getAsInt();
				} catch (Exception e) {
				}
			}
			bundle.putInt(BUNDLE_KEY_UNFOLLOWRESULT, unfollowState);
			bundle.putLong(BUNDLE_KEY_UID,
					(Long) taskParam.get(PAGRAM_UNFOLLOWUID));// 具体取消关注哪个人。
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
					(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
			break;
		case TASK_FOLLOWUSER:
			// followState is -1 for a null body, 1 for an unreadable one, and otherwise the
			// server's value. followStatus is 1 unless state is 2. For example, {state:2,status:0}
			// gives FOLLOWRESULT 2 and FOLLOWSTATUS 0, while a state-2 body without status gives
			// FOLLOWRESULT 1 and FOLLOWSTATUS 1.
			int followState = -1;
			int followStatus = 1;
			if (result != null) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject resultObject = jsonParser.parse(result)
							.getAsJsonObject();
					followState = resultObject.get("state").getAsInt();
					if (followState == 2) {
						followStatus = resultObject.get("status").getAsInt();
					}
				} catch (Exception e) {
					followState = 1;
				}
			}
			bundle.putInt(BUNDLE_KEY_FOLLOWRESULT, followState);
			bundle.putLong(BUNDLE_KEY_UID,
					(Long) taskParam.get(PAGRAM_FOLLOWUID));// 具体关注哪个人。
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
					(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
			bundle.putInt(BUNDLE_KEY_FOLLOWSTATUS, followStatus);
			break;
		case TASK_GETRELATIONSHIP:
			// The list is always put in the Bundle, empty when nothing parsed. A type other than 1
			// or 2 leaves jsonArray null, so state 2 is returned with an empty list. Each item
			// needs uid, faceUrl, desc, nick and status present. The first bad item sets state 1,
			// but the users added before it stay in the list.
			List<User> relationshipList = new ArrayList<User>();
			int relationshipState = 0;
			String relationshipMsg = "获取数据失败";
			int relationshipType = (Integer) taskParam
					.get(PAGRAM_RELATIONSHIPTYPE);// type:1-关注，2-粉丝
			if (result != null) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					relationshipState = jsonObject.get("state").getAsInt();
					relationshipMsg = jsonObject.get("msg").getAsString();
					if (relationshipState == 2) {
						JsonObject dataObject = jsonObject.get("data")
								.getAsJsonObject();
						JsonArray jsonArray = null;// 你关注的或者粉丝.
						if (relationshipType == 1) {
							jsonArray = dataObject.get("focus").getAsJsonArray();
						} else if (relationshipType == 2) {
							jsonArray = dataObject.get("fans").getAsJsonArray();
						}

						if (jsonArray != null && !jsonArray.isJsonNull()) {
							JsonObject itemObject;// 每个关注或者粉丝的用户信息.
							for (int i = 0; i < jsonArray.size(); ++i) {
								itemObject = jsonArray.get(i).getAsJsonObject();
								User user = new User();
								user.setUid(itemObject.get("uid").getAsLong());
								if (!itemObject.get("faceUrl").isJsonNull()) {
									user.setUserPicSrc(itemObject.get("faceUrl")
											.getAsString());
								}
								if (!itemObject.get("desc").isJsonNull()) {
									user.setDesc(itemObject.get("desc")
											.getAsString());
								}
								user.setNick(itemObject.get("nick").getAsString());
								user.setStatus(itemObject.get("status").getAsInt());
								relationshipList.add(user);
							}

						}

					}
				} catch (Exception e) {
					relationshipState = 1;
					relationshipMsg = "获取数据失败";
				}

			}

			bundle.putInt(BUNDLE_KEY_STATE, relationshipState);
			bundle.putString(BUNDLE_KEY_MSG, relationshipMsg);
			bundle.putSerializable(UserAction.BUNDLE_KEY_RELATIONSHIPLIST,
					(Serializable) relationshipList);
			break;
		case TASK_REGISTERUSER:
			int registerState = 0;
			String registerMsg = "注册失败";
			if (result != null) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					registerState = jsonObject.get("state").getAsInt();
					registerMsg = jsonObject.get("msg").getAsString();
					// Registration treats state 3, not 2, as success, and only then adds uid,
					// nickname and token. If nick or token is missing the state drops to 1, but
					// the uid already put stays in the Bundle.
					if (registerState == 3) {
						bundle.putLong(BUNDLE_KEY_UID, jsonObject.get("uid")
								.getAsLong());
						if (taskParam.get(PAGRAM_PHONE) != null) {
							bundle.putString(BUNDLE_KEY_NICKNAME,
									String.valueOf(taskParam.get(PAGRAM_PHONE)));
						}
						bundle.putString(BUNDLE_KEY_NICKNAME, jsonObject.get("nick").getAsString());
						bundle.putString(BUNDLE_KEY_TOKEN, jsonObject.get(
								"token").getAsString());
					}

				} catch (Exception e) {
					registerState = 1;
					registerMsg = "注册失败";
				}

			}
			// The platform is copied back from taskParam outside the try, so a missing value
			// throws here even when the body parsed fine.
			bundle.putInt(BUNDLE_KEY_PLATFORM,
					(Integer) taskParam.get(PAGRAM_PLATFORM));
			bundle.putInt(BUNDLE_KEY_STATE, registerState);
			bundle.putString(BUNDLE_KEY_MSG, registerMsg);
			break;
		case TASK_GETUSERPIC:
			
			// Only state 1 yields a head image URL under BUNDLE_KEY_DATA. Any other state, or any
			// exception while parsing, leaves it null, and the exception is logged.
			String userPic = null;
			if (TextUtils.isEmpty(userPic)) {
				JsonParser jsonParser = new JsonParser();
				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					int state = jsonObject.get("state").getAsInt();
					if (state == 1) {
						userPic = jsonObject.get("headImg").getAsString();
					}
				} catch (Exception e) {
					Log.e(TAG, "GETUSERPIC error:" + e.getMessage());
				}

			}
			bundle.putString(UserAction.BUNDLE_KEY_DATA, userPic);
			break;
		case TASK_GETCONFIRM_CODE:
			// Unlike most cases, a parse error here resets state to 0, the same value used for an
			// empty body. On state 2 the code from the pwd field goes under BUNDLE_KEY_DATA and
			// msg stays null. Any other state gives a server msg and null data.
			int confirmCodeState = 0;
			String confirmCodeMsg = null;
			String confirmCode = null;
			if (!TextUtils.isEmpty(result)) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					confirmCodeState = jsonObject.get("state").getAsInt();
					if (confirmCodeState == 2) {
						confirmCode = jsonObject.get("pwd").getAsString();
						Log.d(TAG, "getConfirmCode: received");
					} else {
						confirmCodeMsg = jsonObject.get("msg").getAsString();
					}

				} catch (Exception e) {
					Log.e(TAG, "get confirm code error:" + e.getMessage());
					confirmCodeState = 0;
					confirmCodeMsg = "获取验证码失败";
				}

			}
			bundle.putInt(BUNDLE_KEY_STATE, confirmCodeState);
			bundle.putString(BUNDLE_KEY_MSG, confirmCodeMsg);
			bundle.putString(BUNDLE_KEY_DATA, confirmCode);
			// String.valueOf turns a missing phone into the text null rather than a null entry.
			bundle.putString(BUNDLE_KEY_PHONE,
					String.valueOf(taskParam.get(PAGRAM_PHONE)));
			break;
		case TASK_RESETPASSED:
			// Success is state 3, and the server message is then replaced by a fixed success text.
			// A parse error gives state 1 with the failure default, since msg is read after state.
			int resetState = 1;
			String resetMsg = "重置密码失败";
			if (!TextUtils.isEmpty(result)) {
				try {
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					resetState = jsonObject.get("state").getAsInt();
					resetMsg = jsonObject.get("msg").getAsString();
					if (resetState == 3) {
						resetMsg = "重置密码成功";
					}

				} catch (Exception e) {
					resetState = 1;
				}

			}
			bundle.putInt(BUNDLE_KEY_STATE, resetState);
			bundle.putString(BUNDLE_KEY_MSG, resetMsg);
			break;
		case TASK_CHANAGEPASSWD:
			// Only state 3 yields a token and the fixed success text. Every other outcome puts a
			// null token, so receivers must handle BUNDLE_KEY_TOKEN being null.
			int chanageState = 1;
			String chanageMsg = "修改密码失败";
			String token = null;
			if (!TextUtils.isEmpty(result)) {
				JsonParser jsonParse = new JsonParser();
				try {
					
					JsonObject jsonObject = jsonParse.parse(result)
							.getAsJsonObject();
					chanageState = jsonObject.get("state").getAsInt();
					chanageMsg = jsonObject.get("msg").getAsString();
					if (chanageState == 3) {
						token = jsonObject.get("token").getAsString();
						chanageMsg = "修改密码成功";
					}
				} catch (Exception e) {
					Log.e(TAG, "chanagePasswd error:" + e.getMessage());
					chanageState = 1;
					chanageMsg = "修改密码失败";
				}
			}

			bundle.putInt(BUNDLE_KEY_STATE, chanageState);
			bundle.putString(BUNDLE_KEY_MSG, chanageMsg);
			bundle.putString(BUNDLE_KEY_TOKEN, token);
			break;
		case TASK_GETSNSLIST:
			// The three arrays are parallel: index i pairs a JSON field, a display name and a
			// platform id. They must stay the same length and order, as the loop is bounded by
			// snsName.length. For example, i = 1 reads field wx and gives platform 3.
			String[] snsKey = new String[] { "phone", "wx", "sina", "qq",
					"email" };
			String[] snsName = new String[] { "手机号", "微信账号", "新浪微博", "QQ", "邮箱" };
			// platform ids matching snsKey: phone, WeChat, Sina Weibo, QQ, email
			int[] platform = new int[] { 4, 3, 0, 1, 5 };
			List<SnsBean> snsAccountList = new ArrayList<SnsBean>();
			// On state 2 the list holds all five entries, each with an account only when its field
			// is a non-empty string. If noPwd is then missing, state becomes 1 and hasPwd stays
			// false, yet the five entries remain.
			int getSnsListState = 1;
			String getSnsListMsg = "获取绑定列表失败";
			boolean hasPwd = false;
			if (!TextUtils.isEmpty(result)) {
				JsonParser jsonParser = new JsonParser();
				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					getSnsListState = jsonObject.get("state").getAsInt();

					if (getSnsListState == 2) {
						SnsBean snsBean;
						for (int i = 0; i < snsName.length; ++i) {
							snsBean = new SnsBean();
							snsBean.setSnsName(snsName[i]);
							snsBean.setPlatForm(platform[i]);
							JsonElement jsonElement = jsonObject.get(snsKey[i]);
							if (jsonElement != null
									&& !jsonElement.isJsonNull()) {
								String account = jsonElement.getAsString();
								if (!TextUtils.isEmpty(account)) {
									snsBean.setSnsAccount(account);

								}
							}
							snsAccountList.add(snsBean);
						}

						if (!jsonObject.get("noPwd").getAsBoolean()) {
							hasPwd = true;
						} else {
							hasPwd = false;
						}

					}

				} catch (Exception e) {
					Log.e(TAG, "getSnsAccountList error:" + e.getMessage());
					getSnsListState = 1;
					getSnsListMsg = "获取绑定列表失败";
				}

			}

			bundle.putInt(UserAction.BUNDLE_KEY_STATE, getSnsListState);
			bundle.putString(UserAction.BUNDLE_KEY_MSG, getSnsListMsg);
			bundle.putSerializable(UserAction.BUNDLE_KEY_DATA,
					(Serializable) snsAccountList);
			bundle.putBoolean(UserAction.BUNDLE_KEY_HASPASSWD, hasPwd);

			break;
		case TASK_BINDSNS:
			// Success is state 2, which also yields the server's nick under BUNDLE_KEY_DATA. The
			// platform and the whole taskParam map are copied into the result, and both casts sit
			// outside the try.
			int bindState = 1;
			String bindMsg = "绑定失败";
			String nick = null;
			if (!TextUtils.isEmpty(result)) {
				JsonParser jsonParser = new JsonParser();
				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					bindState = jsonObject.get("state").getAsInt();
					bindMsg = jsonObject.get("msg").getAsString();
					if (bindState == 2) {
						nick = jsonObject.get("nick").getAsString();
					}
				} catch (Exception e) {
					Log.e(TAG, "bindSnsAccount error:" + e.getMessage());
					bindState = 1;
					bindMsg = "绑定失败";
				}
			}

			bundle.putInt(BUNDLE_KEY_STATE, bindState);
			bundle.putString(BUNDLE_KEY_MSG, bindMsg);
			bundle.putString(UserAction.BUNDLE_KEY_DATA, nick);
			bundle.putInt(UserAction.BUNDLE_KEY_PLATFORM,
					(Integer) taskParam.get(PAGRAM_PLATFORM));
			bundle.putSerializable(BUNDLE_KEY_ACTIONPAGRAM,(Serializable) taskParam);
			break;
		case Task_UNBINDSNS:
			// On state 2 the server message is replaced by a fixed success text. The platform is
			// copied back from taskParam after parsing.
			int unbindState = 1;
			String unbindMsg = "取消绑定失败";
			if (!TextUtils.isEmpty(result)) {
				JsonParser jsonParser = new JsonParser();

				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					unbindState = jsonObject.get("state").getAsInt();
					unbindMsg = jsonObject.get("msg").getAsString();
					if (unbindState == 2) {
						unbindMsg = "取消绑定成功";
					}
				} catch (Exception e) {
					Log.e(TAG, "unbindSnsAccount error:" + e.getMessage());
					Log.e(TAG, "param:" + taskParam.toString());
					unbindState = 1;
					unbindMsg = "取消绑定失败";
				}

			}
			bundle.putInt(UserAction.BUNDLE_KEY_PLATFORM,
					(Integer) taskParam.get(PAGRAM_PLATFORM));
			bundle.putInt(BUNDLE_KEY_STATE, unbindState);
			bundle.putString(BUNDLE_KEY_MSG, unbindMsg);
			break;
		case Task_HASPASSWD:
			// hasPasswd starts true, so an empty body, a non-2 state or a parse error all report a
			// password present. The state is 0, the server's value, or 1 respectively. On state 2
			// it is the inverse of noPwd; for example, {state:2,noPwd:true} gives HASPASSWD false.
			int hasPasswdState = 0;
			String hasPasswdMsg = "获取账户状态失败";
			boolean hasPasswd = true;
			if (!TextUtils.isEmpty(result)) {
				JsonParser jsonParser = new JsonParser();
				try {
					JsonObject jsonObject = jsonParser.parse(result)
							.getAsJsonObject();
					hasPasswdState = jsonObject.get("state").getAsInt();
					if (hasPasswdState == 2) {
						if (!jsonObject.get("noPwd").getAsBoolean()) {
							hasPasswd = true;
						} else {
							hasPasswd = false;
						}
						hasPasswdMsg = "获取账户状态成功";
					}else
					{
						hasPasswdMsg = jsonObject.get("msg").getAsString();
					}
				} catch (Exception e) {
					Log.e(TAG, "hasPasswd error:" + e.getMessage());
					hasPasswdState = 1;
					hasPasswdMsg = "获取账户状态失败";
				}
			}
			bundle.putBoolean(UserAction.BUNDLE_KEY_HASPASSWD, hasPasswd);
			bundle.putString(BUNDLE_KEY_MSG, hasPasswdMsg);
			bundle.putInt(BUNDLE_KEY_STATE, hasPasswdState);
			break;
		}
		// Each case fills a fresh Bundle, apart from TASK_GETUIDBYNICK, which replaces it with the
		// one built by getUidByNick.
		return bundle;
	}

}
