/*
 * Shows the stock-zone article feed through BlogActivity and records analytics events for refresh,
 * load-more, publishing and reading. The write button opens PublishActivity with request code 7. A
 * RESULT_OK reply to that request shows the progress dialog and starts a PublishAction as task 12.
 * Its reply arrives in handlerFunction, which dismisses the dialog, shows a success or failure
 * toast, and refreshes the feed on success. The adapter starts with the articles stored under
 * getArticleSaveKey.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.PublishAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.component.BlogAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockZoneActivity extends BlogActivity<BlogAdapter> implements View.OnClickListener {
	public static String TAG="StockZoneActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so its views already exist when the base
		// class's onCreate runs.
		setContentView(R.layout.stock_zone_main);
		super.onCreate(savedInstanceState);
		
		LinearLayout ll_back=(LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		LinearLayout ll_write=(LinearLayout) findViewById(R.id.ll_writeBlog);
		ll_write.setOnClickListener(this);
		
		// Type 0 is the refresh case in updateArticleDate. This initial load passes isLoading as
		// true.
		updateArticleDate(0,true);
		MobclickAgent.onEvent(this, "Enter_Friend_Circle");
	}
	@Override
	public String updateArticleDate(int type,boolean isLoading) {
		String result=super.updateArticleDate(type,isLoading);
		// Analytics events are logged only when the base call returns SUCCESS. Type 0 is logged as
		// a refresh and any other type as load-more.
		if(result==SUCCESS){
			if(type==0)
				MobclickAgent.onEvent(this, "Refresh_Friend_Circle");
			else
				MobclickAgent.onEvent(this, "Load_More_Friend_Circle");
		}
		return result;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Disabling the view stops a second tap from acting while the activity finishes.
			v.setClickable(false);
			finish();
			break;
		case R.id.ll_writeBlog:
			MobclickAgent.onEvent(this, "Enter_Write_Article");
			Intent writeBlogIntent=new Intent(this,PublishActivity.class);
			writeBlogIntent.putExtra("TITLE", "发表博文");
			writeBlogIntent.putExtra("ITEMPOSITIOn", 0);
			writeBlogIntent.putExtra("PAGRAM_MINCOUNT", 4);
			writeBlogIntent.putExtra("PARAM_HASWORDCOUNTLIMIT", false);
			// Request code 7 is the value onActivityResult checks to start publishing.
			startActivityForResult(writeBlogIntent, 7);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handlerFunction(Message msg) {
		// The base handler sees every message first; the cases below only add work for particular
		// codes.
		super.handlerFunction(msg);
		Bundle bundle;
		bundle = (Bundle) msg.getData();
		switch (msg.what) {
		case 12:
			progressDialog.dismiss();
			if(bundle.getInt("DOACTIONRESULT")==2){
				MobclickAgent.onEvent(this, "Publish_Article_Success");
				// A result of 2 counts as success and reloads the feed as a refresh with isLoading
				// false.
				updateArticleDate(0,false);
				Toast.makeText(this, "发表博文成功", 0).show();
			}else{
				MobclickAgent.onEvent(this, "Publish_Article_Fail");
				Toast.makeText(this, "发表博文失败", 0).show();
			}
			break;
		case 26:
			// Stores articleStartTime under ZONEENDTIME.
			application.saveData2Pref("ZONEENDTIME", articleStartTime);
			break;
		case 120:
			MobclickAgent.onEvent(this, "Read_Friend_Article");
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 7:
			if (resultCode == RESULT_OK) {
				// This dialog stays up until case 12 in handlerFunction dismisses it.
				progressDialog.show();
				String text=data.getStringExtra("BUNDLE_KEY_CONTENT");
				// Falls back to -1 when the publish screen returned no position.
				int itemPosition=data.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
				int taskId=12;
				Map<String,Object> param=new HashMap<String, Object>();
				param.put("CONTENT", text);
				param.put("ITEMPOSITION", itemPosition);
				PublishAction publishAction=new PublishAction(taskId,handler);
				newTask(publishAction,param);
				// Returning here skips super for a handled publish. Cancelled results and other
				// request codes still reach super.
				return;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	@Override
	public String getTag() {
		return TAG;
	}
	@Override
	public int getArticleTaskId() {
		return TaskInterface.TASK_GETSTOCKZONEARTICLE;
	}
	@Override
	public BlogAdapter getArticleAdapter() {
		// Seeds the adapter with articles stored under the same key that getArticleSaveKey
		// returns. pv_content must already be found by this point.
		List<ArticleBean> initData=application.getDataFromDB(getArticleSaveKey(), ArticleBean.class);
		return new BlogAdapter(this, handler, pv_content.getRefreshableView(), initData, true);
	}
	@Override
	public String getArticleSaveKey() {
		return "KEY_STOCKZONE";
	}
}
