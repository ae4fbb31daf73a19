/*
 * Declares a screen that only runs the base activity's setup, sets no layout and ignores every
 * handler message.
 */
package com.zalvilor.mystock;

import android.os.Bundle;
import android.os.Message;

import com.zalvilor.component.BaseActivity;

/**
 * description:图片扫描
 */
public class ImageScanActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void handlerFunction(Message msg) {
		
	}
    
}
