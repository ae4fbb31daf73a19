/*
 * A list row layout that implements Checkable and keeps its first child as an ImageView after
 * inflation. Its Checkable methods store no state: isChecked always returns false, and setChecked
 * and toggle do nothing.
 */
package com.zalvilor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MyStockEditItemLayout extends LinearLayout implements Checkable {
	
	private static final int CHECKABLE_CHILD_INDEX = 0;
	private static final int CHECKABLE_LAYOUT_INDEX = 3;
	private static final int CHECKABLE_SUBLAYOUT_INDEX = 0;
	private ImageView dropView;

	public MyStockEditItemLayout(Context context) {
		super(context);
	}

	public MyStockEditItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The cast requires child 0 to be an ImageView, or inflation ends with a
		// ClassCastException.
		dropView = (ImageView) getChildAt(CHECKABLE_CHILD_INDEX);
	}

	@Override
	public void setChecked(boolean checked) {
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public void toggle() {
	}
}
