/*
 * Draws a stock chart on a canvas. It is either an intraday line of closing prices around the
 * previous close, or candlesticks with three moving averages, with a volume histogram below and
 * date or session labels in the gap between them. setData fixes bar width, spacing and the visible
 * index window startIndex..endIndex. onDraw picks a renderer from type and orientation, and move
 * and zoomOutOrZoomIn shift or resize that window and redraw. The view talks to its owner through
 * Handler messages: it asks for data, reports errors, forwards taps and requests older bars after
 * a pull past the first candle is released. maxPrice, minPrice and maxZdf are shared mutable
 * state, written by getMaxAndMinValue and by both intraday renderers.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvilor.bean.KLineBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.DisplayUtils;
import com.zalvilor.tools.FileUtils;
import com.zalvilor.tools.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Expected order: layout inflation (onFinishInflate builds paint, lists and formats), then init to
 * supply the handler and palette, then measurement, then setData. onDraw and onTouchEvent
 * dereference handler, paint and data without checks.
 */
public class KLineView extends View {

	private String TAG = KLineView.class.getSimpleName();

	private Context mContext;

	// Handler message.what
	public static final int REFRESHDATA = 1;// 需要刷新数据
	/**
	 * Sent from onDraw for both the DATAERROR and NODATA states.
	 */
	public static final int DATAERROR = 2;// 数据异常
	/**
	 * Sent on finger-up while the chart is in DRAWING.
	 */
	public static final int TOUCHVIEW = 3;// 点击了View

	private Handler handler;

	/**
	 * setData copies the caller's bars into this list instead of keeping the caller's list; the
	 * state setters clear it.
	 */
	public List<KLineBean> data;// K线数据
	/**
	 * Inclusive index into data; the drawn window is data[startIndex..endIndex].
	 */
	public int startIndex;// 当前K线组中第一根K线的位置
	/**
	 * Inclusive; kept at or below data.size() - 1 by setData, move and zoomOutOrZoomIn.
	 */
	public int endIndex;// 当前K线组中最后一根K线的位置

	// 标记点相关
	public List<Float> pointX;// 每根K线中心的X坐标
	/**
	 * -1 means no mark. Portrait candlesticks draw an icon under the first type-1 bar on the same
	 * day; the portrait intraday chart draws a dot on the last bar within 60 seconds of it.
	 */
	public long markPointTime;// 标记点需要定位到的时间
	private int markPointColor;

	// 向左拉动加载更多数据
	private boolean isPress;// 是否触摸到View
	private String loadTip;// 拉动提示
	private String loadingTip;// 数据加载中
	/**
	 * Set when a pull is released and cleared once drawKLineAndVolum has sent the history request.
	 */
	private boolean needLoadingHistory;
	/**
	 * Extra x offset added to the first candle, so the whole series slides right while the user
	 * pulls past index 0.
	 */
	private float loadTipDx;// 拉动状态下View向右移动的距离
	public boolean isLoadHistoryData;// 是否是加载历史数据
	private boolean isMoveBack;// 加载提示是否正在回退
	/**
	 * Pixels taken off loadTipDx per frame during the release animation; moveLoadingTipBack sets
	 * it to 45.
	 */
	private float moveBackDx;// 每次回退的距离
	private Drawable[] loadingDrawables;

	// 基本参数
	private int type;
	public int companyType;
	/**
	 * Example: 200 bars shown, then a history load delivers 300, so setData sees 100 new bars at
	 * the front.
	 */
	public int dataLength;// data.size() - dataLength就是本次新增的K线数量
	/**
	 * Index step for the intraday renderers; setData sets it to 1, so every bar is drawn.
	 */
	public int dMinOnTimeChat;// 分时图绘制时的索引步长
	/**
	 * View的方向 1：竖向 2：横向
	 */
	public int orientation;
	private int backgroundColor;// View的背景颜色
	/**
	 * Decides what onDraw does; see STATE.
	 */
	public STATE state;

	/**
	 * Measured size minus 2 px, so the right and bottom border lines stay inside the view.
	 */
	public float xWidth;// View的X轴宽度
	public float yHeight;// View的Y轴高度
	private float kLineViewWidth;// 指标走势图View的宽度
	private float kLineViewHeight;// 指标走势图View的高度
	/**
	 * The volume area spans yHeight - volumeHeight to yHeight.
	 */
	public float volumeHeight;// 成交量View的高度
	/**
	 * Width of the price-label column left of the plot. In landscape intraday an equal column sits
	 * on the right; it is zero in portrait.
	 */
	public float fontWidth;// 放置文字的View的宽度

	/**
	 * Whole pixels; body rectangles use kLineWidth / 2 on each side of the centre.
	 */
	private int kLineWidth;
	/**
	 * Derived from kLineWidth by getKLinePadding whenever the width changes.
	 */
	private int kLinePadding;
	/**
	 * Number of bar slots that fit the plot width; for intraday it is a fixed session length, not
	 * the data size.
	 */
	public int kLineCount;

	private int fontSize;
	private int dateFontSize;
	private int fontColor;
	private int riseColor;
	private int fallColor;
	private int SharedowColor;
	private int secondKLineColor;
	private int openLineColor;
	private int lineColor;
	private int[] maColor;

	public int fontMargin;
	public int KLineMarginTop;// K线View的顶部外边距
	public int KLineMarginBottom;// K线View的底部外边距

	/**
	 * Set to 4 in onMeasure: the price area is split into four bands by five grid lines.
	 */
	private int LEVELCOUNT;
	private int marginTop;// View的顶部外边距
	private SimpleDateFormat monthFormat;// 格式：yyyy-MM
	private SimpleDateFormat yearFormat;// 格式：yyyy
	/**
	 * Gap between the price area and the volume area that holds the date or session labels.
	 */
	private int volTop;// 日期文字区域的高度

	/**
	 * Index into data, not into the window; every volume bar is scaled against this bar's volume.
	 */
	private int maxVolIndex;// 最大成交量在数据中的位置
	private Paint paint;

	/**
	 * Reused to compute the next date tick in drawKLineAndVolum.
	 */
	private Calendar cal;

	private double maxPrice;
	private double minPrice;
	/**
	 * Largest and smallest change percentage, filled only for type 0.
	 */
	private double maxZdf;
	private double minZdf;

	/**
	 * KLineView中用到的状态类型<br>
	 * REQUESTDATA:需要请求数据填充KLineView且KLineView状态
	 * 应该在请求数据前切换为REQUESTDATA<br>
	 * DRAWING:设置数据到KLineView且KLineView状态会自动切换为DRAWING<br>
	 * DATAERROR:出现错误且KLineView状态应该在出错的时候切换为DATAERROR<br>
	 * NODATA:数据为空且KLineView状态应该在出错的时候切换为NODATA<br>
	 * LOADINGHISTORY:加载历史数据
	 */
	public static enum STATE {
		/**
		 * In LOADINGHISTORY onDraw draws nothing, so the chart stays blank until setData switches
		 * back to DRAWING.
		 */
		LOADINGHISTORY, REQUESTDATA, DRAWING, DATAERROR, NODATA
	}

	/**
	 * Constructors only keep the context; the rest of the state is built in onFinishInflate.
	 */
	public KLineView(Context context) {
		super(context);
		mContext = context;
	}

	public KLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Creates paint, lists, date formats and colours. This runs only after inflation from a
	 * layout, and onMeasure and setData use what it creates.
	 */
	@Override
	public void onFinishInflate() {
		startIndex = 0;
		maxPrice = 0;
		minPrice = 0;
		paint = new Paint();
		paint.setAntiAlias(true);// 抗锯齿

		loadTip = "加载更多";
		loadingTip = "加载中";
		loadTipDx = 0;
		fontMargin = 5;
		// Font sizes scale with Constant.ratioScreen; 9 is the base size before scaling.
		fontSize = Math.round(Constant.ratioScreen * 9);
		dateFontSize = Math.round(Constant.ratioScreen * 9);

		maColor = new int[] {
				getResources().getColor(R.color.kLineColor_MA5),
				getResources().getColor(R.color.kLineColor_MA10),
				getResources().getColor(R.color.kLineColor_MA20), };
		riseColor = getResources().getColor(R.color.kLineRiseColor);
		fallColor = getResources().getColor(R.color.kLineFallColor);
		secondKLineColor = getResources().getColor(R.color.kLineColor_MIN);
		openLineColor = getResources().getColor(R.color.kLineColor_openLine);
		isLoadHistoryData = false;

		data = new ArrayList<KLineBean>();

		isPress = false;

		cal = Calendar.getInstance();
		monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
		yearFormat = new SimpleDateFormat("yyyy", Locale.CHINA);

		pointX = new ArrayList<Float>();

		// -1 disables both mark-point paths until the owner sets a time.
		markPointTime = -1;
		markPointColor = getResources().getColor(R.color.kLineColor_markPoint);

		// Starting in REQUESTDATA makes the first onDraw send REFRESHDATA to ask the owner for
		// data.
		state = STATE.REQUESTDATA;
	}

