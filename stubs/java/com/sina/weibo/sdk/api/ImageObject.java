package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK's image share content.
 */
public class ImageObject {
	/** The share never reaches Weibo, so the picture is not kept. */
	public void setImageObject(Bitmap bitmap) {
	}
}
