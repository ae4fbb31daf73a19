/*
 * Drives a ListView whose top rows show one stock-game player's profile, a two-tab switch between
 * holdings and trades, and the selected list, with article rows from BlogAdapter after them.
 * getCount, getItemViewType and position2ArticleIndex each derive the same row layout from
 * stockTypeIndex and from whether the active list is empty, so a change to one must be matched in
 * the others. getView binds the non-article rows through a ViewHolder and hands article rows to
 * the parent adapter. Taps on the header, footer and record rows become Handler messages, while
 * tab taps flip stockTypeIndex and redraw in place.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.bean.StockGameTransactionBean;
import com.zalvilor.bean.StockGameUserBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter is itself the click listener for every header, tab, record and footer view it
 * inflates, so onClick tells them apart by view id alone.
 */
public class StockGameUserInfoAdapter extends BlogAdapter implements View.OnClickListener {

	private String TAG = "StockGameUserInfoAdapter";
	
	/**
	 * These are the Message.what values sent to the handler given to the constructor; the
	 * record-row message also carries a Bundle with the stock code and name.
	 */
	public static final int CLICK_MORE_TRANSACTION = 20;
	public static final int CLICK_USER_PIC = 22;
	public static final int CLICK_RECORDER_ITEM_CODE = 23;
	public static String BUNDLE_KEY_DESC = "BUNDLE_KEY_DESC";
	
	/**
	 * Row kinds returned by getItemViewType; ListView needs each value to be below
	 * getViewTypeCount so it can keep one recycle pool per kind.
	 */
	private final int VIEW_TYPE_USERINFO=0;
	private final int VIEW_TYPE_STOCK_TAB=1;
	private final int VIEW_TYPE_STOCK_RECORDER=2;
	private final int VIEW_TYPE_STOCK_FOOT=3;
	private final int VIEW_TYPE_BLOG=4;
	
	
	private StockGameUserBean userInfo;
	/**
	 * 0 shows positionData and 1 shows transactionData; a tab tap or setStockTypeIndex changes it.
	 */
	private int stockTypeIndex = 0;//0-position 1-transaction
	/**
	 * Both lists start empty, so before any setter runs the adapter shows the header, the tab row
	 * and one placeholder record row.
	 */
	private List<StockGameTransactionBean> transactionData = new ArrayList<StockGameTransactionBean>();
	private List<StockGamePositionBean> positionData = new ArrayList<StockGamePositionBean>();
	//UI
	private int stockTabSelectedColor,stockTabUnselectedColor,redColor,greenColor,blackColor;
	/**
	 * Used for the trade-time column, with two spaces between the date and the time.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss",Locale.CHINA);
	//头部
	private boolean descEditable = false;
	//背景资源
	private int backgroundRes;
	/**
	 * All tab and profit colours are resolved once here, so getView does no resource lookups per
	 * row.
	 */
	public StockGameUserInfoAdapter(Context context,Handler handler,ListView lv_articleList,
			boolean hasTopGap,boolean descEditable,int backgroundRes) {
		super(context, handler,lv_articleList,null,hasTopGap);
		Resources res = context.getResources();
		stockTabSelectedColor = res.getColor(R.color.topic_detail_tab_selected);
		stockTabUnselectedColor = res.getColor(R.color.topic_detail_tab_unselected);
		redColor = res.getColor(R.color.stock_game_red);
		greenColor = res.getColor(R.color.stock_game_green);
		blackColor = res.getColor(R.color.black);
		this.descEditable = descEditable;
		this.backgroundRes = backgroundRes;
	}
		
	
	
	/**
	 * getItemViewType returns values 0 to 4, so this count must cover all five, article rows
	 * included.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	/**
	 * count starts with the header, the branch adds either one placeholder row or n records plus
	 * their footer, and the final +1 is the tab row. With 4 positions and 10 articles it gives 1 +
	 * 5 + 1 + 10 = 17: row 0 header, 1 tab, 2 to 5 records, 6 footer, 7 to 16 articles.
	 */
	@Override
	public int getCount() {
		int count = 1;
		if(stockTypeIndex == 0){
			if(positionData.isEmpty()){
				count += 1;
			}else{
				count += (1+positionData.size());
			}
		}else{
			if(transactionData.isEmpty()){
				count += 1;
			}else{
				count += (1+transactionData.size());
			}
		}
		return count + 1 + articleList.size();
	}
	