	/**
	 * View初始化调用
	 * 
	 * @param handler
	 * @param type
	 *            K线类型
	 * @param touchEnable
	 *            为true时横向显示，否则竖向显示
	 * @param backgroundColor
	 *            K线View的背景色
	 */
	public void init(Handler handler, int type, boolean touchEnable,
			int backgroundColor) {

		// onDraw and onTouchEvent send to this handler without a null check, so init must run
		// before the first draw.
		this.handler = handler;

		this.type = type;

		// touchEnable picks orientation 2 with the dark palette; otherwise orientation 1 with the
		// light palette.
		if (touchEnable) {
			orientation = 2;

			SharedowColor = getResources()
					.getColor(R.color.kLine_black_sharedow);
			fontColor = getResources().getColor(R.color.kLine_black_font);
			lineColor = getResources().getColor(R.color.kLine_black_gapLine);
		} else {
			orientation = 1;
			SharedowColor = getResources()
					.getColor(R.color.kLine_white_Sharedow);
			fontColor = getResources().getColor(R.color.kLine_white_font);
			lineColor = getResources().getColor(R.color.kLine_white_gapLine);
		}

		this.backgroundColor = backgroundColor;

		// loading动画
		loadingDrawables = new Drawable[11];
		loadingDrawables[0] = getResources().getDrawable(
				R.drawable.ic_loading_01);
		loadingDrawables[1] = getResources().getDrawable(
				R.drawable.ic_loading_02);
		loadingDrawables[2] = getResources().getDrawable(
				R.drawable.ic_loading_03);
		loadingDrawables[3] = getResources().getDrawable(
				R.drawable.ic_loading_04);
		loadingDrawables[4] = getResources().getDrawable(
				R.drawable.ic_loading_05);
		loadingDrawables[5] = getResources().getDrawable(
				R.drawable.ic_loading_06);
		loadingDrawables[6] = getResources().getDrawable(
				R.drawable.ic_loading_07);
		loadingDrawables[7] = getResources().getDrawable(
				R.drawable.ic_loading_08);
		loadingDrawables[8] = getResources().getDrawable(
				R.drawable.ic_loading_09);
		loadingDrawables[9] = getResources().getDrawable(
				R.drawable.ic_loading_10);
		loadingDrawables[10] = getResources().getDrawable(
				R.drawable.ic_loading_11);
	}

	/**
	 * Splits the height below marginTop and the label gap into 3/4 price chart and 1/4 volume.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The 2 px are removed so lines drawn at xWidth and yHeight stay on screen.
		xWidth = getMeasuredWidth() - 2;
		yHeight = getMeasuredHeight() - 2;

		if (orientation == 1) {
			// Integer dp-to-px conversion: with densityDpi 480, 5 * 480 / 160 gives a 15 px top
			// margin.
			marginTop = 5 * Constant.densityDpi / 160;
			paint.setTextSize(dateFontSize);
			// The label gap is one line of date text plus a small dp-scaled spacing, measured at
			// dateFontSize.
			volTop = (int) (getFontHeight() + 3 * Constant.densityDpi / 160);
		} else {
			marginTop = 10 * Constant.densityDpi / 160;
			// Here getFontHeight uses whatever text size paint last had, because no size is set in
			// this branch.
			volTop = (int) (getFontHeight() + 5 * Constant.densityDpi / 160);
		}

		LEVELCOUNT = 4;

		// Example: yHeight 400, marginTop 15, volTop 30 gives a price area of 266.25 and volume
		// 88.75. So 15 + 266.25 + 30 equals 400 - 88.75, where the volume area starts.
		kLineViewHeight = (yHeight - marginTop - volTop) * 3 / 4;
		volumeHeight = (yHeight - marginTop - volTop) / 4;
	}

	/**
	 * K线重新请求后获取数据
	 * 
	 * @param data
	 */
	public void setData(List<KLineBean> data, int type) {
		// Null or empty input keeps the existing list and only switches to DATAERROR; the resets
		// after the branch still run.
		if (data == null || data.isEmpty()) {
			state = STATE.DATAERROR;
		} else {
			this.data.clear();
			this.data.addAll(data);

			// History load. The new list holds older bars in front, so the window shifts right by
			// the number of added bars, minus the bar slots covered by the pull offset. Example:
			// startIndex 0, 100 new bars, loadTipDx 30 and a 10 px slot give startIndex 97.
			if (isLoadHistoryData) {
				// 加载历史数据
				int dIndex2 = (int) (loadTipDx / (kLineWidth + kLinePadding));
				int dLength = data.size() - dataLength;
				startIndex = startIndex + dLength - dIndex2;
				if (startIndex < 0) {
					startIndex = 0;
				}
				// The window keeps kLineCount slots unless the data ends first.
				endIndex = startIndex + kLineCount - 1;
				if (endIndex > data.size() - 1) {
					endIndex = data.size() - 1;
				}
				// Remembered so the next history load can tell how many bars were added.
				dataLength = data.size();
			} else {
				// 全新请求数据
				this.type = type;
				dataLength = data.size();
				dMinOnTimeChat = 1;

				// Intraday: kLineCount is a fixed session length chosen by companyType (330 or 240
				// slots), independent of how many bars have arrived.
				if (type == 0) {
					if (companyType == 2) {
						kLineCount = 330;
					} else {
						kLineCount = 240;
					}

					fontWidth = 0;
					kLineWidth = 1;
					kLinePadding = 1;
					// 获取y周价格最小值，最大值；成交量；涨跌幅的最小值，最大值
					getMaxAndMinValue();

					// Landscape intraday reserves room for the widest price label and a negative
					// percentage label, then fits integer bar widths into what is left.
					if (orientation == 2) {

						paint.setTextSize(fontSize);
						String maxPriceText = String.format(Locale.CHINA,
								"%.2f", maxPrice);
						float priceLength = paint.measureText(maxPriceText);
						kLineViewWidth = xWidth - priceLength - fontMargin;

						String maxZdfText = "-"
								+ String.format(Locale.CHINA, "%.2f", maxZdf)
								+ "%";
						kLineViewWidth = kLineViewWidth
								- paint.measureText(maxZdfText) - fontMargin;

						// Starts at one pixel per slot. Example: 240 slots in 500 px: width 2 with
						// padding 1 gives 720, too wide, so the width goes back to 1, padding 1,
						// and the plot becomes 240 * 2 + 2 = 482 px.
						float totalWidth = kLineCount;

						if (totalWidth < kLineViewWidth) {
							while (totalWidth <= kLineViewWidth) {
								kLineWidth++;
								kLinePadding = getKLinePadding();
								totalWidth = kLineCount
										* (kLinePadding + kLineWidth);
							}
							kLineWidth--;
							kLinePadding = getKLinePadding();// 计算间隔
							kLineViewWidth = kLineCount
									* (kLineWidth + kLinePadding) + 2;
							// The spare width is split evenly into left and right label columns,
							// so drawTimeChat's rectangle spans exactly kLineViewWidth.
							fontWidth = (xWidth - kLineViewWidth) / 2
									- fontMargin;
						} else {
							// When even 1 px per slot does not fit, bars are packed with no gap.
							kLineWidth = 1;
							kLinePadding = 0;
							kLineViewWidth = kLineCount
									* (kLineWidth + kLinePadding);
							fontWidth = (xWidth - kLineViewWidth) / 2
									- fontMargin;
						}
						startIndex = 0;
						endIndex = data.size() - 1;
					} else {

						// Portrait intraday uses fractional widths instead. Example: xWidth 480
						// and 240 slots give bars of 1.33 px with 0.67 px gaps, 2 px per slot.
						kLineViewWidth = xWidth;

						kLineHWidth = xWidth / kLineCount * 2 / 3;
						kLineHPadding = xWidth / kLineCount / 3;

						startIndex = 0;
						endIndex = data.size() - 1;
					}

				} else {
					// Candlesticks start from a nominal count (50 portrait, 90 landscape), never
					// more than the data size, and then size bars to fill the width.
					if (orientation == 1) {
						fontWidth = 0;
						kLineCount = 50;
					} else if (orientation == 2) {
						fontWidth = xWidth / 10;
						kLineCount = 90;
					}
					if (kLineCount > data.size()) {
						kLineCount = data.size();
					}

					kLineViewWidth = xWidth - fontWidth;

					kLineWidth = 1;
					kLinePadding = 1;
					// Widens bars until the slots overflow, then steps back one. Example: 500 px
					// and 50 slots: width 9 with padding 1 gives exactly 500 and fits, width 10
					// with padding 2 gives 600, so the width ends at 9.
					int kLineTmpWidth = 0;
					while (kLineTmpWidth <= kLineViewWidth) {
						kLineWidth++;
						kLinePadding = getKLinePadding();
						kLineTmpWidth = (kLineWidth + kLinePadding) * kLineCount;
					}
					kLineWidth--;
					kLinePadding = getKLinePadding();// 计算间隔
					kLineTmpWidth = (kLineWidth + kLinePadding) * kLineCount;

					// Then adds bars while they still fit at that width. In the example, 51 slots
					// need 510 px, so the count drops back to 50.
					if (kLineCount < data.size()) {
						while (kLineTmpWidth <= kLineViewWidth) {
							kLineCount++;
							if (kLineCount > data.size()) {
								break;
							}
							kLineTmpWidth = (kLineWidth + kLinePadding)
									* kLineCount;
						}
						kLineCount--;
					}

					// A fresh candlestick load shows the newest bars at the right end.
					endIndex = this.data.size() - 1;
					if (data.size() >= kLineCount) {
						startIndex = endIndex - kLineCount + 1;
					} else {
						startIndex = 0;
					}
				}
			}

			// Only a non-empty list reaches DRAWING.
			state = STATE.DRAWING;
		}

		// Clears any pull state, so a finished history load ends the loading tip.
		isLoadHistoryData = false;
		loadTipDx = 0;
		isMoveBack = false;
		invalidate();
	}

