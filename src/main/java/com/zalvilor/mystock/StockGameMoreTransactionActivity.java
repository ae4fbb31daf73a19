/*
 * Shows a user's positions and trade records in two tabs that share one pull-up-to-load list,
 * requesting 20 items per page. Each tab index (0 positions, 1 trades) has its own hasNext and
 * loading flag. showTab swaps the adapter and header and loads a first page when the tab is empty.
 * loadData sends task 70 or 72, and the reply fills the matching adapter. Adapter messages open
 * the order page or the stock page and align each row's scroll with the visible header; exit
 * returns the current tab to the caller.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.StockGameAction;
import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.bean.StockGameTransactionBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ObserverHScrollView;
import com.zalvilor.component.PositionAdapter;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.TransactionAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模拟炒股用户的全部持仓和成交记录，分页加载。退出时把所在标签页返回给调用者
 */
public class StockGameMoreTransactionActivity extends BaseActivity implements View.OnClickListener {
	public static String PARAM_UID = "PARAM_UID";
	public static String PARAM_TAB_INDEX = "PARAM_TAB_INDEX";
	/**
	 * Result extra key that carries tabIndex back to the caller when this page exits.
	 */
	public static String INTENT_KEY_TYPE = "INTENT_KEY_TYPE";

	private final int PAGE_SIZE = 20;
	private long uid;
	private int tabIndex;// 0-持仓 1-成交
	/**
	 * Indexed by tab: hasNext starts true so each tab can load at least once, and loading blocks a
	 * second request while one is still pending.
	 */
	private boolean[] hasNext = { true, true };
	private boolean[] loading = new boolean[2];

	private TextView tv_position;
	private TextView tv_transaction;
	private View ll_positionHead;
	private View ll_transactionHead;
	private ObserverHScrollView hsv_positionHead;
	private ObserverHScrollView hsv_transactionHead;
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	private PositionAdapter positionAdapter;
	private TransactionAdapter transactionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Falls back to -1 when the caller passes no uid.
		uid = intent.getLongExtra(PARAM_UID, -1);
		setContentView(R.layout.stock_game_more_transaction_main);
		super.onCreate(savedInstanceState);

		findViewById(R.id.ll_back).setOnClickListener(this);
		tv_position = (TextView) findViewById(R.id.tv_position);
		tv_position.setOnClickListener(this);
		tv_transaction = (TextView) findViewById(R.id.tv_transaction);
		tv_transaction.setOnClickListener(this);
		ll_positionHead = findViewById(R.id.ll_positionHead);
		ll_transactionHead = findViewById(R.id.ll_transactionHead);
		hsv_positionHead = (ObserverHScrollView) findViewById(R.id.hsv_positionHead);
		hsv_transactionHead = (ObserverHScrollView) findViewById(R.id.hsv_transactionHead);
		// 自己的持仓显示平仓/加仓, 别人的显示跟卖/跟买
		positionAdapter = new PositionAdapter(this, hsv_positionHead, handler,
				uid == application.getLoginUser().getUid());
		transactionAdapter = new TransactionAdapter(this, hsv_transactionHead, handler);

		pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
		// Only pull-up loading is used; pulling down does nothing.
		pv_content.setPullRefreshEnabled(false);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			// 加载当前标签页的下一页
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(tabIndex);
			}
		});
		lv_content = pv_content.getRefreshableView();
		showTab(intent.getIntExtra(PARAM_TAB_INDEX, 0));
	}

	private void showTab(int index) {
		tabIndex = index;
		int selected = getResources().getColor(R.color.topic_detail_tab_selected);
		int unselected = getResources().getColor(R.color.topic_detail_tab_unselected);
		tv_position.setTextColor(index == 0 ? selected : unselected);
		tv_transaction.setTextColor(index == 1 ? selected : unselected);
		ll_positionHead.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		ll_transactionHead.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
		// Both tabs share one ListView, so switching tabs means swapping the adapter and showing
		// the matching header.
		lv_content.setAdapter(index == 0 ? positionAdapter : transactionAdapter);
		// Pull-up loading is allowed only while this tab may have more pages.
		pv_content.setPullLoadEnabled(hasNext[index]);
		// 第一次进入该标签页时加载第一页
		if (getDataCount(index) == 0 && hasNext[index]) {
			loadData(index);
		}
	}

	private int getDataCount(int index) {
		return index == 0 ? positionAdapter.getCount() : transactionAdapter.getCount();
	}

	/** 加载下一页: 持仓任务70, 成交任务72 */
	private void loadData(int index) {
		if (loading[index]) {
			return;
		}
		loading[index] = true;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(StockGameAction.PARAM_UID, uid);
		// The page number comes from the current item count: 0 items gives page 1, 20 gives page
		// 2, and 35 also gives page 2 under integer division.
		param.put(StockGameAction.PARAM_PAGENO, getDataCount(index) / PAGE_SIZE + 1);
		param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
		// Tab 0 sends task 70 and tab 1 sends task 72, and handlerFunction maps those codes back
		// to the tab.
		newTask(new StockGameAction(index == 0 ? 70 : 72, handler), param);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		Intent intent;
		switch (msg.what) {
		case 70:
		case 72:
			int index = msg.what == 70 ? 0 : 1;
			// The flag is cleared on failure too, so a later pull can retry.
			loading[index] = false;
			if (bundle.getInt(StockGameAction.BUNDLE_KEY_STATE) != 2) {
				Toast.makeText(this, bundle.getString(StockGameAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			} else {
				// hasNext is updated only on success, so after a failure the tab can still load
				// more.
				hasNext[index] = bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				if (index == 0) {
					positionAdapter.setData(0, (List<StockGamePositionBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA));
					positionAdapter.notifyDataSetChanged();
				} else {
					transactionAdapter.setData(0, (List<StockGameTransactionBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA));
					transactionAdapter.notifyDataSetChanged();
				}
			}
			// The reply may belong to a tab that is no longer shown, and the shared list's pull-up
			// state is then left alone.
			if (index == tabIndex) {
				pv_content.onPullUpRefreshComplete();
				pv_content.setPullLoadEnabled(hasNext[index]);
			}
			break;
		case PositionAdapter.CLICK_ITEM_CLOSE:// 平仓/跟卖
		case PositionAdapter.CLICK_ITEM_ORDER:// 加仓/跟买
			intent = new Intent(this, StockGameBuyActivity.class);
			intent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, bundle.getString(PositionAdapter.BUNDLE_KEY_CODE));
			intent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, bundle.getString(PositionAdapter.BUNDLE_KEY_NAME));
			// CLOSE opens the order page in sell mode (1) and ORDER opens it in buy mode (0),
			// whether the positions are the viewer's own or another user's.
			intent.putExtra(StockGameBuyActivity.PARAM_BARGAINTYPE, msg.what == PositionAdapter.CLICK_ITEM_CLOSE ? 1 : 0);
			startActivity(intent);
			break;
		case PositionAdapter.CLICK_ITEM_CODE:
		case TransactionAdapter.CLICK_ITEM_CODE:// 股票页面
			intent = new Intent(this, CompanyMainActivity.class);
			// The PositionAdapter bundle keys are read for messages from both adapters.
			intent.putExtra("STOCKCODE", bundle.getString(PositionAdapter.BUNDLE_KEY_CODE));
			intent.putExtra("TOCKNAME", bundle.getString(PositionAdapter.BUNDLE_KEY_NAME));
			startActivity(intent);
			break;
		case PositionAdapter.CACUATE_SCROLL_X:
		case TransactionAdapter.CACUATE_SCROLL_X:// 行与当前表头同步滑动
			// Skips scroll messages from the hidden tab's adapter, because the list's children
			// belong to the tab now shown.
			if ((msg.what == PositionAdapter.CACUATE_SCROLL_X) != (tabIndex == 0)) {
				break;
			}
			View row = lv_content.getChildAt(bundle.getInt(PositionAdapter.BUNDLE_KEY_ITEMPOSITION)
					- lv_content.getFirstVisiblePosition());
			if (row != null) {
				// The row is aligned with the header of whichever tab is showing.
				row.findViewById(R.id.scrollView).scrollTo(
						(tabIndex == 0 ? hsv_positionHead : hsv_transactionHead).getScrollX(), 0);
			}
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
		case R.id.tv_position:
			showTab(0);
			break;
		case R.id.tv_transaction:
			showTab(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void exit() {
		Intent intent = new Intent();
		intent.putExtra(INTENT_KEY_TYPE, tabIndex);
		// RESULT_OK is set before super.exit so that the caller receives the tab that was open
		// last.
		setResult(RESULT_OK, intent);
		super.exit();
	}
}