	/**
	 * Subtracts the rows before the first article: three fixed ones (header, tab, and either the
	 * placeholder or the footer) plus n records. With n = 4, position 7 maps to 7 - 3 - 4 = 0;
	 * with an empty list, position 3 maps to 0.
	 */
	@Override
	public int position2ArticleIndex(int position) {
		int articleIndex = position - 3;
		if(stockTypeIndex == 0){
			if(!positionData.isEmpty()){
				articleIndex -= positionData.size();
			}
		}else{
			if(!transactionData.isEmpty()){
				articleIndex -= transactionData.size();
			}
		}
		return articleIndex;
	}

	@Override
	public int getItemViewType(int position) {
		int type = -1;
		if(position == 0){
			type = VIEW_TYPE_USERINFO;
		}else if(position == 1){
			type = VIEW_TYPE_STOCK_TAB;
		}else{
			// footIndex is the first row after the records: n + 2 for a non-empty list, otherwise
			// 3, because the only record-kind row is then the placeholder at 2.
			int footIndex = 3;
			if(stockTypeIndex == 0 && !positionData.isEmpty()){
				footIndex = positionData.size()+1+1;
			}else if(stockTypeIndex == 1 && !transactionData.isEmpty()){
				footIndex  = transactionData.size()+1+1;
			}
			
			// Rows from 2 up to footIndex - 1 are record rows, or the single placeholder when the
			// active list is empty.
			if(position < footIndex){
				type = VIEW_TYPE_STOCK_RECORDER;
			}else if((stockTypeIndex == 0 &&!positionData.isEmpty() ||
					stockTypeIndex == 1 &&!transactionData.isEmpty())&&position==footIndex){
				type = VIEW_TYPE_STOCK_FOOT;
			}else{
				type = VIEW_TYPE_BLOG;
			}
		}
		return type;
	}
		
