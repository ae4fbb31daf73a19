/*
 * Presents a report form as a single list row: a grid of reasons backed by a ReportReasonAdapter
 * created here, plus a submit button. Pressing submit reads the selected reason index from that
 * adapter and the text of the et_reportContent field found under the ListView. It sends both to
 * the Handler as a ClickType_submit message.
 */
package com.zalvilor.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

public class ReportListAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private ReportReasonAdapter reasonAdapter;
	/**
	 * Records whether the reason adapter has been attached to a grid yet.
	 */
	private boolean initReportReason;
	private ListView lv_content;
	private Handler handler;
	public static final int ClickType_submit = 0;
	public static String BUNDLE_KEY_REPORTCONTENT = "ReportCotnent";
	public static String BUNDLE_KEY_REPORTREASON = "REPORTREASON";

	public ReportListAdapter(Context context, ListView lv_content,
			Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		reasonAdapter = new ReportReasonAdapter(context);
		initReportReason = false;
		this.lv_content = lv_content;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		// Always exactly one row, whatever the position arguments are.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = mInflater.inflate(R.layout.report_item, null);
			vh.gv_reasonSelected = (InsertGridView) convertView.findViewById(R.id.gv_reportReason);
			vh.bt_reportSubmit = (Button)convertView.findViewById(R.id.bt_reportSubmit);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The reason adapter is attached to each newly inflated grid. Later binds reuse the grid unchanged.
		if(!initReportReason || vh.gv_reasonSelected.getAdapter() == null){
			initReportReason = true;
			vh.gv_reasonSelected.setAdapter(reasonAdapter);
		}
		// Set on every bind, so the button of a recycled row still reaches onClick.
		vh.bt_reportSubmit.setOnClickListener(this);
		return convertView;
	}

	private class ViewHolder {
		InsertGridView gv_reasonSelected;
		Button bt_reportSubmit;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// The index is 1-based, as stored by ReportReasonAdapter. It is 1 when the user has picked
		// nothing.
		bundle.putInt(BUNDLE_KEY_REPORTREASON, reasonAdapter.getSelectedIndex());
		// The edit field is looked up anywhere under the ListView rather than held in the
		// ViewHolder. It must be attached there when submit is pressed.
		EditText et_context = (EditText)lv_content.findViewById(R.id.et_reportContent);
		bundle.putString(BUNDLE_KEY_REPORTCONTENT, et_context.getText().toString());
		MessageTools.getInstance().sendMessage(handler, bundle, ClickType_submit);
	}
}