	/**
	 * K线重新请求本地数据前/后等待中状态需要调用
	 */
	public void setWaitingState() {
		// The next onDraw in REQUESTDATA sends REFRESHDATA to the owner.
		isLoadHistoryData = false;
		data.clear();
		state = STATE.REQUESTDATA;
		invalidate();
	}

	/**
	 * 请求本地数据出现异常切换K线为异常状态
	 */
	public void setErrorState() {
		// Drawing then sends DATAERROR to the handler.
		data.clear();
		state = STATE.DATAERROR;
		invalidate();
	}

	/**
	 * 无数据切换为无数据状态
	 */
	public void setNoDataState() {
		// NODATA is reported to the handler with the same DATAERROR message.
		data.clear();
		state = STATE.NODATA;
		invalidate();
	}

	/**
	 * 获取K线之间的间隔
	 * 
	 * @return
	 */
	private int getKLinePadding() {
		// One fifth of the bar width, at least 1: width 7 gives 1 and width 12 gives 2.
		return kLineWidth / 5 == 0 ? 1 : kLineWidth / 5;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// No drawing happens in REQUESTDATA, DATAERROR or NODATA; those states only message the
		// handler, and do so on every redraw.
		switch (state) {
		case REQUESTDATA:
			handler.sendEmptyMessage(REFRESHDATA);
			break;
		case DRAWING:
			// Type 0 is intraday, portrait (1) or landscape (2); any other type draws
			// candlesticks.
			if (type == 0) {
				if (orientation == 1) {
					drawTimeChatTest(canvas);
				} else {
					drawTimeChat(canvas);
				}
			} else {
				drawKLineAndVolum(canvas);
			}
			break;
		case DATAERROR:
		case NODATA:
			handler.sendEmptyMessage(DATAERROR);
			break;
		case LOADINGHISTORY:
			break;
		default:
			break;
		}
	}

