/*
 * Measures every child with its own specs and lays visible ones side by side, each one width
 * apart, so screen n starts at scrollX n*width. onInterceptTouchEvent takes over once a move is
 * clearly horizontal. onTouchEvent then drags the scroll within bounds and, on release, picks a
 * screen by fling velocity or nearest position. snapToScreen clamps the index, animates scrollX
 * there through a ValueAnimator and notifies the listener. mCurScreen is shared by layout, the
 * touch logic and snapping.
 */
package com.zalvilor.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children side by side, one screen wide each. A horizontal swipe snaps to the next or
 * previous screen; every snap is reported through OnViewChangeListener.
 */
public class MyScrollLayout extends ViewGroup {

	/**
	 * In px per second, since the velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private ValueAnimator mScrollAnimator;
	private VelocityTracker mVelocityTracker;
	private int mDefaultScreen = 0;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean isDragging;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context) {
		this(context, null);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScrollAnimator = new ValueAnimator();
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each animated frame moves the scroll straight to the interpolated x.
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no slot, so screen indexes count only visible children.
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// A screen chosen before the first layout is applied here.
		if (changed) {
			// On every layout with changed bounds the scroll jumps to the current screen, so a
			// width change keeps the same page in view.
			scrollTo(mCurScreen * width, 0);
		}
	}

	public int getmDefaultScreen() {
		return mDefaultScreen;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public void snapToScreen(int whichScreen) {
		// Out-of-range indexes are clamped: 5 with three children gives 2, and -1 gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		// Before the first layout the width is 0, so only mCurScreen is set and onLayout scrolls
		// there later.
		if (getWidth() > 0) {
			int targetX = whichScreen * getWidth();
			mScrollAnimator.cancel();
			mScrollAnimator.setIntValues(getScrollX(), targetX);
			// Half a millisecond per pixel: moving 720 px takes 360 ms.
			mScrollAnimator.setDuration(Math.abs(targetX - getScrollX()) / 2);
			mScrollAnimator.start();
		}
		if (mOnViewChangeListener != null) {
			// The listener hears every snap, even one back to the same screen.
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	/**
	 * Only a mainly horizontal move is taken; vertical ones stay with the lists inside.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch during a running snap is taken at once, so the moving page can be caught.
			isDragging = mScrollAnimator.isRunning();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				isDragging = true;
				// The drag starts from here, so the content does not jump by the slop already
				// moved.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrollAnimator.cancel();
			mLastMotionX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward later screens.
			int deltaX = (int) (mLastMotionX - event.getX());
			mLastMotionX = event.getX();
			int maxX = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			int width = getWidth();
			// Positive velocity means a rightward fling, so it goes to the previous screen.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else if (width > 0) {
				// Otherwise it rounds to the nearest screen: scrollX 1100 with width 720 gives
				// (1100 + 360) / 720 = 2.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			isDragging = false;
			break;
		}
		return true;
	}
}
