/*
 * Shows eight fixed labeled figures for a company in a grid, taking the values as a string array
 * in the VALUE extra and the name and code for the header. GridAdapter pairs each label with the
 * value at the same index and shows 0 where a value is missing or empty. The refresh button is
 * hidden, and back closes the screen.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.component.BaseActivity;

public class CompanyInfoDetail extends BaseActivity implements View.OnClickListener {
	public static String PARAM_VALUE = "VALUE";
	public static String PARAM_COMPANYNAME = "COMPANYNAME";
	public static String PARAM_COMPANYCODE = "COMPANYCODE";
	private GridView gv_info;
	private String[] data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.company_info_detail);
		gv_info = (GridView)findViewById(R.id.gv_companyInfo);
		
		
		Intent intent = this.getIntent();
		String companyName = intent.getStringExtra(PARAM_COMPANYNAME);
		String companyCode = intent.getStringExtra(PARAM_COMPANYCODE);
		
		TextView tv_activityName = (TextView)findViewById(R.id.tv_activityName);
		TextView tv_companyCode = (TextView)findViewById(R.id.tv_companyCode);

		tv_activityName.setText(companyName);
		// The code is shown in parentheses after the name.
		tv_companyCode.setText("(" + companyCode+ ")");
		
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		LinearLayout ll_refresh = (LinearLayout)findViewById(R.id.ll_refresh);
		ll_refresh.setVisibility(View.GONE);
		
		// May be null or shorter than eight; the adapter checks both before each read.
		data = intent.getStringArrayExtra(PARAM_VALUE);
		
		GridAdapter gridAdapter = new GridAdapter();
		gv_info.setAdapter(gridAdapter);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			this.exit();
			break;
		}
	}

	
	@Override
	public void handlerFunction(Message msg) {  }
	
	private class GridAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private String[] itemName;
		public GridAdapter() {
			mInflater = getLayoutInflater();
			itemName = new String[]{"今开","昨收","最高","最低","成交量","成交额","市值","市盈率"};
		}
		@Override
		public int getCount() {
			// The count stays at eight, the number of labels, whatever length the value array has.
			return 8;
		}

		@Override
		public Object getItem(int position) {
			String result = null;
			// Returns null for a position beyond the array or holding an empty value.
			if(data!=null && data.length > position){
				if(!TextUtils.isEmpty(data[position])){
					result = data[position];
				}
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				vh = new ViewHolder();
				convertView  = mInflater.inflate(R.layout.company_info_item, null);
				vh.tv_name = (TextView)convertView.findViewById(R.id.itemName);
				vh.tv_value = (TextView)convertView.findViewById(R.id.itemValue);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			vh.tv_name.setText(itemName[position]);
			// With five values, cells 5 to 7 show 0.
			if(data != null && data.length > position && !TextUtils.isEmpty(data[position])){
				vh.tv_value.setText(data[position]);
			}else{
				vh.tv_value.setText(String.valueOf(0));
			}

			return convertView;
		}
		private class ViewHolder{
			private TextView tv_name;
			private TextView tv_value;
		}
	}

}