	/**
	 * 获取数据中Y轴方向价格的最大值和最小值，成交量的最大值，涨跌幅的最大值和最小值
	 */
	private void getMaxAndMinValue() {
		// -1 marks "not yet set"; prices and volumes are taken to be non-negative.
		maxPrice = -1f;
		minPrice = -1f;
		maxZdf = -1.0f;
		minZdf = -1.0f;

		long maxVol = -1;

		switch (type) {
		case 0:

			// Intraday uses the closing price of every bar in the list, not only the visible
			// window.
			for (int i = 0; i < data.size(); i++) {
				KLineBean bean = data.get(i);
				if (maxPrice < bean.getC()) {
					maxPrice = bean.getC();
				}
				if (minPrice == -1 || minPrice > bean.getC()) {
					minPrice = bean.getC();
				}
				if (maxVol < bean.getVol()) {
					maxVol = bean.getVol();
					maxVolIndex = i;
				}

				if (maxZdf < bean.getZdf()) {
					maxZdf = bean.getZdf();
				}

				// minZdf is seeded from the first bar, because change percentages can be negative
				// and -1 is a real value.
				if (i == 0 || minZdf > bean.getZdf()) {
					minZdf = bean.getZdf();
				}
			}
			break;
		case 1:
		case 2:
		case 3:
			// Candlesticks use only the visible window, so the axis rescales as the window moves;
			// startIndex and endIndex must be valid before this runs.
			for (int i = startIndex; i <= endIndex; i++) {
				KLineBean bean = data.get(i);
				if (maxPrice == -1 || maxPrice < bean.getHight()) {
					maxPrice = bean.getHight();
				}
				// A moving average of 0 means no value yet (too few earlier bars), so it is kept
				// out of the range.
				if (maxPrice < bean.getMa5() && bean.getMa5() != 0) {
					maxPrice = bean.getMa5();
				}
				if (maxPrice < bean.getMa10() && bean.getMa10() != 0) {
					maxPrice = bean.getMa10();
				}
				if (maxPrice < bean.getMa20() && bean.getMa20() != 0) {
					maxPrice = bean.getMa20();
				}
				if (minPrice == -1 || minPrice > bean.getLow()) {
					minPrice = bean.getLow();
				}
				if (minPrice > bean.getMa5() && bean.getMa5() != 0) {
					minPrice = bean.getMa5();
				}
				if (minPrice > bean.getMa10() && bean.getMa10() != 0) {
					minPrice = bean.getMa10();
				}
				if (minPrice > bean.getMa20() && bean.getMa20() != 0) {
					minPrice = bean.getMa20();
				}
				if (maxVol == 0 || maxVol < bean.getVol()) {
					maxVol = bean.getVol();
					maxVolIndex = i;
				}
			}

			// Pads the range by 1/12 of the span on each side. Example: high 11 and low 9 become
			// 11.167 and 8.833; the bottom is clamped at 0.
			double pricePaddingValue = (double) (maxPrice - minPrice) / 12;
			maxPrice += pricePaddingValue;
			minPrice -= pricePaddingValue;
			if (minPrice < 0) {
				minPrice = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制K线数据
	 * 
	 * @param canvas
	 *            画布
	 */
	private void drawKLineAndVolum(Canvas canvas) {

		// A background colour of -1 leaves the chart and volume areas unfilled.
		if (backgroundColor != -1) {
			paint.setColor(backgroundColor);
			canvas.drawRect(fontWidth, marginTop, fontWidth + kLineViewWidth,
					marginTop + kLineViewHeight, paint);
			canvas.drawRect(fontWidth, yHeight - volumeHeight, fontWidth
					+ kLineViewWidth, yHeight, paint);
		}

		// 将K线区域分成LEVELCOUNT行，每行标注对应的价格
		getMaxAndMinValue();
		// The range is recomputed on every frame from the visible window.
		double levelGapValue = (double) (maxPrice - minPrice) / LEVELCOUNT;
		double levelGapHeight = (double) kLineViewHeight / LEVELCOUNT;

		paint.setTextSize(fontSize);
		paint.setStrokeWidth(1);

		double fontHeight = getFontHeight();
		// Despite its name this is a third of the text height, used to centre labels vertically on
		// inner grid lines.
		double halfFontHeight = fontHeight / 3;

		// Five horizontal lines for LEVELCOUNT 4, each labelled with its price.
		for (int i = 0; i <= LEVELCOUNT; i++) {
			String text;
			if (companyType == 2) {
				text = String.format(Locale.CHINA, "%.3f", maxPrice - i
						* levelGapValue);
			} else {
				text = String.format(Locale.CHINA, "%.2f", maxPrice - i
						* levelGapValue);
			}

			double y = marginTop + i * levelGapHeight;
			float length = paint.measureText(text);
			paint.setColor(fontColor);
			// Portrait labels only the top and bottom lines, placing the text inside the plot at
			// its left edge.
			if (orientation == 1
					&& (i == 0 || i == LEVELCOUNT)) {
				float tmpY = 0;
				if (i == 0) {
					tmpY = (float) (5 * fontHeight / 6 + y);
				} else if (i == LEVELCOUNT) {
					tmpY = (float) (y - fontHeight / 6);
				}
				canvas.drawText(text, fontWidth, tmpY, paint);
			} else if (orientation == 2) {
				if (i == 0) {
					canvas.drawText(text, (fontWidth - length) / 2, (float) (y
							+ fontHeight), paint);
				} else {
					canvas.drawText(text, (fontWidth - length) / 2, (float) (y
							+ halfFontHeight), paint);
				}
			}
			paint.setColor(lineColor);
			canvas.drawLine(fontWidth, (float) y, xWidth, (float) y, paint);
		}

		paint.setColor(lineColor);
		// 左边坐标
		canvas.drawLine(fontWidth, marginTop, fontWidth, (float) (marginTop + LEVELCOUNT
				* levelGapHeight), paint);
		// 右边坐标
		canvas.drawLine(xWidth, marginTop, xWidth, (float) (marginTop + LEVELCOUNT
				* levelGapHeight), paint);

		canvas.drawLine(fontWidth, yHeight - volumeHeight, xWidth, yHeight
				- volumeHeight, paint);
		canvas.drawLine(fontWidth, yHeight, xWidth, yHeight, paint);
		canvas.drawLine(fontWidth, yHeight - volumeHeight, fontWidth, yHeight, paint);
		canvas.drawLine(xWidth, yHeight - volumeHeight, xWidth, yHeight, paint);

		// 加载更多动画
		if (isMoveBack) {
			// Release animation: each frame pulls the series back by moveBackDx until the offset
			// reaches 0.
			loadTipDx -= moveBackDx;
			if (loadTipDx <= 0) {
				loadTipDx = 0;
				isMoveBack = false;
			}
		}
		// Centre of the first visible bar, shifted right by any pull offset.
		float pointStartX = fontWidth + kLineWidth / 2 + loadTipDx;
		// 价格跨度
		double dtaPrice = maxPrice - minPrice;

		double preMa5PointY = 0;
		double preMa10PointY = 0;
		double preMa20PointY = 0;
		float maPointStartX = 0;
		/** 底部日期刻度的坐标信息 **/
		long preTime = 0;
		float preTimeRigthX = 0;
		// 获取第一条的日期
		cal.setTimeInMillis(data.get(startIndex).getTime());
		// First date tick: day 1 of the month after the first visible bar (type 1), six months
		// after it (type 2), or the next January 1 (type 3). The time of day comes from that bar.
		int dMonth = 0;
		// 计算第一个日期刻度的时间
		if (type == 1 || type == 2) {
			if (type == 1) {
				dMonth = 1;
			} else if (type == 2) {
				dMonth = 6;
			}
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + dMonth);
			cal.set(Calendar.DATE, 1);
			preTime = cal.getTimeInMillis();
		} else if (type == 3) {
			cal.set(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
			preTime = cal.getTimeInMillis();
		}

		paint.setTextSize(dateFontSize);

		pointX.clear();

		// Vertically centres date text in the gap between the price and volume areas.
		float timeTipY = (float) (marginTop + kLineViewHeight + volTop / 2 + getFontHeight() / 4);

		boolean drawMarkPoint = false;
		TimeUtils timeUtils = null;

		Bitmap markBitmap = null;
		// The mark icon is decoded on each portrait frame that has a mark time and recycled after
		// the loop.
		if (orientation == 1 && markPointTime > 0) {
			// 竖屏时绘制标记点
			drawMarkPoint = true;
			timeUtils = TimeUtils.getInstance();

			Resources res = getResources();
			// 标记点图标固定大小
			int bitmapWidth = DisplayUtils.getInstance().dip2px(res, 10);
			int bitmapHeight = DisplayUtils.getInstance().dip2px(res, 8);
			BitmapFactory.Options markBitmapOpt = FileUtils.getInstance()
					.setBitmapOption(mContext, R.drawable.ic_stock_up_sort,
							bitmapWidth, bitmapHeight, Constant.densityDpi);
			InputStream is = getResources().openRawResource(
					R.drawable.ic_stock_up_sort);
			markBitmap = BitmapFactory.decodeStream(is, null, markBitmapOpt);
			try {
				is.close();
			} catch (IOException e) {
				// 关闭失败不影响绘制
			}
		}

		// Per bar: record its centre, maybe draw a date tick, then the wick, body, volume bar and
		// moving-average segments, then advance one slot.
		for (int i = startIndex; i <= endIndex; i++) {
			paint.setStrokeWidth(1);
			KLineBean bean = data.get(i);

			// Null beans are skipped without adding to pointX or advancing x.
			if (bean == null) {
				continue;
			}

			// pointX is rebuilt on every frame; findKLineIndexByX relies on it matching the drawn
			// bars.
			pointX.add(pointStartX);

			// The first bar at or after the pending tick time gets a vertical grid line through
			// both areas and a month or year label.
			if (preTime <= bean.getTime()) {
				paint.setColor(lineColor);
				canvas.drawLine(pointStartX, marginTop,
						pointStartX, marginTop + kLineViewHeight, paint);
				canvas.drawLine(pointStartX, yHeight - volumeHeight,
						pointStartX, yHeight, paint);

				paint.setColor(fontColor);
				String timeText;
				if (type == 1 || type == 2) {
					timeText = monthFormat.format(bean.getTime());
				} else {
					timeText = yearFormat.format(bean.getTime());
				}
				float length = paint.measureText(timeText);
				// A label that would cross the left edge is drawn flush at fontWidth. In
				// landscape, leading characters are dropped until the rest fits.
				if (pointStartX - length / 2 < fontWidth) {// 左边坐标
					if (orientation != 1) {
						char[] chars = timeText.toCharArray();
						float startX = pointStartX + length / 2;

						int index = 0;// 记录
						float textLength = 0;
						// Walks from the last character leftward from the label's right edge.
						// index ends at the first character that still starts at or right of
						// fontWidth.
						for (int m = chars.length - 1; m > 0; m--) {
							float charLength = paint.measureText(String
									.valueOf(chars[m]));
							startX -= charLength;
							textLength += charLength;
							if (startX < fontWidth) {
								break;
							}
							index = m;
						}
						canvas.drawText(chars, index, chars.length - index,
								fontWidth, timeTipY, paint);
						preTimeRigthX = fontWidth + textLength;
					} else {
						canvas.drawText(timeText, fontWidth, timeTipY, paint);
						preTimeRigthX = fontWidth + length;
					}
				} else if (pointStartX + length / 2 > xWidth) {// 右边坐标
					if (orientation != 1) {
						char[] chars = timeText.toCharArray();
						float x = pointStartX - length / 2;
						int index = 0;// 记录
						for (int m = 0; m < chars.length; m++) {
							float charLength = paint.measureText(String
									.valueOf(chars[m]));
							x += charLength;
							if (x > xWidth) {
								break;
							}
							index = m;
						}
						if (pointStartX - length / 2 > preTimeRigthX) {
							canvas.drawText(chars, 0, index, pointStartX
									- length / 2, timeTipY, paint);
						}
					} else {
						if (xWidth - length > preTimeRigthX) {
							canvas.drawText(timeText, xWidth - length, timeTipY,
									paint);
						}
					}
				} else {
					// Labels that would overlap the previous label are skipped; the grid line is
					// still drawn.
					if (pointStartX - length / 2 > preTimeRigthX) {
						canvas.drawText(timeText, pointStartX - length / 2,
								timeTipY, paint);
						preTimeRigthX = pointStartX + length / 2;
					}
				}
				// 获取数据下个日期
				cal.setTimeInMillis(bean.getTime());
				// The next tick is computed from this bar's own time, so gaps in the data do not
				// produce a burst of ticks.
				if (type == 3) {
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
					cal.set(Calendar.DAY_OF_YEAR, 1);
				} else if (type == 1) {
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
					cal.set(Calendar.DATE, 1);
				} else if (type == 2) {
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 6);
					cal.set(Calendar.DATE, 1);
				}
				preTime = cal.getTimeInMillis();
			}

			// A bar is rise-coloured when close is at or above open.
			if (bean.getClose() >= bean.getOpen()) {
				paint.setColor(riseColor);
			} else {
				paint.setColor(fallColor);
			}

			// Maps price to y with maxPrice at the top. Example: range 8.833–11.167 in a 300 px
			// area puts a price of 10 at 150 px below marginTop.
			double heightPointY = kLineViewHeight
					* (maxPrice - bean.getHight()) / dtaPrice + marginTop;
			double lowPointY = kLineViewHeight * (maxPrice - bean.getLow())
					/ dtaPrice + marginTop;
			double kLineOpenPointY = kLineViewHeight
					* (maxPrice - bean.getOpen()) / dtaPrice + marginTop;
			double kLineClosePointY = kLineViewHeight
					* (maxPrice - bean.getClose()) / dtaPrice + marginTop;

			// 最高价与最低价连线
			canvas.drawLine(pointStartX, (float) heightPointY, pointStartX,
					(float) lowPointY, paint);

			// Open and close less than 1 px apart are pushed 1 px apart so the body stays visible.
			if (Math.abs(kLineClosePointY - kLineOpenPointY) < 1) {
				if (bean.getClose() >= bean.getOpen()) {
					kLineOpenPointY += 1;
				} else {
					kLineClosePointY += 1;
				}
			}

			// K线实体顶部值
			float topY;
			// K线实体底部值
			float bottomY;

			// The body runs from the higher price (smaller y) to the lower. kLineWidth / 2 is
			// integer division, so width 9 gives a body from x-4 to x+4.
			if (bean.getClose() >= bean.getOpen()) {
				topY = (float) kLineClosePointY;
				bottomY = (float) kLineOpenPointY;
			} else {
				topY = (float) kLineOpenPointY;
				bottomY = (float) kLineClosePointY;
			}

			// KLine
			canvas.drawRect(pointStartX - kLineWidth / 2, topY, pointStartX
					+ kLineWidth / 2, bottomY, paint);

			paint.setStrokeWidth(1.5f);
			// Volume
			float volumeHeight = this.volumeHeight;
			// Volume height is proportional to the window's largest volume: half that volume fills
			// half the volume area.
			double volHegihtPointY = volumeHeight * bean.getVol()
					/ (data.get(maxVolIndex).getVol());

			canvas.drawRect(pointStartX - kLineWidth / 2, (float) (yHeight
					- volHegihtPointY), pointStartX + kLineWidth / 2, yHeight,
					paint);

			// y stays 0 for a missing average, and a segment is drawn only when this bar and the
			// previous one both have values.
			double ma5PointY = 0;
			if (bean.getMa5() != 0) {
				ma5PointY = kLineViewHeight * (maxPrice - bean.getMa5())
						/ dtaPrice + marginTop;
			}
			double ma10PointY = 0;
			if (bean.getMa10() != 0) {
				ma10PointY = kLineViewHeight * (maxPrice - bean.getMa10())
						/ dtaPrice + marginTop;
			}
			double ma20PointY = 0;
			if (bean.getMa20() != 0) {
				ma20PointY = kLineViewHeight * (maxPrice - bean.getMa20())
						/ dtaPrice + marginTop;
			}
			if (preMa5PointY != 0 && ma5PointY != 0) {
				paint.setColor(maColor[0]);
				canvas.drawLine(maPointStartX, (float) preMa5PointY,
						pointStartX, (float) ma5PointY, paint);
			}
			if (preMa10PointY != 0 && ma10PointY != 0) {
				paint.setColor(maColor[1]);
				canvas.drawLine(maPointStartX, (float) preMa10PointY,
						pointStartX, (float) ma10PointY, paint);
			}
			if (preMa20PointY != 0 && ma20PointY != 0) {
				paint.setColor(maColor[2]);
				canvas.drawLine(maPointStartX, (float) preMa20PointY,
						pointStartX, (float) ma20PointY, paint);
			}
			// 绘制标记点
			if (drawMarkPoint) {
				// Only daily bars (type 1) can match the mark time. drawMarkPoint is cleared after
				// the first match, so at most one icon is drawn, 3 dp below the wick's low.
				boolean isDraw;
				switch (type) {
				case 1:
					isDraw = timeUtils.isSameDay(markPointTime, bean.getTime());
					break;
				default:
					isDraw = false;
					break;
				}
				if (isDraw) {
					int marginTop = DisplayUtils.getInstance().dip2px(
							getResources(), 3);
					canvas.drawBitmap(markBitmap, pointStartX
							- markBitmap.getWidth() / 2, (float) (lowPointY
							+ marginTop), paint);
					drawMarkPoint = false;
				}
			}

			// 记录MA值
			preMa5PointY = ma5PointY;
			// Remembered so the next bar can draw each moving-average segment from this centre.
			preMa10PointY = ma10PointY;
			preMa20PointY = ma20PointY;
			maPointStartX = pointStartX;
			// Bars are spaced by one slot, kLineWidth + kLinePadding.
			pointStartX += kLineWidth + kLinePadding;
		}

		// Landscape shows the largest volume and its unit in the left label column.
		if (orientation == 2) {
			drawMaxVolTip(canvas);
		}

		// The icon is decoded on every qualifying frame, so it is recycled here.
		if (markBitmap != null) {
			markBitmap.recycle();
		}

		// While pulled, a tip is drawn right-aligned just left of the first bar, at half the chart
		// height.
		if (loadTipDx > 0) {
			String text = null;
			paint.setTextSize(18);
			float loadTipLength = paint.measureText(loadTip);
			// A pull wider than the tip shows the whole tip. Narrower pulls depend on whether the
			// finger has been released (needLoadingHistory).
			if (loadTipDx >= loadTipLength) {
				text = loadTip;
			} else {
				float loadingLength = paint.measureText(loadingTip);
				// After release the offset is first snapped to the loading text's width (branch
				// below). The next frame then matches exactly, shows the loading text and asks the
				// owner for more data.
				if (needLoadingHistory && loadTipDx == loadingLength) {
					text = loadingTip;
					state = STATE.LOADINGHISTORY;
					needLoadingHistory = false;
					isLoadHistoryData = true;
					handler.sendEmptyMessage(REFRESHDATA);
				} else if (needLoadingHistory && loadTipDx < loadingLength) {
					loadTipDx = loadingLength;
					moveBackDx = 0;
					isMoveBack = false;
					invalidate();
					return;
				} else {
					int length = loadTip.length();
					for (int i = length - 1; i >= 0; i--) {
						String subString = loadTip.substring(i, length);
						if (paint.measureText(subString) > loadTipDx) {
							if (i != length - 1) {
								text = loadTip.substring(i + 1, length);
							}
							break;
						}
					}
				}
			}
			if (text != null) {
				float length = paint.measureText(text);
				paint.setColor(getResources().getColor(R.color.dark));
				canvas.drawText(text, pointX.get(0) - length, kLineViewHeight
						/ 2, paint);
			}
		}

		// Keeps redrawing until the release animation reaches 0.
		if (isMoveBack) {
			this.invalidate();
		}
	}

	/**
	 * Fractional bar width and gap for the portrait intraday chart, set only by setData.
	 */
	private float kLineHWidth;
	private float kLineHPadding;

	/**
	 * Portrait intraday chart: full-width plot, price and change labels only on the top and bottom
	 * grid lines, session time labels, a closing-price line with a filled area below it, and
	 * volume bars.
	 */
	private void drawTimeChatTest(Canvas canvas) {

		float rectLeftX = 0;
		float rectRightX = xWidth;
		float rectTopY = marginTop;
		float rectBottomY = rectTopY + kLineViewHeight;

		float volRectTopY = yHeight - volumeHeight;

		// A background colour of -1 leaves the areas unfilled.
		if (backgroundColor != -1) {
			paint.setColor(backgroundColor);
			canvas.drawRect(rectLeftX, rectTopY, rectRightX, rectBottomY, paint);
			canvas.drawRect(rectLeftX, volRectTopY, rectRightX, yHeight, paint);
		}

		paint.setColor(lineColor);
		paint.setStrokeWidth(1);
		canvas.drawLine(rectLeftX, rectTopY, rectRightX, rectTopY, paint);
		canvas.drawLine(rectLeftX, rectBottomY, rectRightX, rectBottomY, paint);

		canvas.drawLine(rectLeftX, rectTopY, rectLeftX, rectBottomY, paint);
		canvas.drawLine(rectRightX, rectTopY, rectRightX, rectBottomY, paint);

		canvas.drawLine(rectLeftX, volRectTopY, rectRightX, volRectTopY, paint);
		canvas.drawLine(rectLeftX, yHeight, rectRightX, yHeight, paint);

		canvas.drawLine(rectLeftX, volRectTopY, rectLeftX, yHeight, paint);
		canvas.drawLine(rectRightX, volRectTopY, rectRightX, yHeight, paint);

		float kLineTopY = rectTopY;
		float kLineBottomY = rectBottomY;
		float kLineLeftX = rectLeftX;
		float kLineRightX = rectRightX;
		float kLineHeight = kLineBottomY - kLineTopY;

		// 昨日收盘开始算
		double zs = data.get(0).getZs();
		// Makes the price range symmetric around the previous close zs. Example: zs 10, high 10.3,
		// low 9.8 gives dPrice 0.3 and a range of 9.7–10.3.
		double dPrice;
		if (maxPrice - zs > Math.abs(minPrice - zs)) {
			dPrice = maxPrice - zs;
		} else {
			dPrice = Math.abs(minPrice - zs);
		}

		// A flat day uses ±2% of zs so the divisor below is not zero.
		if (dPrice == 0) {
			dPrice = zs * 0.02D;
		}

		// The widened range is written back to the fields. On the next frame the same steps give
		// the same dPrice, so repeated draws are stable.
		maxPrice = zs + dPrice;
		minPrice = zs - dPrice;
		// The percentage axis is also made symmetric; 0 becomes ±2 so the steps are not zero.
		maxZdf = maxZdf > Math.abs(minZdf) ? maxZdf : Math.abs(minZdf);
		if (maxZdf == 0) {
			maxZdf = 2f;
		}
		double priceValuePerGap = (maxPrice - minPrice) / LEVELCOUNT;
		double zdfValuePerGap = maxZdf * 2 / LEVELCOUNT;
		double dGapHeight = (double) kLineHeight / LEVELCOUNT;

		paint.setTextSize(fontSize);

		double fontHeight = getFontHeight();
		String formatParam;
		if (companyType == 2) {
			formatParam = "%.3f";
		} else {
			formatParam = "%.2f";
		}

		for (int i = 0; i <= LEVELCOUNT; i++) {

			double y = kLineTopY + i * dGapHeight;

			// Only the outermost lines are labelled, price at the left edge and percentage at the
			// right, inside the plot.
			if (i == 0 || i == LEVELCOUNT) {
				paint.setColor(fontColor);
				String priceText = String.format(Locale.CHINA, formatParam,
						maxPrice - i * priceValuePerGap);

				String zdfText = String.format(Locale.CHINA, formatParam, maxZdf
						- i * zdfValuePerGap)
						+ "%";
				float zdfFontLength = paint.measureText(zdfText);

				float tmpY = 0;
				if (i == 0) {
					tmpY = (float) (5 * fontHeight / 6 + y);
				} else {
					tmpY = (float) (y - fontHeight / 6);
				}

				canvas.drawText(priceText, kLineLeftX, tmpY, paint);
				canvas.drawText(zdfText, kLineRightX - zdfFontLength, tmpY,
						paint);
			} else {
				paint.setColor(lineColor);
				if (maxZdf - i * zdfValuePerGap == 0) {
					// 零涨幅处绘制虚线
					int lineGap = 5;
					// Dashes are 4 px with 5 px gaps; the last dash is shortened to end at the
					// right edge.
					float lineLength = 4;
					float xDPrice2 = kLineLeftX;
					while (xDPrice2 < kLineRightX) {
						canvas.drawLine(xDPrice2, (float) y, xDPrice2
								+ lineLength, (float) y, paint);
						xDPrice2 += lineGap + lineLength;
						if (xDPrice2 + lineLength > kLineRightX) {
							lineLength = kLineRightX - xDPrice2;
						}
					}
				} else {
					canvas.drawLine(kLineLeftX, (float) y, kLineRightX, (float) y,
							paint);
				}
			}
		}

		// companyType 1 spaces three session labels evenly, with grid lines through both areas.
		// The first label is flush left, the last flush right and the middle one centred.
		if (companyType == 1) {
			String[] drawText = new String[] { "09:30", "11:30/13:00", "15:00" };
			float dy = kLineViewWidth / (drawText.length - 1);
			float y = (float) (volTop / 2 + rectBottomY + getFontHeight() / 4);
			paint.setTextSize(dateFontSize);
			for (int i = 0; i < drawText.length; i++) {
				float x = kLineLeftX + i * dy;
				paint.setColor(lineColor);
				canvas.drawLine(x, rectTopY, x, rectBottomY, paint);
				canvas.drawLine(x, volRectTopY, x, yHeight, paint);

				float fontLength = paint.measureText(drawText[i]);
				if (i == 0) {
					x = kLineLeftX;
				} else if (i == drawText.length - 1) {
					x = kLineRightX - fontLength;
				} else {
					x = x - fontLength / 2;
				}

				paint.setColor(fontColor);
				canvas.drawText(drawText[i], x, y, paint);
			}
		} else if (companyType == 2) {
			String[] drawText = new String[] { "09:30", "12:00/13:00", "16:00" };
			float y = (float) (volTop / 2 + rectBottomY + getFontHeight() / 4);
			paint.setTextSize(dateFontSize);
			for (int i = 0; i < drawText.length; i++) {
				float x = 0;
				float fontLength = paint.measureText(drawText[i]);
				switch (i) {
				case 0:
					x = kLineLeftX;
					break;
				case 1:
					// The middle label for companyType 2 sits at 5/11 of the plot width rather
					// than halfway.
					x = kLineLeftX + kLineViewWidth * 5 / 11;
					paint.setColor(lineColor);
					canvas.drawLine(x, rectTopY, x, rectBottomY, paint);
					canvas.drawLine(x, volRectTopY, x, yHeight, paint);
					x = x - fontLength / 2;
					break;
				case 2:
					x = kLineRightX - fontLength;
					break;
				default:
					break;
				}
				paint.setColor(fontColor);
				canvas.drawText(drawText[i], x, y, paint);
			}
		}

		float preX = 0;
		double preY = 0;
		// The first volume bar is coloured against the previous close.
		double preC = data.get(0).getZs();

		float startX = kLineLeftX;
		float halfWidth = kLineHWidth / 2;

		Path fillPath = new Path();
		// This is the bar found by getMaxAndMinValue, which scanned the whole list for type 0.
		long maxVol = data.get(maxVolIndex).getVol();

		float markPointX = -1;
		float markPointY = -1;

		// dMinOnTimeChat is 1 after setData, so every bar is visited.
		for (int i = startIndex; i <= endIndex; i += dMinOnTimeChat) {
			KLineBean bean = data.get(i);

			float x = startX + halfWidth;
			// Example: kLineHeight 300, range 9.7–10.3 (dPrice 0.3), close 10 gives 150 px below
			// the top.
			double pointY = kLineHeight * (maxPrice - bean.getC())
					/ (dPrice * 2) + kLineTopY;

			paint.setColor(secondKLineColor);
			paint.setStrokeWidth(2);
			// The fill path opens at the plot's left edge only for data index 0; the type-0 branch
			// of setData always sets startIndex to 0.
			if (i == 0) {
				fillPath.moveTo(startX, (float) pointY);
				fillPath.lineTo(x, (float) pointY);
				canvas.drawPoint(x, (float) pointY, paint);
			} else {
				canvas.drawLine(preX, (float) preY, x, (float) pointY, paint);
				// The path extends half a bar past the last point, so the fill covers its slot.
				if (i == endIndex) {
					fillPath.lineTo(x + halfWidth, (float) pointY);
				} else {
					fillPath.lineTo(x, (float) pointY);
				}
			}

			// 成交量相关逻辑
			if (bean.getC() > preC || bean.getC() == preC) {
				// Rise colour when the close is at or above the previous bar's close.
				paint.setColor(riseColor);
			} else {
				paint.setColor(fallColor);
			}
			double volHegihtPointY = volumeHeight * bean.getVol() / maxVol;

			canvas.drawRect(startX, (float) (yHeight - volHegihtPointY), startX
					+ kLineHWidth, yHeight, paint);

			// Records the last bar within 60 seconds of the mark time; the dot is drawn after the
			// fill.
			if (markPointTime != -1
					&& Math.abs(markPointTime - bean.getTime()) < 60 * 1000) {
				markPointX = x;
				markPointY = (float) pointY;
			}

			preX = x;
			preY = pointY;
			preC = bean.getC();
			startX += kLineHWidth + kLineHPadding;
		}

		// Closes the path down to the plot bottom, so the area under the line is filled.
		fillPath.lineTo(startX - halfWidth - kLineHPadding, rectBottomY);
		fillPath.lineTo(rectLeftX, rectBottomY);
		fillPath.close();

		paint.setColor(SharedowColor);
		// Partly transparent so grid lines show through the fill.
		paint.setAlpha(150);
		canvas.drawPath(fillPath, paint);

		if (markPointX != -1 && markPointY != -1) {
			paint.setColor(markPointColor);
			int dir = DisplayUtils.getInstance().dip2px(getResources(), 3);
			canvas.drawCircle(markPointX, markPointY, dir, paint);
		}
	}

	/**
	 * 绘制分时数据
	 * 
	 * @param canvas
	 *            画布
	 */
	private void drawTimeChat(Canvas canvas) {
		// Landscape intraday chart. The plot sits between two label columns and its line area is
		// inset 10 px top and bottom. Every grid line is labelled on both sides, and pointX is
		// recorded for touch lookup.
		float rectLeftX = fontWidth + fontMargin;
		float rectRightX = xWidth - fontWidth - fontMargin;
		float rectTopY = marginTop;
		float rectBottomY = rectTopY + kLineViewHeight;

		float volRectTopY = yHeight - volumeHeight;

		paint.setColor(lineColor);
		paint.setStrokeWidth(1);
		canvas.drawLine(rectLeftX, rectTopY, rectRightX, rectTopY, paint);
		canvas.drawLine(rectLeftX, rectBottomY, rectRightX, rectBottomY, paint);

		canvas.drawLine(rectLeftX, rectTopY, rectLeftX, rectBottomY, paint);
		canvas.drawLine(rectRightX, rectTopY, rectRightX, rectBottomY, paint);

		canvas.drawLine(rectLeftX, volRectTopY, rectRightX, volRectTopY, paint);
		canvas.drawLine(rectLeftX, yHeight, rectRightX, yHeight, paint);

		canvas.drawLine(rectLeftX, volRectTopY, rectLeftX, yHeight, paint);
		canvas.drawLine(rectRightX, volRectTopY, rectRightX, yHeight, paint);

		// The same 10 px inset is used by getYByIndex, so its y values line up with this line.
		float kLineTopY = rectTopY + 10;
		float kLineBottomY = rectBottomY - 10;
		float kLineLeftX = rectLeftX;
		float kLineRightX = rectRightX;
		float kLineHeight = kLineBottomY - kLineTopY;

		// 昨日收盘开始算
		double zs = data.get(0).getZs();
		// Same symmetric range around the previous close as in the portrait chart, including the
		// write-back that keeps later frames stable.
		double dPrice;
		if (maxPrice - zs > Math.abs(minPrice - zs)) {
			dPrice = maxPrice - zs;
		} else {
			dPrice = Math.abs(minPrice - zs);
		}

		if (dPrice == 0) {
			dPrice = zs * 0.02D;
		}
		maxPrice = zs + dPrice;
		minPrice = zs - dPrice;
		maxZdf = maxZdf > Math.abs(minZdf) ? maxZdf : Math.abs(minZdf);
		if (maxZdf == 0) {
			maxZdf = 2f;
		}
		double priceValuePerGap = (maxPrice - minPrice) / LEVELCOUNT;
		double zdfValuePerGap = maxZdf * 2 / LEVELCOUNT;
		double gapHeight = (double) kLineHeight / LEVELCOUNT;

		paint.setTextSize(fontSize);

		// A third of the text height, used to centre labels on their grid lines.
		double fontHeight = getFontHeight() / 3;
		String formatParam;
		if (companyType == 2) {
			formatParam = "%.3f";
		} else {
			formatParam = "%.2f";
		}
		for (int i = 0; i <= LEVELCOUNT; i++) {

			double y = kLineTopY + i * gapHeight;
			String priceText = String.format(Locale.CHINA, formatParam,
					maxPrice - i * priceValuePerGap);
			float priceTextLength = paint.measureText(priceText);

			String zdfText = String.format(Locale.CHINA, formatParam, maxZdf - i
					* zdfValuePerGap)
					+ "%";
			float zdfFontLength = paint.measureText(zdfText);

			paint.setColor(fontColor);
			// The price label is centred in the left column and the percentage label in the right
			// column.
			canvas.drawText(priceText,
					(fontWidth - priceTextLength) / 2, (float) (y + fontHeight),
					paint);
			canvas.drawText(zdfText, xWidth - fontWidth / 2 - zdfFontLength / 2,
					(float) (y + fontHeight), paint);

			// The 0% line is dashed in the open-line colour.
			if (maxZdf - i * zdfValuePerGap == 0) {
				// 零涨幅处绘制虚线
				paint.setColor(openLineColor);
				int lineGap = 5;
				float lineLength = 4;
				float xDPrice2 = kLineLeftX;
				while (xDPrice2 < kLineRightX) {
					canvas.drawLine(xDPrice2, (float) y,
							xDPrice2 + lineLength, (float) y, paint);
					xDPrice2 += lineGap + lineLength;
					if (xDPrice2 + lineLength > kLineRightX) {
						lineLength = kLineRightX - xDPrice2;
					}
				}
			} else {
				paint.setColor(lineColor);
				canvas.drawLine(kLineLeftX, (float) y, kLineRightX, (float) y,
						paint);
			}
		}

		// companyType 1 draws five evenly spaced session labels with grid lines; companyType 2
		// uses the same three-label layout as the portrait chart.
		if (companyType == 1) {
			String[] drawText = new String[] { "09:30", "10:30", "11:30/13:00",
					"14:00", "15:00" };
			float dy = kLineViewWidth / (drawText.length - 1);

			paint.setTextSize(dateFontSize);
			float y = (float) (volTop / 2 + rectBottomY + getFontHeight() / 4);
			for (int i = 0; i < drawText.length; i++) {
				float x = kLineLeftX + i * dy;
				paint.setColor(lineColor);
				canvas.drawLine(x, rectTopY, x, rectBottomY, paint);
				canvas.drawLine(x, volRectTopY, x, yHeight, paint);

				float fontLength = paint.measureText(drawText[i]);
				if (i == 0) {
					x = kLineLeftX;
				} else if (i == drawText.length - 1) {
					x = kLineRightX - fontLength;
				} else {
					x = x - fontLength / 2;
				}

				paint.setColor(fontColor);
				canvas.drawText(drawText[i], x, y, paint);
			}
		} else if (companyType == 2) {
			String[] drawText = new String[] { "09:30", "12:00/13:00", "16:00" };
			float y = (float) (volTop / 2 + rectBottomY + getFontHeight() / 4);
			paint.setTextSize(dateFontSize);
			for (int i = 0; i < drawText.length; i++) {
				float x = 0;
				float fontLength = paint.measureText(drawText[i]);
				switch (i) {
				case 0:
					x = kLineLeftX;
					break;
				case 1:
					x = kLineLeftX + kLineViewWidth * 5 / 11;
					paint.setColor(lineColor);
					canvas.drawLine(x, rectTopY, x, rectBottomY, paint);
					canvas.drawLine(x, volRectTopY, x, yHeight, paint);
					x = x - fontLength / 2;
					break;
				case 2:
					x = kLineRightX - fontLength;
					break;
				default:
					break;
				}
				paint.setColor(fontColor);
				canvas.drawText(drawText[i], x, y, paint);
			}
		}

		float preX = 0;
		double preY = 0;
		double preC = data.get(0).getZs();

		float startX = kLineLeftX;
		// Integer division: odd widths lose half a pixel.
		float halfWidth = kLineWidth / 2;

		Path fillPath = new Path();
		long maxVol = data.get(maxVolIndex).getVol();

		// Rebuilt on every frame, one entry per drawn bar, in draw order.
		pointX.clear();

		for (int i = startIndex; i <= endIndex; i += dMinOnTimeChat) {
			KLineBean bean = data.get(i);

			float x = startX + halfWidth;
			double pointY = kLineHeight * (maxPrice - bean.getC())
					/ (dPrice * 2) + kLineTopY;

			paint.setColor(secondKLineColor);
			paint.setStrokeWidth(2);
			pointX.add(x);
			if (i == 0) {
				fillPath.moveTo(startX, (float) pointY);
				fillPath.lineTo(x, (float) pointY);
				canvas.drawPoint(x, (float) pointY, paint);
			} else {
				canvas.drawLine(preX, (float) preY, x, (float) pointY, paint);
				if (i == endIndex) {
					fillPath.lineTo(x + halfWidth, (float) pointY);
				} else {
					fillPath.lineTo(x, (float) pointY);
				}
			}

			// 成交量相关逻辑
			if (bean.getC() > preC || bean.getC() == preC) {
				paint.setColor(riseColor);
			} else {
				paint.setColor(fallColor);
			}
			double volHegihtPointY = volumeHeight * bean.getVol() / maxVol;

			canvas.drawRect(startX, (float) (yHeight - volHegihtPointY), startX
					+ kLineWidth, yHeight, paint);

			preX = x;
			preY = pointY;
			preC = bean.getC();
			startX += kLineWidth + kLinePadding;
		}

		// The fill is closed to the plot's bottom edge, half a bar past the last point.
		fillPath.lineTo(startX - halfWidth - kLinePadding, rectBottomY);
		fillPath.lineTo(kLineLeftX, rectBottomY);
		fillPath.close();

		paint.setColor(SharedowColor);
		paint.setAlpha(100);
		canvas.drawPath(fillPath, paint);

		// Landscape shows the largest volume and its unit in the left label column.
		if (orientation == 2) {
			drawMaxVolTip(canvas);
		}
	}

	private double getFontHeight() {
		// Height of one text line at paint's current size, rounded up, so callers set the text
		// size first.
		Paint.FontMetrics fm = paint.getFontMetrics();
		return Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * 根据横坐标获取K线在组内的索引值
	 * 
	 * @param x
	 *            横坐标
	 * @return
	 */
	public int findKLineIndexByX(int x) {
		// Returns the position within the visible window (0 means startIndex) of the bar whose
		// slot contains x. Positions left or right of all bars clamp to the first or last; -1
		// comes back when nothing is recorded or x falls in no slot. Example: centres 5, 15, 25
		// with a 10 px slot give x=12 → 1 and x=-3 → 0.
		if (pointX != null && pointX.size() > 0) {
			int leftIndex = 0;
			// Assumes pointX holds one entry per window bar, as the renderers build it.
			int rightIndex = endIndex - startIndex;
			float halfWidth = (kLineWidth + kLinePadding) / 2.0F;
			if (x <= pointX.get(leftIndex) - halfWidth) {
				return leftIndex;
			} else if (x >= pointX.get(rightIndex) + halfWidth) {
				return rightIndex;
			} else {
				for (int i = leftIndex; i <= rightIndex; i++) {
					float midX = pointX.get(i);
					if (midX - halfWidth <= x && midX + halfWidth >= x) {
						return i;
					}
				}
			}
		}
		// Also reached when x falls between recorded slots.
		return -1;
	}

	/**
	 * 在成交量区域左侧绘制最大成交量信息
	 * 
	 * @param canvas
	 */
	private void drawMaxVolTip(Canvas canvas) {
		// Writes the largest volume's text at the top of the volume area and its unit at the
		// bottom, both centred in the left label column.
		String strMaxVol = data.get(maxVolIndex).getStrVol();
		paint.setTextSize(fontSize);
		paint.setColor(fontColor);
		float fontLength = paint.measureText(strMaxVol);
		canvas.drawText(strMaxVol, (fontWidth - fontLength) / 2, (float) (yHeight
				- volumeHeight + getFontHeight()), paint);

		String strUtil = null;
		// The unit follows getVolUtil(): 0, 1 and 2 select the plain, ten-thousand and
		// hundred-million share units.
		switch (data.get(maxVolIndex).getVolUtil()) {
		case 0:
			strUtil = "股";
			break;
		case 1:
			strUtil = "万股";
			break;
		case 2:
			strUtil = "亿股";
			break;
		default:
			break;
		}
		fontLength = paint.measureText(strUtil);
		canvas.drawText(strUtil, (fontWidth - fontLength) / 2, yHeight, paint);
	}

	/**
	 * 点击同时滑动时需要移动K线数据
	 * 
	 * @param distanceX
	 *            滑动距离
	 */
	public void move(float distanceX) {
		// Positive distanceX moves the window toward newer bars, negative toward older. Intraday
		// charts do not scroll.
		if (distanceX == 0) {
			return;
		}
		if (distanceX > 0 && endIndex == data.size() - 1) {
			return;
		}

		if (type == 0) {
			return;
		}

		boolean isToLeft = false;
		// At index 0 a drag toward older bars, or any drag while already pulled, changes the pull
		// offset instead of the indices.
		if ((startIndex == 0 && distanceX < 0) || loadTipDx > 0) {
			isToLeft = true;
		}

		// Only whole slots move the window. Example: a 10 px slot and distanceX -35 give dx 3; the
		// 5 px remainder is dropped.
		int dx = (int) (Math.abs(distanceX) / (kLineWidth + kLinePadding));
		if (isToLeft) {
			if (distanceX > 0) {
				// Pushing back reduces the pull, never below 0; pulling further increases it
				// without limit.
				loadTipDx -= Math.abs(distanceX);
				if (loadTipDx < 0) {
					loadTipDx = 0;
				}
			} else if (distanceX < 0) {
				loadTipDx += Math.abs(distanceX);
			}
		} else {
			if (dx == 0) {
				return;
			}

			if (distanceX > 0) {
				if (endIndex == data.size() - 1) {// 最后一组不处理
					return;
				}
				// Clamped so the window stops at the newest bar.
				if (endIndex + dx > data.size() - 1) {
					dx = data.size() - 1 - endIndex;
				}
				endIndex = endIndex + dx;
				startIndex += dx;
			} else if (distanceX < 0) {
				// If this would pass index 0, dx is reduced to the bars actually moved.
				startIndex -= dx;
				if (startIndex < 0) {
					dx += startIndex;
					startIndex = 0;
				}
				// If spare width is left at the right, the window grows to fill it instead of
				// dropping bars there. Example: slot 10, dx 3, gap 25: tmpDx 2, endIndex drops by
				// 1 and kLineCount grows by 2.
				float rightX = kLineCount * (kLineWidth + kLinePadding)
						+ fontWidth;
				float gap = xWidth - rightX;
				if (gap >= kLineWidth + kLinePadding) {
					if (gap < (kLineWidth + kLinePadding) * dx) {
						int tmpDx = (int) gap / (kLineWidth + kLinePadding);
						endIndex -= dx - tmpDx;
						kLineCount += tmpDx;
					} else {
						kLineCount += dx;
					}
				} else {
					endIndex -= dx;
				}
			}
		}

		invalidate();

	}

	/**
	 * 加载更多动画_回退
	 */
	public void moveLoadingTipBack() {
		// Runs on finger release and only while pulled; needLoadingHistory lets drawKLineAndVolum
		// fire the history request when the animation snaps.
		if (!isMoveBack && loadTipDx > 0) {// 松开后开始回退动画
			isMoveBack = true;
			needLoadingHistory = true;
			moveBackDx = 45;
			invalidate();
		}
	}

	/**
	 * 按钮放大/缩小K线
	 * 
	 * @param zoomType
	 *            1：放大 2：缩小
	 */
	public void zoomOutOrZoomIn(int zoomType) {
		// Ignored unless the chart is in DRAWING.
		if (state == STATE.DRAWING) {
			if (zoomType == 1) {// 放大
				// Widest bar is 20 px; at that width zooming in does nothing.
				if (kLineWidth < 20) {
					kLineWidth++;
					kLinePadding = getKLinePadding();
					// Number of slots that fit at the new width, floored.
					int tempCount = (int) (kLineViewWidth / (kLineWidth + kLinePadding));
					if (tempCount > data.size()) {
						startIndex = 0;
						endIndex = data.size() - 1;
					} else {
						// Bars are removed from both ends, the extra one from the left. Example:
						// 50 → 45 gives dCount 2, so endIndex drops by 2 and startIndex rises by
						// 3.
						int dCount = (kLineCount - tempCount) / 2;
						endIndex -= dCount;
						startIndex += (kLineCount - tempCount) - dCount;
					}
					kLineCount = tempCount;
					invalidate();
				}
			} else if (zoomType == 2) {// 缩小
				// Narrowest bar is 5 px; there is nothing to add once the whole list is shown.
				if (kLineWidth > 5 && !(startIndex == 0 && endIndex == data.size() - 1)) {
					kLineWidth--;
					kLinePadding = getKLinePadding();
					int tempCount = (int) (kLineViewWidth / (kLineWidth + kLinePadding));
					// 余数分到左右
					int leftDCount = (tempCount - kLineCount) / 2;
					int rightDCount = tempCount - kLineCount - leftDCount;
					// Example: with startIndex 1 only one bar exists on the left, so the right
					// gets 5 - 1 = 4, startIndex becomes 0 and kLineCount becomes 45 + 1 + 4.
					if (startIndex - leftDCount < 0) {
						// 左边走到0处理
						rightDCount = tempCount - kLineCount - startIndex;
						if (endIndex + rightDCount > data.size() - 1) {
							// 右边走到最后一个处理
							rightDCount = data.size() - 1 - endIndex;
							endIndex = data.size() - 1;
						} else {
							endIndex += rightDCount;
						}
						kLineCount += startIndex + rightDCount;
						startIndex = 0;
					} else if (endIndex + rightDCount > data.size() - 1) {
						// 右边走到最后一个处理
						leftDCount = tempCount - kLineCount
								- (data.size() - 1 - endIndex);
						// When the right end runs out, the rest goes to the left, and the left is
						// clamped at 0 too.
						if (startIndex - leftDCount < 0) {
							// 左边走到0处理
							leftDCount = startIndex;
							startIndex = 0;
						} else {
							startIndex -= leftDCount;
						}
						kLineCount += (data.size() - 1 - endIndex) + leftDCount;
						endIndex = data.size() - 1;
					} else {
						// Both ends have room, so the window grows to exactly tempCount.
						startIndex -= leftDCount;
						endIndex += rightDCount;
						kLineCount = tempCount;
					}
					invalidate();
				}
			}
		}
	}

	/**
	 * 获取Draw左边X轴坐标
	 * 
	 * @return
	 */
	public float getLeftXOfDrawView() {
		// Left edge of the landscape intraday plot.
		return fontWidth + fontMargin;
	}

	/**
	 * 获取Draw右边X轴坐标
	 * 
	 * @return
	 */
	public float getRightXOfDrawView() {
		// Right edge of the landscape intraday plot.
		return xWidth - fontMargin - fontWidth;
	}

	/**
	 * 获取Draw中K线按数据中的索引的Y轴坐标
	 * 
	 * @param index
	 * @return
	 */
	public double getYByIndex(int index) {
		// Maps the close of data[index] to y with the same 10 px inset and symmetric range as
		// drawTimeChat. The values match once drawTimeChat has written back maxPrice and minPrice
		// and the bar's zs equals the first bar's.
		float kLineTopY = marginTop + 10;
		float kLineBottomY = marginTop + kLineViewHeight - 10;
		float kLineHeight = kLineBottomY - kLineTopY;
		KLineBean bean = data.get(index);
		double zs = bean.getZs();
		double d;
		if (maxPrice - zs > Math.abs(minPrice - zs)) {
			d = maxPrice - zs;
		} else {
			d = Math.abs(minPrice - zs);
		}
		if (d == 0) {
			d = zs * 0.02D;
		}
		return kLineHeight * (maxPrice - bean.getC()) / (2 * d) + kLineTopY;
	}

	/**
	 * 设置公司类型
	 * 
	 * @param companyType
	 */
	public void setCompanyType(int companyType) {
		// Only stored; setData reads it on the next fresh load to choose the intraday session
		// length and label layout.
		this.companyType = companyType;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onTouchEvent = false;
		// While a landscape chart is drawing, touches are not consumed.
		if (orientation == 2
				&& state == STATE.DRAWING) {
			// 横向绘制时不处理触摸
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Returning true on down lets this view receive the matching up event.
			case MotionEvent.ACTION_DOWN:
				isPress = true;
				onTouchEvent = true;
				break;
			// A tap on a drawn chart is forwarded to the owner; a tap on an error or empty chart
			// retries.
			case MotionEvent.ACTION_UP:
				if (isPress) {
					switch (state) {
					case DRAWING:
						handler.sendEmptyMessage(TOUCHVIEW);
						onTouchEvent = true;
						break;
					case DATAERROR:
					case NODATA:
						// The retry clears the data and returns to REQUESTDATA, so the next draw
						// asks the owner for data again.
						setWaitingState();
						onTouchEvent = true;
						break;
					default:
						break;
					}
					isPress = false;
				}
				break;
			default:
				break;
			}
		}
		return onTouchEvent;
	}

	/**
	 * 切换K线类型，K线重新请求本地数据前调用
	 * 
	 * @param type
	 */
	public void changeKLineType(int type) {
		// Only stores the type; bar sizes and the window are not recomputed until setData runs.
		this.type = type;
	}

}
