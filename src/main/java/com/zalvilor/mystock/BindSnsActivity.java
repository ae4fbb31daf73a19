/*
 * Shows the linked accounts through SnsListAdapter and turns its bind and unbind messages into
 * platform authorisations and UserAction tasks. The platform codes used are 0 Sina Weibo, 1 QQ, 3
 * WeChat and 4 phone. Weibo and QQ answer through SnsAuthListener, WeChat through a broadcast
 * checked against a random state, and phone through BindPhoneActivity's result. Each of these
 * paths ends in bindSns. Task replies 61 and 62 update the matching list entry's account and
 * redraw the list.
 */
package com.zalvilor.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalvilor.action.UserAction;
import com.zalvilor.bean.SnsBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.SnsListAdapter;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.SNSAuth;
import com.zalvilor.tools.TaskInterface;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帐号绑定：手机、微信、新浪微博、QQ 的绑定与解除绑定
 * 传入 PARAM_SNSLIST(List&lt;SnsBean&gt;) 和 PARAM_HASPASSWD(是否设置过密码)
 */
public class BindSnsActivity extends BaseActivity implements View.OnClickListener {
	public static String PARAM_SNSLIST = "PARAM_SNSLIST";
	public static String PARAM_HASPASSWD = "PARAM_HASPASSWD";
	// 微信绑定授权结果的广播，由 WXEntryActivity 发出
	public static String BROCAST_WXBIND = "WXBIND";
	public static String INTENT_KEY_WXTOKEN = "WXTOKEN";

	private final int REQUESTCODE_BINDPHONE = 1;
	/**
	 * Results with this request code go to the Tencent SDK, and only when resultCode is 10101.
	 */
	private final int QQ_AUTH_REQUESTCODE = 10100;

