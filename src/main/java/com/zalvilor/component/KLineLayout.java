/*
 * Combines a period tab row, a KLineView chart, a touch overlay, a moving-average strip and
 * loading and error panels into one vertical chart widget for a single stock code. Tab clicks,
 * changeCompanyCode and setType switch the period and put the chart into a waiting state.
 * KLineHandler runs the loading: a message 1 reads the application cache and either draws it or
 * starts a KLineAction request, and a message 9 takes the reply, stores it and redraws from the
 * cache. Touch events on the layout drive the long-press crosshair, horizontal scrolling and
 * two-finger zoom. onFinishInflate must run paramInit before viewInit, because viewInit uses the
 * handler, colours and index array that paramInit creates.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.action.KLineAction;
import com.zalvilor.bean.KLineBean;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线形图&K线图
 */
public class KLineLayout extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {
	private String TAG = "KLineLayout";

	private KLineView kv_kLine = null;
	private KLineMaView kv_ma;
	private KLineTouchView kv_touch = null;
	private LinearLayout ll_kLineTabMenu;
	private LinearLayout ll_kLineMinInfo;
	private LinearLayout ll_kLineDayInfo;
	private ImageView iv_loading;
	private LinearLayout ll_dataError;
	private LinearLayout ll_loading;
	private AnimationDrawable loadingDrawable;
	private KLineHandler handler;
	private StockApplication application;

	private int type;
	/**
	 * Maps a period type (0 to 3) to a child position in the tab menu. Children that are not
	 * LinearLayout are skipped, so the two can differ: if child 1 is some other view, type 1 maps
	 * to child 2.
	 */
	private int[] typeToChildrenIndex;
	private String companyCode;
	private Context context;
	private int selectedColor;
	private int unSelectedColor;
	private int fallColor;
	private int raseColor;
	/**
	 * Picks the colours and the tab layout. Only 0 and 1 inflate a tab row; any other value leaves
	 * the layout without tabs.
	 */
	private int skin;// "0黑 1白 2圆"
	/**
	 * While true, onTouch does no gesture handling. It is true whenever touch is disabled, and
	 * while loading when touch is enabled. setData2View sets it back to false once data is drawn.
	 */
	private boolean displayTouch;
	/**
	 * Set by mLongPressRunnable and cleared on ACTION_UP. While it is set, finger moves redraw the
	 * crosshair instead of scrolling the chart.
	 */
	private boolean isPress;
	/**
	 * Stops overlapping requests. It is cleared when a request starts and set again when the reply
	 * arrives or no request is needed. changeCompanyCode and setType also reset it.
	 */
	private boolean refreshCompleted;
	private boolean netWorkLoadingEnable;
	private boolean touchEnable;
	private int noChangeColor;

	/**
	 * Pixel threshold used for both a one-finger scroll and a change in pinch distance.
	 */
	private final static int TOUCH_SLOP = 20;
	private float mLastMotionX;
	/**
	 * Delay in milliseconds before a still single finger counts as a long press.
	 */
	private int PRESS_SLOP = 250;
	private long MIN_REFRESH_GAP = 60 * 1000;

	private int tabSelectedBGColor;
	private int tabMarginLeft;
	private int tabMarginRight;
	private int tabMarginBottom;
	private int tabBackGroundColor;
	private int kLineBackGoundColor;
	private onChangeListener onChangeListener;
	private onClickListener onClickListener;
	/**
	 * Pointer count of the latest touch event. The long-press runnable checks it, so a second
	 * finger that arrives within the delay cancels the crosshair.
	 */
	private int pointCount;
	private Runnable mLongPressRunnable;

	/**
	 * The tab loop in viewInit tags the tabs with these values, in the order the tabs appear.
	 */
	public final static int TYPE_SENCOND = 0;
	public final static int TYPE_DAY = 1;
	public final static int TYPE_WEEK = 2;
	public final static int TYPE_MONTH = 3;

