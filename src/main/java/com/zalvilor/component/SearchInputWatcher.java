/*
 * A TextWatcher that hands edits to a Handler through MessageTools. Only afterTextChanged acts;
 * the two earlier callbacks do nothing, so the receiver hears once per finished edit.
 */
package com.zalvilor.component;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalvilor.tools.MessageTools;

/**
 * Posts the whole input as KEYWORK ("" when empty) on every edit.
 */
public class SearchInputWatcher implements TextWatcher {

	public static final int INPUTCHANGED = 4;
	public static String BUNDLE_KEY_KEYWORK = "KEYWORK";
	private Handler handler;

	public SearchInputWatcher(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Bundle bundle = new Bundle();
		// String.valueOf on the Editable yields its full text, so the bundle carries the whole
		// current content, not just the changed span.
		bundle.putString(BUNDLE_KEY_KEYWORK, String.valueOf(s));
		MessageTools.getInstance().sendMessage(handler, bundle, INPUTCHANGED);
	}
}
