package com.zalvilor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports each of its scroll changes to every listener added, so the rows below a header can
 * follow it. With touch disabled it leaves every touch to its parent.
 */
public class ObserverHScrollView extends HorizontalScrollView {

	private List<OnScrollChangedListener> scrollListeners = new ArrayList<OnScrollChangedListener>();
	private boolean disableTouchEvent = false;

	public ObserverHScrollView(Context context) {
		super(context);
	}

	public ObserverHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisableTouchEvent(boolean disableTouchEvent) {
		this.disableTouchEvent = disableTouchEvent;
	}

	public void AddOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollListeners.add(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !disableTouchEvent && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !disableTouchEvent && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollChangedListener listener : scrollListeners) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedListener {

		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
