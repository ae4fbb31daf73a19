/*
 * Draws a row of three moving-average labels, each a coloured dot followed by its text, along the
 * top, plus a volume label near volTopY while a touch is shown. init must run first, because it
 * creates the paint that getTextLength and onDraw use and then calls setShowDate. setShowDate and
 * setTouchDate both re-measure the MA strings through getTextLength, choose the side and state,
 * then invalidate so onDraw repaints. The label row sits on the opposite half from the touch
 * point.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvilor.bean.KLineBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;

public class KLineMaView extends View {
	private enum STATE {
		SHOW, TOUCH, WAIT
	}

	// 画图相关
	private Paint paint;
	// 横向坐标
	private float leftX;
	private float rightX;
	private float maTopY;

	private int fontSize;
	private int fontColor;
	private int[] maColor; // MA颜色
	private int circleDr;
	private int cirCleMarginRight;
	private int maTipMargin;
	private float maTipLength;
	private float volTopY;
	private float midX;

	// MA显示
	private String volTip;
	private String[] maText;

	private STATE state;
	private boolean drawOnLeft;

	public KLineMaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(float leftX, float rightX, float volTopY, KLineBean bean) {
		// Insets the drawing range by 10 px on each side.
		this.leftX = leftX + 10;
		this.rightX = rightX - 10;
		// midX is the centre of the range before the inset, e.g. leftX 0 and rightX 200 give 100.
		this.midX = (rightX - leftX) / 2.0f + leftX;

		this.maTopY = 10;
		this.volTopY = volTopY;

		this.fontSize = Math.round(9 * Constant.ratioScreen);
		this.circleDr = 2;
		this.cirCleMarginRight = 3;
		this.maTipMargin = 10;

		paint = new Paint();
		this.maColor = new int[] {
				getResources().getColor(R.color.kLineColor_MA5),
				getResources().getColor(R.color.kLineColor_MA10),
				getResources().getColor(R.color.kLineColor_MA20) };
		this.fontColor = getResources().getColor(R.color.kLine_black_font);
		// This must follow the paint creation, since getTextLength measures with the paint.
		setShowDate(bean);
	}

	public void onDraw(Canvas canvas) {
		if (state != STATE.WAIT) {
			paint.setTextSize(fontSize);

			float startX;

			// 绘制MA副图
			if (drawOnLeft) {
				startX = leftX;
			} else {
				// Right-aligns the row, since maTipLength equals the drawn extent: every dot, gap
				// and text, plus the two margins between the three labels.
				startX = rightX - maTipLength;
			}

			double fontHeight = getFontHeight();
			// The dot centre sits 3/4 of a font height below maTopY and the text baseline a full
			// font height below, so dots line up near the text's middle.
			float circleY = (float) (maTopY + 3.0 * fontHeight / 4);
			float textY = (float) (maTopY + fontHeight);

			for (int i = 0; i < maColor.length; i++) {

				paint.setColor(maColor[i]);
				canvas.drawCircle(startX + circleDr, circleY, circleDr, paint);
				// Steps past the dot diameter and its gap, 2*2+3 = 7 px.
				startX += circleDr * 2 + cirCleMarginRight;
				paint.setColor(fontColor);
				canvas.drawText(maText[i], startX, textY, paint);
				float fontLength = paint.measureText(maText[i]);
				startX += maTipMargin + fontLength;
			}

			// 绘制VOl副图
			if (state == STATE.TOUCH) {
				paint.setTextSize(fontSize);
				// The volume text baseline is 3/4 of a font height below volTopY.
				double fontHeight1 = getFontHeight() * 3.0 / 4;
				float volTipLength = paint.measureText(volTip);
				if (drawOnLeft) {
					startX = leftX;
				} else {
					startX = rightX - volTipLength;
				}
				paint.setColor(fontColor);
				canvas.drawText(volTip, startX, (float) (volTopY + fontHeight1),
						paint);
			}
		}
	}

	public void setTouchDate(float touchX, KLineBean bean) {
		getTextLength(bean);

		// Puts the labels on the half away from the touch, e.g. a touch at 50 with midX 100 draws
		// them on the right.
		if (touchX < midX) {
			drawOnLeft = false;
		} else {
			drawOnLeft = true;
		}

		volTip = null;
		volTip = bean.getStrVol();

		// Unit code 0, 1 or 2 appends 股, 万股 or 亿股; any other code leaves the number without a
		// unit.
		switch (bean.getVolUtil()) {
		case 0:
			volTip += "股";
			break;
		case 1:
			volTip += "万股";
			break;
		case 2:
			volTip += "亿股";
			break;
		default:
			break;
		}

		state = STATE.TOUCH;
		invalidate();
	}

	public void setShowDate(KLineBean bean) {
		getTextLength(bean);

		volTip = null;
		// The show state always draws on the left with no volume text.
		drawOnLeft = true;
		state = STATE.SHOW;
		invalidate();
	}

	/**
	 * Also rebuilds maText in MA5, MA10, MA20 order, which must match the order of maColor.
	 */
	private void getTextLength(KLineBean bean) {
		maTipLength = 0;
		maText = null;
		maText = new String[] { bean.getStrMa5(), bean.getStrMa10(),
				bean.getStrMa20() };
		paint.setTextSize(fontSize);
		for (int i = 0; i < maText.length; i++) {
			maTipLength += (float) (circleDr * 2 + cirCleMarginRight)
					+ (float) paint.measureText(maText[i]);
		}
		maTipLength += maTipMargin * 2;
	}

	/**
	 * 获取字体的高度
	 * 
	 * @return 高度
	 */
	private double getFontHeight() {

		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent minus ascent is the line height, rounded up to whole
		// pixels.
		return Math.ceil(fm.descent - fm.ascent);
	}
}
