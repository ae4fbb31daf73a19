package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's session token: the values Tencent.setAccessToken and setOpenId store.
 */
public class QQToken {
	public String accessToken;
	public String openId;
}
