/*
 * Lazily created shared helper that wraps an optional Bundle and a what code into a Message and
 * sends it to a Handler. A null handler sends nothing, and any exception from sendMessage is
 * logged and swallowed.
 */
package com.zalvilor.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessageTools {

	private static MessageTools instance;

	private String TAG = "MessageTools";

	public static MessageTools getInstance() {
		if (instance == null) {
			instance = new MessageTools();
		}
		return instance;
	}

	public void sendMessage(Handler handler, Bundle bundleMessage, int messageWhat) {
		if (handler != null) {
			Message msg = new Message();
			if(bundleMessage != null) {
				msg.setData(bundleMessage);
			}
			msg.what = messageWhat;
			try {
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, "send message fail");
			}
		}
	}

}
