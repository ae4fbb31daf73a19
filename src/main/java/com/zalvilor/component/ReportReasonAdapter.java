/*
 * Shows a fixed set of seven report reasons, each with a text and an icon that marks whether it is
 * the selected one. A tap stores the tapped row as the 1-based selectedIndex and redraws, so only
 * that row shows the selected icon. ReportListAdapter reads the index when the form is submitted.
 */
package com.zalvilor.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.mystock.R;

public class ReportReasonAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private String[] reasonValue;
	// 1-based index of the selected reason
	private int selectedIndex;
	
	public ReportReasonAdapter(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Defaults to 1, so the first reason starts out selected.
		selectedIndex = 1;
		reasonValue = new String[]{"垃圾广告","反动政治","色情暴力","抄袭侵权","不实信息","人身攻击或骚扰","其他"};
	}
	
	@Override
	public int getCount() {
		// Fixed count that matches the seven entries of reasonValue.
		return 7;
	}

	@Override
	public String getItem(int position) {
		return reasonValue[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if(convertView == null){
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.report_reason_item, null);
			vh.iv_reportReason = (ImageView) convertView.findViewById(R.id.iv_reportReason);
			vh.tv_reportReason = (TextView) convertView.findViewById(R.id.tv_reportReason);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		// selectedIndex is 1-based and position is 0-based, so index 3 marks position 2.
		if(selectedIndex-1 == position){
			vh.iv_reportReason.setImageResource(R.drawable.ic_report_reason_selected);
		}else{
			vh.iv_reportReason.setImageResource(R.drawable.ic_report_reason);
		}
		vh.tv_reportReason.setText(reasonValue[position]);
		convertView.setOnClickListener(this);
		// Stores the position for onClick; the listener and tag are set on every bind, so recycled
		// rows report their current position.
		convertView.setTag(R.id.itemPositionTag, position);
		return convertView;
	}

	class ViewHolder{
		ImageView iv_reportReason;
		TextView tv_reportReason;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void onClick(View v) {
		// Converts to 1-based: tapping position 2 stores 3. The redraw then moves the selected
		// icon to that row.
		this.selectedIndex = (Integer) v.getTag(R.id.itemPositionTag) + 1;
		notifyDataSetChanged();
	}
}
