/*
 * Receives callbacks from the WeChat SDK after a share or an authorization started elsewhere in
 * the app. onCreate hands the launching intent to the SDK, which calls back onResp. The response's
 * transaction string selects share, login or bind handling. Share results only show a toast, while
 * successful login or bind authorizations are read as SendAuth.Resp and broadcast with the auth
 * code and state. The activity finishes after every response.
 */
package com.zalvilor.mystock.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalvilor.mystock.BindSnsActivity;
import com.zalvilor.tools.SNSAuth;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	private IWXAPI api;
	private String TAG="WXEntryActivity";
	
	@Override
	protected  void onCreate(Bundle savedInstanceState)
	{
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",false);
		// The SDK reads the intent here and calls onReq or onResp on this object.
		api.handleIntent(getIntent(), this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// The transaction string set when the request was sent selects the branch; an unknown
		// value only finishes the activity.
		String snsFlag=resp.transaction;
		if("SNS_FLAG_SHARE".equals(snsFlag))
		{
			switch (resp.errCode)
			{
				case -4:
					Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
					break;
				case BaseResp.ErrCode.ERR_OK:
					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			}
		}
		else if("SNS_FLAG_LOGIN".equals(snsFlag))
		{
			SendAuth.Resp sp;
			Bundle bundle;
			Intent intent_WxToken;
			switch (resp.errCode)
			{
				case 0:
					bundle= new Bundle();
					// Copying the generic response through a Bundle gives a SendAuth.Resp whose
					// code and state can be read.
					resp.toBundle(bundle);
					sp = new SendAuth.Resp(bundle);
					intent_WxToken = new Intent(SNSAuth.BROCAST_WXLOGIN);
					// Setting the package means only receivers in this app get the broadcast.
					intent_WxToken.setPackage(getPackageName());
					intent_WxToken.putExtra(SNSAuth.INTENT_KEY_WXTOKEN, sp.code);
					intent_WxToken.putExtra(SNSAuth.INTENT_KEY_SNS_ID, sp.state);
					sendBroadcast(intent_WxToken);
					break;
				default:
					Toast.makeText(this, "第三方登录失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
		else if("SNS_FLAG_BIND".equals(snsFlag))
		{
			SendAuth.Resp sp;
			Bundle bundle;
			Intent intent_WxToken;
			switch (resp.errCode)
			{
				// Binding forwards the auth code and the state, as login does.
				case 0:
					bundle= new Bundle();
					resp.toBundle(bundle);
					sp = new SendAuth.Resp(bundle);
					intent_WxToken = new Intent(BindSnsActivity.BROCAST_WXBIND);
					intent_WxToken.setPackage(getPackageName());
					intent_WxToken.putExtra(BindSnsActivity.INTENT_KEY_WXTOKEN, sp.code);
					intent_WxToken.putExtra(SNSAuth.INTENT_KEY_SNS_ID, sp.state);
					sendBroadcast(intent_WxToken);
					break;
				default:
					Toast.makeText(this, "获取微信授权失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
		finish();
	}
	
}
