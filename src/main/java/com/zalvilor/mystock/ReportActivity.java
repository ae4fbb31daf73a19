/*
 * Report page: the user picks a reason from a ReportListAdapter, and the choice is submitted for
 * the item named by the UUID and TYPE extras. The adapter posts message 0 with the reason and
 * optional text. That message becomes an ArticleAction report task, and its reply (37) shows the
 * server message and closes the page only on success.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvilor.action.ArticleAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.ReportListAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 举报页面
 * 
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {

	public static String PAGRAM_UUID = "UUID";
	public static String PAGRAM_TYPE = "TYPE";

	private ListView lv_content;
	private String uuid;
	private int type;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_main);

		Intent intent = getIntent();
		uuid = intent.getStringExtra(PAGRAM_UUID);
		// A missing TYPE extra becomes -1 and is sent unchanged as REPORTTYPE.
		type = intent.getIntExtra(PAGRAM_TYPE, -1);

		lv_content = (ListView) findViewById(R.id.lv_content);
		ReportListAdapter reportAdapter = new ReportListAdapter(this, lv_content,handler);
		lv_content.setAdapter(reportAdapter);
		lv_content.setDividerHeight(0);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 0://点击举报返回
			int reportReason = bundle.getInt(ReportListAdapter.BUNDLE_KEY_REPORTREASON);
			String reportContent = bundle.getString(ReportListAdapter.BUNDLE_KEY_REPORTCONTENT); 
			Map<String, Object> pagram = new HashMap<String, Object>();
			// Both the intent values and the user's choice go into the request map under plain
			// string keys.
			pagram.put("UUID", uuid);
			pagram.put("REPORTTYPE", type);
			pagram.put("REPORTREASON", reportReason);
			pagram.put("REPORTCONTENT", reportContent);
			ArticleAction reportAction = new ArticleAction(TaskInterface.TASK_REPORT, handler);
			newTask(reportAction, pagram);
			progressDialog.show();
			break;

		case 37://举报
			// The dialog is dismissed on every reply, whatever the outcome.
			progressDialog.dismiss();
			String reportMsg = bundle.getString("MSG");
			int state = bundle.getInt("STATE");
			Toast.makeText(this, reportMsg, Toast.LENGTH_SHORT).show();
			// Only state 2 closes the page. Any other state leaves it open, so the user can choose
			// again.
			if (state == 2) {
				finish();
			}
			break;

		default:
			break;
		}

	};
}
