/*
 * Signs a user in through the Weibo, QQ or WeChat SDK and turns the credentials it gets into a
 * LoginAction task run by the activity. loginBySns picks the SDK by number. Weibo and QQ answer
 * through the activity result, which the owning activity must pass to listenActivityResult. WeChat
 * answers through a broadcast that must carry this instance's random SnsID. Each path's task
 * result comes back to snsAuthHandler, which forwards it to the activity's handler, first adding
 * the QQ nickname when needed. The constructor registers a receiver on the activity, so onDestroy
 * must be called to unregister it.
 */
package com.zalvilor.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalvilor.action.LoginAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方帐号授权登陆
 *
 */
public class SNSAuth {
	private String TAG = "SNSAuth";
	public static String BROCAST_WXLOGIN = "WXLOGIN";
	public static String INTENT_KEY_WXTOKEN = "WXTOKEN";
	public static String INTENT_KEY_SNS_ID = "INTENT_KEY_WX_BROCAST_ID";
	private WeiboAuth mSinaAuthApi;
	private SsoHandler mSinaSsoHandler;
	private SinaAuthListener mSinaAuthListener;
	private IWXAPI mWxLoginApi;
	private Tencent mTencentAuthApi;
	private TencentAuthListener mTencentAuthListener;
	/**
	 * Compared with requestCode in listenActivityResult to route a result to the Weibo or QQ SDK;
	 * any other request code is ignored.
	 */
	private final int SINA_AUTH_REQUESTCODE = 32973;
	private final int QQ_AUTH_REQUESTCODE = 10100;
	private BaseActivity mActivity;
	private snsAuthHandler mHandler;
	private CustomProgressDialog progressDialog;
	private String SnsID;
	private BroadcastReceiver snsBroadCastReceiver;
	
	public SNSAuth(BaseActivity activity){
		mActivity = activity;
		progressDialog = new CustomProgressDialog(mActivity,true);
		progressDialog.setMessage("正在授权中，请稍候...");
		// The handler is created here, so it uses the Looper of the thread that builds SNSAuth.
		// The dialog is shown while a login task runs, and several callbacks below dismiss it.
		mHandler = new snsAuthHandler();
		//用于识别本实例发起的微信授权回调
		SnsID = new BigInteger(130, new SecureRandom()).toString(32);
		//接收微信授权结果的广播
		snsBroadCastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BROCAST_WXLOGIN.equals(action)){
					String snsId = intent.getStringExtra(INTENT_KEY_SNS_ID);
					// A broadcast whose id extra is missing or belongs to another instance fails
					// this test and is ignored; the id is the same value sent as the state of the
					// WeChat request in loginBySns.
					if(SnsID.equals(snsId)){
						progressDialog.show();
						String token = intent.getStringExtra(INTENT_KEY_WXTOKEN);
						loginByWxToken(token);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROCAST_WXLOGIN);
		//注册广播
		activity.registerReceiver(snsBroadCastReceiver, filter);
	}
	
