/*
 * Lists trade records in a ListView whose rows each contain a horizontal scroll view that follows
 * a shared header scroll view. Records build up through setData, which prepends or appends them.
 * getView inflates a row only when no recycled view is given, and then registers a listener so
 * that the row follows the header's scrolling. It then binds the trade fields and, if the row's
 * horizontal offset differs from the header's, posts the row position with CACUATE_SCROLL_X. Row
 * clicks read back the position that getView tagged onto the row and post that stock's code and
 * name with CLICK_ITEM_CODE.
 */
package com.zalvilor.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.bean.StockGameTransactionBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionAdapter extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater mInflater;    
	private List<StockGameTransactionBean> data;
	/**
	 * Header scroll view; each newly inflated row adds one listener to it, so every row created so
	 * far receives its scroll changes.
	 */
	private ObserverHScrollView headHScrollView;
	
	
	/**
	 * Receives the CACUATE_SCROLL_X and CLICK_ITEM_CODE messages, each built from a Bundle and
	 * sent through MessageTools.
	 */
	private Handler handler;
	public static final int CACUATE_SCROLL_X = 6;
	public static final int CLICK_ITEM_CODE = 9;
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
	public static String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
	
	public TransactionAdapter(Context context,ObserverHScrollView ll_head,Handler handler){
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new ArrayList<StockGameTransactionBean>();
		headHScrollView  = ll_head;
		this.handler = handler;
	}
	
	private class ViewHolder{
		LinearLayout ll_stock;
        TextView tv_stockName;
        TextView tv_stockCode;
        TextView tv_bargainPrice;
        TextView tv_costPrice;
        TextView tv_bargainCount;
        TextView tv_totalPrice;
        TextView tv_bargainType;
        TextView tv_bargainTime;
        ObserverHScrollView scrollView;        
	}
	
	/**
	 * Copies the header's offsets onto one row's scroll view with smoothScrollTo, so the row
	 * follows the header whenever the header moves.
	 */
	private class OnScrollChangedListenerImp implements ObserverHScrollView.OnScrollChangedListener{
		ObserverHScrollView mScrollViewArg;
		 public OnScrollChangedListenerImp(ObserverHScrollView scrollViewar) {
			 mScrollViewArg = scrollViewar;
		 }
		 
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			mScrollViewArg.smoothScrollTo(l, t);
		}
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
		ViewHolder holder;
		// Listener registration sits inside this branch so that a recycled row, which keeps its
		// listener, does not register a second one.
		if (convertView == null) {
			holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.stock_game_transaction_item, null);
            holder.ll_stock = (LinearLayout)convertView.findViewById(R.id.ll_stock);
            holder.tv_stockName = (TextView)convertView.findViewById(R.id.tv_stockName);            
            holder.tv_stockCode = (TextView)convertView.findViewById(R.id.tv_stockCode);    
            holder.tv_bargainPrice = (TextView)convertView.findViewById(R.id.tv_bargainPrice);    
            holder.tv_costPrice = (TextView)convertView.findViewById(R.id.tv_costPrice);    
            holder.tv_bargainCount = (TextView)convertView.findViewById(R.id.tv_bargainCount);    
            holder.tv_totalPrice = (TextView)convertView.findViewById(R.id.tv_totalPrice);    
            holder.tv_bargainType = (TextView)convertView.findViewById(R.id.tv_bargainType);     
            holder.tv_bargainTime = (TextView)convertView.findViewById(R.id.tv_bargainTime);
            holder.scrollView = (ObserverHScrollView)convertView.findViewById(R.id.scrollView);  
            
            holder.ll_stock.setOnClickListener(this);
            // The row's scroll view gets setDisableTouchEvent(true); its horizontal movement comes
            // from the header listener registered below.
            holder.scrollView.setDisableTouchEvent(true);
            
            headHScrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(holder.scrollView));
            
            convertView.setTag(holder); 
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(!data.isEmpty()){
			StockGameTransactionBean stockBean = data.get(position);
			// The position is rewritten on every bind because a recycled row now shows a different
			// record; onClick reads it back under the same tag id.
			holder.ll_stock.setTag(R.id.itemPositionTag, position);
			holder.tv_stockName.setText(stockBean.getStockName());
			holder.tv_stockCode.setText(stockBean.getStockCode());
			holder.tv_bargainPrice.setText(String.format(Locale.CHINA, "%.3f", stockBean.getBargainPrice()));
			holder.tv_costPrice.setText(String.format(Locale.CHINA, "%.3f", stockBean.getCostPrice()));
			holder.tv_bargainCount.setText(String.valueOf(stockBean.getBargainCount()));
			// Total is count times price to two decimals, e.g. 200 × 12.345 gives "2469.00";
			// Locale.CHINA keeps '.' as the decimal separator.
			String totalPrice = String.format(Locale.CHINA, "%.2f", stockBean.getBargainCount() * stockBean.getBargainPrice());
			holder.tv_totalPrice.setText(String.valueOf(totalPrice));
			// A bargain type of 0 shows the buy label, and any other value shows the sell label.
			if(stockBean.getBargainType() == 0){
				holder.tv_bargainType.setText("买入");
			}else{
				holder.tv_bargainType.setText("卖出");
			}
			String bargainTime = TimeUtils.getInstance().detailTimeFormat(stockBean.getBargainTime());
			holder.tv_bargainTime.setText(bargainTime);
			// A recycled row can keep another row's offset, so the position is posted and the
			// handler does the realigning; nothing is scrolled here.
			if(headHScrollView.getScrollX() != holder.scrollView.getScrollX()){
				Bundle cacuateScrollBundle = new Bundle();
				cacuateScrollBundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
				MessageTools.getInstance().sendMessage(handler, cacuateScrollBundle, CACUATE_SCROLL_X);
			}
		} 
		return convertView;
	}

	
	/**
	 * Returns the adapter's own list, so changes the caller makes show up in the rows.
	 */
	public List<StockGameTransactionBean> getData() {
		return data;
	}

	/**
	 * Null or empty input is ignored. Flag 1 inserts the batch at index 0 in its given order; any
	 * other flag appends it. notifyDataSetChanged is not called here.
	 */
	public void setData(int flag,List<StockGameTransactionBean> data) {
		if (data != null && !data.isEmpty()) {
			// flag 1 puts the new items in front
			if (flag == 1) {
				this.data.addAll(0, data);
			} else {
				this.data.addAll(data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_stock:
			
			// Unboxes the position stored by getView, which is an index into data.
			int stockPosition = (Integer) v.getTag(R.id.itemPositionTag);
			
			Bundle clickItemBundle = new Bundle();
			clickItemBundle.putString(BUNDLE_KEY_CODE, data.get(stockPosition).getStockCode());
			clickItemBundle.putString(BUNDLE_KEY_NAME, data.get(stockPosition).getStockName());
			MessageTools.getInstance().sendMessage(handler, clickItemBundle, CLICK_ITEM_CODE);
			break;

		default:
			break;
		}
		
	}
}