	public KLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Attributes are read by position in the styleable: 0 touch, 1 to 3 tab margins, 4 tab
		// background, 5 chart background, 6 skin. A colour default of -1 is later read as "not
		// set".
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.KLineLayout);
		touchEnable = typedArray.getBoolean(0, false);
		skin = typedArray.getInt(6, 0);
		tabMarginLeft = typedArray.getLayoutDimension(1, 0);
		tabMarginRight = typedArray.getLayoutDimension(2, 0);
		tabMarginBottom = typedArray.getLayoutDimension(3, 0);
		tabBackGroundColor = typedArray.getColor(4, -1);
		kLineBackGoundColor = typedArray.getColor(5, -1);
		typedArray.recycle();
	}

	/**
	 * Android calls onFinishInflate only for inflated views. With this constructor, the caller
	 * must run paramInit and viewInit before use, and skin, touch flag, margins and colours keep
	 * their field defaults of zero.
	 */
	public KLineLayout(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		// paramInit must come first, since viewInit passes the handler and type to the chart and
		// fills typeToChildrenIndex.
		setOrientation(VERTICAL);
		paramInit();
		viewInit();
	}

	/**
	 * 全局参数初始化
	 */
	public void paramInit() {
		// Starts on the first tab; changeTabIndex later reads this value to find the tab to
		// deselect.
		type = TYPE_SENCOND;
		// Skin 1 leaves tabSelectedBGColor unset, which is harmless because only skin 0 code reads
		// it.
		switch (skin) {
		case 0:
			selectedColor = getResources().getColor(
					R.color.kLineTab_black_selected);
			unSelectedColor = getResources().getColor(
					R.color.kLineTab_black_unselected);
			tabSelectedBGColor = getResources().getColor(
					R.color.kLineTab_black_selectedBackGround);
			break;
		case 1:
			selectedColor = getResources().getColor(R.color.tab_selected);
			unSelectedColor = getResources().getColor(R.color.tab_unselected);
			break;
		}
		fallColor = getResources().getColor(R.color.fallColor);
		raseColor = getResources().getColor(R.color.raseColor);
		noChangeColor = getResources().getColor(R.color.white);

		// The Handler is bound to the looper of the thread running paramInit, so its messages run
		// on that thread.
		handler = new KLineHandler();
		typeToChildrenIndex = new int[4];
		refreshCompleted = true;
		netWorkLoadingEnable = true;
		isPress = false;
		// Posted on ACTION_DOWN with a PRESS_SLOP delay and removed on move or up, so it fires
		// only after a still press of 250 ms.
		mLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				Log.e(TAG, "set ispress true");
				// 如果桌面上停留两个点击则返回
				if(pointCount==1){
					isPress = true;
					showStockLine(mLastMotionX);
				}
				
			}
		};
		pointCount=0;

		application = (StockApplication) context.getApplicationContext();
	}

	/**
	 * 界面控件初始化
	 */
	public void viewInit() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 初始化tabmenu
		LinearLayout ll_tab = null;
		// Any skin other than 0 or 1 keeps ll_tab null, so no tab row is added and ll_kLineTabMenu
		// stays null.
		switch (skin) {
		case 0:
			ll_tab = (LinearLayout) inflater.inflate(
					R.layout.tabmenu_kline_black, null);
			break;
		case 1:
			ll_tab = (LinearLayout) inflater.inflate(
					R.layout.tabmenu_kline_white, null);
			break;
		}
		if (ll_tab != null) {
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tabParams.leftMargin = tabMarginLeft;
			tabParams.rightMargin = tabMarginRight;
			tabParams.bottomMargin = tabMarginBottom;
			ll_tab.setLayoutParams(tabParams);
			int childIndex = 0;
			ll_kLineTabMenu = (LinearLayout) ll_tab
					.findViewById(R.id.ll_kLineTabMenu);
			// The menu may hold at most four LinearLayout children, the size of
			// typeToChildrenIndex.
			for (int i = 0; i < ll_kLineTabMenu.getChildCount(); i++) {
				if (ll_kLineTabMenu.getChildAt(i) instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout) ll_kLineTabMenu
							.getChildAt(i);
					if (tabBackGroundColor != -1) {
						ll.setBackgroundColor(tabBackGroundColor);
					}
					ll.setOnClickListener(this);
					// The tag stores the period type that onClick reads back. It is a running
					// count of tab children, not the raw child index.
					ll.setTag(R.id.itemClickType, childIndex);
					typeToChildrenIndex[childIndex] = i;
					childIndex++;
				}
			}
			// Only the skin 0 layout has the info rows; elsewhere they stay null and showStockLine
			// skips them.
			if (skin == 0) {
				ll_kLineMinInfo = (LinearLayout) ll_tab
						.findViewById(R.id.ll_kLineMinInfo);
				ll_kLineDayInfo = (LinearLayout) ll_tab
						.findViewById(R.id.ll_kLineDayInfo);
			}
			addView(ll_tab);
		}

		// 初始化kline内容
		ViewGroup rl_content = (ViewGroup) inflater.inflate(
				R.layout.kline_content, null);
		kv_kLine = (KLineView) rl_content.findViewById(R.id.kv_kline);
		// The chart receives the handler, the starting type and the background colour, which is -1
		// when the attribute was not set.
		kv_kLine.init(handler, type, touchEnable, kLineBackGoundColor);

		// When touch is disabled, displayTouch stays true for good, so onTouch always falls
		// through to the default handling.
		if (!touchEnable) {
			displayTouch = true;
		} else {
			displayTouch = false;
		}

		kv_touch = (KLineTouchView) rl_content.findViewById(R.id.kv_touch);
		// Gestures go to the whole layout, not to kv_touch. kv_touch is only drawn into through
		// setTouchXY, setTouchX and setWaitState.
		setOnTouchListener(this);
		setLongClickable(true);

		kv_ma = (KLineMaView) rl_content.findViewById(R.id.kv_ma);

		ll_loading = (LinearLayout) rl_content.findViewById(R.id.ll_loading);
		iv_loading = (ImageView) ll_loading.findViewById(R.id.iv_loading);
		loadingDrawable = (AnimationDrawable) iv_loading.getDrawable();
		// The animation is started from a pre-draw callback that stays registered. Returning true
		// lets each frame draw as normal.
		ViewTreeObserver.OnPreDrawListener loadingListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingDrawable.start();
				return true;
			}
		};
		iv_loading.getViewTreeObserver().addOnPreDrawListener(loadingListener);
		ll_dataError = (LinearLayout) rl_content
				.findViewById(R.id.ll_dataError);
		addView(rl_content);
	}

	@Override
	public void onClick(View v) {
		// Only the four tab ids react. The type comes from the tag set in viewInit, not from the
		// view id.
		switch (v.getId()) {
		case R.id.ll_secondKLine:
		case R.id.ll_dailyKLine:
		case R.id.ll_weeklyKLine:
		case R.id.ll_monthlyKLine:
			int type = (Integer) v.getTag(R.id.itemClickType);
			changeTabIndex(type);
			// The MA strip stays hidden until setData2View calls initMaView with the new period's
			// data.
			kv_ma.setVisibility(View.GONE);
			if (onChangeListener != null) {
				onChangeListener.changeKLineType(this, type);
			}
			kv_kLine.setWaitingState();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置选择目标
	 * 
	 * @param type
	 */
	private void changeTabIndex(int type) {
		// Without a tab row, only the type and the chart are updated.
		if (ll_kLineTabMenu == null) {
			this.type = type;
			kv_kLine.changeKLineType(type);
			return;
		}
		// Restores the previously selected tab: it becomes clickable again and, for skin 0, loses
		// its highlight background.
		LinearLayout prell = (LinearLayout) ll_kLineTabMenu
				.getChildAt(typeToChildrenIndex[this.type]);
		prell.setClickable(true);
		if (skin == 0)
			prell.setBackgroundDrawable(null);
		TextView preTv = (TextView) prell.getChildAt(0);
		preTv.setTextColor(unSelectedColor);

		this.type = type;
		LinearLayout ll = (LinearLayout) ll_kLineTabMenu
				.getChildAt(typeToChildrenIndex[this.type]);
		// The selected tab is made unclickable, so tapping it again does not reload the same
		// period.
		ll.setClickable(false);
		if (skin == 0)
			ll.setBackgroundColor(tabSelectedBGColor);
		TextView tv = (TextView) ll.getChildAt(0);
		tv.setTextColor(selectedColor);
		kv_kLine.changeKLineType(type);

	}

	/**
	 * 设置数据到view
	 * 
	 * @param data
	 */
	private void setData2View(List<KLineBean> data) {
		// The loading panel is hidden in both cases. A null or empty list puts the chart into its
		// error state. Otherwise the data is drawn and the MA strip is laid out, and gestures are
		// enabled when touch is on.
		ll_loading.setVisibility(View.GONE);
		if (data == null || data.isEmpty()) {
			// 设置显示数据错误
			kv_kLine.setErrorState();
		} else {
			kv_kLine.setData(data, type);
			initMaView();
			if (touchEnable) {
				displayTouch = false;
			}
		}
	}

	/**
	 * 判断是否在区域内
	 * 
	 * @param x
	 * @param y
	 * @return 是否在K线区域内
	 */
	public boolean isOnTouchArea(float x, float y) {
		// Compares screen coordinates, such as MotionEvent raw values, with the chart's on-screen
		// bounds, edges excluded. Example: a chart at (0,200) that is 480 by 300 accepts y from
		// 201 to 499.
		int[] leftTop = { 0, 0 };
		kv_kLine.getLocationOnScreen(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		int bottom = top + kv_kLine.getMeasuredHeight(); // 获取视图的底部坐标
		int right = left + kv_kLine.getMeasuredWidth(); // 获取视图的最右端坐标
		if ((x > left && x < right) && (y > top && y < bottom)) {
			return true;
		}
		return false;
	}

	/**
	 * Touch
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gestures are handled only when enabled and the chart is in its DRAWING state. Otherwise
		// the event goes to the default view handling.
		if (!displayTouch && kv_kLine.state == KLineView.STATE.DRAWING) {
			float touchX;

			touchX = event.getX();
			// Stored for the long-press runnable, which checks that exactly one finger is still
			// down.
			pointCount=event.getPointerCount();

			// Returns 0 for events that are not pinch steps, so single-finger events and small
			// pinch moves all reach the switch below.
			int zoomType = zoomInOrZoomOut(event);
			if (zoomType == 0) { // 单点
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (event.getPointerCount() == 1) {
						Log.e(TAG, "ACTION_DOWN");
						mLastMotionX = touchX;
						// Starts the long-press timer from the first finger's position.
						postDelayed(mLongPressRunnable, PRESS_SLOP);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 1) {
						Log.e(TAG, "MOVE");
						// 如果是长按状态，显示十字线
						if (isPress) {
							showStockLine(touchX);
						} else if (Math.abs(mLastMotionX - touchX) < TOUCH_SLOP) {
							break;
						} else {
							// 除去长按状态其他操作后，去掉长按标识
							removeCallbacks(mLongPressRunnable);

							// The minute chart does not scroll. The delta is positive when the
							// finger moves left: last x 300 and now 260 gives move(40).
							if (type != TYPE_SENCOND) {
								kv_kLine.move(mLastMotionX - touchX);
								// After scrolling, the MA strip shows the bar at the chart's new
								// endIndex.
								kv_ma.setShowDate(kv_kLine.data
										.get(kv_kLine.endIndex));
							}
						}
						mLastMotionX = touchX;
					}
					break;
				// Lifting the finger cancels the long press, hides the crosshair, brings back the
				// tab row in place of the info rows and clears isPress.
				case MotionEvent.ACTION_UP:
					removeCallbacks(mLongPressRunnable);
					kv_touch.setWaitState();
					ll_kLineTabMenu.setVisibility(View.VISIBLE);
					if (ll_kLineMinInfo != null)
						ll_kLineMinInfo.setVisibility(View.GONE);
					if (ll_kLineDayInfo != null)
						ll_kLineDayInfo.setVisibility(View.GONE);
					isPress = false;
					// 恢复一次loading框位置
					kv_kLine.moveLoadingTipBack();
					if (kv_ma.getVisibility() == View.VISIBLE) {
						kv_ma.setShowDate(kv_kLine.data.get(kv_kLine.endIndex));
					}
					// 抬起结束长按状态
					break;
				}
				// Single-pointer events are consumed here. Zoom steps fall through to the default
				// handling below.
				return true;
			} else if (zoomType == 1 || zoomType == 2) {
				kv_kLine.zoomOutOrZoomIn(zoomType);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 显示十字线
	 */
	public int showStockLine(float x) {
		// Returns the index within the visible bars, or -1 when x hits no bar or the chart is not
		// drawing.
		int findKLineIndexByX = -1;
		if (kv_kLine.state == KLineView.STATE.DRAWING) {
			float middleX;
			findKLineIndexByX = kv_kLine.findKLineIndexByX((int) x);
			if (findKLineIndexByX != -1) {
				// pointX and findKLineIndexByX count from the first visible bar, so startIndex is
				// added to reach the bar in the full data list.
				middleX = kv_kLine.pointX.get(findKLineIndexByX);
				// 显示十字线及信息
				KLineBean bean = kv_kLine.data.get(kv_kLine.startIndex
						+ findKLineIndexByX);
				Log.e("time", String.valueOf(bean.getTime()));
				// The minute chart gets a full crosshair with y, price and change. Other periods
				// get only a vertical line, and their detail goes to the day info row and the MA
				// strip.
				if (type == TYPE_SENCOND) {
					kv_touch.setTouchXY(middleX,
							(float) kv_kLine.getYByIndex(findKLineIndexByX),
							kv_kLine.getLeftXOfDrawView(),
							kv_kLine.getRightXOfDrawView(), bean.getC(),
							bean.getZdf());
				} else {
					kv_touch.setTouchX(middleX);
				}

				if (type == TYPE_SENCOND) {
					if (ll_kLineMinInfo != null)
						showMinInfo(bean);
				} else {

					if (ll_kLineDayInfo != null)
						showDayInfo(bean);
					kv_ma.setTouchDate(x, bean);
				}
			}

		}
		return findKLineIndexByX;
	}

	/**
	 * nLenStart is the finger distance when the second finger went down. nLenPreEnd is the
	 * distance at the last step that produced a zoom.
	 */
	double nLenStart = 0.0;
	double nLenPreEnd = 0.0;

	/**
	 * 
	 * @param event
	 * @return 0 单点 1 拉大 2 缩小
	 */
	public int zoomInOrZoomOut(MotionEvent event) {
		int state = 0;
		// The minute chart never zooms, so it always gets 0.
		if (type != TYPE_SENCOND) {
			int nCnt = event.getPointerCount();
			// 多点
			if (nCnt == 2) {
				// 多点起始
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					// Coordinates are cut to int before the Euclidean distance is taken.
					int xlen = Math.abs((int) event.getX(0) - (int) event.getX(1));
					int ylen = Math.abs((int) event.getY(0) - (int) event.getY(1));
					nLenStart = Math.sqrt((double) xlen * xlen + (double) ylen * ylen);
				}
				// 多点中
				else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					int xlen = Math.abs((int) event.getX(0) - (int) event.getX(1));
					int ylen = Math.abs((int) event.getY(0) - (int) event.getY(1));
					double nLenEnd = Math.sqrt((double) xlen * xlen + (double) ylen * ylen);
					// 拉大距离容错
					if (Math.abs(nLenEnd - nLenStart) <= TOUCH_SLOP
							|| Math.abs(nLenEnd - nLenPreEnd) <= TOUCH_SLOP)
						return 0;

					nLenPreEnd = nLenEnd;

					// The direction is judged against the starting distance, not the previous
					// step, so a pinch held wider than at the start keeps returning 1.
					if (nLenEnd > nLenStart) {
						state = 1;
					} else if (nLenEnd < nLenStart) {
						state = 2;
					}
				}
			}
		}
		return state;
	}

	private void showMinInfo(KLineBean bean) {
		// Price and change are coloured by comparing getC() with getZs(): above is the rise
		// colour, below the fall colour, equal white.
		int color = noChangeColor;
		if (bean.getC() > bean.getZs()) {
			color = raseColor;
		} else if (bean.getC() < bean.getZs()) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		TextView tv_time = (TextView) ll_kLineMinInfo
				.findViewById(R.id.tv_infoTime);
		tv_time.setText(bean.getStrTime());
		TextView tv_price = (TextView) ll_kLineMinInfo
				.findViewById(R.id.tv_infoPrice);
		tv_price.setTextColor(color);
		tv_price.setText(bean.getStrC());
		TextView tv_zdf = (TextView) ll_kLineMinInfo
				.findViewById(R.id.tv_infoZdf);
		tv_zdf.setTextColor(color);
		tv_zdf.setText(bean.getStrZdf());
		TextView tv_vol = (TextView) ll_kLineMinInfo
				.findViewById(R.id.tv_infoVol);
		tv_vol.setText(bean.getStrVol());
		// Volume unit codes 0, 1 and 2 map to shares, ten-thousand shares and hundred-million
		// shares. Any other code leaves the unit text null.
		String util = null;
		switch (bean.getVolUtil()) {
		case 0:
			util = "股";
			break;
		case 1:
			util = "万股";
			break;
		case 2:
			util = "亿股";
			break;
		default:
			break;
		}
		TextView tv_volUtil = (TextView) ll_kLineMinInfo
				.findViewById(R.id.tv_infoVolUtil);
		tv_volUtil.setText(util);
		// The info row takes the tab row's place until ACTION_UP restores it.
		ll_kLineTabMenu.setVisibility(View.GONE);
		ll_kLineDayInfo.setVisibility(View.GONE);
		ll_kLineMinInfo.setVisibility(View.VISIBLE);
	}

	private void showDayInfo(KLineBean bean) {
		int color;
		// High is coloured against open; open, low and close against getZs(); the change against
		// zero.
		double zs = bean.getZs();

		TextView tv_time = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoTime);
		tv_time.setText(bean.getStrTime());

		TextView tv_hight = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoHight);
		if (bean.getHight() > bean.getOpen()) {
			color = raseColor;
		} else if (bean.getHight() < bean.getOpen()) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_hight.setTextColor(color);
		tv_hight.setText(bean.getStrHight());

		TextView tv_open = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoOpen);
		if (bean.getOpen() > zs) {
			color = raseColor;
		} else if (bean.getOpen() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_open.setTextColor(color);
		tv_open.setText(bean.getStrOpen());

		TextView tv_low = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoLow);
		if (bean.getLow() > zs) {
			color = raseColor;
		} else if (bean.getLow() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_low.setTextColor(color);
		tv_low.setText(bean.getStrLow());

		TextView tv_close = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoClose);
		if (bean.getClose() > zs) {
			color = raseColor;
		} else if (bean.getClose() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_close.setTextColor(color);
		tv_close.setText(bean.getStrClose());

		TextView tv_zdf = (TextView) ll_kLineDayInfo
				.findViewById(R.id.tv_infoZdf);
		if (bean.getZdf() > 0) {
			color = raseColor;
		} else if (bean.getZdf() < 0) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_zdf.setTextColor(color);
		tv_zdf.setText(bean.getStrZdf());
		ll_kLineTabMenu.setVisibility(View.GONE);
		ll_kLineMinInfo.setVisibility(View.GONE);
		ll_kLineDayInfo.setVisibility(View.VISIBLE);
	}

	public void changeCompanyCode(String companyCode, int type) {

		// Does nothing for an empty code, or when both code and type are unchanged.
		if (TextUtils.isEmpty(companyCode)
				|| (companyCode.equals(this.companyCode) && type == this.type))
			return;
		this.companyCode = companyCode;
		changeTabIndex(type);
		kv_kLine.setCompanyType(StringUtil.getInstance().checkStockType(
				companyCode));
		// Reset so a request still running for the old code cannot block the new one. Its late
		// reply is redirected by the code and type check in message 9.
		refreshCompleted = true;

		// 关闭标注点显示
		kv_kLine.markPointTime = -1;
		kv_kLine.setWaitingState();
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public int getKLineType() {
		return type;
	}

	/**
	 * 截获handle消息
	 */
	private class KLineHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			// Builds the load: it either draws the cache or sends a KLineAction request whose
			// reply comes back as message 9.
			case 1:
				/**
				 * A 数据请求
				 */
				if (TextUtils.isEmpty(companyCode)) {
					kv_kLine.setErrorState();
				} else {
					// Gestures are off while loading; setData2View turns them back on.
					if (touchEnable) {
						displayTouch = true;
					}
					// 从缓存取k线
					List<KLineBean> cache = application
							.getKLineDataFromCache(companyCode, type);

					// The loading panel covers the chart only when nothing is cached or the chart
					// is in its REQUESTDATA state; otherwise the cached chart stays in view.
					if (cache.isEmpty()
							|| kv_kLine.state == KLineView.STATE.REQUESTDATA) {
						ll_loading.setVisibility(View.VISIBLE);
						ll_dataError.setVisibility(View.GONE);
					}
					if (isNetworkLoading()) {
						// 如果没有刷新完毕则不重新刷新
						if (refreshCompleted) {
							refreshCompleted = false;
						} else {
							break;
						}
						boolean doRequest = true;
						// For minute data, the request is skipped when the check below does not
						// return 2 and the last cached point is on the same day as the last market
						// close and not earlier than it. Example: close and last cached point both
						// 15:00 on the same day → draw from cache.
						if (type == TYPE_SENCOND && !cache.isEmpty()) {
							TimeUtils timeUtil = TimeUtils.getInstance();
							boolean isMarketClose = (timeUtil
									.checkMarketState(
											2,
											TimeUtils.getInstance()
													.getServerCurrentTime()) == 2);
							// 缓存已包含最近收盘当日收盘后的数据时无需请求
							if (!isMarketClose) {
								long lastCacheTime = cache
										.get(cache.size() - 1).getTime();
								long lastCloseTime = timeUtil
										.getLastMarketCloseTime(companyCode);
								boolean isSameDay = timeUtil.isSameDay(
										lastCloseTime, lastCacheTime);
								if (isSameDay) {
									if (lastCacheTime - lastCloseTime >= 0) {
										doRequest = false;
									}
								}
							}
						}
						if (doRequest) {
							Map<String, Object> param = new HashMap<String, Object>();
							param.put(KLineAction.PAGRAM_TYPE, type);
							param.put(KLineAction.PAGRAM_COMPANYCODE,
									companyCode);

							// Minute requests carry the last cached point and its time, and send
							// no time when the cache is empty.
							if (type == TYPE_SENCOND) {
								// 上一个信息存在，则进行请求，否则认为服务器数据错误
								if (!cache.isEmpty()) {
									KLineBean lastData = cache
											.get(cache.size() - 1);
									long lastTime = lastData.getTime();
									param.put(KLineAction.PAGRAM_LASTDATA,
											lastData);
									param.put(KLineAction.PAGRAM_TIME, lastTime);
								}
							} else {
								// Other periods ask for one screen of bars, or two when touch is
								// on, so there is data to scroll into.
								int limit = kv_kLine.kLineCount;
								if (touchEnable) {
									limit = 2 * limit;
								}
								param.put(KLineAction.PAGRAM_LIMIT, limit);

								param.put(KLineAction.PAGRAM_VERSION,
										application.getDataFromPref(
												companyCode, 0L));
								// 是否在请求历史数据
								if (kv_kLine.isLoadHistoryData) {
									param.put(KLineAction.PAGRAM_FTYPE, 0);
									if (!cache.isEmpty()) {
										param.put(KLineAction.PAGRAM_TIME,
												cache.get(0).getTime());
									}
								} else {
									param.put(KLineAction.PAGRAM_FTYPE, 1);
									if (cache.isEmpty()) {
										param.put(KLineAction.PAGRAM_TIME, 0);
										param.remove(KLineAction.PAGRAM_VERSION);
									} else {
										param.put(KLineAction.PAGRAM_TIME, cache
												.get(cache.size() - 1).getTime());
									}
								}
							}
							KLineAction kLineRequest = new KLineAction(
									TaskInterface.TASK_GETKLINE,
									handler);
							kLineRequest.execute(param);
						} else {
							refreshCompleted = true;
							setData2View(cache);
						}
					} else {
						setData2View(cache);
					}
				}
				break;
			case 9:
				// Handles a KLineAction reply. Data is stored only when its state is 2; the guard
				// is released and the screen redrawn from the cache either way.
				ll_loading.setVisibility(View.GONE);
				int state = bundle
						.getInt(KLineAction.BUNDLE_KEY_STATE);
				String code = bundle
						.getString(KLineAction.BUNDLE_KEY_COMPANYCODE);
				List<KLineBean> data = (List<KLineBean>) bundle
						.getSerializable(KLineAction.BUNDLE_KEY_DATA);
				int requestType =  bundle
						.getInt(KLineAction.BUNDLE_KEY_TYPE);
				int fType = bundle
						.getInt(KLineAction.BUNDLE_KEY_FTYPE);
				long version = bundle
						.getLong(KLineAction.BUNDLE_KEY_VERSION);
				if (state == 2) {
					if (requestType != TYPE_SENCOND) {
						// 如果版本更新，则需要清除对应股票所有缓存数据
						if (fType == 1) {
							long locationVersion = application
									.getDataFromPref(code, 0L);
							if (version > locationVersion) {
								application
										.saveData2Pref(code, version);
								application.clearKLineCacheByType(code, requestType);
							}
						}
					}
					if (!data.isEmpty())
						application.saveKLineData2DB(code, requestType, fType, data);
				}
				refreshCompleted = true;
				// 如果返回的股票和类型与目前查询的一致则绘制，否则重新请求
				if (companyCode.equals(code)
						&& requestType == KLineLayout.this.type) {
					Log.e(TAG, "draw kLine");
					List<KLineBean> cacheList = application
							.getKLineDataFromCache(code, KLineLayout.this.type);
					setData2View(cacheList);
				} else {
					handler.sendEmptyMessage(1);
					Log.e(TAG, "repost kline data");
				}
				break;
			// Shows the network error panel in place of the loading one.
			case 2:
				// 显示网络更新失败并且更新按钮
				ll_loading.setVisibility(View.GONE);
				ll_dataError.setVisibility(View.VISIBLE);
				break;
			// Passes a click on the chart to the registered listener with the current type.
			case 3:
				// 点击界面区域
				if (onClickListener != null) {
					onClickListener.clickKLine(KLineLayout.this, type);
				}
				break;
			}
		}
	}

	public void setNetworkLoadingEnable(boolean enable) {
		this.netWorkLoadingEnable = enable;
		// When loading is turned on, a chart in an error or no-data state goes back to waiting,
		// and a drawn chart checks for newer data through message 1.
		if (netWorkLoadingEnable) {
			Log.e(TAG, "net work enable:" + enable);
			switch (kv_kLine.state) {
			case NODATA:
			case DATAERROR:
				// 刷新之前数据错误的界面
				kv_kLine.setWaitingState();
				break;
			case DRAWING:
				// 下次软件进入时，判断是否需要刷新
				handler.sendEmptyMessage(1);
				break;
			default:
				break;
			}
		}
	}

	public void setMarkPointTime(long markPointTime) {
		this.kv_kLine.markPointTime = markPointTime;
	}

	/**
	 * Unlike changeCompanyCode, this always resets and reloads, even for the current type.
	 */
	public void setType(int type) {
		changeTabIndex(type);
		refreshCompleted = true;
		kv_kLine.setWaitingState();

	}

	private boolean isNetworkLoading() {
		// Requires both the local switch and a global network state other than NONE.
		if (netWorkLoadingEnable && Constant.networkState != Constant.NETWORK_TYPE.NONE)
			return true;
		else
			return false;
	}

	public void setOnChangeListener(onChangeListener onChangeListener) {
		// A null listener is ignored, so a set listener cannot be cleared.
		if (onChangeListener != null) {
			this.onChangeListener = onChangeListener;
		}
	}

	/**
	 * This overload takes the nested interface, not View.OnClickListener; tab clicks still reach
	 * onClick on this layout.
	 */
	public void setOnClickListener(onClickListener onClickListener) {
		if (onClickListener != null) {
			this.onClickListener = onClickListener;
		}
	}

	public interface onChangeListener {
		public void changeKLineType(View parentView, int type);
	}

	public interface onClickListener {
		public void clickKLine(View parentView, int type);
	}

	/**
	 * 画图完毕后初始化Ma
	 */
	public void initMaView() {
		// Shown only for day, week and month charts on skin 0 with data. The strip spans from the
		// end of the price labels to xWidth, sits at the top of the volume area and starts at the
		// bar at endIndex.
		if (type != TYPE_SENCOND && skin == 0 && !kv_kLine.data.isEmpty()) {
			float leftX = kv_kLine.fontWidth + kv_kLine.fontMargin;
			float rightX = kv_kLine.xWidth;
			float volTopY = kv_kLine.yHeight - kv_kLine.volumeHeight;
			kv_ma.init(leftX, rightX, volTopY,
					kv_kLine.data.get(kv_kLine.endIndex));
			kv_ma.setVisibility(View.VISIBLE);
		} else {
			kv_ma.setVisibility(View.GONE);
		}
	}
}
