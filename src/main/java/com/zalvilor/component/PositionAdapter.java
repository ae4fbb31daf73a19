/*
 * Binds a list of stock position beans to rows that show name, code, current and cost price, share
 * counts, market value and profit, and turns row taps into Handler messages carrying the stock
 * code and name. Each inflated row has its own horizontal scroll view, and the header scroll view
 * given to the constructor drives it through a listener registered once per inflated row. When a
 * bound row's offset differs from the header's, getView posts a message with the row position so
 * the handler can realign it. Rows are read from the list owned by the adapter, which setData
 * fills and getData exposes.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PositionAdapter extends BaseAdapter implements View.OnClickListener {
	private String TAG = "PositionAdapter";
	private LayoutInflater mInflater;
	private List<StockGamePositionBean> data;
	private Handler handler;
	/**
	 * Shared by every row: getView adds one scroll listener to it per newly inflated row, and
	 * compares its offset with the row's own offset on each bind.
	 */
	private ObserverHScrollView headHScrollView;
	/**
	 * The three colors are resolved once here so that getView does not look up resources on every
	 * bind.
	 */
	private int redColor;
	private int greenColor;
	private int blackColor;
	/**
	 * Selects which pair of fixed texts the close and order buttons show. Only the labels change;
	 * the messages sent stay CLICK_ITEM_CLOSE and CLICK_ITEM_ORDER.
	 */
	private boolean isMine;

	public static String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
	public static String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

	/**
	 * Message codes passed with a bundle to MessageTools.sendMessage. The click codes carry
	 * BUNDLE_KEY_CODE and BUNDLE_KEY_NAME, while CACUATE_SCROLL_X carries only
	 * BUNDLE_KEY_ITEMPOSITION.
	 */
	public final static int CLICK_ITEM_CLOSE = 1;
	public final static int CLICK_ITEM_ORDER = 2;
	public final static int CACUATE_SCROLL_X = 4;
	public final static int CLICK_ITEM_CODE = 8;

	public PositionAdapter(Context context , ObserverHScrollView ll_head, Handler handler, boolean isMine) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts empty, so getCount is 0 until setData adds items.
		data = new ArrayList<StockGamePositionBean>();
		this.handler = handler;
		this.isMine = isMine;
		this.headHScrollView = ll_head;
		Resources res = context.getResources();
		redColor = res.getColor(R.color.stock_game_red);
		greenColor = res.getColor(R.color.stock_game_green);
		blackColor = res.getColor(R.color.stock_game_black);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		// View lookups, listener wiring and header registration run only for a newly inflated row.
		// Recycled rows reuse all of it through the ViewHolder tag.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.stock_game_position_item,
					null);

			vh.ll_stock = (LinearLayout) convertView.findViewById(R.id.ll_stock);
			vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
			vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
			vh.tv_nowPrice = (TextView) convertView.findViewById(R.id.tv_nowPrice);
			vh.tv_costPrice = (TextView) convertView.findViewById(R.id.tv_costPrice);
			vh.tv_equityCount = (TextView) convertView.findViewById(R.id.tv_equityCount);
			vh.tv_vendibilityCount = (TextView) convertView.findViewById(R.id.tv_vendibilityCount);
			vh.tv_totalStockValue = (TextView) convertView.findViewById(R.id.tv_totalStockValue);
			vh.tv_profitMoney = (TextView) convertView.findViewById(R.id.tv_profitMoney);
			vh.tv_profitRatio = (TextView) convertView.findViewById(R.id.tv_profitRatio);
			vh.ll_close = (LinearLayout) convertView.findViewById(R.id.ll_stock_game_close);
			vh.tv_close = (TextView) convertView.findViewById(R.id.tv_stock_game_close);
			vh.ll_order =(LinearLayout) convertView.findViewById(R.id.ll_stock_game_order);
			vh.tv_order = (TextView) convertView.findViewById(R.id.tv_stock_game_order);
			vh.scrollView = (ObserverHScrollView) convertView.findViewById(R.id.scrollView);
			vh.scrollView.setDisableTouchEvent(true);
			// The listener smooth-scrolls this row's scroll view to each new header offset, so
			// moving the header moves every inflated row with it.
			headHScrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(vh.scrollView));
			vh.ll_stock.setOnClickListener(this);
			vh.ll_close.setOnClickListener(this);
			vh.ll_order.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (!data.isEmpty()) {
			StockGamePositionBean item = data.get(position);
			// Position tags are rewritten on every bind, so a recycled row reports its current
			// position to onClick rather than the one it was first built for.
			vh.ll_stock.setTag(R.id.itemPositionTag, position);
			vh.tv_stockName.setText(item.getStockName());
			vh.tv_stockCode.setText(item.getStockCode());
			// State 1 shows a fixed text in black instead of the price. The color branches below
			// touch the price only when state is 0, so this black is kept.
			if(item.getState() == 1){
				vh.tv_nowPrice.setText("停牌");
				vh.tv_nowPrice.setTextColor(blackColor);
			}else{
				vh.tv_nowPrice.setText(String.format(Locale.CHINA, "%.3f",item.getNowPrice()));
			}
			vh.tv_costPrice.setText(String.format(Locale.CHINA, "%.3f",item.getCostprice()));
			vh.tv_equityCount.setText(String.valueOf(item.getEquitycount()));
			vh.tv_vendibilityCount.setText(String.valueOf(item.getVendibilitycount()));

			// Market value is share count times current price, e.g. 300 shares at 12.345 gives
			// "3703.50". The current price is used even when state is 1.
			String totalValue = String
					.format(Locale.CHINA, "%.2f", item.getEquitycount()
							* item.getNowPrice());
			vh.tv_totalStockValue.setText(totalValue);
			vh.tv_profitMoney.setText(String.format(Locale.CHINA, "%.2f", item.getProfitMoney()));
			// Three decimals and a percent sign, e.g. 5.12345 gives "5.123%".
			vh.tv_profitRatio.setText(String.format(Locale.CHINA, "%.3f",item.getProfitRatio())+ "%");
			// The sign of profitMoney picks one color for all three fields: positive is red,
			// negative is green, and zero is black.
			if (item.getProfitMoney() > 0) {
				if(item.getState() == 0){
					vh.tv_nowPrice.setTextColor(redColor);
				}
				vh.tv_profitMoney.setTextColor(redColor);
				vh.tv_profitRatio.setTextColor(redColor);
			} else if(item.getProfitMoney() < 0) {
				if(item.getState() == 0){
					vh.tv_nowPrice.setTextColor(greenColor);
				}
				vh.tv_profitMoney.setTextColor(greenColor);
				vh.tv_profitRatio.setTextColor(greenColor);
			}else{
				if(item.getState() == 0){
					vh.tv_nowPrice.setTextColor(blackColor);
				}
				vh.tv_profitMoney.setTextColor(blackColor);
				vh.tv_profitRatio.setTextColor(blackColor);
			}
			if (isMine) {
				vh.tv_close.setText("平仓");
				vh.tv_order.setText("加仓");
			} else {
				vh.tv_close.setText("跟卖");
				vh.tv_order.setText("跟买");
			}
			vh.ll_close.setTag(R.id.itemPositionTag, position);
			vh.ll_order.setTag(R.id.itemPositionTag, position);
			// 当头部的hscrollview的位置和点击的item的hscrollview的位置不一样的时候，同步滑动
			if (headHScrollView.getScrollX() != vh.scrollView.getScrollX()) {
				// Only the position is sent; the realignment itself is left to the handler.
				Bundle scrollBundle = new Bundle();
				scrollBundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
				MessageTools.getInstance().sendMessage(handler, scrollBundle,
						CACUATE_SCROLL_X);
			}
		}

		return convertView;
	}

	/**
	 * Returns the adapter's own list, so changes made through it show up in the rows after
	 * notifyDataSetChanged.
	 */
	public List<StockGamePositionBean> getData() {
		return data;
	}

	// flag == 1 prepends the new items, any other value appends them
	public void setData(int flag, List<StockGamePositionBean> data) {
		// A null or empty list is ignored. The method does not call notifyDataSetChanged, so
		// callers must do that to refresh the list.
		if (data != null && !data.isEmpty()) {
			if (flag == 1) {
				this.data.addAll(0, data);
			} else {
				this.data.addAll(data);
			}
		}
	}

	private class ViewHolder {
		LinearLayout ll_stock;
		TextView tv_stockName;
		TextView tv_stockCode;
		TextView tv_nowPrice;
		TextView tv_costPrice;
		TextView tv_equityCount;
		TextView tv_vendibilityCount;
		TextView tv_totalStockValue;
		TextView tv_profitMoney;
		TextView tv_profitRatio;
		LinearLayout ll_order;
		TextView tv_order;
		LinearLayout ll_close;
		TextView tv_close;
		com.zalvilor.component.ObserverHScrollView scrollView;
	}
	
	@Override
	public void onClick(View v) {
		int position;
		Bundle dataBundle = null;
		StockGamePositionBean itemBean;
		switch (v.getId()) {
		// Each case reads the position tag that getView set on the clicked view. It then looks up
		// the bean in data, so data must not shrink between binding and the tap.
		case R.id.ll_stock_game_close:
			position = (Integer) v.getTag(R.id.itemPositionTag);
			itemBean = data.get(position);
			dataBundle = new Bundle();
			dataBundle.putString(BUNDLE_KEY_CODE, itemBean.getStockCode());
			dataBundle.putString(BUNDLE_KEY_NAME, itemBean.getStockName());
			MessageTools.getInstance().sendMessage(handler, dataBundle, CLICK_ITEM_CLOSE);
			
			break;
		case R.id.ll_stock_game_order:
			position = (Integer) v.getTag(R.id.itemPositionTag);
			itemBean = data.get(position);
			dataBundle = new Bundle();
			dataBundle.putString(BUNDLE_KEY_CODE, itemBean.getStockCode());
			dataBundle.putString(BUNDLE_KEY_NAME, itemBean.getStockName());
			MessageTools.getInstance().sendMessage(handler, dataBundle, CLICK_ITEM_ORDER);
			break;
		// A tap on the stock area sends the same code and name as the buttons, but with
		// CLICK_ITEM_CODE.
		case R.id.ll_stock:
			position = (Integer) v.getTag(R.id.itemPositionTag);
			dataBundle = new Bundle();
			dataBundle.putString(BUNDLE_KEY_CODE, data.get(position).getStockCode());
			dataBundle.putString(BUNDLE_KEY_NAME, data.get(position).getStockName());
			MessageTools.getInstance().sendMessage(handler, dataBundle, CLICK_ITEM_CODE);
			break;
		}
	}
	
	
	/**
	 * Created one per inflated row and kept by the header scroll view, so it holds its row's
	 * scroll view for as long as the header does.
	 */
	private class OnScrollChangedListenerImp implements ObserverHScrollView.OnScrollChangedListener {
		ObserverHScrollView mScrollViewArg;

		public OnScrollChangedListenerImp(ObserverHScrollView scrollViewar) {
			mScrollViewArg = scrollViewar;
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Copies the header's new x and y offsets onto the row's scroll view.
			mScrollViewArg.smoothScrollTo(l, t);
		}
	}
}
