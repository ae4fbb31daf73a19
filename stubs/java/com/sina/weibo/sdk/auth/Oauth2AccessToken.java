/*
 * Parses a Bundle into a token; for a null bundle it returns an unset token, where the Weibo SDK
 * returns null.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the Weibo SDK's access token, read from an authorization result's
 * access_token, uid and expires_in (seconds).
 */
public class Oauth2AccessToken {
	private String token;
	private String uid;
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (bundle != null) {
			t.token = bundle.getString("access_token", "");
			t.uid = bundle.getString("uid", "");
			try {
				t.expiresTime = System.currentTimeMillis() + Long.parseLong(bundle.getString("expires_in")) * 1000;
			} catch (NumberFormatException e) {
				t.expiresTime = 0;
			}
		}
		return t;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
