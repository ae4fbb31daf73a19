package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's share interface; WeiboShareSDK makes the only implementation.
 */
public interface IWeiboShareAPI {

	boolean isWeiboAppInstalled();

	boolean registerApp();

	int getWeiboAppSupportAPI();

	boolean sendRequest(BaseRequest request);
}
