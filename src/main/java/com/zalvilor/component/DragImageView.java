/*
 * Starts in FIT_CENTER, then switches to a matrix it edits itself on the first touch. One finger
 * adds each move's offset to the matrix. Two fingers scale a copy saved at the second touch about
 * the fingers' midpoint. Every touch event ends by applying the matrix.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image preview that one finger drags and two fingers zoom. Each new bitmap is shown fitted
 * to the view first.
 */
public class DragImageView extends ImageView {

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private int mode = MODE_NONE;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private float lastX, lastY;
	private float startDistance;
	private float midX, midY;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Going back to FIT_CENTER drops any earlier pan or zoom, and the next touch takes the
		// matrix up again.
		setScaleType(ScaleType.FIT_CENTER);
		super.setImageBitmap(bm);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getScaleType() != ScaleType.MATRIX) {
			// Moves on from where the fitted image is drawn.
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			// Fingers 10 px apart or closer don't start a zoom, keeping the divisor below away
			// from zero.
			if (startDistance > 10f) {
				savedMatrix.set(matrix);
				midX = (event.getX(0) + event.getX(1)) / 2;
				midY = (event.getY(0) + event.getY(1)) / 2;
				mode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			} else if (mode == MODE_ZOOM && event.getPointerCount() > 1) {
				// The scale is taken against the saved matrix, not added up across moves. Fingers
				// that start 100 px apart and are now 150 px apart give 1.5 about the midpoint.
				float scale = distance(event) / startDistance;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, midX, midY);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// When one of two fingers lifts, the gesture ends, and the remaining finger does not
			// drag until a new down.
			mode = MODE_NONE;
			break;
		}
		setImageMatrix(matrix);
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
