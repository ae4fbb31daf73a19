package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Weibo SDK's image share content.
 */
public class ImageObject {
	public Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
