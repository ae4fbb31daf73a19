package com.zalvilor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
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

import com.zalvilor.bean.MessageBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter implements
		View.OnClickListener, AbsListView.OnScrollListener, View.OnLongClickListener {

	public static final int CLICK_MESSAGE = 6;
	public static final int LONGCLICK_MESSAGEMENU = 7;
	public static String BUNDLE_KEY_OTHERUID = "OTHERUID";
	public static String BUNDLE_KEY_OTHERNICK = "OTHERNICK";
	public static String BUNDLE_KEY_OTHERUSERPIC = "OTHERUSERPIC";
	public static String BUNDLE_KEY_UNREADSIZE = "UNREADSIZE";
	public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";

	private String TAG = "MessageListAdapter";
	private LayoutInflater mInflater;
	private List<MessageBean> messageList;
	/**
	 * Maps a url to the view waiting for it, so showImage starts each download once.
	 */
	private Map<String, ImageView> downLoadMap;
	/**
	 * 标记刚刷新过数据
	 */
	public boolean dataAfterRefresh;
	private boolean isFirstEnter;
	/**
	 * 当前第一个可见项以及可见项数
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	/**
	 * 接收点击和长按消息的Handler
	 */
	private Handler handler;

	/**
	 * 下载图片
	 */
	private AsyncBitmapLoader downLoader;
	private AsyncBitmapLoader.ImageCallBack imageCallBack;

	/**
	 * 消息列表
	 */
	private ListView lv_messageList;

	/**
	 * 昵称颜色
	 */
	private int userNickColor;
	private int companyNickColor;

	public MessageListAdapter(Context context,ListView lv_messageList, List<MessageBean> initData,
			Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lv_messageList = lv_messageList;
		this.handler = handler;
		this.downLoader = new AsyncBitmapLoader();
		this.messageList = new ArrayList<MessageBean>();
		if (initData != null && !initData.isEmpty())
			messageList.addAll(initData);

		this.downLoadMap = new HashMap<String, ImageView>();
		this.imageCallBack = new AsyncBitmapLoader.ImageCallBack() {

			@Override
			public void imageLoad(String imageUrl, ImageView imageView,
					Bitmap bitmap) {
				if (bitmap != null && imageView != null) {
					//要对应
					if (imageUrl.equals(imageView.getTag(R.id.imageUrl))) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(R.id.imageUrl, null);
					}
				}
				downLoadMap.remove(imageUrl);
			}

		};

		this.companyNickColor = context.getResources().getColor(
				R.color.companyNickColor);
		this.userNickColor = context.getResources().getColor(
				R.color.userNickColor);
		
		this.isFirstEnter = true;
	}

	public int getCount() {
		return messageList.size();
	}

	public MessageBean getItem(int position) {
		return messageList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_list_item, null);
			vh.rl_msgEnter = (LinearLayout) convertView
					.findViewById(R.id.ll_msgEnter);
			vh.iv_userPic = (ImageView) convertView
					.findViewById(R.id.iv_userPic);
			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_userNick);
			vh.tv_messageSummary = (TextView) convertView
					.findViewById(R.id.tv_messageSummary);
			vh.tv_messageTime = (TextView) convertView
					.findViewById(R.id.tv_messageTime);
			vh.ll_newMsg = (RelativeLayout) convertView
					.findViewById(R.id.ll_newMsg);
			vh.tv_unreadSize = (TextView) convertView
					.findViewById(R.id.tv_unreadSize);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (!messageList.isEmpty()) {
			MessageBean mb = messageList.get(position);
			getBitmapFromCache(vh.iv_userPic, mb.getOtherUserPic(), position);

			vh.tv_nick.setText(mb.getOtherNick());
			//设置名字颜色
			if(mb.isCompany()){
				vh.tv_nick.setTextColor(companyNickColor);
			}else{
				vh.tv_nick.setTextColor(userNickColor);
			}	
			vh.tv_messageSummary.setText(mb.getContent());
			vh.tv_messageTime.setText(mb.getP2n());

			//未读消息总数
			if (mb.getUnreadSize() > 99) {
				vh.ll_newMsg.setVisibility(View.VISIBLE);
				vh.tv_unreadSize.setText("\u2022\u2022\u2022");
			} else if (mb.getUnreadSize() > 0) {
				vh.ll_newMsg.setVisibility(View.VISIBLE);
				vh.tv_unreadSize.setText(String.valueOf(mb.getUnreadSize()));
			} else {
				vh.ll_newMsg.setVisibility(View.GONE);
			}

			// The position is re-tagged on every bind because rows are recycled; the click
			// handlers read it back.
			vh.rl_msgEnter.setTag(R.id.itemPositionTag, position);
			vh.rl_msgEnter.setOnLongClickListener(this);
			vh.rl_msgEnter.setOnClickListener(this);
		}

		return convertView;
	}

	public List<MessageBean> getMessageList() {
		return messageList;
	}

	/**
	 * 添加消息数据，同一用户的消息只保留一条
	 * 
	 * @param fType
	 *            0:add to top; 其他:add to bottom
	 * @param messageList
	 */
	public void addMessageList(int fType, List<MessageBean> messageList) {
		if (fType == 0) {
			// Top insert walks the incoming list backwards, putting each item at index 0, so
			// incoming order is kept: [A, B] becomes [A, B, old...]. An existing row with the same
			// uid is replaced.
			for (int i = messageList.size() - 1; i >= 0; i--) {
				MessageBean msg = messageList.get(i);
				long rUid = msg.getOtherUid();
				for (MessageBean localMsg : this.messageList) {
					long lUid = localMsg.getOtherUid();
					if (lUid == rUid) {
						//头像更换且本地无缓存时重新下载
						if (!localMsg.getOtherUserPic().equals(
								msg.getOtherUserPic())) {
							if (downLoader.getBitMapFromLocalCache(
									msg.getOtherUserPic(), 45, 45) == null) {
								// With a null ImageView this download only fills the cache; the
								// callback's null check skips display.
								downLoader.downloadImage(msg.getOtherUserPic(),
										null, imageCallBack);
							}
						}
						// Removing during the for-each works only because the loop breaks straight
						// after; going on would throw ConcurrentModificationException. Only the
						// first entry with this uid is removed.
						this.messageList.remove(localMsg);
						break;
					}
				}
				this.messageList.add(0, msg);
			}
		} else {
			// Bottom append drops incoming items whose uid is already listed; the existing row
			// stays as it was.
			for (int i = 0; i < messageList.size(); i++) {
				MessageBean msg = messageList.get(i);
				boolean sameUID = false;
				long rUid = msg.getOtherUid();
				for (MessageBean localMsg : this.messageList) {
					long lUid = localMsg.getOtherUid();
					if (lUid == rUid) {
						sameUID = true;
						//头像更换且本地无缓存时重新下载
						if (!localMsg.getOtherUserPic().equals(
								msg.getOtherUserPic())) {
							if (downLoader.getBitMapFromLocalCache(
									msg.getOtherUserPic(), 45, 45) == null) {
								downLoader.downloadImage(msg.getOtherUserPic(),
										null, imageCallBack);
							}
						}
						break;
					}
				}
				if (!sameUID) {
					this.messageList.add(this.messageList.size(), msg);
				}

			}
		}

		//标记刚刷新过数据
		dataAfterRefresh = true;
	}

	public void setUserPic(long uid, String pic) {
		// A uid of -1 or an empty pic is ignored. Only the first matching row is updated, and the
		// list is not redrawn.
		if (uid == -1 || TextUtils.isEmpty(pic)) {
			return;
		}
		for (MessageBean msg : messageList) {
			if (msg.getOtherUid() == uid) {
				msg.setOtherUserPic(pic);
				break;
			}
		}
	}

	public void onClick(View v) {
		int position = (Integer) v.getTag(R.id.itemPositionTag);
		MessageBean msg = messageList.get(position);
		Bundle bundle = new Bundle();
		bundle.putLong(BUNDLE_KEY_OTHERUID, msg.getOtherUid());
		bundle.putString(BUNDLE_KEY_OTHERNICK, msg.getOtherNick());
		bundle.putString(BUNDLE_KEY_OTHERUSERPIC, msg.getOtherUserPic());
		bundle.putInt(BUNDLE_KEY_UNREADSIZE, msg.getUnreadSize());
		// The bundle carries the unread count from before it is cleared below.
		MessageTools.getInstance().sendMessage(handler, bundle, CLICK_MESSAGE);

		//未读消息总数清0
		this.messageList.get(position).setUnreadSize(0);
		//更新界面
		this.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 Log.e(TAG, "onScrollState");
		// Downloads start only while idle; any scrolling cancels pending tasks.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			showImage();
		} else {
			downLoader.cancelTask();
			downLoadMap.clear();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;

		// The first onScroll with data loads visible pictures, since no idle state change arrives
		// until the user scrolls.
		if(this.isFirstEnter && this.messageList!=null&&!this.messageList.isEmpty()){
			this.isFirstEnter = false;
			//首次进入时加载可见项的图片
			showImage();
		}
	}
	public void showImage() {
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {
			// ListView children cover only the visible rows, so the child index is position minus
			// first visible.
			ViewGroup vg = (ViewGroup) lv_messageList.getChildAt(i
					- mFirstVisibleItem);
			ImageView iv = (ImageView) vg.findViewById(R.id.iv_userPic);
			if(iv==null)
				continue;
			// No tag means the picture came from the cache or there is no url.
			if(iv.getTag(R.id.imageUrl) == null)
				continue;
			String url = String.valueOf(iv.getTag(R.id.imageUrl));
			if (downLoadMap.get(url) == null) {
				downLoadMap.put(url, iv);
				downLoader.downloadImage(url, iv, imageCallBack);
			}
		}
	}

	public void getBitmapFromCache(ImageView iv, String url, int position) {
		// The placeholder goes first so a recycled row never shows the previous user's picture. On
		// a cache miss the url is only tagged; showImage downloads it once scrolling is idle.
		iv.setImageResource(R.drawable.ic_noface);
		iv.setTag(R.id.imageUrl, null);
		if(!TextUtils.isEmpty(url)){	
			Bitmap bitmap = downLoader.getBitMapFromLocalCache(url,iv.getWidth(),iv.getHeight());
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				iv.setTag(R.id.imageUrl, url);
			}
			iv.setVisibility(View.VISIBLE);
		}
		
	}


	/**
	 * 长按消息项，通知弹出消息菜单
	 */
	public boolean onLongClick(View v) {
		int position = (Integer) v.getTag(R.id.itemPositionTag);
		MessageBean msg = messageList.get(position);
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_OTHERNICK, msg.getOtherNick());
		bundle.putLong(BUNDLE_KEY_OTHERUID, msg.getOtherUid());
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
		MessageTools.getInstance().sendMessage(handler, bundle,
				LONGCLICK_MESSAGEMENU);
		// Returning true consumes the long press so onClick does not also fire.
		return true;
	}
	/*************************** 以下为ViewHolder **************************/

	private class ViewHolder {
		ImageView iv_userPic;
		TextView tv_nick;
		TextView tv_messageSummary;
		TextView tv_messageTime;
		RelativeLayout ll_newMsg;
		TextView tv_unreadSize;

		LinearLayout rl_msgEnter;
	}

}
