/*
 * Counts the text in an editable field after each change, strips emoji from it, and reports the
 * count to a Handler. getContentLength weighs ASCII characters at half a unit, and
 * afterTextChanged sends the count with message 1, or with 0 once it exceeds maxCount.
 */
package com.zalvilor.component;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.zalvilor.tools.EmojiUtil;
import com.zalvilor.tools.MessageTools;

public class TextCountWatcher implements TextWatcher {

	private String TAG = "TextCountWatcher";

	public static String BUNDLE_KEY_TEXTCOUNT = "TEXTCOUNT";

	public static final int OVERTMAXCOUNT = 0;
	public static final int TextCount = 1;
	private Handler handler;
	private int maxCount;
	private int textCount;
	/**
	 * Mirrors the last message sent, so callers can check the limit without waiting for the
	 * handler.
	 */
	public boolean isOverMax;

	public TextCountWatcher(Handler handler, int maxCount) {
		this.handler = handler;
		this.maxCount = maxCount;
		textCount = 0;
		isOverMax= false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Log.d("TAG", "beforeTextChanged");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d("TAG", "onTextChanged");
	}

	/**
	 * Clearing and re-appending s fires this watcher again, so one edit that contained emoji can
	 * produce several messages.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String content = String.valueOf(s);
		if(EmojiUtil.containsEmoji(content)){
			s.clear();
			content = EmojiUtil.filterEmoji(content);
			s.append(content);
		}
		textCount = getContentLength(content);
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_TEXTCOUNT, textCount);
		if (textCount > maxCount) {
			isOverMax= true;
			MessageTools.getInstance().sendMessage(handler, bundle, OVERTMAXCOUNT);
		}else{
			isOverMax= false;
			MessageTools.getInstance().sendMessage(handler, bundle, TextCount);	
		}
	}
	
	/**
	 * Counts in half-width units rounded up: characters 1 to 127 count 1 and all others count 2.
	 * For example, "ab" plus one CJK character gives 4, reported as 2, and "abc" gives 3, also
	 * reported as 2.
	 */
	public int getContentLength(String content){
		int count = 0;
		if (content.isEmpty()) {
			count = 0;
			return count;
		}
		for (int i = 0; i < content.length(); i++) {
			final int temp = (int) content.charAt(i);
			if (temp > 0 && temp < 128) {
				count++;
			} else {
				count += 2;
			}
		}
		if (count % 2 != 0) {
			count = count / 2 + 1;
		}else{
			count = count / 2;
		}
		return count;
	}
	
	public int getTextCount() {
		return textCount;
	}

	public void setTextCount(int textCount) {
		this.textCount = textCount;
	}

}
