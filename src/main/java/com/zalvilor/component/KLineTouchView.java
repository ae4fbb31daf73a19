/*
 * Draws a crosshair over the chart. In the DRAW state a vertical line runs from marginTop down to
 * the measured height. When a y is set, it adds a horizontal line between leftX and rightX, a dot,
 * and two translucent boxes: the price left of leftX and the percentage right of rightX. setTouchX
 * draws only the vertical line, setTouchXY draws the full crosshair and setWaitState clears it.
 * onFinishInflate sets up the paint and must run before any drawing.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;

import java.util.Locale;

public class KLineTouchView extends View {
	private enum STATE {
		DRAW, WAIT
	}

	/*
	 * init 变量
	 */
	private int fontColor;
	private int marginTop;
	private Paint paint;
	private double fontHeight;
	public STATE state;
	private float x, y;
	/** 左侧坐标和右侧坐标 */
	private float leftX, rightX;
	// k线图屏幕高度
	private float yHeight;
	private int tipRectColor;
	
	/** 左侧value(价格)，右侧value(幅度) **/
	private double leftValue;
	private double rightValue;
	

	public KLineTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		paint = new Paint();
		paint.setTextSize(Math.round(9 * Constant.ratioScreen));
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Cached once, because every label box is sized from this height.
		fontHeight = Math.ceil(fm.descent - fm.ascent);
		this.tipRectColor = getResources().getColor(R.color.kLine_black_sharedow);
		this.fontColor = getResources().getColor(R.color.white);
		this.marginTop = 10;
		this.x = 0;
		state = STATE.WAIT;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		// The vertical line spans down to this measured height.
		yHeight = height;
	}
	
	public void setWaitState() {
		state = STATE.WAIT;
		x = 0;
		invalidate();
	}

	public void setTouchX(float x) {
		this.x = x;
		// -1 marks that there is no horizontal line; a real y of exactly -1 would also hide it.
		this.y = -1;
		state = STATE.DRAW;
		invalidate();
	}
	
	public void setTouchXY(float x, float y, float leftX, float rightX, double leftValue, double rightValue) {
		this.x = x;
		this.y = y;
		this.leftX = leftX;
		this.rightX = rightX;
		this.leftValue = leftValue;
		this.rightValue = rightValue;
		state = STATE.DRAW;
		invalidate();
	}

	public void onDraw(Canvas canvas) {
		switch (state) {
		case DRAW:
			paint.setColor(fontColor);
			canvas.drawLine(x, marginTop, x, yHeight, paint);
			if (y != -1) {
				canvas.drawLine(leftX, y, rightX, y, paint);
				canvas.drawCircle(x, y, 3, paint);
				// 画框和价格数值
				float fontLength;
				// i = 1 draws the left price box, and i = 0 draws the right percentage box.
				for(int i = 1; i >= 0; i--) { 
					String text = "";
					if(i == 1) {
						// Two decimals, e.g. 12.345 gives "12.35" and a rightValue of 1.5 gives
						// "1.50%".
						text = String.format(Locale.CHINA, "%.2f", leftValue);
					} else {
						text = String.format(Locale.CHINA, "%.2f", rightValue); 
						text += "%";
					}
					fontLength = paint.measureText(text);
					float tempLeftX = 0;
					float tempLeftY = (float) (y - fontHeight / 3);
					float tempRightX = 0;
					float tempRightY = (float) (y + fontHeight / 3);
					if(i == 1) {
						// The left box ends 1 px before leftX and the right box starts 1 px after
						// rightX, each as wide as its text.
						tempRightX = leftX - 1;
						tempLeftX = tempRightX - fontLength;
					} else {
						tempLeftX = rightX + 1;
						tempRightX = tempLeftX + fontLength;
					}
					paint.setColor(tipRectColor);
					// setColor also resets alpha, so the 50/255 translucency must come after it;
					// the later setColor makes the text opaque again.
					paint.setAlpha(50);
					// The box covers y minus to plus 7/12 of a font height, e.g. height 12 gives
					// y-7 to y+7, with the baseline at y+4.
					canvas.drawRect(tempLeftX, (float) (tempLeftY - fontHeight / 4), tempRightX, (float) (tempRightY + fontHeight / 4), paint);
					paint.setColor(fontColor);
					canvas.drawText(text, tempLeftX, tempRightY, paint);
				}
			}
			break;
		case WAIT:
			break;
		}
	}
}
