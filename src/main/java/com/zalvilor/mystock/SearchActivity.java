/*
 * Stock search page. onCreate shows a progress dialog and requests search data, sending the
 * locally stored version number. Reply 41 either stores a newer server list on disk and records
 * its version, or falls back to the disk copy. It then flags entries already in the user's stock
 * list and hands the list to the adapter. Each text change (4) filters that list. Adding a stock
 * goes request 10, then reply 2, which puts it in the application's stock list and marks the row.
 * Opening a row (1) starts the company page for a result, and onActivityResult copies the returned
 * favorite flag back onto the row.
 */
package com.zalvilor.mystock;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.StockAction;
import com.zalvilor.bean.SearchBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.SearchInputWatcher;
import com.zalvilor.component.SearchListAdapter;
import com.zalvilor.tools.FileUtils;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页面
 * 
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_searchInput;
	private LinearLayout ll_clear;
	private SearchListAdapter searchAdapter;
	private ListView lv_searchContent;
	private SearchInputWatcher inputWatcher;
	private InputMethodManager imm;
	private CustomProgressDialog progressDialog;

	/**
	 * Request code used to recognise the company page's result in onActivityResult.
	 */
	public int ADDSTOCK_REQUESTCODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_main);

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
		searchAdapter = new SearchListAdapter(this, handler);
		lv_searchContent = (ListView) findViewById(R.id.lv_searchContent);
		lv_searchContent.setAdapter(searchAdapter);
		lv_searchContent.setDivider(new ColorDrawable(0xDBDBDB));
		lv_searchContent.setDividerHeight(0);

		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
		// The dialog stays up until reply 41 arrives, and case 4 ignores typing meanwhile.
		progressDialog.show();

		// 统计：进入搜索页面
		MobclickAgent.onEvent(this, "Enter_Stock_Search");
		
		// With no stored version the default 0 is sent, so any positive server version counts as
		// newer.
		int localVersion = application.getDataFromPref("SEARCH_VERSION_KEY", 0);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("SEARCHVERSION", localVersion);
		StockAction getSearchData = new StockAction(TaskInterface.TASK_GETSEARCHDATA,
				handler);
		newTask(getSearchData, param);
	}

	@Override
	public void handlerFunction(Message msg) {

		Bundle bundle = msg.getData();

		switch (msg.what) {
		case 41://获取搜索数据
			int searchState = bundle
					.getInt("OPTMYSTOCKSTATE");
			int lastVersion = bundle.getInt("BUNDLE_KEY_SEARCHVERSION");
			int localVersion = application.getDataFromPref("SEARCH_VERSION_KEY", 0);
			List<SearchBean> data = null;
			long t1 = System.currentTimeMillis();
			// A new list is taken only on success with a higher version. For example, local 3 and
			// server 5 saves 5 and rewrites the file, while server 3 or a failed request reads the
			// file instead.
			if (searchState == 2 && lastVersion > localVersion) {
				application.saveData2Pref("SEARCH_VERSION_KEY", lastVersion);
				data = (List<SearchBean>) bundle.getSerializable("DATA");
				FileUtils.getInstance().writeSearchData2Disk(this, data);
			} else {
				data = FileUtils.getInstance().readSearchDataFromFile(this);
			}
			if (!data.isEmpty()) {
				List<StockBean> mystock = application.getMyStock();
				// addCount starts at the number of saved stocks and drops on each code match. When
				// it reaches zero, the break leaves the inner loop.
				int addCount = mystock.size();
				for (SearchBean searchItem : data) {
					for (StockBean myStockItem : mystock) {
						// Stocks are matched by code string; a match sets the entry's ims flag.
						if (myStockItem.getCode().equals(searchItem.getCode())) {
							searchItem.setIms(true);
							addCount--;
							if (addCount == 0)
								break;
						}
					}
				}
			}
			long t2 = System.currentTimeMillis();
			Log.e(TAG, "读取搜索数据耗时:"+String.valueOf(t2-t1));
			searchAdapter.setDataList(data);
			searchAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
			break;

		case 1:
			String companyCode = bundle.getString("COMPANYCODE");
			String companyName = bundle.getString("COMPANYNAME");
			int itemPosition = bundle.getInt("ITEMPOSITION");
			Intent intent = new Intent(this, CompanyMainActivity.class);
			intent.putExtra("STOCKCODE", companyCode);
			intent.putExtra("TOCKNAME", companyName);
			// The row position goes out with the company page and comes back in its result, so the
			// same row can be updated.
			intent.putExtra("ITEMPOSITION", itemPosition);
			this.startActivityForResult(intent, ADDSTOCK_REQUESTCODE);
			break;
		case 2:
			// 添加自选股
			progressDialog.dismiss();
			int addState = bundle.getInt("OPTMYSTOCKSTATE");
			if (addState != 2) {
				String addMsg = bundle.getString("OPTMYSTOCKMSG");
				Toast.makeText(this, addMsg, Toast.LENGTH_SHORT).show();
				return;
			}

			int position = bundle.getInt("POSITION");
			// The position indexes the adapter's filtered list, the one currently displayed, not
			// the full search data.
			SearchBean addStock = (SearchBean) searchAdapter.getFilterList().get(position);
			addStockIntoLocal(addStock.getCode(), addStock.getName(), position);
			break;

		case 4:
			// Keystrokes are dropped while the dialog is up, whether search data is loading or an
			// add request is in flight.
			if (progressDialog.isShowing()) {
				return;
			}
			String keyWork = bundle.getString("KEYWORK");
			// The clear button is shown only while there is text to clear.
			if ("".equals(keyWork)) {
				ll_clear.setVisibility(View.GONE);
			} else {
				ll_clear.setVisibility(View.VISIBLE);
			}
			searchAdapter.filterByKeyWork(keyWork);
			break;

		case 10:
			// 请求添加自选股
			String addCode = bundle.getString("COMPANYCODE");
			int stockPosition = bundle.getInt("ITEMPOSITION");

			progressDialog.show();

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("COMPANYCODE", addCode);
			// The row position rides along with the add request so reply 2 can mark that row.
			param.put("POSITION", stockPosition);
			StockAction addStockAction = new StockAction(TaskInterface.TASK_ADDMYSTOCK,
					handler);
			newTask(addStockAction, param);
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
			et_searchInput.setText("");
			et_searchInput.requestFocus();
			ll_clear.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	public void exit() {
		// The soft keyboard is hidden before finishing so it does not stay on screen over the
		// previous page.
		imm.hideSoftInputFromWindow(et_searchInput.getWindowToken(), 0);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADDSTOCK_REQUESTCODE && resultCode == RESULT_OK) {
			// 股票添加返回
			int itemPosition = data.getIntExtra("ITEMPOSITION", -1);
			boolean favorite = data.getBooleanExtra("FAVORITE", false);
			// -1 is the default when the result carries no position, so no row is touched.
			if (itemPosition == -1) {
				Log.e("SearchActivity_ActivityResult:", "ERROR ITEMPOSITION:"
						+ itemPosition);
				return;
			}
			
			((SearchBean) searchAdapter.getFilterList().get(itemPosition)).setIms(favorite);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 将股票加入本地自选股,并根据股票所在位置设置股票为已添加状态
	 * 
	 * @param stcokCode
	 * @param stockName
	 * @param position
	 */
	private void addStockIntoLocal(String stcokCode, String stockName, int position) {
		StockBean addStock = new StockBean();
		addStock.setCode(stcokCode);
		addStock.setName(stockName);
		// The added stock is stamped with the time from TimeUtils' server clock.
		addStock.setTime(TimeUtils.getInstance().getServerCurrentTime());
		// Inserted at index 0, so the newest addition is first in the application's stock list.
		application.getMyStock().add(0, addStock);
		searchAdapter.selectedStock(position);
		searchAdapter.notifyDataSetChanged();
	}
}
