/*
 * Backs a chat list with three row layouts: rows from the other party's uid, split into plain user
 * rows and rows for message types 2, 3 and 4, plus rows for messages with any other sender uid.
 * Messages enter through addMessage, which turns HTML content into text, builds formatted spans
 * and inserts them. getView then binds each row and pulls pictures through getBitmapFromCache and
 * the shared async loader. Results return through imageCallBack, imageDownLoadMap limits each URL
 * to one running download, and kLineTypeMap keeps each message's chosen chart type across row
 * reuse. Clicks are packed into a Bundle with the keys below and sent to the supplied Handler.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.bean.MessageBean;
import com.zalvilor.component.KLineLayout.onChangeListener;
import com.zalvilor.component.KLineLayout.onClickListener;
import com.zalvilor.component.XRTextView.LocalLinkMovementMethod;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.AsyncBitmapLoader.ImageCallBack;
import com.zalvilor.tools.Constant.ImageType;
import com.zalvilor.tools.Constant.LoadState;
import com.zalvilor.tools.Filter;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the pictures and content blocks inflated in getView; its scroll
 * callbacks only run if the list view registers this adapter as its scroll listener.
 */
public class ChatAdapter extends BaseAdapter implements OnScrollListener, OnClickListener {

	private Context mContext;

	private LayoutInflater mInflater;

	private List<MessageBean> messageList;
	
	/**
	 * View types must stay within 0 to getViewTypeCount() - 1, because the list's recycler indexes
	 * its scrap views by them.
	 */
	public static final int VIEWTYPE_COMPANYMESSAGE = 1;
	public static final int VIEWTYPE_MYMESSAGE = 2;
	public static final int VIEWTYPE_USERMESSAGE = 0;
	
	/**
	 * Keys of the Bundles sent to the Handler by onClick and KLineListener; the receiving side
	 * must read the same strings.
	 */
	public static String BUNDLE_KEY_IMAGEURL = "IMAGEURL";
	public static String BUNDLE_KEY_UID = "UID";	
	public static String BUNDLE_KEY_KLINETYPE = "KLINETYPE";	
	public static String BUNDLE_KEY_KLINECODE = "KLINECODE";	
	public static String BUNDLE_KEY_KLINEMARK = "BUNDLE_KEY_KLINEMARK";
	public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";	
	
	protected int mFirstVisibleItem;
	protected int mVisibleItemCount;
	/**
	 * Set true in the constructor and cleared by the first onScroll that sees a non-empty list, so
	 * that path calls showImage once.
	 */
	protected boolean isFirstEnter;

	private Handler handler;
	private AsyncBitmapLoader asyncDownloader;

	private boolean hasDataRefresh;
	/**
	 * Event codes passed to MessageTools.sendMessage together with the Bundle, one per kind of
	 * click.
	 */
	public static final int ONCLICK_MESSAGEIMAGE = 3;
	public static final int ONCLICK_USERPIC = 4;
	public static final int ONCLICK_KLINE = 5;
	public static final int ONCLICK_MESSAGEITEM = 6;
	//界面上正在进行异步加载的图片记录下来，用于控制重复加载
	private Map<String, LoadState> imageDownLoadMap; 
	//记录界面上K线标签的使用情况
	private Map<String, Integer> kLineTypeMap;

	/**
	 * Sender uid of the conversation partner: rows with this sender get the user or message-type
	 * layouts, and it is also part of each message's key.
	 */
	private long otherUid;
	private ImageCallBack imageCallBack;
	
	private KLineListener kLineListener;
	
