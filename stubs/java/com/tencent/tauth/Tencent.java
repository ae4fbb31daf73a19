package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

/**
 * Stand-in for the QQ SDK: there is no QQ app or server, so sign-in and QZone sharing end, on the
 * main thread, in the listener's onError.
 */
public class Tencent {
	private QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Answers listener.onError later on the main thread, as a QQ call that failed would. */
	public static void fail(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError());
			}
		});
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		fail(listener);
	}

	/** No QQ activity is ever started, so no result comes back. */
	public static void handleResultData(Intent data, IUiListener listener) {
	}

	/** Nothing reads the token back: with no QQ, no call is ever made with it. */
	public void setAccessToken(String accessToken, String expiresIn) {
	}

	public void setOpenId(String openId) {
	}

	public QQToken getQQToken() {
		return token;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		fail(listener);
	}
}
