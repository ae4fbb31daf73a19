/*
 * Lets the user pick a refresh interval for mobile data and one for Wi-Fi from two rows of
 * options, each option worth 5 more than the one before. onCreate loads both values from
 * preferences and marks the matching options. Each tap marks the new option and updates its field.
 * exit writes both fields back to preferences before the base exit runs, so until then changes
 * live only in memory.
 */
package com.zalvilor.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvilor.component.BaseActivity;

public class RefreshSettingActivity extends  BaseActivity implements View.OnClickListener{

	/**
	 * 0 is the value of View.VISIBLE, used to show the selected option's marker.
	 */
	private static final int visibility = 0;
	private int gprsRefreshTime;
	private int wifiRefreshTime;
	private LinearLayout ll_gprs_time_remain;
	LinearLayout ll_wifi_time_remain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.refresh_setting);
        LinearLayout ll_back = (LinearLayout)this.findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		// Defaults of 0 for mobile data and 5 for Wi-Fi select the first and second options.
		gprsRefreshTime = application.getDataFromPref("GPRSTIME", 0);
		wifiRefreshTime = application.getDataFromPref("WIFITIME", 5);
		ll_gprs_time_remain = (LinearLayout)this.findViewById(R.id.ll_gprs_time_remain);
		ll_wifi_time_remain = (LinearLayout)this.findViewById(R.id.ll_wifi_time_remain);
		// Each option is a step of 5 in refresh time
		selectGPRSRemain(gprsRefreshTime/5);
		selectWIFIRemain(wifiRefreshTime/5);
	}

	@Override
	public void handlerFunction(Message msg) {
	}
	
	@Override
	public void exit(){
		application.saveData2Pref("GPRSTIME", gprsRefreshTime);
		application.saveData2Pref("WIFITIME", wifiRefreshTime);
		super.exit();
	}
	
	/**
	 * Counts only RelativeLayout children as options, so other children do not shift positions.
	 * Each option gets its position as a tag and this activity as its click listener, and only the
	 * option at index shows its first child; an index with no option hides every marker.
	 */
	private void selectWIFIRemain(int index){
		int k = 0;
		for(int i=0;i<ll_wifi_time_remain.getChildCount();i++){
			if(ll_wifi_time_remain.getChildAt(i) instanceof RelativeLayout){
				ViewGroup  itemLayout = (ViewGroup)ll_wifi_time_remain.getChildAt(i);
				itemLayout.setTag(R.id.itemPositionTag, k);
				itemLayout.setOnClickListener(this);
				if(k==index){
					itemLayout.getChildAt(0).setVisibility(visibility);
				}else{
					itemLayout.getChildAt(0).setVisibility(View.GONE);
				}
				k++;
			}	
		}
		
	}

	private void selectGPRSRemain(int index){
		int k = 0;
		for(int i=0;i<ll_gprs_time_remain.getChildCount();i++){
			if(ll_gprs_time_remain.getChildAt(i) instanceof RelativeLayout){
				ViewGroup  itemLayout = (ViewGroup)ll_gprs_time_remain.getChildAt(i);
				itemLayout.setTag(R.id.itemPositionTag, k);
				itemLayout.setOnClickListener(this);
				if(k==index){
					itemLayout.getChildAt(0).setVisibility(visibility);
				}else{
					itemLayout.getChildAt(0).setVisibility(View.GONE);
				}
				k++;
			}	
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.ll_back){
			// Disabled so a second tap cannot run exit twice.
			v.setClickable(false);
			exit();
		}else{
			// The tapped row is found from the parent's id; the stored tag times 5 gives the new
			// value, e.g. the third option (index 2) sets 10.
			View parentView = (View)v.getParent();
			if(parentView.getId()==R.id.ll_gprs_time_remain){
				int index =(Integer) v.getTag(R.id.itemPositionTag);
				selectGPRSRemain(index);
				gprsRefreshTime = index*5;
			}else if(parentView.getId()==R.id.ll_wifi_time_remain){
				int index =(Integer) v.getTag(R.id.itemPositionTag);
				selectWIFIRemain(index);
				wifiRefreshTime = index*5;
			}
		}
		
	}

}
