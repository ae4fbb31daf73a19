package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's single-content share message (the app shares text only).
 */
public class WeiboMessage {
	public TextObject mediaObject;
}
