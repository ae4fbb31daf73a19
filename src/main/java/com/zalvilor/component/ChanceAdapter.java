/*
 * Binds a list of ChanceBean records to the rows of a ListView and turns taps on row widgets into
 * messages for a Handler. Each row's chance type decides which widgets it shows. Each message is
 * sent through MessageTools with one of the CLICK_ constants and a Bundle holding the row position
 * or fields of the record. Every clickable widget is tagged with its row position, so a few shared
 * listeners can find the record in data later. Images load lazily: getView shows a placeholder and
 * tags the view with its pending URL, and showImage starts downloads only for visible rows, on the
 * first scroll callback that finds data or when scrolling stops.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.ChanceBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is the adapter, the click listener for every row widget, and a scroll listener. The
 * scroll part only runs once the caller also registers this adapter as the list's
 * OnScrollListener.
 */
public class ChanceAdapter extends BaseAdapter implements View.OnClickListener,AbsListView.OnScrollListener {
	private LayoutInflater mInflater;
	private Handler handler;
	/**
	 * 关于图片的处理
	 */
	private Map<String , List<ImageView>>downloadMap;
	private AsyncBitmapLoader bitmapLoader;
	/**
	 * A single callback instance serves every download; it finds its target views through
	 * downloadMap rather than through the ImageView argument.
	 */
	private ChanceImageCallBack chanceImagCallBack;
	/**
	 * 关于k线的处理
	 */
	private KLineListener kLineListener;
	/**
	 * 时间工具类
	 */
	private TimeUtils timeUtils;
	/**
	 * 是否数据刷新了
	 */
	public boolean dataAfterRefresh;
	/**
	 * 数据集合
	 */
	private List<ChanceBean> data;
	/**
	 * 判断是否第一次进入
	 */
	private boolean isFirstEnter;
	
	private ListView lv_content;
	
	/**
	 * The three price colours are read from resources once here, so getView does not look them up
	 * for every row.
	 */
	private int raseColor;
	private int fallColor;
	private int noPriceColor;
	
	public ChanceAdapter(Context ctx,ListView lv_content,List<ChanceBean> initData,Handler handler) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		timeUtils = TimeUtils.getInstance();
		kLineListener = new KLineListener();
		this.handler = handler;
		
