/*
 * Stock picker for simulated trading. Each change of the input text (message 4) sends a server
 * search for at most 10 matches. Reply 73 replaces the adapter's data with the matches. Choosing a
 * result (1) opens StockGameBuyActivity with that stock's code and name, then calls exit(). No
 * search data is kept locally, unlike the regular search page.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvilor.action.StockAction;
import com.zalvilor.bean.SearchBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.SearchForOrderAdapter;
import com.zalvilor.component.SearchInputWatcher;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模拟交易股票搜索页面
 */
public class SearchForOrderActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_searchInput;
	private LinearLayout ll_clear;
	private SearchForOrderAdapter searchAdapter;
	private ListView lv_searchContent;
	private SearchInputWatcher inputWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.search_main);
		super.onCreate(savedInstanceState);
		
		// 垃圾桶按钮
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_clear = (LinearLayout) findViewById(R.id.ll_clear);
		ll_clear.setOnClickListener(this);
		ll_clear.setVisibility(View.GONE);

		// 关键字输入框
		inputWatcher = new SearchInputWatcher(handler);
		et_searchInput = (EditText) findViewById(R.id.et_searchInput);
		et_searchInput.addTextChangedListener(inputWatcher);
		et_searchInput.setFocusable(true);

		// 结果列表
		searchAdapter = new SearchForOrderAdapter(this, handler);
		lv_searchContent = (ListView) findViewById(R.id.lv_searchContent);
		lv_searchContent.setAdapter(searchAdapter);
		lv_searchContent.setDivider(new ColorDrawable(0xDBDBDB));
		lv_searchContent.setDividerHeight(0);
	}
	
	/** 更新搜索结果列表数据 */
	private void updateSearchData(String key) {
		// An empty or null key sends no request, so clearing the box leaves the last results on
		// screen.
		if(TextUtils.isEmpty(key)) {
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("PAGRAM_SEARCHKEY", key);
		// The server is asked for at most 10 matches per keystroke.
		param.put("PAGRAM_LIMIT", 10);
		StockAction searchAction = new StockAction(TaskInterface.TASK_SEARCHFORORDER,
				handler);
		newTask(searchAction, param);
	}
	
	@Override
	public void handlerFunction(Message msg) {
		
		Bundle bundle = msg.getData();
		
		switch (msg.what) {
		case 1://搜索结果列表：选中一项股票
			String code = bundle.getString("BUNDLE_KEY_CODE");
			String name = bundle.getString("BUNDLE_KEY_NAME");
			Intent buyIntent = new Intent(this, StockGameBuyActivity.class);
			buyIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, code);
			buyIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, name);
			// The buy page gets the chosen stock's code and name; exit() is called right after it
			// is started.
			startActivity(buyIntent);
			exit();
			break;
		case 4:
			//输入框内容变化
			String keyWork = bundle.getString("KEYWORK");
			// The clear button shows only while the box has text; the search itself is skipped for
			// empty input in updateSearchData.
			if("".equals(keyWork)) {
				ll_clear.setVisibility(View.GONE);
			} else {
				ll_clear.setVisibility(View.VISIBLE);
			}
			updateSearchData(keyWork);
			break;
		case 73://股票搜索
			int state = bundle.getInt("OPTMYSTOCKSTATE");
			// Any state other than 2 shows the server's message and keeps the previous results.
			if (state != 2) {
				String searchErrorMsg = bundle
						.getString("OPTMYSTOCKMSG");
				Toast.makeText(this, searchErrorMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			@SuppressWarnings("unchecked")
			List<SearchBean> serverData = (List<SearchBean>) bundle.getSerializable("DATA");
			// The adapter's current list is emptied before the new data is set, so results replace
			// rather than accumulate.
			searchAdapter.getData().clear();
			searchAdapter.setData(serverData);
			searchAdapter.notifyDataSetChanged();
			break;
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

		case R.id.ll_clear:
			// Clearing the text fires message 4 with an empty key through the watcher. That hides
			// the button without sending a search.
			et_searchInput.setText("");
			et_searchInput.requestFocus();
			ll_clear.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
}
