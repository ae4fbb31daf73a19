/*
 * Extends the article view holder with public view fields for a stock quote, a K-line chart with
 * its tab row, stock and article containers, and an empty-state tip.
 */
package com.zalvilor.bean;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.component.ArticleViewHolder;
import com.zalvilor.component.KLineLayout;

public class CompanyViewHolder extends ArticleViewHolder{
	public TextView	tv_zf;
	public TextView	tv_czf;
	public TextView tv_currentTime;		//股票信息里的时间
	public TextView	tv_nowPrice;
	public TextView tv_stockState;
	/* K线图部分 */
	public KLineLayout kll_kLineLayout;
	public RelativeLayout ll_stockItem;
	public LinearLayout ll_articleItem;
	public LinearLayout ll_KLineTabMenu;// 行情走势最上面的分时,日线等标签
	/* 空提示部分 */
	public TextView tv_emptyTip;
}
