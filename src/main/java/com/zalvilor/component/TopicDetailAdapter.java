/*
 * Adapts a topic detail screen for a list: row 0 shows the topic's info, row 1 shows a two-tab
 * selector, and every later row is an article drawn by the parent adapter. Article rows only
 * appear once setLoadDataComplete(true) has been called. The host sets the topic with
 * setTopicDetail. The adapter reports user actions by sending empty messages on the handler: tab
 * switches, the focus button and the topic master. The current tab lives in mTopicSelectionIndex,
 * which onClick changes and getView reads when redrawing the tab row.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;

import java.util.List;

public class TopicDetailAdapter extends BlogAdapter {

	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_USERUID = "BUNDLE_KEY_USERUID";
	public static String BUNDLE_KEY_ARTICLEUUID = "BUNDLE_KEY_ARTICLEUUID";
	public static String BUNDLE_KEY_IMAGEURL = "BUNDLE_KEY_IMAGEURL";
	public static String BUNDLE_KEY_ISFAVORITE = "BUNDLE_KEY_ISFAVORITE";
	public static String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";

	/**
	 * Message codes sent as empty messages on the handler; the host reacts to them by their what
	 * value.
	 */
	public static final int CLICK_FOCUS_TOPIC = 1;
	public static final int CHANCE_ARTICLESELECTION = 2;
	public static final int CLICK_TOPIC_MASTER = 3;

	/**
	 * Type ids must stay in the range 0 to 2, below getViewTypeCount, so the list can recycle each
	 * row type separately.
	 */
	private static final int VIEWTYPE_TOPICITEM = 2;
	private static final int VIEWTYPE_INFO = 0;
	private static final int VIEWTYPE_SELECTIONTAB = 1;

	/**
	 * 0 selects the host tab and 1 the last tab; other values leave the tab row's appearance from
	 * its previous binding.
	 */
	public int mTopicSelectionIndex = 0;

	/**
	 * Until this is true, getCount hides all article rows, so only the info and tab rows show.
	 */
	private boolean loadDataComplete;

	private Handler handler;

	private int topicTabSelctedColor;

	private int topicTabUnselectdColor;

	private TopicBean topicDetail;

	private class ViewHolder {
		TextView tv_topicName;
		ImageView iv_topicPic;
		LinearLayout ll_focus;
		TextView tv_focusState;
		TextView tv_focusCount;
		TextView tv_topicDesc;
		LinearLayout ll_topicMaster;
		TextView tv_topicMaster;
		TextView tv_topicBrowsCount;
		TextView tv_topicArticleCount;

		RelativeLayout rl_topicHost;
		TextView tv_topicHost;
		TextView tv_topicHostUnderline;
		RelativeLayout rl_topicLast;
		TextView tv_topicLast;
		TextView tv_topicLastUnderline;
		LinearLayout ll_emptyTip;
	}

	public TopicDetailAdapter(Context ctx, Handler handler,
			ListView lv_articleList, List<ArticleBean> initData,
			boolean hasTopGap) {
		super(ctx, handler, lv_articleList, initData, hasTopGap);
		this.handler = handler;
		Resources res = ctx.getResources();
		this.topicTabSelctedColor = res
				.getColor(R.color.topic_detail_tab_selected);
		this.topicTabUnselectdColor = res
				.getColor(R.color.topic_detail_tab_unselected);
	}

	@Override
	public int getItemViewType(int position) {
		int itemViewType;
		switch (position) {
		case 0:
			itemViewType = VIEWTYPE_INFO;
			break;
		case 1:
			itemViewType = VIEWTYPE_SELECTIONTAB;
			break;
		default:
			itemViewType = VIEWTYPE_TOPICITEM;
			break;
		}
		return itemViewType;
	}

	/**
	 * Rows 0 and 1 are fixed headers, so row 5 maps to article 3.
	 */
	private int getArticleIndexByPosition(int position) {
		return position - 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * While loading, the count is 2. Once complete, 5 articles give 7 rows. An empty list gives 3,
	 * and the extra row at position 2 is drawn by super.getView as an article-type row.
	 */
	@Override
	public int getCount() {
		int count = 2;
		if (loadDataComplete) {
			if (articleList.isEmpty()) {
				count++;
			} else {
				count += articleList.size();
			}
		}
		return count;
	}

	/**
	 * Position 1 returns the selected tab index, boxed, rather than a data bean.
	 */
	@Override
	public Object getItem(int position) {
		Object i;
		switch (position) {
		case 0:
			i = topicDetail;
			break;
		case 1:
			i = mTopicSelectionIndex;
			break;
		default:
			i = articleList.get(getArticleIndexByPosition(position));
			break;
		}
		return i;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Same shift as getArticleIndexByPosition, exposed to the parent adapter so its article rows
	 * index articleList correctly.
	 */
	@Override
	public int position2ArticleIndex(int position) {
		return position - 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Article rows go entirely to the parent; only the two header rows use this class's
		// ViewHolder.
		if (getItemViewType(position) == VIEWTYPE_TOPICITEM) {
			v = super.getView(position, convertView, parent);
		} else {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				switch (getItemViewType(position)) {
				case VIEWTYPE_INFO:
					convertView = mInterflater.inflate(
							R.layout.topic_detail_info, null);
					vh.tv_topicName = (TextView) convertView
							.findViewById(R.id.tv_topicName);
					vh.iv_topicPic = (ImageView) convertView
							.findViewById(R.id.iv_topicPic);
					vh.ll_focus = (LinearLayout) convertView
							.findViewById(R.id.ll_focus);
					vh.tv_focusState = (TextView) convertView
							.findViewById(R.id.tv_focusState);
					vh.tv_focusCount = (TextView) convertView
							.findViewById(R.id.tv_focusCount);
					vh.tv_topicDesc = (TextView) convertView
							.findViewById(R.id.tv_topicDesc);
					vh.ll_topicMaster = (LinearLayout) convertView
							.findViewById(R.id.ll_topicMaster);
					vh.tv_topicMaster = (TextView) convertView
							.findViewById(R.id.tv_topicMaster);
					vh.tv_topicBrowsCount = (TextView) convertView
							.findViewById(R.id.tv_topicBrowsCount);
					vh.tv_topicArticleCount = (TextView) convertView
							.findViewById(R.id.tv_topicArticleCount);
					// Both listeners point to this adapter's onClick, which tells them apart by
					// view id.
					vh.ll_focus.setOnClickListener(this);
					vh.ll_topicMaster.setOnClickListener(this);
					break;
				case VIEWTYPE_SELECTIONTAB:
					convertView = mInterflater.inflate(
							R.layout.topic_detail_tab, null);
					vh.rl_topicHost = (RelativeLayout) convertView
							.findViewById(R.id.rl_topicHost);
					vh.tv_topicHost = (TextView) convertView
							.findViewById(R.id.tv_topicHost);
					vh.tv_topicHostUnderline = (TextView) convertView
							.findViewById(R.id.tv_topicHostUnderline);
					vh.rl_topicLast = (RelativeLayout) convertView
							.findViewById(R.id.rl_topicLast);
					vh.tv_topicLast = (TextView) convertView
							.findViewById(R.id.tv_topicLast);
					vh.tv_topicLastUnderline = (TextView) convertView
							.findViewById(R.id.tv_topicLastUnderline);
					// tab index stored on each tab: 0 = host, 1 = last
					vh.rl_topicHost.setTag(R.id.itemValue,
							Integer.valueOf(0));
					// onClick reads this tag to learn which tab was tapped, so the ids 0 and 1
					// must match the values tested below.
					vh.rl_topicLast.setTag(R.id.itemValue,
							Integer.valueOf(1));
					vh.rl_topicHost.setOnClickListener(this);
					vh.rl_topicLast.setOnClickListener(this);
					break;
				default:
					break;
				}
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			switch (getItemViewType(position)) {
			case VIEWTYPE_INFO:
				// Without a topic yet, the inflated info row stays unbound and shows only the
				// layout's defaults.
				if (topicDetail != null) {
					if (TextUtils.isEmpty(topicDetail.getLogoUrl())) {
						vh.iv_topicPic
								.setImageResource(R.drawable.ic_noface);
					} else {
						getBitmapFromCache(vh.iv_topicPic,
								topicDetail.getLogoUrl(),
								Constant.ImageType.USERPIC);
					}

					vh.tv_topicName.setText(topicDetail.getName());
					vh.tv_topicDesc.setText(topicDetail.getDesc());
					vh.tv_topicMaster.setText(topicDetail.getMasterName());
					vh.tv_topicBrowsCount.setText(topicDetail.getBrowseCount());
					vh.tv_topicArticleCount.setText(topicDetail
							.getArticleCount());
					// -1 shows the subscribe prompt with the focus colour, and 1 shows the
					// subscribed label with the unfocus colour. 0 hides the button and the count.
					// Any other value leaves a recycled row's previous state.
					switch (topicDetail.getFocusState()) {
					case -1:
						vh.ll_focus.setVisibility(View.VISIBLE);
						vh.tv_focusCount.setVisibility(View.VISIBLE);
						vh.ll_focus.setBackgroundResource(R.color.topic_detail_focus);
						vh.tv_focusState.setText("订阅");
						vh.tv_focusCount.setText(topicDetail.getStrFocusCount());
						break;
					case 0:
						vh.ll_focus.setVisibility(View.GONE);
						vh.tv_focusCount.setVisibility(View.GONE);
						break;
					case 1:
						vh.ll_focus.setVisibility(View.VISIBLE);
						vh.tv_focusCount.setVisibility(View.VISIBLE);
						vh.ll_focus
								.setBackgroundResource(R.color.topic_detail_unFocus);
						vh.tv_focusState.setText("已订阅");
						vh.tv_focusCount.setText(topicDetail.getStrFocusCount());
						break;
					}

				}
				break;
			case VIEWTYPE_SELECTIONTAB:
				if (mTopicSelectionIndex == 0) {
					vh.tv_topicHost.setTextColor(topicTabSelctedColor);
					vh.tv_topicHostUnderline.setVisibility(View.VISIBLE);

					vh.tv_topicLast.setTextColor(topicTabUnselectdColor);
					vh.tv_topicLastUnderline.setVisibility(View.GONE);

					// The selected tab is made unclickable, so tapping it again sends no message.
					// Only the other tab can switch the selection.
					vh.rl_topicHost.setClickable(false);
					vh.rl_topicLast.setClickable(true);
				} else if (mTopicSelectionIndex == 1) {
					vh.tv_topicLast.setTextColor(topicTabSelctedColor);
					vh.tv_topicLastUnderline.setVisibility(View.VISIBLE);

					vh.tv_topicHost.setTextColor(topicTabUnselectdColor);
					vh.tv_topicHostUnderline.setVisibility(View.GONE);

					vh.rl_topicHost.setClickable(true);
					vh.rl_topicLast.setClickable(false);
				}
				break;
			default:
				break;
			}
			v = convertView;
		}

		return v;
	}

	public TopicBean getTopicDetail() {
		return topicDetail;
	}

	public void setTopicDetail(TopicBean topicDetail) {
		this.topicDetail = topicDetail;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_topicHost:
		case R.id.rl_topicLast:
			// The tab's index comes from the itemValue tag set when the row was inflated.
			// Redrawing first makes the tab colours change before the host reloads articles.
			mTopicSelectionIndex = (Integer) v
					.getTag(R.id.itemValue);
			this.notifyDataSetChanged();
			handler.sendEmptyMessage(CHANCE_ARTICLESELECTION);
			break;
		case R.id.ll_focus:
			handler.sendEmptyMessage(CLICK_FOCUS_TOPIC);
			break;
		case R.id.ll_topicMaster:
			handler.sendEmptyMessage(CLICK_TOPIC_MASTER);
			break;
		default:
			break;
		}
		// Runs for every click, including the header clicks handled above, so the parent also sees
		// each view.
		super.onClick(v);
	}

	public boolean isLoadDataComplete() {
		return loadDataComplete;
	}

	public void setLoadDataComplete(boolean loadDataComplete) {
		this.loadDataComplete = loadDataComplete;
	}

}