	/**
	 * Non-article rows keep a ViewHolder as the view's tag. It can be reused because ListView only
	 * passes back a convertView of the same view type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position)==VIEW_TYPE_BLOG){
			convertView = super.getView(position, convertView, parent);
		}else{
			ViewHolder holder;
			// Inflation and listener wiring happen only on first creation; recycled views keep
			// their listeners and are only rebound below.
			if(convertView==null){
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
				case VIEW_TYPE_USERINFO:
					convertView = mInterflater.inflate(R.layout.stock_game_user_item,null);
					holder.ll_userItem =(LinearLayout) convertView.findViewById(R.id.ll_userItem);
					holder.tv_rank = (TextView)convertView.findViewById(R.id.tv_rank);
					holder.tv_nick = (TextView)convertView.findViewById(R.id.tv_nick);
					holder.tv_subscribeCount = (TextView)convertView.findViewById(R.id.tv_subscribeCount);
					holder.iv_face = (ImageView)convertView.findViewById(R.id.iv_userPic);
					holder.ll_editDesc =(LinearLayout) convertView.findViewById(R.id.ll_editDesc);
					holder.et_desc = (EditText)convertView.findViewById(R.id.et_desc);
					holder.iv_descEdit = (ImageView)convertView.findViewById(R.id.iv_descEdit);
					holder.tv_drr = (TextView)convertView.findViewById(R.id.tv_drr);
					holder.tv_mrr = (TextView)convertView.findViewById(R.id.tv_mrr);
					holder.tv_wrr = (TextView)convertView.findViewById(R.id.tv_wrr);
					
					// The background is fixed for the adapter's lifetime, so it is set once at
					// inflation rather than on every bind.
					holder.ll_userItem.setBackgroundResource(backgroundRes);
					holder.tv_nick.setOnClickListener(this);
					holder.iv_face.setOnClickListener(this);
					
					break;
				case VIEW_TYPE_STOCK_TAB:
					convertView = mInterflater.inflate(R.layout.stock_game_userinfo_transaction_type_item,null);
					holder.ll_position = (RelativeLayout)convertView.findViewById(R.id.ll_position);
					holder.tv_position = (TextView)convertView.findViewById(R.id.tv_position);
					holder.tv_position_underLine = (TextView)convertView.findViewById(R.id.tv_position_underLine);
					holder.ll_transaction = (RelativeLayout)convertView.findViewById(R.id.ll_transaction);
					holder.tv_transaction = (TextView)convertView.findViewById(R.id.tv_transaction);
					holder.tv_transaction_underLine = (TextView)convertView.findViewById(R.id.tv_transaction_underLine);
					holder.ll_positionHead = (LinearLayout)convertView.findViewById(R.id.ll_positionHead);
					holder.ll_transactionHead = (LinearLayout)convertView.findViewById(R.id.ll_transactionHead);
					
					holder.ll_position.setOnClickListener(this);
					holder.ll_transaction.setOnClickListener(this);
					
					break;
				case VIEW_TYPE_STOCK_RECORDER:
					convertView = mInterflater.inflate(R.layout.stock_game_userinfo_transaction_item,null);
					holder.tv_noRecorder = (TextView)convertView.findViewById(R.id.tv_noRecorder);
					holder.ll_recorderContent = (LinearLayout)convertView.findViewById(R.id.ll_recorderContent);
					holder.ll_stock = (LinearLayout)convertView.findViewById(R.id.ll_stock);
					holder.tv_stockName = (TextView)convertView.findViewById(R.id.tv_stockName);
					holder.tv_stockCode = (TextView)convertView.findViewById(R.id.tv_stockCode);
					holder.tv_item1 = (TextView)convertView.findViewById(R.id.tv_item1);
					holder.tv_item2 = (TextView)convertView.findViewById(R.id.tv_item2);
					holder.tv_item3 = (TextView)convertView.findViewById(R.id.tv_item3);
					
					holder.ll_stock.setOnClickListener(this);
					break;
				case VIEW_TYPE_STOCK_FOOT:
					convertView = mInterflater.inflate(R.layout.stock_game_userinfo_transaction_foot_item,null);
					holder.tv_moreTip = (TextView)convertView.findViewById(R.id.tv_more);
					holder.tv_moreTip.setOnClickListener(this);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Binding runs on every call, new or recycled, so each branch has to reset any
			// property that an earlier row of the same kind may have changed.
			switch (getItemViewType(position)) {
			case VIEW_TYPE_USERINFO:
				// Until setUserInfo supplies a bean, the header shows whatever its layout or a
				// recycled header already holds.
				if(userInfo!=null){
					holder.tv_rank.setText(String.valueOf(userInfo.getRank()));
					holder.tv_nick.setText(userInfo.getNick());
					holder.tv_subscribeCount.setText(String.valueOf(userInfo.getSubscribeCount()));
					getBitmapFromCache(holder.iv_face, userInfo.getFaceUrl(), Constant.ImageType.USERPIC);
					// An empty or null description is replaced by a prompt whose wording depends
					// on descEditable.
					if(!TextUtils.isEmpty(userInfo.getDesc())){
						holder.et_desc.setText(userInfo.getDesc());
					}else{
						if(descEditable){
							holder.et_desc.setText("你还没写投资风格");//空(可编辑)
						}else{
							holder.et_desc.setText("还没有写投资风格");//空(不可编辑)
						}
					}
					// The text field stays disabled in both modes; descEditable only decides
					// whether the edit icon is visible.
					holder.et_desc.setEnabled(false);//设置不可编辑
					if(descEditable){
						holder.iv_descEdit.setVisibility(View.VISIBLE);
					}else{
						holder.iv_descEdit.setVisibility(View.GONE);
					}
					// Rates are held as fractions and shown as percentages with two decimals; for
					// example, 0.0123 becomes 1.23%.
					holder.tv_drr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getDrr()*100)+"%");
					holder.tv_wrr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getWrr()*100)+"%");
					holder.tv_mrr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getMrr()*100)+"%");
				}
				break;
			case VIEW_TYPE_STOCK_TAB:
				// The selected tab is made unclickable, so tapping it again does nothing, and only
				// the matching column header is shown.
				if(stockTypeIndex == 0){
					holder.ll_position.setClickable(false);
					holder.tv_position.setTextColor(stockTabSelectedColor);
					holder.tv_position_underLine.setVisibility(View.VISIBLE);
					holder.ll_transaction.setClickable(true);
					holder.tv_transaction.setTextColor(stockTabUnselectedColor);
					holder.tv_transaction_underLine.setVisibility(View.GONE);
					holder.ll_positionHead.setVisibility(View.VISIBLE);
					holder.ll_transactionHead.setVisibility(View.GONE);
				}else{
					holder.ll_position.setClickable(true);
					holder.tv_position.setTextColor(stockTabUnselectedColor);
					holder.tv_position_underLine.setVisibility(View.GONE);
					holder.ll_transaction.setClickable(false);
					holder.tv_transaction.setTextColor(stockTabSelectedColor);
					holder.tv_transaction_underLine.setVisibility(View.VISIBLE);
					holder.ll_positionHead.setVisibility(View.GONE);
					holder.ll_transactionHead.setVisibility(View.VISIBLE);
				}
				break;
			case VIEW_TYPE_STOCK_RECORDER:
				if(stockTypeIndex == 0){
					if(!positionData.isEmpty()){
						holder.ll_recorderContent.setVisibility(View.VISIBLE);
						holder.tv_noRecorder.setVisibility(View.GONE);
						// Records start at row 2, so row 2 maps to list index 0. The index is
						// tagged on ll_stock so that onClick can find the same bean.
						int recorderPosition = position - 2;
						StockGamePositionBean positionBean = positionData.get(recorderPosition);
						holder.ll_stock.setTag(R.id.itemPositionTag, recorderPosition);
						holder.tv_stockName.setText(positionBean.getStockName());
						holder.tv_stockCode.setText(positionBean.getStockCode());
						// State 1 shows fixed text in black instead of the price, and the colour
						// branches below only recolour tv_item1 for state 0, so that black stays.
						if(positionBean.getState()==1){
							holder.tv_item1.setText("停牌");
							holder.tv_item1.setTextColor(blackColor);
						}else{
							holder.tv_item1.setText(String.format(Locale.CHINA, "%.3f", positionBean.getNowPrice()));
						}
						holder.tv_item2.setText(String.format(Locale.CHINA, "%.3f", positionBean.getCostprice()));
						// Size and colour are set in both modes because record views are recycled
						// across tab switches: 14dip here, 12sp for trade times.
						holder.tv_item3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						holder.tv_item3.setText(String.format(Locale.CHINA, "%.3f", positionBean.getProfitRatio()*100)+"%");
						// The sign of the profit ratio picks the colour: red above zero, green
						// below, black at exactly zero. For example, 0.05 is shown as 5.000% in
						// red.
						if(positionBean.getProfitRatio()>0){
							if(positionBean.getState() == 0){
								holder.tv_item1.setTextColor(redColor);
							}
							holder.tv_item3.setTextColor(redColor);
						}else if(positionBean.getProfitRatio()<0){
							if(positionBean.getState() == 0){
								holder.tv_item1.setTextColor(greenColor);
							}
							holder.tv_item3.setTextColor(greenColor);
						}else{
							if(positionBean.getState() == 0){
								holder.tv_item1.setTextColor(blackColor);
							}
							holder.tv_item3.setTextColor(blackColor);
						}
					}else{
						holder.ll_recorderContent.setVisibility(View.GONE);
						holder.tv_noRecorder.setVisibility(View.VISIBLE);
					}
				}else{
					if(!transactionData.isEmpty()){
						holder.ll_recorderContent.setVisibility(View.VISIBLE);
						holder.tv_noRecorder.setVisibility(View.GONE);
						int recorderPosition = position - 2;
						StockGameTransactionBean bean = transactionData.get(recorderPosition);
						holder.ll_stock.setTag(R.id.itemPositionTag, recorderPosition);
						holder.tv_stockName.setText(bean.getStockName());
						holder.tv_stockCode.setText(bean.getStockCode());
						// A bargainType of 0 is labelled as a buy; any other value is labelled as
						// a sell.
						if(bean.getBargainType()==0){
							holder.tv_item1.setText("买入");
						}else{
							holder.tv_item1.setText("卖出");
						}
						holder.tv_item1.setTextColor(blackColor);
						holder.tv_item2.setText(String.format(Locale.CHINA, "%.3f", bean.getBargainPrice()));
						holder.tv_item2.setTextColor(blackColor);
						holder.tv_item3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						holder.tv_item3.setTextColor(blackColor);
						// In trade mode the third column shows the formatted trade time, in the
						// cell that shows the profit ratio in position mode.
						String bargainTime = timeFormat.format(bean.getBargainTime());
						holder.tv_item3.setText(bargainTime);
					}else{
						holder.ll_recorderContent.setVisibility(View.GONE);
						holder.tv_noRecorder.setVisibility(View.VISIBLE);
					}
				}
				break;
			// The footer's text view and its listener are set at inflation, so nothing is bound
			// here.
			case VIEW_TYPE_STOCK_FOOT:
				
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Taps on the header's face or nick return early, so super.onClick is not called for them.
		// Those of an article row carry the author's uid and go to the parent adapter.
		switch (v.getId()) {
		case R.id.iv_userPic:
		case R.id.tv_nick:
			if (v.getTag(R.id.itemValue) != null) {
				break;
			}
			handler.sendEmptyMessage(CLICK_USER_PIC);
			return;
		// The adapter only sends the message here and loads nothing itself.
		case R.id.tv_more:
			handler.sendEmptyMessage(CLICK_MORE_TRANSACTION);
			break;	
		// A tab tap changes only stockTypeIndex; notifyDataSetChanged then makes getCount and
		// getItemViewType recompute the whole row layout. A repeated tap on the active tab is
		// ignored.
		case R.id.ll_position:
			if(stockTypeIndex != 0){
				stockTypeIndex = 0;
				notifyDataSetChanged();
			}
			break;
		case R.id.ll_transaction:
			if(stockTypeIndex != 1){
				stockTypeIndex = 1;
				notifyDataSetChanged();
			}
			break;	
		case R.id.ll_stock:
			// The index tagged in getView is looked up in whichever list stockTypeIndex selects
			// now, and the code and name are sent under BUNDLE_KEY_STOCK_CODE and
			// BUNDLE_KEY_STOCK_NAME.
			int recorderPosition = (Integer)v.getTag(R.id.itemPositionTag);
			Bundle bundle = new Bundle();
			if(stockTypeIndex==0){
				StockGamePositionBean positionBean = positionData.get(recorderPosition);
				bundle.putString(BUNDLE_KEY_STOCK_CODE, positionBean.getStockCode());
				bundle.putString(BUNDLE_KEY_STOCK_NAME, positionBean.getStockName());
			}else{
				StockGameTransactionBean transactionBean = transactionData.get(recorderPosition);
				bundle.putString(BUNDLE_KEY_STOCK_CODE, transactionBean.getStockCode());
				bundle.putString(BUNDLE_KEY_STOCK_NAME, transactionBean.getStockName());
			}
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_RECORDER_ITEM_CODE);
			break;
		default:
			break;
		}
		super.onClick(v);
	}		
	
	/**
	 * One holder class serves all four non-article row kinds; only the fields for the kind it was
	 * inflated as are filled in.
	 */
	private class ViewHolder{
		//userinfo
		LinearLayout ll_userItem,ll_editDesc;
		TextView tv_rank,tv_nick,tv_subscribeCount;
		EditText et_desc;
		ImageView iv_face,iv_descEdit;
		TextView tv_drr,tv_wrr,tv_mrr;
		//stock type
		RelativeLayout ll_position,ll_transaction;
		TextView tv_position,tv_transaction,tv_position_underLine,tv_transaction_underLine;
		LinearLayout ll_positionHead,ll_transactionHead;
		//recorder
		TextView tv_noRecorder;
		LinearLayout ll_recorderContent,ll_stock;
		TextView tv_stockName,tv_stockCode,tv_item1,tv_item2,tv_item3;
		//foot
		TextView tv_moreTip;
	}
	
