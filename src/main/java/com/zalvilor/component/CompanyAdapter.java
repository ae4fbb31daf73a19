/*
 * Extends BlogAdapter so that one list shows a stock header row at position 0, a K-line chart row
 * at position 1, and the inherited article rows from position 2 onward, with each article index
 * shifted by two. The header and chart rows use their own layouts and CompanyViewHolder, while
 * article rows are handed to the parent's getView. The owner pushes state in through
 * setCompanyInfo, setStockState and setMarketState, and the next getView pass draws it. Clicks on
 * the order area, the more icon and the chart become messages on the shared handler, using the
 * public code constants. setKLineType and refreshKLine reach straight into the chart view
 * currently on screen instead of going through getView.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CompanyAdapter extends BlogAdapter {
	private final static int ViewType_CompanyInfo = 0;
	private final static int ViewType_KLine = 1;
	private final static int ViewType_Article = 2;
	/**
	 * Message codes sent on the handler: CLICKKLINE carries the chart type under
	 * BUNDLE_KEY_KLINETYPE, while CLICKCOMPANYINFO and CLICKORDER are sent as empty messages.
	 */
	public final static int UPDATEKLINE = 113;
	public final static int CLICKKLINE = 114;
	public final static int CLICKCOMPANYINFO = 115;
	public final static int CLICKORDER = 116;
	public static final String BUNDLE_KEY_KLINETYPE = "KLINETYPE";
	public static final String BUNDLE_KEY_STOCKADD = "CompanyAdd2MyStock";

	/**
	 * Read in the header branch of getView; any value other than -1, 0 or 1 leaves the change
	 * texts and colours as the recycled view already had them.
	 */
	private int stockState;// 正常 0 停牌 1 退市 -1
	/**
	 * Only 1 shows the open label; every other value, including the default 0, shows the closed
	 * label.
	 */
	private int marketState;
	/**
	 * Passed to the chart each time position 1 is bound, so the marked point is restored after the
	 * chart's company code is reset.
	 */
	private long kLineMarkTime;
	private String[] banningOrder = { "000001.sh", "399001.sz", "399006.sz" };
	private StockBean companyInfo;
	private Context context;
	private KLineListener kLineListener;
	private SimpleDateFormat dataFormat;
	private boolean companyInfoRefresh = false;
	/**
	 * Resolved once in the constructor: the rise colour, green for a fall, and dark for halted,
	 * delisted or unchanged stocks.
	 */
	private int raseColor, fallColor, stopColor;

	public CompanyAdapter(Context context, Handler handler,
			ListView lv_articleList, List<ArticleBean> initData,
			long kLineMarkTime) {
		super(context, handler, lv_articleList, initData, false);
		this.isFirstEnter = true;
		this.kLineMarkTime = kLineMarkTime;
		this.context = context;
		kLineListener = new KLineListener();
		// Starts as an empty StockBean, so the header and chart rows can bind before
		// setCompanyInfo is first called.
		companyInfo = new StockBean();

		Resources res = context.getResources();
		this.raseColor = res.getColor(R.color.raseColor);
		this.fallColor = res.getColor(R.color.green);
		this.stopColor = res.getColor(R.color.dark);

		// Shared by the header's time line and getShareContent, so both print the update time in
		// the same pattern.
		dataFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss",
				Locale.CHINA);
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		// The mapping is fixed by position: 0 is the header, 1 is the chart and anything else is
		// an article, however many articles exist.
		switch (position) {
		case 0:
			viewType = ViewType_CompanyInfo;
			break;
		case 1:
			viewType = ViewType_KLine;
			break;
		default:
			viewType = ViewType_Article;
			break;
		}
		return viewType;
	}

	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getCount() {
		// The two fixed rows are counted even with a null or empty article list, so the header and
		// chart still show; for example, 5 articles give 7 rows.
		int imgCount = 2;
		if (articleList == null || articleList.isEmpty()) {
			return imgCount;
		} else {
			return articleList.size() + imgCount;
		}
	}

	@Override
	public Object getItem(int position) {
		// Both fixed rows return the same StockBean; from position 2 on, rows map back through
		// position2ArticleIndex, so position 2 is article 0.
		if (position < 2) {
			return companyInfo;
		} else {
			return articleList.get(position2ArticleIndex(position));
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reverses the two-row offset used by getCount; a result below zero means a fixed row, not an
	 * article.
	 */
	public int position2ArticleIndex(int position) {
		return position - 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == ViewType_Article) {
			// Article rows are drawn entirely by the parent, which receives the unshifted list
			// position.
			convertView = super.getView(position, convertView, parent);
		} else {
			CompanyViewHolder vh;
			// A null convertView means a new row: the layout for its type is inflated and its
			// child views are cached in the holder; recycled views reuse the holder stored in
			// their tag.
			if (convertView == null) {
				vh = new CompanyViewHolder();
				switch (getItemViewType(position)) {
				case ViewType_CompanyInfo:
					convertView = mInterflater.inflate(R.layout.company_info,
							null);
					vh.tv_nowPrice = (TextView) convertView
							.findViewById(R.id.tv_stockPrice);
					vh.tv_zf = (TextView) convertView
							.findViewById(R.id.tv_stockRise);
					vh.tv_czf = (TextView) convertView
							.findViewById(R.id.tv_stockRiseRate);
					vh.tv_stockState = (TextView) convertView
							.findViewById(R.id.tv_marketStatus);
					vh.tv_currentTime = (TextView) convertView
							.findViewById(R.id.tv_currentTime);
					vh.ll_order = (LinearLayout) convertView
							.findViewById(R.id.ll_order);
					vh.iv_more = (ImageView) convertView
							.findViewById(R.id.iv_more);
					// These clicks arrive in this adapter's onClick, which passes them to the
					// parent before matching them by id.
					vh.ll_order.setOnClickListener(this);
					vh.iv_more.setOnClickListener(this);
					break;
				case ViewType_KLine:
					convertView = mInterflater.inflate(R.layout.klineitem, null);
					vh.kll_kLineLayout = (KLineLayout) convertView
							.findViewById(R.id.kc_kLine);
					// Chart clicks go to the inner listener rather than to onClick, because they
					// carry a chart type.
					vh.kll_kLineLayout.setOnClickListener(kLineListener);
					break;
				default:
					break;
				}
				convertView.setTag(vh);
			} else {
				vh = (CompanyViewHolder) convertView.getTag();
			}

			switch (getItemViewType(position)) {
			case ViewType_CompanyInfo:
				if (companyInfo != null) {
					double zf;
					double czf;
					String str_rase;
					String str_raseRate;
					String str_currentPrice;

					// 现价
					vh.tv_nowPrice.setText(String.valueOf(companyInfo.getC()));
					// 交易状态
					if (marketState == 1) {
						vh.tv_stockState.setText("开市");
					} else {
						vh.tv_stockState.setText("休市");
					}

					// Stocks of type 1 show two decimals and all others show three, and the same
					// pattern is used for price, change and percentage.
					String formatParam;
					if (companyInfo.getStockType() == 1) {
						formatParam = "%.2f";
					} else {
						formatParam = "%.3f";
					}
					switch (stockState) {
					// Delisted and halted rows are drawn the same way: both change fields show the
					// no-price text, and the price field is replaced by a status string,
					// overwriting the price set above.
					case -1:// 退市
						vh.tv_zf.setText(context.getString(R.string.noPrice));
						vh.tv_czf.setText(context.getString(R.string.noPrice));
						vh.tv_nowPrice.setText(context
								.getString(R.string.delistingStock));
						vh.tv_zf.setTextColor(stopColor);
						vh.tv_czf.setTextColor(stopColor);
						vh.tv_nowPrice.setTextColor(stopColor);
						break;
					case 1:// 停牌
						vh.tv_zf.setText(context.getString(R.string.noPrice));
						vh.tv_czf.setText(context.getString(R.string.noPrice));
						vh.tv_nowPrice
								.setText(context.getString(R.string.stopStock));
						vh.tv_zf.setTextColor(stopColor);
						vh.tv_czf.setTextColor(stopColor);
						vh.tv_nowPrice.setTextColor(stopColor);
						break;
					case 0:
						// The change is getC minus getZs, and the percentage is that change times
						// 100 over getZs; for example, 10.50 and 10.00 give 0.50 and 5.0, shown as
						// +0.50 and +5.00% with two decimals.
						zf = companyInfo.getC() - companyInfo.getZs();
						czf = zf * 100 / companyInfo.getZs();
						str_rase = String
								.format(Locale.CHINA, formatParam, zf);
						str_raseRate = String.format(Locale.CHINA, formatParam,
								czf);

						str_currentPrice = String.format(Locale.CHINA,
								formatParam, companyInfo.getC());

						vh.tv_nowPrice.setText(str_currentPrice);
						// Only a positive change gets an explicit plus sign; a negative one
						// already has its minus sign from String.format.
						if (zf > 0) {
							vh.tv_zf.setText("+" + str_rase);
							vh.tv_czf.setText("+" + str_raseRate + "%");
							vh.tv_zf.setTextColor(raseColor);
							vh.tv_czf.setTextColor(raseColor);
							vh.tv_nowPrice.setTextColor(raseColor);
						} else if (zf < 0) {
							vh.tv_zf.setText(str_rase);
							vh.tv_czf.setText(str_raseRate + "%");
							vh.tv_zf.setTextColor(fallColor);
							vh.tv_czf.setTextColor(fallColor);
							vh.tv_nowPrice.setTextColor(fallColor);
						} else {
							// An exactly zero change is shown as a formatted zero in the neutral
							// colour, with no sign.
							vh.tv_zf.setText(String.format(Locale.CHINA,
									formatParam, 0.000));
							vh.tv_czf.setText(String.format(Locale.CHINA,
									formatParam, 0.000) + "%");
							vh.tv_zf.setTextColor(stopColor);
							vh.tv_czf.setTextColor(stopColor);
							vh.tv_nowPrice.setTextColor(stopColor);
						}
						break;
					default:
						break;
					}

					// The update time is written in every stock state, including halted and
					// delisted.
					vh.tv_currentTime.setText(dataFormat.format(companyInfo
							.getUpdataTime()));
				}
				break;
			case ViewType_KLine:
				if (companyInfo != null) {
					vh.kll_kLineLayout.changeCompanyCode(
							companyInfo.getCode(), 0);
					// changeCompanyCode clears the mark, so it is set after it.
					vh.kll_kLineLayout.setMarkPointTime(kLineMarkTime);
				}
				break;
			default:
				break;
			}
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The parent sees the click first; then the two header views are matched by id, and any
		// other id is left to the parent alone.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_order:
			handler.sendEmptyMessage(CLICKORDER);
			break;
		case R.id.iv_more:
			handler.sendEmptyMessage(CLICKCOMPANYINFO);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps each chart click in a Bundle holding the chart type and sends it as CLICKKLINE on the
	 * handler.
	 */
	private class KLineListener implements KLineLayout.onClickListener {
		@Override
		public void clickKLine(View view, int type) {
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_KLINETYPE, type);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICKKLINE);
		}
	}

	/**
	 * Holds the views for both fixed row types; only the fields for the row's own type are filled,
	 * and the rest stay null.
	 */
	private class CompanyViewHolder {
		TextView tv_nowPrice;
		// 涨幅度和涨幅比
		TextView tv_zf;
		TextView tv_czf;
		// 交易状态
		TextView tv_stockState;
		LinearLayout ll_KLineTabMenu;
		KLineLayout kll_kLineLayout;
		ImageView iv_more;
		LinearLayout ll_order;
		TextView tv_currentTime;
	}

	public int getStockState() {
		return stockState;
	}

	public void setStockState(int stockState) {
		this.stockState = stockState;
	}

	public int getMarketState() {
		return marketState;
	}

	public void setMarketState(int marketState) {
		this.marketState = marketState;
	}

	public StockBean getCompanyInfo() {
		return companyInfo;
	}

	public void setCompanyInfo(StockBean companyInfo) {
		this.companyInfo = companyInfo;
		// This does not redraw the rows; they show the new data the next time getView binds them.
		// Nothing in this class clears the flag set here.
		companyInfoRefresh = true;
	}

	public boolean isCompanyInfoRefresh() {
		return companyInfoRefresh;
	}

	/**
	 * 改变K线图的展示方式
	 */
	public void setKLineType(int type) {
		// Only on-screen rows are touched: each visible position becomes a child index by
		// subtracting the first visible position, and the chart child gets the new type directly.
		// If position 1 is scrolled off screen, nothing changes.
		int firstVisiableIndex = lv_articleList.getFirstVisiblePosition();
		int endVisiableIndex = lv_articleList.getLastVisiblePosition();
		for (int i = firstVisiableIndex; i <= endVisiableIndex; i++) {
			if (getItemViewType(i) == ViewType_KLine) {
				LinearLayout ll_item = (LinearLayout) lv_articleList
						.getChildAt(i - firstVisiableIndex);
				KLineLayout kLine = (KLineLayout) ll_item
						.findViewById(R.id.kc_kLine);
				kLine.setType(type);
			}
		}
	}

	// 获得分享内容
	public String getShareContent() {
		// Always uses two decimals, unlike the header, which uses three for stocks not of type 1;
		// for example, 10.50 against 10.00 yields 10.50, 0.50 and 5.00%.
		double zf = companyInfo.getC() - companyInfo.getZs();// 计算涨跌额
		String str_zf = String.format(Locale.CHINA, "%.2f", zf);
		String str_czf = String.format(Locale.CHINA, "%.2f", (zf * 100 / companyInfo.getZs()));
		String str_c = String.format(Locale.CHINA, "%.2f",
				companyInfo.getC());
		// Builds five lines: the name with the code in parentheses, then price, change, percentage
		// and time, each separated by a space and a newline.
		StringBuffer sb = new StringBuffer();
		sb.append(companyInfo.getName()).append("(");
		sb.append(companyInfo.getCode()).append(") \n最新价:");
		sb.append(str_c).append(" \n涨跌额:");
		sb.append(str_zf).append(" \n涨跌幅：");
		sb.append(str_czf).append("% \n时间：");
		sb.append(dataFormat.format(companyInfo.getUpdataTime()));
		return sb.toString();
	}

	/**
	 * Uses the same visible-row walk as setKLineType, but re-enables network loading on the
	 * on-screen chart instead of changing its type.
	 */
	public void refreshKLine() {
		int firstVisiableIndex = lv_articleList.getFirstVisiblePosition();
		int endVisiableIndex = lv_articleList.getLastVisiblePosition();
		for (int i = firstVisiableIndex; i <= endVisiableIndex; i++) {
			if (getItemViewType(i) == ViewType_KLine) {
				LinearLayout ll_item = (LinearLayout) lv_articleList
						.getChildAt(i - firstVisiableIndex);
				KLineLayout kLine = (KLineLayout) ll_item
						.findViewById(R.id.kc_kLine);
				kLine.setNetworkLoadingEnable(true);
			}
		}
	}
}
