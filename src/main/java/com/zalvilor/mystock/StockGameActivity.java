/*
 * Shows the player's simulated-trading account: asset figures, a position list and today's orders
 * with cancel buttons. Every onResume fires three StockGameAction requests, and their replies
 * reach handlerFunction in no fixed order. The account reply and the order reply each store their
 * data and call showTotal, which draws only once both have arrived. Position rows send
 * PositionAdapter messages back for closing or adding to a position, opening the stock page and
 * aligning row scroll with the header. A cancel click sends the order's id, and a successful
 * cancel reloads everything.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.StockGameAction;
import com.zalvilor.bean.StockGameBean;
import com.zalvilor.bean.StockGameDelegationBean;
import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ObserverHScrollView;
import com.zalvilor.component.PositionAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 模拟炒股：我的账户资产、持仓和当日委托（可撤单）
 */
public class StockGameActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_totalValue;
	private TextView tv_rank;
	private TextView tv_stockValue;
	private TextView tv_availValue;
	private TextView tv_gain;
	private TextView tv_yieldRate;
	private ObserverHScrollView hsv_positionHead;
	private ListView lv_position;
	private PositionAdapter positionAdapter;
	private LinearLayout ll_delegation;
	/**
	 * Both fields are filled by handlerFunction and read by showTotal, and either may still be
	 * null when the other arrives.
	 */
	private List<StockGameDelegationBean> delegationData;
	private StockGameBean account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.stock_game_main);
		super.onCreate(savedInstanceState);

		findViewById(R.id.ll_back).setOnClickListener(this);
		// 下单: 先搜索股票, 选中后进入下单页面
		findViewById(R.id.ll_order).setOnClickListener(this);
		tv_totalValue = (TextView) findViewById(R.id.tv_totalValue);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		tv_stockValue = (TextView) findViewById(R.id.tv_stockValue);
		tv_availValue = (TextView) findViewById(R.id.tv_availValue);
		tv_gain = (TextView) findViewById(R.id.tv_gain);
		tv_yieldRate = (TextView) findViewById(R.id.tv_yieldRate);
		hsv_positionHead = (ObserverHScrollView) findViewById(R.id.hsv_positionHead);
		// The header scroll view and handler let rows report clicks and scrolling back as
		// messages; true marks these as the player's own positions.
		positionAdapter = new PositionAdapter(this, hsv_positionHead, handler, true);
		lv_position = (ListView) findViewById(R.id.lv_position);
		lv_position.setAdapter(positionAdapter);
		ll_delegation = (LinearLayout) findViewById(R.id.ll_delegation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到本页(包括下单返回)都重新获取
		updateData();
	}

	/** 获取账户、持仓和委托 */
	private void updateData() {
		// The three requests are independent, and nothing here waits for one before sending the
		// next.
		newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_GETACCOUNT, handler), null);
		newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_GETPOSITION, handler), null);
		newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_GETDELEGATION, handler), null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		int state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
		Intent intent;
		switch (msg.what) {
		case 69:// 账户
			// State 2 is the success path; otherwise only the server's message is shown.
			if (state == 2) {
				account = (StockGameBean) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				showTotal();
				tv_rank.setText(String.valueOf(account.getRank()));
				tv_stockValue.setText(String.format(Locale.CHINA, "%.2f", account.getStockValue()));
				tv_availValue.setText(String.format(Locale.CHINA, "%.2f", account.getAvailValue()));
				tv_gain.setText(String.format(Locale.CHINA, "%.2f", account.getGain()));
				// The yield rate arrives as a fraction, so 0.0532 is shown as 5.32%.
				tv_yieldRate.setText(String.format(Locale.CHINA, "%.2f%%", account.getYieldRate() * 100));
			} else {
				Toast.makeText(this, bundle.getString(StockGameAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			}
			break;
		case 70:// 持仓
			if (state == 2) {
				// The adapter's current list is cleared first because this reply comes again on
				// every onResume.
				positionAdapter.getData().clear();
				positionAdapter.setData(0, (List<StockGamePositionBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA));
				positionAdapter.notifyDataSetChanged();
			}
			break;
		case 71:// 委托
			if (state == 2) {
				delegationData = (List<StockGameDelegationBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				showDelegation();
				// showTotal is also called in case 69 because the total needs both replies and
				// either one may arrive last.
				showTotal();
			}
			break;
		case 76:// 撤单
			Toast.makeText(this, bundle.getString(StockGameAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			// After a successful cancel, all three requests are sent again so the account,
			// positions and orders stay consistent.
			if (state == 2) {
				updateData();
			}
			break;
		case PositionAdapter.CLICK_ITEM_CLOSE:// 平仓
		case PositionAdapter.CLICK_ITEM_ORDER:// 加仓
			intent = new Intent(this, StockGameBuyActivity.class);
			intent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, bundle.getString(PositionAdapter.BUNDLE_KEY_CODE));
			intent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, bundle.getString(PositionAdapter.BUNDLE_KEY_NAME));
			// CLOSE opens the order page in sell mode (1) and ORDER opens it in buy mode (0).
			intent.putExtra(StockGameBuyActivity.PARAM_BARGAINTYPE, msg.what == PositionAdapter.CLICK_ITEM_CLOSE ? 1 : 0);
			startActivity(intent);
			break;
		case PositionAdapter.CLICK_ITEM_CODE:// 股票页面
			intent = new Intent(this, CompanyMainActivity.class);
			intent.putExtra("STOCKCODE", bundle.getString(PositionAdapter.BUNDLE_KEY_CODE));
			intent.putExtra("TOCKNAME", bundle.getString(PositionAdapter.BUNDLE_KEY_NAME));
			startActivity(intent);
			break;
		case PositionAdapter.CACUATE_SCROLL_X:// 行与表头同步滑动
			// The adapter reports an absolute item position; subtracting the first visible
			// position gives the child index, and getChildAt returns null when that row is off
			// screen.
			View row = lv_position.getChildAt(bundle.getInt(PositionAdapter.BUNDLE_KEY_ITEMPOSITION)
					- lv_position.getFirstVisiblePosition());
			if (row != null) {
				row.findViewById(R.id.scrollView).scrollTo(hsv_positionHead.getScrollX(), 0);
			}
			break;
		default:
			break;
		}
	}

	/** 总资产: 股票市值 + 可用余额 + 买入委托冻结的资金 */
	private void showTotal() {
		if (account == null || delegationData == null) {
			return;
		}
		// For example, stock value 5000.00, available 2000.00 and one buy order of 100 shares at
		// 10.00 give frozen 1000.00 and a total of 8000.00; sell orders add nothing.
		double frozen = 0;
		for (StockGameDelegationBean item : delegationData) {
			if (item.getBargainType() == 0) {
				// The cast makes the price-times-count product a double before it is summed.
				frozen += (double) item.getDelegationPrice() * item.getDelegationCount();
			}
		}
		tv_totalValue.setText(String.format(Locale.CHINA, "%.2f", account.getStockValue() + account.getAvailValue() + frozen));
	}

	/** 每条委托一行，带撤单按钮 */
	private void showDelegation() {
		// The rows are rebuilt from scratch every time the order list is replaced, so each row's
		// tag matches the current list.
		ll_delegation.removeAllViews();
		for (int i = 0; i < delegationData.size(); i++) {
			StockGameDelegationBean item = delegationData.get(i);
			View row = getLayoutInflater().inflate(R.layout.stock_game_delegation_item, ll_delegation, false);
			((TextView) row.findViewById(R.id.tv_stockName)).setText(item.getStockName());
			((TextView) row.findViewById(R.id.tv_stockCode)).setText(item.getStockCode());
			((TextView) row.findViewById(R.id.tv_bargainType)).setText(item.getBargainType() == 0 ? "买入" : "卖出");
			((TextView) row.findViewById(R.id.tv_delegationPrice)).setText(String.format(Locale.CHINA, "%.2f",
					item.getDelegationPrice()));
			((TextView) row.findViewById(R.id.tv_delegationCount)).setText(String.valueOf(item.getDelegationCount()));
			View tv_cancel = row.findViewById(R.id.tv_cancel);
			// The tag is the row's index in delegationData, and onClick uses it to find the order
			// to cancel.
			tv_cancel.setTag(i);
			tv_cancel.setOnClickListener(this);
			ll_delegation.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_order:
			startActivity(new Intent(this, SearchForOrderActivity.class));
			break;
		case R.id.tv_cancel:
			// The index is read back from the tag set in showDelegation.
			int position = (Integer) v.getTag();
			StockGameDelegationBean item = delegationData.get(position);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(StockGameAction.PARAM_CODE, item.getStockCode());
			param.put(StockGameAction.PARAM_ID, item.getId());
			// The list position is passed along with the order's code and id.
			param.put(StockGameAction.PARAM_ITEMPOSITION, position);
			newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_CANCEL, handler), param);
			break;
		default:
			break;
		}
	}
}
