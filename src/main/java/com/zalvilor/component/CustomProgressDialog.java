/*
 * Shows a centered loading dialog with a frame animation and an optional text line. The flag given
 * at construction, or later through canceledOnTouchEnable, controls both outside-touch cancelling
 * and whether key presses reach the Dialog's default handling.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.mystock.R;

public class CustomProgressDialog extends Dialog {
	
	/**
	 * Mirrors the outside-touch setting so that onKeyDown can apply the same rule to keys.
	 */
	private boolean canceledOnTouch;
	
	private AnimationDrawable loadingDrawable;
	
	public CustomProgressDialog(Context context, boolean canceledOnTouch) {
		super(context, R.style.CustomProgressDialog);
		
		setContentView(R.layout.customprogressdialog);
		
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(canceledOnTouch);
		this.canceledOnTouch = canceledOnTouch;
		
		ImageView iv_loading = (ImageView)findViewById(R.id.iv_loading);
		// The cast requires the layout's image to hold an AnimationDrawable.
		loadingDrawable = (AnimationDrawable)iv_loading.getDrawable();
		ViewTreeObserver.OnPreDrawListener  listener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Started from a pre-draw callback so the animation begins once the image is about
				// to be drawn. The listener is never removed, so this runs before every draw.
				loadingDrawable.start();
				return true;
			}
		};
		iv_loading.getViewTreeObserver().addOnPreDrawListener(listener);
	}
	
	public void canceledOnTouchEnable(boolean canceledOnTouch){
		setCanceledOnTouchOutside(canceledOnTouch);
		// Updates the window flag and the field together so touch and key handling stay in step.
		this.canceledOnTouch = canceledOnTouch;
	}

	/**
	 * @Description：设置要显示的文本内容
	 */
	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.tv_loadingMsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isShowing() && (canceledOnTouch == false)) {
			// While showing and not cancelable, every key, including back, is consumed as
			// unhandled without calling super.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
