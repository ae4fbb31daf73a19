/*
 * Edits one text with a 200-character limit and shows a live count that turns red past the limit.
 * The text arrives in the CONTENT extra. Save returns it under the same key with RESULT_OK, unless
 * the watcher reports it over the limit.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.InputEditView;
import com.zalvilor.component.TextCountWatcher;

public class TextEditActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Input and output share the key "CONTENT", so a caller can use either constant.
	 */
	public static String PAGRAM_CONTENT="CONTENT";
	public static String INTENT_KEY_CONTENT="CONTENT";

	private TextCountWatcher textCountWatcher;
	
	private InputEditView et_input;
	private TextView tv_textCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_setting_edit);
		// The watcher counts against 200 and posts message 0 when over the limit and 1 when within
		// it.
		textCountWatcher=new TextCountWatcher(handler, 200);
		et_input=(InputEditView) findViewById(R.id.et_input);
		// The listener is attached before setText below, so prefilled text also updates the
		// counter.
		et_input.addTextChangedListener(textCountWatcher);
		tv_textCount=(TextView) findViewById(R.id.tv_textCount);
		Intent intent=getIntent();
		String content=intent.getStringExtra(PAGRAM_CONTENT);
		// A null or empty extra leaves the field blank.
		if(!TextUtils.isEmpty(content)){
			et_input.setText(content);
		}
		
		LinearLayout ll_back=(LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		LinearLayout ll_save=(LinearLayout) findViewById(R.id.ll_save);
		ll_save.setOnClickListener(this);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle;
		bundle = (Bundle) msg.getData();
		switch (msg.what) {
		case 0:
			// over the maximum length
			tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
			// Opaque red marks an over-limit count.
			tv_textCount.setTextColor(0xffe53333);
			break;
		case 1:
			// within the maximum length
			tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
			// Opaque dark grey restores the normal color once the text is back within the limit.
			tv_textCount.setTextColor(0xff333333);
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_save:
			// An over-limit text is not returned; the screen stays open so the user can shorten
			// it.
			if(textCountWatcher.isOverMax){
				Toast.makeText(this, "输入的内容超过最大字数", Toast.LENGTH_SHORT).show();
				return;
			}
			String content=String.valueOf(et_input.getText());
			Intent intent=new Intent();
			intent.putExtra(INTENT_KEY_CONTENT, content);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
