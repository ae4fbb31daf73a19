/*
 * Shows a centered menu for one message, about 80% of the screen wide, with a title and a single
 * delete entry. setData supplies the title and an optional Bundle. Tapping delete posts DEL_MSG
 * (23) to the handler, carrying the Bundle through MessageTools when one is set.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

public class CustomMsgMenuDialog extends Dialog implements View.OnClickListener {
	/**删除消息标志**/
	public static final int DEL_MSG = 23;
	
	private TextView tv_title;
	
	private Handler handler;
	
	private Bundle extData;
	
	public CustomMsgMenuDialog(Context context,Handler handler) {
		super(context, R.style.CustomProgressDialog);
		
		setContentView(R.layout.msg_menu);
		
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		// The width is truncated to whole pixels; for example, a width of 1080 gives 864.
		lp.width = (int) (Constant.screentWidth * 0.8);
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		TextView tv_delMsg = (TextView)findViewById(R.id.tv_delMsg);
		tv_delMsg.setOnClickListener(this);
		
		this.handler = handler;
	}
	
	public void setData(String title,Bundle extData){
		tv_title.setText(title);
		// The bundle stays until the next setData call, so a later tap reuses it.
		this.extData = extData;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_delMsg:
			// With no bundle, an empty message with what 23 is sent instead.
			if(extData!=null){
				MessageTools.getInstance().sendMessage(handler, extData, DEL_MSG);
			}else{
				handler.sendEmptyMessage(DEL_MSG);
			}
			break;
		}
	}
}