	public String getShareTitle() {
		return "快来爱股说跟大神炒股";
	}

	/**
	 * userInfo is dereferenced without a check, so setUserInfo must have run first; the rates use
	 * the same percent format as the header.
	 */
	public String getShareContent() {
		String drr = String.format(Locale.CHINA, "%.2f", userInfo.getDrr()*100)+"%";
		String wrr = String.format(Locale.CHINA, "%.2f", userInfo.getWrr()*100)+"%";
		String mrr = String.format(Locale.CHINA, "%.2f", userInfo.getMrr()*100)+"%";
		return userInfo.getNick()+"大神"
				+" \n日收益率:"+drr
				+" \n周收益率:"+wrr
				+" \n月收益率："+mrr
				+"\n你还在等什么";
	}



	public StockGameUserBean getUserInfo() {
		return userInfo;
	}



	public void setUserInfo(StockGameUserBean userInfo) {
		this.userInfo = userInfo;
	}



	/**
	 * Returns the live list, so edits made through it show after the next redraw.
	 */
	public List<StockGameTransactionBean> getTransactionData() {
		return transactionData;
	}



	/**
	 * Replaces the list reference without redrawing; call notifyDataSetChanged afterwards so
	 * getCount and the row mapping pick up the new size.
	 */
	public void setTransactionData(List<StockGameTransactionBean> transactionData) {
		this.transactionData = transactionData;
	}



	public List<StockGamePositionBean> getPositionData() {
		return positionData;
	}



	/**
	 * Like setTransactionData, this only swaps the reference and needs notifyDataSetChanged
	 * afterwards.
	 */
	public void setPositionData(List<StockGamePositionBean> positionData) {
		this.positionData = positionData;
	}



	public int getStockTypeIndex() {
		return stockTypeIndex;
	}



	/**
	 * Unlike a tab tap, this does not call notifyDataSetChanged.
	 */
	public void setStockTypeIndex(int stockTypeIndex) {
		this.stockTypeIndex = stockTypeIndex;
	}

}
