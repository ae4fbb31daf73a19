/*
 * Binds each stock in the application's shared list to a row with price, volume and change colored
 * by direction, plus a K-line panel. Taps on the stock part post CLICK_STOCK, and K-line clicks
 * post CLICK_KLINE, each with the stock's code and name (and the chart type) to the handler. Panel
 * open state and chart type are looked up by stock code: per-row entries come first, then the
 * menu-wide values that setShowAllKLine sets while clearing those entries. As a scroll listener,
 * it lets the visible panels load only while the list is idle, and refreshKLine re-enables them.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.StockBean;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.MessageTools;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of the user's stocks, each with a K-line panel that its K-line button opens. The
 * panels follow the menu's choice (setShowAllKLine) unless a row was toggled or given a chart
 * type of its own.
 */
public class MyStockListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, View.OnClickListener {

	public static final int CLICK_STOCK = 4;
	public static final int CLICK_KLINE = 10;
	public static String BUNDLE_KEY_STOCKCODE = "MyStockItemStockCode";
	public static String BUNDLE_KEY_STOCKNAME = "MyStockItemSotckName";
	public static String BUNDLE_KEY_KLINETYPE = "KLINETYPE";

	private Handler handler;
	/**
	 * Used to reach the row views now on screen, whose K-line panels are switched directly.
	 */
	private ListView listView;
	private LayoutInflater mInflater;
	private List<StockBean> stockList;
	private boolean showAllKLine = false;
	private int allKLineType = KLineLayout.TYPE_SENCOND;
	// 单独展开/收起或切换过类型的行，按股票代码记录
	private Map<String, Boolean> kLineOpenMap = new HashMap<String, Boolean>();
	private Map<String, Integer> kLineTypeMap = new HashMap<String, Integer>();
	private KLineListener kLineListener = new KLineListener();
	/**
	 * Up, down and unchanged colors, chosen by the sign of the change.
	 */
	private int raseColor, fallColor, stopColor;

	public MyStockListAdapter(Context context, Handler handler, ListView listView) {
		this.handler = handler;
		this.listView = listView;
		mInflater = LayoutInflater.from(context);
		stockList = ((StockApplication) context.getApplicationContext()).getMyStock();
		Resources res = context.getResources();
		raseColor = res.getColor(R.color.raseColor);
		fallColor = res.getColor(R.color.green);
		stopColor = res.getColor(R.color.dark);
	}

	@Override
	public int getCount() {
		return stockList.size();
	}

	@Override
	public Object getItem(int position) {
		return stockList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mystock_list_item, null);
			vh = new ViewHolder();
			vh.ll_kLineBtn = convertView.findViewById(R.id.ll_kLineBtn);
			vh.ll_stock = convertView.findViewById(R.id.ll_stock);
			vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
			vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
			vh.tv_currentPrice = (TextView) convertView.findViewById(R.id.tv_currentPrice);
			vh.tv_stockVolume = (TextView) convertView.findViewById(R.id.tv_stockVolume);
			vh.tv_stockZde = (TextView) convertView.findViewById(R.id.tv_stockZde);
			vh.tv_stockZdf = (TextView) convertView.findViewById(R.id.tv_stockZdf);
			vh.ll_kLine = convertView.findViewById(R.id.ll_chanceKLine);
			vh.kv_kLine = (KLineLayout) convertView.findViewById(R.id.kv_chanceKLine);
			vh.ll_kLineBtn.setOnClickListener(this);
			vh.ll_stock.setOnClickListener(this);
			vh.kv_kLine.setOnChangeListener(kLineListener);
			vh.kv_kLine.setOnClickListener(kLineListener);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		StockBean stock = stockList.get(position);
		// Positions are tagged again on every bind, so a recycled row's click handlers report the
		// row it now shows.
		vh.ll_kLineBtn.setTag(R.id.itemPositionTag, position);
		vh.ll_stock.setTag(R.id.itemPositionTag, position);
		vh.kv_kLine.setTag(R.id.itemPositionTag, position);
		vh.tv_stockName.setText(stock.getName());
		vh.tv_stockCode.setText(stock.getCode());

		// 价格精度与CompanyAdapter一致：A股两位，其他三位
		String formatParam = stock.getStockType() == 1 ? "%.2f" : "%.3f";
		// The change is the current price minus the previous close.
		float zde = stock.getC() - stock.getZs();
		int color = zde > 0 ? raseColor : (zde < 0 ? fallColor : stopColor);
		vh.tv_currentPrice.setText(String.format(Locale.CHINA, formatParam, stock.getC()));
		// 成交量，本地刚加入的股票在行情取回前没有
		if (stock.getCjl() == null) {
			vh.tv_stockVolume.setText(R.string.noPrice);
		} else {
			vh.tv_stockVolume.setText(stock.getCjl());
		}
		// Checking for a zero previous close also keeps the percentage below from dividing by
		// zero.
		if (stock.getZs() == 0) {
			// A stock added locally has no previous close until the quotes are fetched.
			color = stopColor;
			vh.tv_stockZde.setText(R.string.noPrice);
			vh.tv_stockZdf.setText(R.string.noPrice);
		} else {
			// Only positive changes get a sign added, since negative ones already format with a
			// minus.
			String sign = zde > 0 ? "+" : "";
			vh.tv_stockZde.setText(sign + String.format(Locale.CHINA, formatParam, zde));
			// Current 10.50 against a close of 10.00 gives a change of 0.50 and "+5.00%".
			vh.tv_stockZdf.setText(sign + String.format(Locale.CHINA, "%.2f", zde * 100 / stock.getZs()) + "%");
		}
		vh.tv_currentPrice.setTextColor(color);
		vh.tv_stockZde.setTextColor(color);
		vh.tv_stockZdf.setTextColor(color);

