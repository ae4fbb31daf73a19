/*
 * Plain holder of public view references for one article row, with no logic. The views fall into
 * sections: the header with user and recommend count, a normal article, a titled article, a K-line
 * chart, the reposted original and the toolbar with counts and time.
 */
package com.zalvilor.component;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one BlogAdapter article row (R.layout.commentitem).
 */
public class ArticleViewHolder {
	/**
	 * Spacer at the top of the row, kept apart from tv_articleGap at its end.
	 */
	public TextView tv_topGap;
	public TextView tv_emptyTip;
	public LinearLayout ll_articleItem;
	public ImageView iv_articleUserPic;
	public TextView tv_articleNick;
	public LinearLayout ll_recommend;
	public TextView tv_recommendCount;
	/* 普通文章 */
	public LinearLayout ll_normalArticle;
	public XRTextView tv_summary;
	public TextView tv_moreTip;
	public ImageView iv_articleImage;
	/* 带标题文章 */
	public LinearLayout ll_titleArticle;
	public TextView tv_titleArticle_title;
	public XRTextView tv_titleArticle_summary;
	public ImageView iv_titleArticle_image;
	/* K线图部分 */
	public RelativeLayout ll_kLine;
	public KLineLayout kv_kLine;
	/* 转发的原文 */
	public LinearLayout ll_subArticle;
	/**
	 * The views from here to the toolbar repeat the normal and titled article sets for the
	 * reposted original, so a change to one set usually needs the same change in the other.
	 */
	public TextView tv_subArticle_nick;
	public LinearLayout ll_subArticle_normalContent;
	public XRTextView tv_subArticle_summary;
	public TextView tv_subArticle_moreTip;
	public ImageView iv_subArticle_image;
	public LinearLayout ll_subArticle_titleArticle;
	public TextView tv_subArticle_titleArticle_title;
	public XRTextView tv_subArticle_titleArticle_summary;
	public ImageView iv_subArticle_titleArticle_image;
	/* 工具栏 */
	public LinearLayout ll_tool;
	public LinearLayout ll_tool_favorite;
	public TextView tv_tool_favorite;
	public LinearLayout ll_tool_brocast;
	public LinearLayout ll_tool_comment;
	public LinearLayout ll_tool_share;
	/**
	 * Separate from ll_tool_comment in the toolbar; the two containers are shown and updated
	 * independently.
	 */
	public LinearLayout ll_comment;
	public TextView tv_commentCount;
	public TextView tv_time;
	public LinearLayout ll_toolsBar;
	public TextView tv_articleGap;
}
