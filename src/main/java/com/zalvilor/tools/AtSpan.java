/*
 * Turns a nickname in text into a clickable span: a click shows a progress dialog and asks
 * UserAction to resolve the nick to a user id, and SpanHandler receives the result, hides the
 * dialog and either opens UserInfoActivity with that id or shows the returned message as a toast.
 */
package com.zalvilor.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.UserInfoActivity;

import java.util.HashMap;
import java.util.Map;

public class AtSpan extends ClickableSpan {
	private String nick;
	private Context context;
	private SpanHandler handler;
	private CustomProgressDialog progressDialog;
	public AtSpan(Context context, String nick) {
		this.nick = nick;
		this.context = context;
		this.handler = new SpanHandler();
	}

	@Override
	public void onClick(View widget) {
		if(!TextUtils.isEmpty(nick)){
			// Created on the first click and reused by later clicks on the same span.
			if(progressDialog == null){
				progressDialog = new CustomProgressDialog(context, true);
				progressDialog.setMessage("请稍后...");
			}
			progressDialog.show();
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_NICKNAME, nick);
			
			UserAction getUidAction = new UserAction(TaskInterface.TASK_GETUIDBYNICK, handler);
			getUidAction.execute(param);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// super is not called, so only the color is set and the default link underline is not
		// applied.
		ds.setColor(context.getResources().getColor(R.color.headBackGround));
	}
	
	private class SpanHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Messages with any other what value are ignored; state 2 opens the profile and any
			// other state shows BUNDLE_KEY_MSG.
			if (msg.what == 82) {
				progressDialog.dismiss();
				if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 2) {
					
					long uid = bundle.getLong(UserAction.BUNDLE_KEY_UID);

					Intent intent = new Intent(context,
							UserInfoActivity.class);
					// The id is passed as a long under the key "UID".
					intent.putExtra("UID", uid);
					context.startActivity(intent);

				} else {
					String info = bundle.getString(UserAction.BUNDLE_KEY_MSG);
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

}
