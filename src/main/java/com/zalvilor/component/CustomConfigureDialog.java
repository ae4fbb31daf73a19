/*
 * Shows a two-button confirmation dialog and reports the tapped button to a caller-supplied
 * Handler, then closes itself. A tap sends message what 70 for the positive area or 71 for the
 * negative area. If a Bundle was given through show(Bundle), it goes along with the message
 * through MessageTools; otherwise an empty message is sent. The text setters ignore null or empty
 * strings, so the layout's own text stays. setMessage(int) swaps the message area for an inflated
 * layout, which getMessgetView hands back.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

public class CustomConfigureDialog extends Dialog implements android.view.View.OnClickListener {

	public static final int CLICk_POSITIVE_BTN=70;//点击确定按钮
	
	public static final int CLICK_NEGATIVE_BTN=71;//点击取消按钮
	
	/**
	 * Must be non-null, because onClick posts to it on every button tap.
	 */
	private Handler handler;
	
	/**
	 * Set only by show(Bundle). It stays attached to later taps and later plain show() calls until
	 * a new bundle replaces it.
	 */
	private Bundle extBundle;
	
	private Context context;
	
	public CustomConfigureDialog(Context context, boolean cancleOnTouch,Handler handler) {
		// The layout must be set before the findViewById calls, or the button lookups find
		// nothing.
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_configure_dialog);
		setCanceledOnTouchOutside(cancleOnTouch);
		this.handler=handler;
		this.context=context;
		
		LinearLayout positiveButton=(LinearLayout) findViewById(R.id.ll_positive);
		positiveButton.setOnClickListener(this);
		LinearLayout negativeButton=(LinearLayout) findViewById(R.id.ll_negative);
		negativeButton.setOnClickListener(this);
	}

	/**
	 * @Description：设置标题文本内容
	 */
	public void setTitle(String title){
		// A null or empty title leaves the title row as the layout defines it.
		if(!TextUtils.isEmpty(title)){
			findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
			TextView tv_title=(TextView) findViewById(R.id.tv_title);
			tv_title.setText(title);
		}
	}
	
	/**
	 * @Description：设置显示文本内容
	 */
	public void setMessage(String msg){
		if(!TextUtils.isEmpty(msg)){
			TextView tv_message=(TextView) findViewById(R.id.tv_message);
			tv_message.setText(msg);
		}
	}
	
	public void setMessage(int layoutID){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent gives a detached view that can then be added to the message
		// container.
		View view = inflater.inflate(layoutID, null);
		if(view!=null){
			LinearLayout ll_message=(LinearLayout) findViewById(R.id.ll_message);
			// Clearing first means repeated calls replace the content instead of stacking it.
			ll_message.removeAllViews();
			ll_message.addView(view);
		}
	}
	
	/**
	 * @Description：更改确定按钮文本内容
	 */
	public void setPositiveText(String  positiveText){
		if(!TextUtils.isEmpty(positiveText)){
			TextView tv_positive=(TextView) findViewById(R.id.tv_positive);
			tv_positive.setText(positiveText);
		}
	}
	
	/**
	 * @Description：更改取消按钮文本内容
	 */
	public void setNegetiveText(String  negetiveText){
		if(!TextUtils.isEmpty(negetiveText)){
			TextView tv_negetive=(TextView) findViewById(R.id.tv_negative);
			tv_negetive.setText(negetiveText);
		}
	}
	
	public View getMessgetView(){
		LinearLayout ll_message=(LinearLayout) findViewById(R.id.ll_message);
		// Returns the first child of the message container, which after setMessage(int) is the
		// inflated view.
		return ll_message.getChildAt(0);
	}
	
	
	public void show(Bundle extBundle){
		// Stored before showing so that onClick can attach it to the click message.
		this.extBundle=extBundle;
		show();
	}


	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_positive:
			
			if(extBundle!=null){
				MessageTools.getInstance().sendMessage(handler, extBundle, CLICk_POSITIVE_BTN);
			}else{
				handler.sendEmptyMessage(CLICk_POSITIVE_BTN);
			}
			
			break;
		case R.id.ll_negative:
			
			if(extBundle!=null){
				MessageTools.getInstance().sendMessage(handler, extBundle, CLICK_NEGATIVE_BTN);
			}else{
				handler.sendEmptyMessage(CLICK_NEGATIVE_BTN);
			}
			
			break;
		}
		// Runs after either message is posted, so each tap both reports and closes.
		this.dismiss();
	}
}
