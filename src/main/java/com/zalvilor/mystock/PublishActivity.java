/*
 * Lets the user edit a piece of text and hands it back to the activity that started it. onCreate
 * reads the launch extras: the prefill text, the title, the empty and minimum-length rules, where
 * the cursor goes, and whether a 140-unit counter is shown. The counter's watcher reports length
 * changes through the handler to handlerFunction, which rewrites and recolours the count. Publish
 * checks the text in a fixed order and returns it with the caller's item position as RESULT_OK.
 * Back hides the keyboard and returns RESULT_CANCELED.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.TextCountWatcher;

public class PublishActivity extends BaseActivity implements View.OnClickListener{
	public static final String BUNDLE_KEY_CONTENT="BUNDLE_KEY_CONTENT";
	public static final String BUNDLE_KEY_ITEMPOSITION="BUNDLE_KEY_ITEMPOSITION";

	public static final String PAGRAM_TAG="TAG";
	public static final String PAGRAM_ACTIVITYTITLE="TITLE";
	public static final String PAGRAM_ALLOWEMPTY="ALLOWEMPTY";
	public static final String PAGRAM_ITEMPOSITION="ITEMPOSITIOn";
	public static final String PAGRAM_MINCOUNT="PAGRAM_MINCOUNT";
	public static final String PAGRAM_INSERTBEFORETAG="PAGRAM_INSERTBEFORETAG";
	public static final String PAGRAM_HASWORDCOUNTLIMIT="PARAM_HASWORDCOUNTLIMIT";

	private String tag;
	private String activityTitle;
	private boolean allowEmpty;
	private boolean insertBeforeTag;
	private int itemPosition;
	private TextCountWatcher textCountWatcher ;
	private int minCount;
	private EditText editArea;
	private boolean hasWorldCountLimit;

	private InputMethodManager imm;
	private TextView tv_textCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_main);

		Intent intent = getIntent();
		tag = intent.getStringExtra(PublishActivity.PAGRAM_TAG);
		activityTitle = intent.getStringExtra(PublishActivity.PAGRAM_ACTIVITYTITLE);
		allowEmpty = intent.getBooleanExtra(PublishActivity.PAGRAM_ALLOWEMPTY, false);
		// Defaults to -1 when the caller gives no position; the value is only echoed back in the
		// result intent.
		itemPosition = intent.getIntExtra(PublishActivity.PAGRAM_ITEMPOSITION, -1);
		minCount = intent.getIntExtra(PublishActivity.PAGRAM_MINCOUNT,0);
		// Defaults to true, so without this extra the cursor is placed at the start of the
		// prefilled text.
		insertBeforeTag = intent.getBooleanExtra(PublishActivity.PAGRAM_INSERTBEFORETAG, true);
		hasWorldCountLimit = intent.getBooleanExtra(PublishActivity.PAGRAM_HASWORDCOUNTLIMIT, false);
		LinearLayout ll_publish =(LinearLayout)this.findViewById(R.id.ll_publish);
		ll_publish.setOnClickListener(this);
		LinearLayout ll_back = (LinearLayout)this.findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		TextView tv_activityTitle =(TextView)this.findViewById(R.id.tv_activityName);
		tv_activityTitle.setText(activityTitle);
		tv_textCount =(TextView)this.findViewById(R.id.tv_textCount);
		editArea = (EditText)this.findViewById(R.id.editArea);
		editArea.setFocusable(true);

		// Word limit of 140 characters
		textCountWatcher = new TextCountWatcher(handler, 140);
		// The counter row and the watcher both depend on the word-limit flag; without it the row
		// is hidden and edits are never passed to the watcher.
		LinearLayout ll_wordCountLimit=(LinearLayout)this.findViewById(R.id.ll_wordCountLimit);
		if(hasWorldCountLimit){
			ll_wordCountLimit.setVisibility(View.VISIBLE);
			editArea.addTextChangedListener(textCountWatcher);
		}else{
			ll_wordCountLimit.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(tag)){
			editArea.setText(tag);
			// Shows the prefilled text's length as the watcher measures it, so the counter is
			// right before any edit.
			tv_textCount.setText(""+textCountWatcher.getContentLength(tag));
			tv_textCount.setTextColor(-13421773);
			if(insertBeforeTag){
				editArea.setSelection(0);
			}else{
				editArea.setSelection(tag.length());
			}
		}

		imm = (InputMethodManager)this.getSystemService(PublishActivity.INPUT_METHOD_SERVICE);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// What 0 and 1 are the watcher's over-limit and within-limit reports; both carry the
		// current count under the watcher's bundle key.
		switch (msg.what) {
		case 0:
			// Text count exceeded the limit
			tv_textCount.setText(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT) + "");
			tv_textCount.setTextColor(-1756365);
			break;
		case 1:
			// Text count back within the limit
			tv_textCount.setText(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT) + "");
			tv_textCount.setTextColor(-13421773);
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_publish:
			// Checks run in this order: over the limit, empty, whitespace only, too short. The
			// first check that fails shows a toast and leaves the screen open.
			if(textCountWatcher.isOverMax){
				Toast.makeText(PublishActivity.this, "输入字数超过限制", Toast.LENGTH_SHORT).show();
				break;
			}
			String str_content = editArea.getText().toString();
			// With allowEmpty, an empty field is replaced by a fixed default text, so the empty
			// check below only stops input when allowEmpty is false.
			if(allowEmpty && TextUtils.isEmpty(str_content)){
				str_content="转发博文";
			}
			if(TextUtils.isEmpty(str_content)){
				Toast.makeText(PublishActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
				v.setClickable(true);
				break;
			}else if(TextUtils.isEmpty(str_content.trim())){
				Toast.makeText(PublishActivity.this, "内容不能全部为空格", Toast.LENGTH_SHORT).show();
				v.setClickable(true);
				break;
			}
			else if(!allowEmpty && str_content.length()<minCount){
				Toast.makeText(PublishActivity.this, "内容不能少于"+minCount+"个字", Toast.LENGTH_SHORT).show();
				break;
			}
			// Blocks a second tap from returning the result again while the activity finishes.
			v.setClickable(false);
			Intent publishIntent = new Intent(PublishActivity.this,BlogActivity.class);
			// The result carries the text and the item position from the launch intent, so the
			// caller can tell which item it belongs to.
			publishIntent.putExtra(PublishActivity.BUNDLE_KEY_CONTENT, str_content);
			publishIntent.putExtra(PublishActivity.BUNDLE_KEY_ITEMPOSITION, itemPosition);
			this.setResult(RESULT_OK, publishIntent);
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void exit(){
		// Hides the soft keyboard before finishing so it does not stay on screen.
		imm.hideSoftInputFromWindow(editArea.getWindowToken(),0);
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
}
