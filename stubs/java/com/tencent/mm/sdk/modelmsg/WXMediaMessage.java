package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's share message: a web page with a title, a description and a
 * thumbnail.
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
	}
}