	private SnsListAdapter adapter;
	private boolean hasPasswd;
	private CustomProgressDialog progressDialog;
	private SsoHandler mSinaSsoHandler;
	private SnsAuthListener authListener;
	private BroadcastReceiver wxBindReceiver;
	// 微信绑定请求的 state，只有带回它的广播才去绑定
	private String wxBindId;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_sns_main);

		findViewById(R.id.ll_back).setOnClickListener(this);
		Intent intent = getIntent();
		// A missing extra counts as having a password, which allows the last binding to be
		// removed.
		hasPasswd = intent.getBooleanExtra(PARAM_HASPASSWD, true);
		adapter = new SnsListAdapter(this, handler, (List<SnsBean>) intent.getSerializableExtra(PARAM_SNSLIST));
		((ListView) findViewById(R.id.lv_sns)).setAdapter(adapter);

		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		authListener = new SnsAuthListener();

		// 130 random bits written in base 32 form the state sent with the WeChat request. The
		// receiver binds only when a broadcast carries the same string back.
		wxBindId = new BigInteger(130, new SecureRandom()).toString(32);
		wxBindReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// equals is called on the non-null wxBindId, so a broadcast without the extra is
				// simply ignored.
				if (!wxBindId.equals(intent.getStringExtra(SNSAuth.INTENT_KEY_SNS_ID)))
					return;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put(UserAction.PAGRAM_WXTOKEN, intent.getStringExtra(INTENT_KEY_WXTOKEN));
				bindSns(3, param);
			}
		};
		// The receiver stays registered until onDestroy, so a WeChat result that arrives while
		// another screen is on top still binds.
		registerReceiver(wxBindReceiver, new IntentFilter(BROCAST_WXBIND));
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// 列表点击和任务返回都用同一个键带回平台
		int platform = bundle.getInt(SnsListAdapter.BUNDLE_KEY_PLATFORM);
		switch (msg.what) {
		case SnsListAdapter.BIND_SNS:
			switch (platform) {
			case 4:// 手机
				startActivityForResult(new Intent(this, BindPhoneActivity.class), REQUESTCODE_BINDPHONE);
				break;
			case 3:// 微信，授权结果通过广播返回
				// Without the WeChat app the flow stops here with a toast; nothing is registered
				// or sent.
				IWXAPI wxApi = WXAPIFactory.createWXAPI(this, Constant.WEIXIN_APPID, true);
				if (!wxApi.isWXAppInstalled()) {
					Toast.makeText(this, "您尚未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
					break;
				}
				wxApi.registerApp(Constant.WEIXIN_APPID);
				SendAuth.Req wxReq = new SendAuth.Req();
				wxReq.scope = "snsapi_userinfo";
				wxReq.transaction = "SNS_FLAG_BIND";
				wxReq.state = wxBindId;
				wxApi.sendReq(wxReq);
				break;
			case 0:// 新浪微博
				mSinaSsoHandler = new SsoHandler(this, new WeiboAuth(this, Constant.SINA_APPKEY,
						Constant.SINA_REDIRECT_URL, Constant.SINA_SCOPE));
				mSinaSsoHandler.authorize(authListener);
				break;
			case 1:// QQ
				// The QQ login result reaches authListener directly or through onActivityResult
				// and handleResultData.
				Tencent.createInstance(Constant.QQ_APPID, this).login(this, "get_user_info,get_info", authListener);
				break;
			}
			break;
		case SnsListAdapter.UNBIND_SNS:
			// 未设置密码时不能解除最后一个绑定，否则无法再登录
			int bindCount = 0;
			// Counts entries with a non-null account. For example, with only WeChat bound and no
			// password the count is 1, and the unbind is blocked.
			for (SnsBean sns : adapter.getSnsList()) {
				if (sns.getSnsAccount() != null)
					bindCount++;
			}
			if (!hasPasswd && bindCount <= 1) {
				Toast.makeText(this, "请先设置密码再解除绑定", Toast.LENGTH_SHORT).show();
				break;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_PLATFORM, platform);
			progressDialog.show();
			newTask(new UserAction(TaskInterface.Task_UNBINDSNS, handler), param);
			break;
		case 61:// 绑定返回，DATA 为绑定帐号的昵称
		case 62:// 解除绑定返回
			progressDialog.dismiss();
			if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 2) {
				// A successful bind sets the returned nickname on the entry for that platform; a
				// successful unbind sets null, which the unbind count then treats as unbound.
				String account = msg.what == 61 ? bundle.getString(UserAction.BUNDLE_KEY_DATA) : null;
				for (SnsBean sns : adapter.getSnsList()) {
					if (sns.getPlatForm() == platform)
						sns.setSnsAccount(account);
				}
				adapter.notifyDataSetChanged();
			}
			// The server message is shown whether or not the call succeeded.
			Toast.makeText(this, bundle.getString(UserAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void bindSns(int platform, Map<String, Object> param) {
		// The platform is added to the caller's map, so each bind task carries it next to the
		// platform-specific fields.
		param.put(UserAction.PAGRAM_PLATFORM, platform);
		progressDialog.show();
		newTask(new UserAction(TaskInterface.TASK_BINDSNS, handler), param);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_BINDPHONE) {
			if (resultCode == RESULT_OK) {
				Map<String, Object> param = new HashMap<String, Object>();
				// The phone number and confirmation code are read from BindPhoneActivity's result
				// extras, and only on RESULT_OK.
				param.put(UserAction.PAGRAM_PHONE, data.getStringExtra(BindPhoneActivity.BUNDLE_KEY_PHONE));
				param.put(UserAction.PAGRAM_CONFIRMCODE, data.getStringExtra(BindPhoneActivity.BUNDLE_KEY_CONFIRMCODE));
				bindSns(4, param);
			}
		} else if (requestCode == QQ_AUTH_REQUESTCODE) {
			if (resultCode == 10101)
				Tencent.handleResultData(data, authListener);
		} else if (mSinaSsoHandler != null) {
			// Any other request code goes to the Weibo SSO handler, which exists only after a
			// Weibo bind has been started.
			mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back)
			exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wxBindReceiver);
		progressDialog.dismiss();
	}

	/**
	 * 新浪微博和QQ的授权结果，成功后向服务器绑定
	 */
	private class SnsAuthListener implements WeiboAuthListener, IUiListener {
		@Override
		public void onComplete(Bundle bundle) {
			// Weibo result: a token that is not session-valid is reported as a failure, and
			// nothing is sent.
			Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
			if (!token.isSessionValid()) {
				Toast.makeText(BindSnsActivity.this, "新浪微博授权失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_OPENID, token.getUid());
			param.put(UserAction.PAGRAM_ACCESSTOKEN, token.getToken());
			param.put(UserAction.PAGRAM_EXPIRESIN, String.valueOf(token.getExpiresTime()));
			bindSns(0, param);
		}

		@Override
		public void onComplete(Object response) {
			try {
				// QQ result: a response that is not a JSONObject, or that lacks any of the three
				// keys, throws; the catch reports a failed authorisation instead of binding.
				JSONObject jsonObject = (JSONObject) response;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put(UserAction.PAGRAM_OPENID, jsonObject.getString("openid"));
				param.put(UserAction.PAGRAM_ACCESSTOKEN, jsonObject.getString("access_token"));
				param.put(UserAction.PAGRAM_EXPIRESIN, jsonObject.getString("expires_in"));
				bindSns(1, param);
			} catch (Exception e) {
				Toast.makeText(BindSnsActivity.this, "QQ授权失败", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Cancelling either authorisation does nothing, not even a toast.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(BindSnsActivity.this, "新浪微博授权失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(BindSnsActivity.this, "QQ授权失败", Toast.LENGTH_SHORT).show();
		}
	}
}
