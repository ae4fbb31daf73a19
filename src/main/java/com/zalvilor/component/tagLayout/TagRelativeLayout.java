package com.zalvilor.component.tagLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The floating K-line type menu of the stock list: child 0 is the toggle and the others are the
 * type options, which MainActivity opens and closes.
 */
public class TagRelativeLayout extends RelativeLayout {

	public TagRelativeLayout(Context context) {
		super(context);
	}

	public TagRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
