package com.zalvilor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text input of the chat and text edit screens. Emotions go in as their [tag] text, so
 * getText() is what gets sent.
 */
public class InputEditView extends EditText {

	public InputEditView(Context context) {
		super(context);
	}

	public InputEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
