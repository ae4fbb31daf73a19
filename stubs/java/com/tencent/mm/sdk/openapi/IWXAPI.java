package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's API; WXAPIFactory makes the only implementation.
 */
public interface IWXAPI {

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Hands the response an intent from WeChat carries to handler.onResp. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