		// Because the state is looked up by stock code, a recycled row does not keep another
		// stock's open panel.
		if (isKLineOpen(stock.getCode())) {
			vh.ll_kLine.setVisibility(View.VISIBLE);
			vh.kv_kLine.changeCompanyCode(stock.getCode(), getKLineType(stock.getCode()));
		} else {
			vh.ll_kLine.setVisibility(View.GONE);
		}
		return convertView;
	}

	private boolean isKLineOpen(String code) {
		Boolean open = kLineOpenMap.get(code);
		// A row with no entry of its own follows the menu's choice.
		return open == null ? showAllKLine : open;
	}

	private int getKLineType(String code) {
		Integer type = kLineTypeMap.get(code);
		return type == null ? allKLineType : type;
	}

	/**
	 * Opens every panel with the given chart type, or closes them all; single rows' choices are
	 * dropped.
	 */
	public void setShowAllKLine(boolean show, int kLineType) {
		showAllKLine = show;
		allKLineType = kLineType;
		// Clearing the maps makes every row follow the new menu choice.
		kLineOpenMap.clear();
		kLineTypeMap.clear();
	}

	/**
	 * Opens or closes the K-line panel of the row at position.
	 */
	public void changeKLineState(int position) {
		if (position >= 0 && position < stockList.size()) {
			String code = stockList.get(position).getCode();
			// The toggle is against the row's effective state, so a row opened by the menu closes
			// on its first tap.
			kLineOpenMap.put(code, !isKLineOpen(code));
			notifyDataSetChanged();
		}
	}

	public void setKLineType(String code, int type) {
		// A null code or a negative type is ignored.
		if (code != null && type >= 0) {
			kLineTypeMap.put(code, type);
		}
	}

	/** The application keeps one stock list, which this adapter already shows. */
	public void updateStockList() {
		notifyDataSetChanged();
	}

	/**
	 * Lets the shown K-line panels load again, as after new quotes.
	 */
	public void refreshKLine() {
		setKLineLoading(true);
	}

	private void setKLineLoading(boolean enable) {
		// Only row views currently attached are visited, and a panel counts only while it is
		// shown.
		for (int i = 0; i < listView.getChildCount(); i++) {
			KLineLayout kLine = (KLineLayout) listView.getChildAt(i).findViewById(R.id.kv_chanceKLine);
			if (kLine != null && kLine.isShown()) {
				kLine.setNetworkLoadingEnable(enable);
			}
		}
	}

	/**
	 * K-lines load only while the list stands still.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading is switched on when scrolling stops and off for every other scroll state.
		setKLineLoading(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag(R.id.itemPositionTag);
		// The K-line button toggles the panel, and the stock part opens the stock.
		if (v.getId() == R.id.ll_kLineBtn) {
			changeKLineState(position);
		} else {
			MessageTools.getInstance().sendMessage(handler, getStockBundle(position), CLICK_STOCK);
		}
	}

	private Bundle getStockBundle(int position) {
		StockBean stock = stockList.get(position);
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_STOCKCODE, stock.getCode());
		bundle.putString(BUNDLE_KEY_STOCKNAME, stock.getName());
		return bundle;
	}

	private class KLineListener implements KLineLayout.onChangeListener, KLineLayout.onClickListener {
		@Override
		public void clickKLine(View view, int type) {
			// The panel carries its row position tag, set on each bind, to find its stock.
			Bundle bundle = getStockBundle((Integer) view.getTag(R.id.itemPositionTag));
			bundle.putInt(BUNDLE_KEY_KLINETYPE, type);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_KLINE);
		}

		@Override
		public void changeKLineType(View view, int type) {
			// The row keeps the chart type picked on its own tabs.
			kLineTypeMap.put(stockList.get((Integer) view.getTag(R.id.itemPositionTag)).getCode(), type);
		}
	}

	private class ViewHolder {
		View ll_kLineBtn;
		View ll_stock;
		TextView tv_stockName;
		TextView tv_stockCode;
		TextView tv_currentPrice;
		TextView tv_stockVolume;
		TextView tv_stockZde;
		TextView tv_stockZdf;
		View ll_kLine;
		KLineLayout kv_kLine;
	}
}