	/**
	 * Must be called from the activity's result callback; without it the Weibo and QQ listeners
	 * never receive their answer.
	 */
	public void listenActivityResult(int requestCode,int resultCode,Intent data){
		switch(requestCode){
			case SINA_AUTH_REQUESTCODE:
				// Null until a Weibo login has been started, so a result with this request code
				// that arrives before then is dropped.
				if(mSinaSsoHandler != null){
					mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			break;
			case QQ_AUTH_REQUESTCODE:
				// Only this one result code is handed to the Tencent SDK. Other codes leave the
				// listener without any callback, and on that path the dialog has not been shown.
				if(resultCode == 10101){
					 Tencent.handleResultData(data, mTencentAuthListener);
				}
			break;
		}
	}
	
	/**
	 * 销毁广播
	 */
	public void onDestroy(){
		// Setting the field to null lets the null checks in snsAuthHandler and QQUserInfoListener
		// skip the dialog if a task finishes after teardown.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		try {
			mActivity.unregisterReceiver(snsBroadCastReceiver);
		} catch (java.lang.IllegalArgumentException e) {
			// Unregistering a receiver twice raises this exception, so a repeated onDestroy is
			// tolerated; any other IllegalArgumentException is rethrown.
			if (e.getMessage().contains("Receiver not registered")) {
				
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Receives the token extra from the WeChat broadcast. The PLATFORM values sent by the three
	 * login methods are 3 here, 0 for Weibo and 1 for QQ, matching the cases in loginBySns. Every
	 * task reports back to mHandler under TASK_LOGIN.
	 */
	private void loginByWxToken(String code){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("TOKEN", code);
		param.put("PLATFORM", 3);
		LoginAction wxLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
		mActivity.newTask(wxLoginAction, param);
	}
	private void loginBySina(String token,String uid,String expires_in){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("TOKEN", token);
		param.put("PLATFORM", 0);
		param.put("UID", uid);
		// The expiry is sent as the decimal string of the token's getExpiresTime value.
		param.put("EXPIRESIN", expires_in);
		LoginAction sinaLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
		mActivity.newTask(sinaLoginAction, param);
	}
	private void loginByQQ(String token,String open_id,String expires_in){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("TOKEN", token);
		param.put("OPENID", open_id);
		param.put("PLATFORM", 1);
		param.put("EXPIRESIN", expires_in);
		LoginAction qqLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
		mActivity.newTask(qqLoginAction, param);
	}
	
	/**
	 * Unknown platform numbers do nothing. SDK objects and listeners are created on first use and
	 * kept, so repeated logins reuse them.
	 */
	public void loginBySns(int platfrom){
		switch(platfrom){
			case 1:
				if(mTencentAuthApi == null){
					mTencentAuthApi = Tencent.createInstance("YOUR_TENCENT_APP_ID", mActivity);
				}
				if (mTencentAuthListener == null) {
					mTencentAuthListener = new TencentAuthListener();
				}
				mTencentAuthApi.login(mActivity, "get_user_info,get_info", mTencentAuthListener);
			break;
			case 3:
				if(mWxLoginApi == null)
				{
					mWxLoginApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID", true);
				}
				// Without the WeChat app no request can be sent, so a toast is shown and the case
				// ends before the app is registered or anything is sent.
				if (!mWxLoginApi.isWXAppInstalled()){
					Toast.makeText(mActivity, "您尚未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
					break;
				}
				mWxLoginApi.registerApp("YOUR_WX_APP_ID");
				SendAuth.Req wxReqForCode = new SendAuth.Req();
				wxReqForCode.scope = "snsapi_userinfo";
				// The constructor's receiver only goes on to log in when a broadcast's
				// INTENT_KEY_SNS_ID equals this same SnsID.
				wxReqForCode.state = SnsID;
				wxReqForCode.transaction = "SNS_FLAG_LOGIN";
				mWxLoginApi.sendReq(wxReqForCode);
			break;
			case 0:
				if(mSinaAuthApi == null){
					mSinaAuthApi = new WeiboAuth(mActivity, "YOUR_SINA_APP_KEY", "https://api.weibo.com/oauth2/default.html",
							"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				}
				
				if(mSinaSsoHandler == null){
					mSinaSsoHandler = new SsoHandler(mActivity, mSinaAuthApi);
				}
				
				if(mSinaAuthListener == null){
					mSinaAuthListener = new SinaAuthListener();
				}
				// The outcome reaches mSinaAuthListener only after listenActivityResult hands the
				// activity result to authorizeCallBack.
				mSinaSsoHandler.authorize(mSinaAuthListener);
			break;
		}
		
		
	}

	
	/**
	 * Handles the LoginAction result posted under TASK_LOGIN; other message codes fall through
	 * untouched.
	 */
	private class snsAuthHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch(msg.what){
				case TaskInterface.TASK_LOGIN:
					int platform = bundle.getInt("PLATFROM");
					//登录成功并且是QQ授权登录时需要获取昵称
					if(bundle.getInt("LoginActionSate") == 2 && platform == 1){
						// Uses the token and openid that TencentAuthListener stored on
						// mTencentAuthApi, and the dialog stays up until QQUserInfoListener
						// forwards the bundle. For example, state 2 with platform 0 skips this
						// branch and is forwarded at once.
						UserInfo mUserInfo = new UserInfo(mActivity, mTencentAuthApi.getQQToken());
						mUserInfo.getUserInfo(new QQUserInfoListener(mActivity,"get_simple_userinfo",bundle));
					}else{
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						MessageTools.getInstance().sendMessage(mActivity.handler, bundle, msg.what);
					}
				break;
			}
		}
	}
	
	/**
	 * onCancel does nothing, because on this path the dialog has not been shown yet and there is
	 * nothing to undo.
	 */
	private class SinaAuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			
		}

		@Override
		public void onComplete(Bundle bundle) {
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
			// The dialog appears only for a valid session, just before the login task starts; an
			// invalid session shows the code from the bundle instead.
			if (mAccessToken.isSessionValid()) {
				progressDialog.show();
	            loginBySina(mAccessToken.getToken(),mAccessToken.getUid(),String.valueOf(mAccessToken.getExpiresTime()));
	        } else {
	            // 当您注册的应用程序签名不正确时，就会收到 Code，请确保签名正确
	            String code = bundle.getString("code");
	            String message = "签名不正确,code:"+code;
	            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	        }
			
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
			Toast.makeText(mActivity, "微博登录失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Receives the QQ login response as a JSONObject. A null or empty response ends with a toast
	 * before the dialog is shown.
	 */
	private class TencentAuthListener implements IUiListener{
		@Override
		public void onCancel() {
			
		}

		@Override
		public void onComplete(Object response) {
			if(response == null){
				Log.e(TAG, "返回值为null:"+(response == null));
				Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jsonObject = (JSONObject) response;
			if(jsonObject != null && jsonObject.length() == 0){
				Log.e(TAG, "jsonObject长度:" + String.valueOf(jsonObject.length()));
				Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
				return;
			}else{
				progressDialog.show();
			}
			try {
				String access_token = jsonObject.getString("access_token");
				String openid = jsonObject.getString("openid");
				String expires_in = jsonObject.getString("expires_in");
				// All three fields must be non-empty. Storing the token and openid on
				// mTencentAuthApi is what lets snsAuthHandler later build UserInfo from
				// getQQToken.
				if(!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid) && !TextUtils.isEmpty(expires_in)){
					mTencentAuthApi.setAccessToken(access_token, expires_in);
					mTencentAuthApi.setOpenId(openid);
					loginByQQ(access_token,openid,expires_in);
				}else{
					progressDialog.dismiss();
					Toast.makeText(mActivity, "获取QQ登陆信息失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				progressDialog.dismiss();
				Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Carries the login result bundle from snsAuthHandler; the context and scope arguments are not
	 * kept.
	 */
	private class QQUserInfoListener implements IUiListener{
		private Bundle bundle;
		public QQUserInfoListener(Context mContext,String mScope,Bundle bundle){
			this.bundle = bundle;
		}
		@Override
		public void onCancel() {
			
		}

		@Override
		public void onComplete(Object response) {
			if (response == null || TextUtils.isEmpty(response.toString())) {
                 Toast.makeText(mActivity, "获取的昵称失败", Toast.LENGTH_SHORT).show();
            }
			String data = String.valueOf(response);
			JsonParser jsonParser = new JsonParser();
			String nick ="";
			try {
				// A reply without a parsable nickname leaves nick empty, and the login bundle is
				// still forwarded.
				nick = jsonParser.parse(data).getAsJsonObject().get("nickname").getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The nickname is added to the same bundle LoginAction produced, so the activity
			// receives the login result and the nickname in one TASK_LOGIN message.
			this.bundle.putString("NICKNAME", nick);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			MessageTools.getInstance().sendMessage(mActivity.handler, bundle, TaskInterface.TASK_LOGIN);
		}

		@Override
		public void onError(UiError uiError) {
			//这里说明是获取用户QQ昵称失败
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A fresh bundle replaces the login result and reports state 1 with a message, so the
			// activity treats the whole login as failed.
			Bundle errorBundle = new Bundle();
			errorBundle.putInt("LoginActionSate", 1);
			errorBundle.putString("LoginActionMSG", "获取QQ昵称失败");
			MessageTools.getInstance().sendMessage(mActivity.handler, errorBundle, TaskInterface.TASK_LOGIN);
		}
		
	}
	

}
