package com.umeng.analytics;

/**
 * Stand-in for Umeng's analytics settings: nothing is sent, so there is nothing to configure.
 */
public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