		data = new ArrayList<ChanceBean>();
		// Copies the items into the adapter's own list, so later changes to the caller's list do
		// not reach the adapter.
		if(initData != null && !initData.isEmpty())data.addAll(initData);
		downloadMap = new HashMap<String, List<ImageView>>();
		chanceImagCallBack = new ChanceImageCallBack();
		bitmapLoader = new AsyncBitmapLoader();
		this.lv_content = lv_content;
		isFirstEnter = true;
		Resources resource = ctx.getResources();
		raseColor = resource.getColor(R.color.chanceItem_rase);
		fallColor = resource.getColor(R.color.chanceItem_fall);
		noPriceColor = resource.getColor(R.color.chanceItem_noPrice);
	}
	/**
	 * The message type values passed to MessageTools; onClick and KLineListener pick one per
	 * tapped widget.
	 */
	public static final int CLICK_CHANCE = 0x20;
	public static final int CLICK_K_LINE =0x21;
	public static final int CLICK_BROCAST =0x22;
	public static final int CLICK_COMMENT =0x23;
	public static final int CLICK_RECOMMEND =0x24;
	public static final int CLICK_CHANCEMENU =0x25;
	public static final int CLICK_TOPIC =0x26;
	public static final int CLICK_NICK =0x27;
	public static final int CLICK_IMAGE = 0x3B;
	
	/**
	 * Keys of the Bundles built in onClick and KLineListener; receivers must read the same keys.
	 */
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";
	public static String BUNDLE_KEY_CHANCE_UUID = "BUNDLE_KEY_CHANCE_UUID";
	public static String BUNDLE_KEY_CHANCE_UID = "BUNDLE_KEY_CHANCE_UID";
	public static String BUNDLE_KEY_CHANCE_IMAGE_URL = "BUNDLE_KEY_CHANCE_IMAGE_URL";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_CHANCE_TAG = "BUNDLE_KEY_CHANCE_TAG";
	public static String BUNDLE_KEY_GOTOCOMMENT = "BUNDLE_KEY_GOTOCOMMENT";
	
	/**
	 * Gives a finished download to every waiting view whose imageUrl tag still equals that URL. A
	 * recycled row rebound to a different image carries a different tag and is left alone.
	 * Clearing the tag stops showImage from requesting the image again.
	 */
	private class ChanceImageCallBack implements AsyncBitmapLoader.ImageCallBack {
		@Override
		public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitmap) {
			if(bitmap != null){
				List<ImageView> list = downloadMap.get(imageUrl);
				if(list != null && !list.isEmpty()){
					for(ImageView iv : list){
						if(iv.getTag(R.id.imageUrl) != null){
							String url = String.valueOf(iv.getTag(R.id.imageUrl));
							if(url.equals(imageUrl)){
								iv.setImageBitmap(bitmap);
								iv.setTag(R.id.imageUrl, null);
							}
						}
					}
				}
			}
			// The entry is removed even when bitmap is null, so a later showImage can start a new
			// download for that URL.
			downloadMap.remove(imageUrl);
		}
	}
	
	/**
	 * Handles events from the chart widget of types 1 and 2 rows; the row comes from the position
	 * tag that getView sets on kv_kLine.
	 */
	private class KLineListener implements KLineLayout.onChangeListener,KLineLayout.onClickListener{
		@Override
		public void clickKLine(View view, int type) {
			if(view.getTag(R.id.itemPositionTag)!=null){
				int index = (Integer)view.getTag(R.id.itemPositionTag);
				ChanceBean chance = (ChanceBean) data.get(index);
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_STOCK_CODE, chance.getStockcode());
				bundle.putString(BUNDLE_KEY_STOCK_NAME, chance.getStockname());
				bundle.putLong(BUNDLE_KEY_CHANCE_TIME, chance.getTime());
				MessageTools.getInstance().sendMessage(handler, bundle, CLICK_K_LINE);
			}
		}

		@Override
		public void changeKLineType(View view, int type) {
			if(view.getTag(R.id.itemPositionTag)!=null){
				int index = (Integer)view.getTag(R.id.itemPositionTag);
				// Storing the chosen type in the bean lets getView pass it back to
				// changeCompanyCode when the row is rebound or its view is recycled.
				data.get(index).setkLineType(type);
			}
		}
	}
	
	/**
	 * Holds the widget references of one inflated row; it is stored as the row view's tag so
	 * recycled views skip findViewById.
	 */
	private class ViewHolder{
		private TextView tv_time;
		private LinearLayout ll_chanceMenu;
		private LinearLayout ll_chanceMsg;
		private XRTextView tv_title;
		private ImageView iv_chanceImage;
		private RelativeLayout ll_kLine;
		private KLineLayout kv_kLine;
		private TextView tv_stockName;
		private TextView tv_stockCode;
		private TextView tv_currentPrice;
		private TextView tv_stockZde;
		private TextView tv_stockZdf;
		private XRTextView tv_chanceSummary;
		private XRTextView tv_blogSummary;
		private TextView tv_nick;
		private TextView tv_topic;
		private TextView tv_equityCount;
		private TextView tv_brocast;
		private TextView tv_comment;
		private TextView tv_recommend;
		private LinearLayout ll_brocast;
		private LinearLayout ll_comment;
		private LinearLayout ll_recommend;
	}
	
	@Override
	public int getCount() {
		return data.isEmpty()?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position at or past the end instead of throwing.
		return position>=data.size()?null:data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Listeners are attached only when a row is inflated, because the same listeners serve
		// every row. The row a tap belongs to is read later from the position tags set during
		// binding.
		if(convertView == null){
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chance_item, null);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.ll_chanceMenu = (LinearLayout) convertView.findViewById(R.id.ll_chanceMenu);
			vh.ll_chanceMsg = (LinearLayout) convertView.findViewById(R.id.ll_chanceMsg);
			vh.tv_title = (XRTextView) convertView.findViewById(R.id.tv_chanceTitle);
			vh.tv_blogSummary = (XRTextView) convertView.findViewById(R.id.tv_blogSummary);
			vh.tv_chanceSummary = (XRTextView) convertView.findViewById(R.id.tv_chanceSummary);
			vh.iv_chanceImage = (ImageView) convertView.findViewById(R.id.iv_chanceImage);
			vh.ll_kLine = (RelativeLayout) convertView.findViewById(R.id.ll_chanceKLine);
			vh.kv_kLine = (KLineLayout) convertView.findViewById(R.id.kv_chanceKLine);
			vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
			vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
			vh.tv_currentPrice = (TextView) convertView.findViewById(R.id.tv_currentPrice);
			vh.tv_stockZde = (TextView) convertView.findViewById(R.id.tv_stockZde);
			vh.tv_stockZdf = (TextView) convertView.findViewById(R.id.tv_stockZdf);
			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			vh.tv_topic = (TextView) convertView.findViewById(R.id.tv_topic);
			vh.tv_equityCount = (TextView) convertView.findViewById(R.id.tv_equityCount);
			vh.tv_brocast = (TextView) convertView.findViewById(R.id.tv_brocast);
			vh.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			vh.tv_recommend = (TextView) convertView.findViewById(R.id.tv_recommend);
			vh.ll_brocast = (LinearLayout) convertView.findViewById(R.id.ll_broadcast);
			vh.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
			vh.ll_recommend = (LinearLayout) convertView.findViewById(R.id.ll_recommend);
			
			vh.ll_chanceMenu.setOnClickListener(this);
			vh.ll_chanceMsg.setOnClickListener(this);
			vh.iv_chanceImage.setOnClickListener(this);
			vh.tv_chanceSummary.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
			vh.tv_blogSummary.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
			vh.kv_kLine.setOnChangeListener(kLineListener);
			vh.kv_kLine.setOnClickListener(kLineListener);
			vh.tv_nick.setOnClickListener(this);
			vh.tv_topic.setOnClickListener(this);
			vh.ll_brocast.setOnClickListener(this);
			vh.ll_comment.setOnClickListener(this);
			vh.ll_recommend.setOnClickListener(this);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		if(!data.isEmpty()){
			ChanceBean chance = data.get(position);
			// Compares against the server's current time: the same day gives the fixed prefix plus
			// minFormat, any other day gives dateFormat.
			long currentTime = TimeUtils.getInstance().getServerCurrentTime();
			boolean isToday = timeUtils.isSameDay(currentTime, chance.getTime());
			String strTime = null;
			if(isToday){
				strTime = "今天"+timeUtils.minFormat(chance.getTime());
			}else{
				strTime = timeUtils.dateFormat(chance.getTime());
			}
			vh.tv_time.setText(strTime);
			// onClick reads this tag to find the record when the body of the row is tapped.
			vh.ll_chanceMsg.setTag(R.id.itemPositionTag, position);
			//处理标题
			if(TextUtils.isEmpty(chance.getTitle())){
				vh.tv_title.setVisibility(View.GONE);
			}else{
				vh.tv_title.setVisibility(View.VISIBLE);
				vh.tv_title.setXRText(chance.getTitle());
			}
			// Types 1 and 2 show the menu, the chance summary, the chart and the stock prices.
			// Type 3 shows the blog summary and an optional image.
			switch(chance.getChanceType()){
			case 1:
			case 2:
				vh.ll_chanceMenu.setVisibility(View.VISIBLE);
				vh.ll_chanceMenu.setTag(R.id.itemPositionTag, position);
				//机会摘要
				vh.tv_chanceSummary.setXRText(chance.getSummary());
				vh.tv_chanceSummary.setVisibility(View.VISIBLE);
				vh.tv_blogSummary.setVisibility(View.GONE);
				vh.iv_chanceImage.setVisibility(View.GONE);
				vh.ll_kLine.setVisibility(View.VISIBLE);
				vh.kv_kLine.changeCompanyCode(chance.getStockcode(),chance.getkLineType());
				vh.kv_kLine.setTag(R.id.itemPositionTag, position);
				vh.kv_kLine.setMarkPointTime(chance.getTime());
				vh.tv_stockName.setText(chance.getStockname());
				vh.tv_stockCode.setText("("+chance.getStockcode()+")");
				// The colour stays noPriceColor unless stockState is 0. Then the sign of zde
				// decides: "1.25" gives raseColor, "-0.3" gives fallColor. Unparsable text stays 0
				// and gives noPriceColor, and so does "NaN", since every comparison with NaN is
				// false.
				int stockColor = noPriceColor;
				if(chance.getStockState() == 0){
					float zde = 0;
					try{
						zde = Float.parseFloat(chance.getZde());
					}catch(Exception e){
						// 无法解析时按无涨跌处理
					}
					if(zde>0){
						stockColor = raseColor;
					}else if(zde ==0){
						stockColor = noPriceColor;
					}else if(zde<0){
						stockColor = fallColor;
					}
				}
				vh.tv_currentPrice.setText(chance.getC());
				vh.tv_currentPrice.setTextColor(stockColor);
				vh.tv_stockZde.setText(chance.getZde());
				vh.tv_stockZde.setTextColor(stockColor);
				vh.tv_stockZdf.setText(chance.getZdf());
				vh.tv_stockZdf.setTextColor(stockColor);
				// Only type 2 shows a held share count. A count of 0 shows a fixed text instead of
				// the number.
				if(chance.getChanceType() == 2){
					vh.tv_equityCount.setVisibility(View.VISIBLE);
					if(chance.getEquityCount() == 0){
						vh.tv_equityCount.setText("已经清仓");
					}else{
						vh.tv_equityCount.setText("模拟持仓:" + String.valueOf(chance.getEquityCount()) + "股");
					}
				}else{
					vh.tv_equityCount.setVisibility(View.GONE);
				}
				break;
			case 3:
				vh.tv_chanceSummary.setVisibility(View.GONE);
				vh.tv_blogSummary.setVisibility(View.VISIBLE);
				vh.tv_blogSummary.setXRText(chance.getSummary());
				if(TextUtils.isEmpty(chance.getImageUrl())){
					vh.iv_chanceImage.setVisibility(View.GONE);
				}else{
					vh.iv_chanceImage.setVisibility(View.VISIBLE);
					//从缓存中获取大小适宜的图片
					getBitmapFromCache(vh.iv_chanceImage,chance.getImageUrl());
				}
				vh.ll_chanceMenu.setVisibility(View.GONE);
				vh.ll_kLine.setVisibility(View.GONE);
				vh.tv_equityCount.setVisibility(View.GONE);
				break;
			}
			
			// Set for every row type so an image tap can be matched to its record.
			vh.iv_chanceImage.setTag(R.id.itemPositionTag, position);
			
			vh.tv_nick.setText(chance.getNick());
			vh.tv_nick.setTag(R.id.itemValue,chance.getUid());
			String topic = chance.getTopic();
			// For topicFrom 1 only the part after the first colon is kept: "600000:Name" shows as
			// "#Name#", "a:b:c" as "#b#", and text with no colon stays whole.
			if(!TextUtils.isEmpty(topic) && chance.getTopicFrom() ==1){
				String[] topicParts = topic.split(":");
				if(topicParts.length > 1)topic =topicParts[1];
			}
			vh.tv_topic.setText("#"+topic+"#");
			vh.tv_topic.setTag(R.id.itemPositionTag, position);
			
			String strBrocast = null;
			// A zero count shows a text label instead of "0"; the same rule follows for comments
			// and recommendations.
			if(chance.getBrocastCount() == 0){
				strBrocast = "转发";
			}else{
				strBrocast = String.valueOf(chance.getBrocastCount());
			}
			vh.tv_brocast.setText(strBrocast);

			String strComment = null;
			if(chance.getCommentCount() == 0){
				strComment = "评论";
			}else{
				strComment = String.valueOf(chance.getCommentCount());
			}
			vh.tv_comment.setText(strComment);
	
			
			String strRecommend = null;
			if(chance.getRecommendCount() == 0){
				strRecommend = "点赞";
			}else{
				strRecommend = String.valueOf(chance.getRecommendCount());
			}
			vh.tv_recommend.setText(String.valueOf(strRecommend));
			
			// onClick reads these position tags for the three action buttons.
			vh.ll_brocast.setTag(R.id.itemPositionTag, position);
			vh.ll_comment.setTag(R.id.itemPositionTag, position);
			vh.ll_recommend.setTag(R.id.itemPositionTag, position);
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the view id. Each branch reads the position or uid tag that getView set on
		// that widget.
		int id = v.getId();
		switch(id){
			// A comment tap and a tap on the row body share one path; both send CLICK_CHANCE
			// unless the comment count is 0.
			case R.id.ll_comment:
			case R.id.ll_chanceMsg:
				if(v.getTag(R.id.itemPositionTag)==null)return;
				int chanceIndex = (Integer)v.getTag(R.id.itemPositionTag);
				ChanceBean chanceItem = (ChanceBean) data.get(chanceIndex);
				Bundle chanceBundle = new Bundle();
				chanceBundle.putInt(BUNDLE_KEY_ITEMPOSITION,chanceIndex);
				if(id == R.id.ll_comment){
					if(chanceItem.getCommentCount() ==0){
						//没有评论时只发送评论点击消息
						MessageTools.getInstance().sendMessage(handler, chanceBundle, CLICK_COMMENT);
						// Leaves the switch at once, so a comment tap on a chance without comments
						// sends only CLICK_COMMENT with the position.
						break;
					}else{
						//有评论时标记跳转到评论
						chanceBundle.putBoolean(BUNDLE_KEY_GOTOCOMMENT, true);
					}
				}
				chanceBundle.putString(BUNDLE_KEY_CHANCE_UUID, chanceItem.getUuid());
				chanceBundle.putLong(BUNDLE_KEY_CHANCE_UID, chanceItem.getUid());
				// Types 1 and 2 also carry the stock as "code:name", for example "600000:Name";
				// type 3 records carry no tag.
				if(chanceItem.getChanceType() != 3){
					chanceBundle.putString(BUNDLE_KEY_CHANCE_TAG, chanceItem.getStockcode()+":"+chanceItem.getStockname());
				}
				
				
				MessageTools.getInstance().sendMessage(handler, chanceBundle, CLICK_CHANCE);
				break;
			// Sends the position and the uuid of the chance so the receiver can act on it and then
			// update that row.
			case R.id.ll_recommend:
				if(v.getTag(R.id.itemPositionTag)==null)return;
				int recommendIndex = (Integer)v.getTag(R.id.itemPositionTag);
				String recommendUUID = data.get(recommendIndex).getUuid();
				Bundle recommendBundle = new Bundle();
				recommendBundle.putInt(BUNDLE_KEY_ITEMPOSITION,recommendIndex);
				recommendBundle.putString(BUNDLE_KEY_CHANCE_UUID, recommendUUID);
				MessageTools.getInstance().sendMessage(handler, recommendBundle, CLICK_RECOMMEND);
				break;
			case R.id.ll_chanceMenu:
				int menuPosition = (Integer)v.getTag(R.id.itemPositionTag);
				Bundle addBundle = new Bundle();
				addBundle.putInt(BUNDLE_KEY_ITEMPOSITION,menuPosition);
				MessageTools.getInstance().sendMessage(handler, addBundle, CLICK_CHANCEMENU);
				break;
			// Sends the record's full image URL rather than the position.
			case R.id.iv_chanceImage:
				int chanceImagePosition = (Integer)v.getTag(R.id.itemPositionTag);
				String chanceImageUrl = data.get(chanceImagePosition).getImageUrl();
				Bundle chanceImageBundle = new Bundle();
				chanceImageBundle.putString(BUNDLE_KEY_CHANCE_IMAGE_URL,chanceImageUrl);
				MessageTools.getInstance().sendMessage(handler, chanceImageBundle, CLICK_IMAGE);
				break;
			case R.id.tv_nick:
				// The uid is the long tag set in getView, unboxed from the Long that autoboxing
				// stored.
				long nickUid = (Long)v.getTag(R.id.itemValue);
				Bundle nickBundle = new Bundle();
				nickBundle.putLong(BUNDLE_KEY_CHANCE_UID,nickUid);
				MessageTools.getInstance().sendMessage(handler, nickBundle, CLICK_NICK);
				break;
			case R.id.tv_topic:
				int topicPosition = (Integer)v.getTag(R.id.itemPositionTag);
				Bundle topicBundle = new Bundle();
				topicBundle.putInt(BUNDLE_KEY_ITEMPOSITION,topicPosition);
				MessageTools.getInstance().sendMessage(handler, topicBundle, CLICK_TOPIC);
				break;
			case R.id.ll_broadcast:
				if(v.getTag(R.id.itemPositionTag)==null)return;
				int brocastItem = (Integer)v.getTag(R.id.itemPositionTag);
				Bundle bundle = new Bundle();
				bundle.putInt(BUNDLE_KEY_ITEMPOSITION,brocastItem);
				MessageTools.getInstance().sendMessage(handler, bundle, CLICK_BROCAST);
				break;
		}
	}

	/**
	 * Returns the backing list itself, so changes made through it show up on the next getView.
	 */
	public List<ChanceBean> getData(){
		return data;
	}
	
	/**
	 * 填充数据 fType:0：插入到头部，其他：追加到尾部
	 * @param chanceList
	 */
	public void setData(int fType,List<ChanceBean> chanceList){
		if(chanceList != null && !chanceList.isEmpty()){
			if(fType == 0) {
				data.addAll(0, chanceList);
			} else {
				int lastIndex = data.size();
				data.addAll(lastIndex,chanceList);
			}
			dataAfterRefresh = true;
		}
	}
	
	/**
	 * 从缓存中获取大小合适的图片
	 * @param iv
	 * @param url
	 */
	public void getBitmapFromCache(ImageView iv,String url) {
		if(iv != null){
			int maxWidth = 160;
			int maxHeight = 125;
			if(TextUtils.isEmpty(url)) {
				iv.setVisibility(View.GONE);
			}else {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_nosources);//设置占位图片
				iv.setTag(R.id.itemValue,url);
			}
			Bitmap bitmap = bitmapLoader.getBitMapFromLocalCache(url, maxWidth, maxHeight);
			if(bitmap !=null){
				iv.setImageBitmap(bitmap);
				iv.setTag(R.id.imageUrl, null);
			}else{
				iv.setTag(R.id.imageUrl, url);
			}
			iv.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(isFirstEnter){
			if(data != null && !data.isEmpty()){
				isFirstEnter = false;
				showImage();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the idle state is handled, so no downloads start for rows that pass by during a
		// fling; they are requested once the list comes to rest.
		switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
				// 停止滚动后加载可见项图片
				if(!data.isEmpty()){
					showImage();
				}
				break;
			}
		}
	}
	/**
	 * Walks the visible positions and maps each one to a child view by its offset from the first:
	 * with first 5 and last 8, positions 5 to 8 use children 0 to 3. Only views still tagged with
	 * a pending URL get a download.
	 */
	public void showImage() {
		int firstVisibleItem = lv_content.getFirstVisiblePosition();
		int lastVisibleItem = lv_content.getLastVisiblePosition();
		for(int i=firstVisibleItem; i<=lastVisibleItem; i++){
			ChanceBean chance = data.get(i);
			if(TextUtils.isEmpty(chance.getImageUrl()))continue;
			ImageView iv_chanceImage = (ImageView) ((ViewGroup)lv_content.getChildAt(i-firstVisibleItem)).findViewById(R.id.iv_chanceImage);
			if(iv_chanceImage !=null){
				if(iv_chanceImage.getTag(R.id.imageUrl)!=null){
					
					String url = String.valueOf(iv_chanceImage.getTag(R.id.imageUrl));
					loadImageByUrl(url,iv_chanceImage);
				}
			}
		}
	} 
	/**
	 * 根据地址异步加载图片，并加入下载队列
	 * @param url
	 * @param iv
	 */
	public void loadImageByUrl(String url,ImageView iv) {
		if(TextUtils.isEmpty(url) || iv == null)return;
		List<ImageView> list = downloadMap.get(url);
		if(list==null){
			list = new ArrayList<ImageView>();
			bitmapLoader.downloadImage(url,null,chanceImagCallBack);
		}
		list.add(iv);
		downloadMap.put(url, list);
	}
	
}
