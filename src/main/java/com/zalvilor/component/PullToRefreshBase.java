package com.zalvilor.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.tools.DisplayUtils;

/**
 * A header, the refreshable view and a footer, stacked. Negative padding keeps header and footer
 * out of sight; a pull scrolls one of them in. Pulled past its height and released, it stays
 * shown and the listener is called, until the matching complete method hides it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final int STATE_NONE = 0;
	private static final int STATE_PULL_DOWN = 1;
	private static final int STATE_PULL_UP = 2;
	private static final int STATE_REFRESHING = 3;
	private static final int STATE_LOADING = 4;

	protected T mRefreshableView;
	private TextView tv_header;
	private TextView tv_footer;
	private int loadingHeight;
	private int touchSlop;
	private float downX;
	private float downY;
	private int state = STATE_NONE;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;
	private OnRefreshListener<T> refreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		loadingHeight = DisplayUtils.getInstance().dip2px(context.getResources(), 50);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		tv_header = createLoadingView(context);
		tv_footer = createLoadingView(context);
		mRefreshableView = createRefreshableView(context);
		addView(tv_header, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(tv_footer, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
		setPadding(0, -loadingHeight, 0, -loadingHeight);
	}

	private TextView createLoadingView(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		return tv;
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		this.pullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		this.pullLoadEnabled = pullLoadEnabled;
	}

	/**
	 * Loading more on reaching the end without a pull is not offered; its one caller turns it off.
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
	}

	public void onPullDownRefreshComplete() {
		refreshComplete();
	}

	public void onPullUpRefreshComplete() {
		refreshComplete();
	}

	/**
	 * Either side is closed: only one refresh runs at a time, and a call with none running does
	 * nothing.
	 */
	private void refreshComplete() {
		if (state == STATE_REFRESHING || state == STATE_LOADING) {
			state = STATE_NONE;
			scrollTo(0, 0);
		}
	}

	/**
	 * Starts a pull-down refresh from code after delayMillis.
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_NONE) {
					startRefreshing(true);
				}
			}
		}, delayMillis);
	}

	private void startRefreshing(boolean pullDown) {
		if (pullDown) {
			state = STATE_REFRESHING;
			tv_header.setText("正在刷新...");
			scrollTo(0, -loadingHeight);
			if (refreshListener != null) {
				refreshListener.onPullDownToRefresh(this);
			}
		} else {
			state = STATE_LOADING;
			tv_footer.setText("正在加载...");
			scrollTo(0, loadingHeight);
			if (refreshListener != null) {
				refreshListener.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// A mainly sideways move is left to the parent, e.g. MyScrollLayout.
			if (state == STATE_NONE && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
				if (dy > 0 && pullRefreshEnabled && isReadyForPullDown()) {
					state = STATE_PULL_DOWN;
					tv_header.setText("下拉刷新");
				} else if (dy < 0 && pullLoadEnabled && isReadyForPullUp()) {
					state = STATE_PULL_UP;
					tv_footer.setText("上拉加载更多");
				}
				if (state != STATE_NONE) {
					downY = ev.getY();
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// An empty list takes no touch; the pull must still be seen.
			downX = ev.getX();
			downY = ev.getY();
			return pullRefreshEnabled || pullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_NONE) {
				return onInterceptTouchEvent(ev);
			}
			// The pull moves the view half as far as the finger.
			int offset = (int) (downY - ev.getY()) / 2;
			if (state == STATE_PULL_DOWN) {
				scrollTo(0, Math.min(offset, 0));
				tv_header.setText(-getScrollY() >= loadingHeight ? "松开立即刷新" : "下拉刷新");
			} else if (state == STATE_PULL_UP) {
				scrollTo(0, Math.max(offset, 0));
				tv_footer.setText(getScrollY() >= loadingHeight ? "松开加载更多" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == STATE_PULL_DOWN || state == STATE_PULL_UP) {
				if (Math.abs(getScrollY()) >= loadingHeight) {
					startRefreshing(state == STATE_PULL_DOWN);
				} else {
					state = STATE_NONE;
					scrollTo(0, 0);
				}
			}
			return true;
		}
		return true;
	}

	public interface OnRefreshListener<V extends View> {

		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}
}
