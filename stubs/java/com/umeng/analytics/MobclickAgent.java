package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent: every call is accepted and nothing is recorded or sent.
 */
public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onKillProcess(Context context) {
	}
}
