package com.zalvilor.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.bean.MyStockEditBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the stock edit list, in the order of the application's stock list, which moves
 * change as well. A tap on a row's check mark or name checks or unchecks it (the row itself stays
 * unclickable, so a touch on its handle reaches the list's drag); its top button moves the stock first.
 */
public class MyStockEditListAdapter extends BaseAdapter implements View.OnClickListener {

	public static final int MOVE_TOP = 3;
	private Handler handler;
	private LayoutInflater mInflater;
	private List<StockBean> myStock;
	private List<MyStockEditBean> data = new ArrayList<MyStockEditBean>();

	public MyStockEditListAdapter(Context context, Handler handler) {
		this.handler = handler;
		mInflater = LayoutInflater.from(context);
		myStock = ((StockApplication) context.getApplicationContext()).getMyStock();
		syncData();
	}

	/**
	 * Rebuilds the rows from the stock list, keeping each stock's check state, so stocks removed
	 * from the application leave the list.
	 */
	private void syncData() {
		List<MyStockEditBean> newData = new ArrayList<MyStockEditBean>();
		for (StockBean sb : myStock) {
			boolean isSelected = false;
			for (MyStockEditBean bean : data) {
				if (bean.getSb() == sb) {
					isSelected = bean.isSelected();
					break;
				}
			}
			newData.add(new MyStockEditBean(sb, isSelected));
		}
		data = newData;
	}

	@Override
	public void notifyDataSetChanged() {
		syncData();
		super.notifyDataSetChanged();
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
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mystock_edit_item, null);
			vh = new ViewHolder();
			vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
			vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
			vh.iv_selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selectedIcon);
			vh.tv_stockTop = convertView.findViewById(R.id.tv_stockTop);
			vh.ll_name = convertView.findViewById(R.id.ll_name);
			vh.iv_selectedIcon.setOnClickListener(this);
			vh.ll_name.setOnClickListener(this);
			vh.tv_stockTop.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		MyStockEditBean bean = data.get(position);
		vh.iv_selectedIcon.setTag(R.id.itemPositionTag, position);
		vh.ll_name.setTag(R.id.itemPositionTag, position);
		vh.tv_stockTop.setTag(R.id.itemPositionTag, position);
		vh.tv_stockName.setText(bean.getSb().getName());
		vh.tv_stockCode.setText(bean.getSb().getCode());
		vh.iv_selectedIcon.setImageResource(bean.isSelected() ? R.drawable.ic_radio_selected : R.drawable.ic_radio_unselected);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag(R.id.itemPositionTag);
		if (v.getId() == R.id.tv_stockTop) {
			moveCheckState(position, 0);
			handler.sendEmptyMessage(MOVE_TOP);
		} else {
			MyStockEditBean bean = data.get(position);
			bean.setSelected(!bean.isSelected());
		}
		notifyDataSetChanged();
	}

	/**
	 * Moves the stock at from to to; its check state goes with it.
	 */
	public void moveCheckState(int from, int to) {
		myStock.add(to, myStock.remove(from));
		data.add(to, data.remove(from));
	}

	/**
	 * The checked stocks, in list order.
	 */
	public List<StockBean> getSelectedPositions() {
		List<StockBean> selected = new ArrayList<StockBean>();
		for (MyStockEditBean bean : data) {
			if (bean.isSelected()) {
				selected.add(bean.getSb());
			}
		}
		return selected;
	}

	public List<StockBean> getMyStockData() {
		return myStock;
	}

	private class ViewHolder {
		TextView tv_stockName;
		TextView tv_stockCode;
		ImageView iv_selectedIcon;
		View tv_stockTop;
		View ll_name;
	}
}
