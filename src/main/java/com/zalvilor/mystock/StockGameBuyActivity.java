/*
 * Places a limit buy or sell order for one stock in the simulated game. The stock code, name and
 * starting direction come from the Intent. changeType sets the direction and calls loadStockInfo,
 * whose reply (message 74) fills in the current price, the available funds and the maximum share
 * count. submit checks the typed price and count against that data before sending the order. The
 * order reply (message 75) closes the page on success.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.StockGameAction;
import com.zalvilor.bean.StockInfoBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 模拟交易下单页面：以限价买入或卖出一只股票
 */
public class StockGameBuyActivity extends BaseActivity implements View.OnClickListener {
	public static String PARAM_STOCKCODE = "PARAM_STOCKCODE";
	public static String PARAM_STOCKNAME = "PARAM_STOCKNAME";
	// 0 买入, 1 卖出; 未传时为买入
	public static String PARAM_BARGAINTYPE = "PARAM_BARGAINTYPE";

	private String stockCode;
	private int bargainType;
	// 当前方向的股票信息，获取成功前为null
	private StockInfoBean stockInfo;

	private TextView tv_buy;
	private TextView tv_sell;
	private TextView tv_price;
	private TextView tv_availValue;
	private TextView tv_maxCount;
	private TextView tv_submit;
	private EditText et_price;
	private EditText et_count;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The code is kept for every later request, while the name is only used in the title line.
		stockCode = intent.getStringExtra(PARAM_STOCKCODE);
		String stockName = intent.getStringExtra(PARAM_STOCKNAME);
		setContentView(R.layout.stock_game_buy_main);
		super.onCreate(savedInstanceState);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_submit).setOnClickListener(this);
		tv_buy = (TextView) findViewById(R.id.tv_buy);
		tv_buy.setOnClickListener(this);
		tv_sell = (TextView) findViewById(R.id.tv_sell);
		tv_sell.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_stockName)).setText(stockName + "(" + stockCode + ")");
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_availValue = (TextView) findViewById(R.id.tv_availValue);
		tv_maxCount = (TextView) findViewById(R.id.tv_maxCount);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		et_price = (EditText) findViewById(R.id.et_price);
		et_count = (EditText) findViewById(R.id.et_count);

		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
		// The direction defaults to 0 (buy) when the Intent leaves it out, and this call also
		// sends the first info request.
		changeType(intent.getIntExtra(PARAM_BARGAINTYPE, 0));
	}

	/** 切换买卖方向并重新获取该方向的股票信息 */
	private void changeType(int type) {
		bargainType = type;
		int black = getResources().getColor(R.color.stock_game_black);
		// Only the active direction gets its colour, red for buy and green for sell; the other
		// label turns black.
		tv_buy.setTextColor(type == 0 ? getResources().getColor(R.color.stock_game_red) : black);
		tv_sell.setTextColor(type == 1 ? getResources().getColor(R.color.stock_game_green) : black);
		tv_submit.setText(type == 0 ? "买入" : "卖出");
		// The request includes the direction, so the info reply applies only to the direction now
		// selected.
		loadStockInfo();
	}

	private void loadStockInfo() {
		// Clearing the info here keeps submit from checking against data that belonged to the
		// previous direction.
		stockInfo = null;
		progressDialog.show();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(StockGameAction.PARAM_CODE, stockCode);
		param.put(StockGameAction.PARAM_BARGAINTYPE, bargainType);
		newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_GETSTOCKINFO, handler), param);
	}

	/** 检查价格和数量，通过后提交限价委托 */
	private void submit() {
		// Until an info reply has arrived there is nothing to check against, so a submit click
		// only repeats the load.
		if (stockInfo == null) {
			loadStockInfo();
			return;
		}
		float price = 0;
		long count = 0;
		try {
			price = Float.parseFloat(et_price.getText().toString());
			count = Long.parseLong(et_count.getText().toString());
		} catch (NumberFormatException e) {
		}
		String error = null;
		if (price <= 0) {
			error = "请输入正确的委托价格";
		} else if (count <= 0) {
			error = "请输入正确的委托数量";
		} else if (bargainType == 0 && price * count + stockInfo.getBrokerageFee() > stockInfo.getAvailValue()) {
			error = "可用资金不足";
		} else if (bargainType == 1 && count > stockInfo.getMaxCount()) {
			error = "可卖股数不足";
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		Map<String, Object> param = new HashMap<String, Object>();
		// 1: 限价委托，当日有效
		param.put(StockGameAction.PARAM_TRANSACTIONTYPE, 1);
		param.put(StockGameAction.PARAM_CODE, stockCode);
		param.put(StockGameAction.PARAM_TRANSACTIONCOUNT, count);
		param.put(StockGameAction.PARAM_BARGAINTYPE, bargainType);
		param.put(StockGameAction.PARAM_DELEGATETIME, 1);
		param.put(StockGameAction.PARAM_DELEGATEPRICE, price);
		newTask(new StockGameAction(TaskInterface.TASK_STOCKGAME_TRANSACTION, handler), param);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		int state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
		switch (msg.what) {
		case 74:// 股票信息
			progressDialog.dismiss();
			if (state != 2) {
				Toast.makeText(this, bundle.getString(StockGameAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
				break;
			}
			// Only state 2 reaches this point; on any other state stockInfo stays null, so a later
			// submit reloads.
			stockInfo = (StockInfoBean) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
			tv_price.setText(String.format(Locale.CHINA, "%.2f", stockInfo.getPrice()));
			tv_availValue.setText(String.format(Locale.CHINA, "%.2f", stockInfo.getAvailValue()));
			tv_maxCount.setText((bargainType == 0 ? "可买" : "可卖") + stockInfo.getMaxCount() + "股");
			// The price field is overwritten with the current price on every reload, including
			// direction switches.
			et_price.setText(String.format(Locale.CHINA, "%.2f", stockInfo.getPrice()));
			break;
		case 75:// 委托结果
			progressDialog.dismiss();
			Toast.makeText(this, bundle.getString(StockGameAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			// The page closes only on success; otherwise the user can adjust the order and submit
			// again.
			if (state == 2) {
				exit();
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
		case R.id.tv_buy:
			changeType(0);
			break;
		case R.id.tv_sell:
			changeType(1);
			break;
		case R.id.ll_submit:
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so that it is not left showing after the activity is gone.
		progressDialog.dismiss();
	}
}