	public ChatAdapter(Context context, Handler handler,
			List<MessageBean> initData,long otherUid) {
		this.mContext = context;
		this.otherUid = otherUid;
		messageList = new ArrayList<MessageBean>();
		asyncDownloader = new AsyncBitmapLoader();
		// initData must not be null, since isEmpty is called on it directly; addMessage reads
		// mContext and otherUid, so both are assigned before this call.
		if (!initData.isEmpty()) {
				addMessage(0, initData);
		}
		this.handler = handler;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hasDataRefresh = false;
		isFirstEnter = true;
		imageDownLoadMap = new HashMap<String, LoadState>();
		kLineTypeMap = new HashMap<String, Integer>();
		kLineListener = new KLineListener();
		// On success the URL's entry is removed and the list is rebound, so rows ask
		// getBitmapFromCache again; on failure the URL is marked ERROR, which stops further
		// downloads because getBitmapFromCache only starts one when the map has no entry for that
		// URL.
		imageCallBack = new ImageCallBack() {
			@Override
			public void imageLoad(String imageUrl, ImageView imageView,
					Bitmap bitmap) {
				if (bitmap != null) {
					notifyDataSetChanged();
					imageDownLoadMap.remove(imageUrl);
				} else {
					imageDownLoadMap.put(imageUrl, LoadState.ERROR);
				}
			}
		};
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public MessageBean getItem(int position) {
		// Out-of-range positions, including any position on an empty list, yield null instead of
		// throwing.
		if (position < messageList.size() && position >= 0) {
			return messageList.get(position);
		} else {
			return null;
		}
	}

	public List<MessageBean> getMessageList() {
		return messageList;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever addMessage inserts at the top.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (messageList.size() < position) {
			return -1;
		}
		long userUid = messageList.get(position).getsUid();
		//如果是其他人发的消息
		if (userUid == otherUid) {
			MessageBean mb = messageList.get(position);
			// Example: a message from otherUid with type 3 gets VIEWTYPE_COMPANYMESSAGE, the same
			// sender with type 1 gets VIEWTYPE_USERMESSAGE.
			if (mb.getType() == 2
					|| mb.getType() == 3
					|| mb.getType() == 4) {
				return VIEWTYPE_COMPANYMESSAGE;
			} else {
				return VIEWTYPE_USERMESSAGE;
			}
		} 
		//如果是自己发的消息
		else {
			return VIEWTYPE_MYMESSAGE;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is enabled as a list item; taps reach the listeners attached to child views in
		// getView.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// The view type is fixed at inflation, and the recycler only hands back a convertView of
		// the same type. Holder fields a layout lacks stay null; for example, company rows have no
		// iv_userPic.
		if (convertView == null) {
			vh = new ViewHolder();
			int viewType = getItemViewType(position);
			switch (viewType) {
			case VIEWTYPE_COMPANYMESSAGE:
				convertView = mInflater.inflate(
						R.layout.conmunication_company_message, null);
				vh.ll_messageTime = (LinearLayout) convertView
						.findViewById(R.id.ll_messageTime);
				vh.tv_messageTime = (TextView) convertView
						.findViewById(R.id.tv_messageTime);
				vh.ll_messageContent = (LinearLayout) convertView
						.findViewById(R.id.ll_messageContent);
				vh.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
				vh.kv_messageKLine = (KLineLayout) convertView
						.findViewById(R.id.kv_messageKLine);
				vh.tv_messageContent = (TextView) convertView
						.findViewById(R.id.tv_content);
				vh.tv_messageType = (TextView) convertView
						.findViewById(R.id.tv_messageType);
				vh.tv_messageAction = (TextView)convertView
						.findViewById(R.id.tv_messageAction);
				vh.tv_bottomGap = (TextView) convertView
						.findViewById(R.id.tv_bottomGap);
				
				// Listeners are attached once per inflated view; the current row position travels
				// in view tags rewritten on every bind, so handlers always read the row currently
				// shown.
				vh.ll_messageContent.setOnClickListener(this);			
				vh.kv_messageKLine.setOnChangeListener(kLineListener);
				vh.kv_messageKLine.setOnClickListener(kLineListener);
				break;
			case VIEWTYPE_USERMESSAGE:
				convertView = mInflater.inflate(
						R.layout.conmunication_user_message, null);
				vh.ll_messageTime = (LinearLayout) convertView
						.findViewById(R.id.ll_messageTime);
				vh.tv_messageTime = (TextView) convertView
						.findViewById(R.id.tv_messageTime);
				vh.iv_userPic = (ImageView) convertView
						.findViewById(R.id.iv_userPic);
				vh.tv_messageContent = (TextView) convertView
						.findViewById(R.id.tv_userMessage);
				vh.iv_messageImage = (ImageView) convertView
						.findViewById(R.id.iv_messageImage);
				vh.tv_bottomGap = (TextView) convertView
						.findViewById(R.id.tv_bottomGap);
				vh.tv_messageContent
						.setMovementMethod(LocalLinkMovementMethod.getInstance());
				vh.iv_messageImage.setOnClickListener(this);
				vh.iv_userPic.setOnClickListener(this);
				break;
			case VIEWTYPE_MYMESSAGE:
				convertView = mInflater.inflate(
						R.layout.conmunication_my_message, null);
				vh.iv_userPic = (ImageView) convertView
						.findViewById(R.id.iv_userPic);
				vh.ll_messageTime = (LinearLayout) convertView
						.findViewById(R.id.ll_messageTime);
				vh.tv_messageTime = (TextView) convertView
						.findViewById(R.id.tv_messageTime);
				vh.tv_messageContent = (TextView) convertView
						.findViewById(R.id.tv_myMessage);
				vh.iv_messageImage = (ImageView) convertView
						.findViewById(R.id.iv_messageImage);
				vh.tv_bottomGap = (TextView) convertView
						.findViewById(R.id.tv_bottomGap);
				vh.tv_messageContent
						.setMovementMethod(LocalLinkMovementMethod.getInstance());
				vh.iv_messageImage.setOnClickListener(this);
				vh.iv_userPic.setOnClickListener(this);
				break;
			}
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (messageList.size() == 0) {
			return convertView;
		}
		MessageBean mb = messageList.get(position);
		vh.tv_messageTime.setText(mb.getP2n());
		vh.tv_messageContent.setText(mb.getFormatContent());
		switch (getItemViewType(position)) {
		case VIEWTYPE_COMPANYMESSAGE:
			String messageType = null;
			String actionText = "\u67e5\u770b\u8be6\u60c5";
			boolean markKLine = false;
			// Hidden first so a recycled row of type 2 or 3 never keeps a chart from an earlier
			// binding.
			vh.kv_messageKLine.setVisibility(View.GONE);
			switch (mb.getType()) {
			case 2:
				messageType = "\u65b0\u95fb\u63a8\u9001";
				break;
			case 3:
				messageType = "\u7cbe\u534e\u63a8\u8350";
				break;
			case 4:
				messageType = "\u884c\u60c5\u5f02\u52a8";
				boolean showKLine = true;
				long currentTime = TimeUtils.getInstance().getServerCurrentTime();
				// The chart is hidden when the TimeUtils difference for the message's chart type
				// exceeds 30. Type 0 needs the same day, and types 1 to 3 use day, week and month
				// differences. Any other type always shows the chart; for example, type 2 with
				// getDWeek returning 31 hides it.
				switch (mb.getkLineType()) {
				case 0:
					if (!TimeUtils.getInstance().isSameDay(currentTime,
							mb.getTime())) {
						showKLine = false;
					}
				    break;
				case 1:
					if (TimeUtils.getInstance().getDDay(currentTime,mb.getTime()) > 30) {
						showKLine = false;
					}
					break;
				case 2:
					if (TimeUtils.getInstance().getDWeek(currentTime,mb.getTime()) > 30) {
						showKLine = false;
					}
					break;
				case 3:
					if (TimeUtils.getInstance().getDMonth(currentTime,mb.getTime()) > 30) {
						showKLine = false;
					}
					break;
				default: 
					    break;
				}
				if(!showKLine){
					vh.kv_messageKLine.setVisibility(View.GONE);
				}
				else {
					vh.kv_messageKLine.setVisibility(View.VISIBLE);
					//初始化每个K线图的使用类型（分时，日K，周K，月K）
					if (kLineTypeMap.get(mb.getUuid())== null) {
						kLineTypeMap.put(mb.getUuid(), mb.getkLineType());
					}
					vh.kv_messageKLine.setTag(R.id.itemPositionTag, position);
					vh.kv_messageKLine.changeCompanyCode(mb.getStockCode(),kLineTypeMap.get(mb.getUuid()));
					
					vh.kv_messageKLine.setMarkPointTime(mb.getTime());
					markKLine = true;
				}							
				break;
			default:
				break;
			}
			if (!TextUtils.isEmpty(mb.getTitle())) {
				vh.tv_title.setText(mb.getTitle());
				vh.tv_title.setVisibility(View.VISIBLE);
			}
			else {
				vh.tv_title.setVisibility(View.GONE);
			}
			
			vh.tv_messageAction.setText(actionText);
			vh.tv_messageType.setText(messageType);
			vh.ll_messageContent.setTag(R.id.itemPositionTag, position);
			// Tells onClick whether a chart was shown, so the click Bundle can carry
			// BUNDLE_KEY_KLINEMARK.
			vh.ll_messageContent.setTag(R.id.kLine_markPointEnable, markKLine);
		    vh.ll_messageTime.setVisibility(View.VISIBLE);
		    vh.tv_messageTime.setText(mb.getP2n());
			break;
		case VIEWTYPE_USERMESSAGE:
		case VIEWTYPE_MYMESSAGE:
			// The untagged default tag holds the sender uid, separate from the keyed position tag.
			vh.iv_userPic.setTag(mb.getsUid());
			vh.iv_userPic.setTag(R.id.itemPositionTag, position);	
			getBitmapFromCache(vh.iv_userPic, mb.getsUserPicSrc(),
					ImageType.USERPIC, position);
			// A kLineType above -1 shows a fixed chart icon instead of a picture, and the
			// KLINEIMAGE tag makes onClick send ONCLICK_KLINE.
			if (mb.getkLineType() > -1) {
				vh.iv_messageImage.setImageResource(R.drawable.ic_chat_kline_icon);
				vh.iv_messageImage.setVisibility(View.VISIBLE);
				vh.iv_messageImage.setTag(R.id.imageType, ImageType.KLINEIMAGE);
				vh.iv_messageImage.setTag(R.id.itemPositionTag,position);
			}
			else if (mb.getImageUrl() != null &&!mb.getImageUrl().isEmpty()) {
				// Only the first URL in the message's list is shown.
				getBitmapFromCache(vh.iv_messageImage, mb.getImageUrl().get(0),
						ImageType.CONTENTPIC, position);				
			} 
			else {
				vh.iv_messageImage.setVisibility(View.GONE);
			}
			//显示或隐藏时间
			if (position == 0) {
				vh.ll_messageTime.setVisibility(View.VISIBLE);
				vh.tv_messageTime.setText(mb.getP2n());
			}
			//如果上一条消息与本条消息时间间隔在5分钟之内则不显示时间
			else if (mb.getTime() - messageList.get(position - 1).getTime() < 300000) {
			    vh.ll_messageTime.setVisibility(View.GONE);
			}
			//否则显示时间条
			else {
				vh.ll_messageTime.setVisibility(View.VISIBLE);
				vh.tv_messageTime.setText(mb.getP2n());
			}
			break;
		}
		// The bottom spacer appears only on the last row, and is hidden again when that view is
		// recycled for an earlier row.
		if (position == messageList.size() - 1) {
			vh.tv_bottomGap.setVisibility(View.VISIBLE);
		} else {
			vh.tv_bottomGap.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Sets a placeholder before looking up the bitmap, so a recycled view never shows the previous
	 * row's picture. Content and chart pictures ask the local cache for at most 160 by 125, user
	 * pictures for 40 by 40. An empty URL hides content pictures but keeps the face placeholder.
	 * The keyed tags set at the end are what onClick reads.
	 */
	public void getBitmapFromCache(ImageView iv, String url, ImageType type, int position) {
		int maxHeight = 0;
		int maxWidth = 0;
		switch (type) {
		case CONTENTPIC:
		case KLINEIMAGE: 
			if (TextUtils.isEmpty(url)) {
				iv.setVisibility(View.GONE);
				return;
			}		
			else {
				iv.setVisibility(View.VISIBLE);
			}
			maxHeight = 125;
			maxWidth = 160;
			iv.setImageResource(R.drawable.ic_nosources);
			break;
		case USERPIC:
			maxWidth = 40;
			maxHeight = 40;
			iv.setImageResource(R.drawable.ic_noface);
			break;

		}
		if (!TextUtils.isEmpty(url)) {
			Bitmap bitmap = asyncDownloader.getBitMapFromLocalCache(url,
					maxWidth, maxHeight);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			}
			else if (imageDownLoadMap.get(url) == null) {
				imageDownLoadMap.put(url, LoadState.START);
				asyncDownloader.downloadImage(url, iv,
						imageCallBack);
			}
			iv.setVisibility(View.VISIBLE);
			iv.setTag(R.id.imageType, type);
			iv.setTag(R.id.imageUrl, url);
			iv.setTag(R.id.itemPositionTag, position);
		}
	}

	/**
	 * Null or empty lists are ignored. Example: inserting [a, b, c] at 0 adds c, then b before c,
	 * then a before b, giving [a, b, c].
	 */
	public void addMessage(int position, List<MessageBean> messageList) {
		if (messageList == null) {
			return;
		}
		else if (messageList.isEmpty()) {
			return;
		}
		// 倒序逐条插入到同一位置，以保持原有顺序
		for (int i = messageList.size() - 1; i >= 0; i--) {
			MessageBean mb = messageList.get(i);
			addMessage(position, mb);
		}
	}

	/**
	 * Mutates the bean: its content becomes the plain text of the parsed HTML. Type 1 has URLs and
	 * emotions turned into spans, while other types only get emotions. Empty content skips
	 * formatting, so formatContent keeps whatever the bean had. position must be between 0 and the
	 * current size, or List.add throws.
	 */
	public void addMessage(int position, MessageBean mb) {
		if (!TextUtils.isEmpty(mb.getContent())) {
			String content = String.valueOf(Html.fromHtml(mb.getContent()));
			mb.setContent(content);
			
			if (mb.getType() == 1) {
				mb.setFormatContent(Filter.getInstance().filterUrlAndEmotion(
						content, mContext));
			} else {
				SpannableStringBuilder span = new SpannableStringBuilder(content);
				span = Filter.getInstance().filterEmotion(span, mContext);
				mb.setFormatContent(span);
			}
		}
		mb.setKey("KEY_CHAT_DETAIL_" + otherUid);
		messageList.add(position, mb);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// An idle state on an empty list also takes the cancel branch below.
		if (scrollState == SCROLL_STATE_IDLE && !messageList.isEmpty()) {
			showImage();
		} else {
			// Any scrolling state other than idle cancels the pending download tasks. Their START
			// entries are dropped and the rows bound again, so each asks for its picture anew.
			asyncDownloader.cancelTask();
			if (imageDownLoadMap.values().removeAll(Collections.singleton(LoadState.START))) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isFirstEnter && messageList != null && !messageList.isEmpty()) {
			isFirstEnter = false;
			showImage();
		}
	}

	public void showImage() {

	}

	public boolean isDataRefresh() {
		return hasDataRefresh;
	}

	public void setDataRefresh(boolean hasRefresh) {
		this.hasDataRefresh = hasRefresh;
	}

	/**
	 * Caches the child views of one inflated row so binds skip findViewById.
	 */
	private class ViewHolder {
		LinearLayout ll_messageTime;
		TextView tv_messageTime;
		ImageView iv_userPic;
		LinearLayout ll_messageContent;
		TextView tv_title;
		KLineLayout kv_messageKLine;
		TextView tv_messageType;
		TextView tv_messageContent;
		TextView tv_messageAction;
		ImageView iv_messageImage;
		TextView tv_bottomGap;
	}

	/**
	 * Dispatches by view id. Each case only acts when the position tag set during binding is
	 * present.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_userPic:
			if (v.getTag(R.id.itemPositionTag) != null) {
				// The value sent is the row position from the keyed tag, not the sender uid held
				// in the default tag.
				int uid = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle userBundle = new Bundle();
				userBundle.putInt(BUNDLE_KEY_ITEMPOSITION, uid);
				MessageTools.getInstance().sendMessage(handler, userBundle, ONCLICK_USERPIC);
			}
			break;
		case R.id.ll_messageContent:
			if (v.getTag(R.id.itemPositionTag) != null) {
				int actionPosition = (Integer) v.getTag(R.id.itemPositionTag); 
				Bundle actionBundle = new Bundle();
				actionBundle.putInt(BUNDLE_KEY_ITEMPOSITION, actionPosition);			
				if (v.getTag(R.id.kLine_markPointEnable) != null) {
					boolean markEnable = (Boolean) v.getTag(R.id.kLine_markPointEnable);
					actionBundle.putBoolean(BUNDLE_KEY_KLINEMARK, markEnable);
				}
				MessageTools.getInstance().sendMessage(handler, actionBundle, ONCLICK_MESSAGEITEM);
			}
			break;
		case R.id.iv_messageImage:
			if (v.getTag(R.id.itemPositionTag) != null) {
				int position = (Integer) v.getTag(R.id.itemPositionTag); 
				MessageBean mb = messageList.get(position);
				ImageType imageType = (ImageType) v.getTag(R.id.imageType);

				// Chart icons send the chart type and code; any other picture sends the URL stored
				// by getBitmapFromCache.
				if (imageType == ImageType.KLINEIMAGE) {
					if (mb.getkLineType() != -1) {
						Bundle bundle = new Bundle();
						bundle.putInt(BUNDLE_KEY_KLINETYPE, mb.getkLineType());
						bundle.putString(BUNDLE_KEY_KLINECODE, mb.getkLineCode());
						MessageTools.getInstance().sendMessage(handler, bundle, ONCLICK_KLINE);
					} 			
					
				} else {
					String url = String.valueOf(v.getTag(R.id.imageUrl));
					Bundle imageBundle = new Bundle();
					imageBundle.putString(BUNDLE_KEY_IMAGEURL, url);
					MessageTools.getInstance().sendMessage(handler, imageBundle, ONCLICK_MESSAGEIMAGE);
					}
			}

			break;
		}
	}

	/**
	 * Bridges the chart view's callbacks. A chart click sends the stock code with the type
	 * currently recorded for that message, and a type change records the new type so the next bind
	 * passes it to changeCompanyCode.
	 */
	private class KLineListener implements onChangeListener,onClickListener{

		@Override
		public void clickKLine(View view,int type) {
			if (view.getTag(R.id.itemPositionTag) != null) {
				int position = (Integer)view.getTag(R.id.itemPositionTag);
				MessageBean messageItem = messageList.get(position);
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_KLINECODE, messageItem.getStockCode());
				bundle.putInt(BUNDLE_KEY_KLINETYPE,kLineTypeMap.get(messageItem.getUuid()));
				MessageTools.getInstance().sendMessage(handler, bundle, ONCLICK_KLINE);
			}
		}

		@Override
		public void changeKLineType(View view,int type) {
			if (view.getTag(R.id.itemPositionTag) != null) {
				int position = (Integer)view.getTag(R.id.itemPositionTag);
				MessageBean messageItem = messageList.get(position);
				kLineTypeMap.put(messageItem.getUuid(), type);
			}
		}
	}
}
