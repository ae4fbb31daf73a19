/*
 * Shows a list of topics, each with a name, a description, a logo and a subscribe button whose
 * look depends on the topic's focus state. Clicks on a row or its button are not handled here:
 * they are forwarded to the handler as messages carrying the row position in a Bundle. Logos are
 * loaded lazily. getBitmap uses the local cache or tags the ImageView with the URL still needed,
 * and showImage later starts downloads for tagged views on screen. ChanceImageCallBlack then fills
 * every waiting view that still carries that URL. downLoadMap and the R.id.imageUrl tags are the
 * state these steps share.
 */
package com.zalvilor.component;

import android.content.Context;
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
import android.widget.TextView;

import com.zalvilor.bean.TopicBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邂逅页面的适配器
 * 
 */
public class ChanceTopicAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Receives CLICK_TOPIC and CLICK_SUBSCRIBETOPIC messages built in onClick.
	 */
	private Handler handler;
	private LayoutInflater mInflater;
	private List<TopicBean> data;

	// 邂逅图片加载
	private Map<String, List<ImageView>> downLoadMap;
	/**
	 * Supplies cached bitmaps and downloads. The pending views for each URL are kept in
	 * downLoadMap, keyed by URL.
	 */
	private AsyncBitmapLoader asyncBitmapLoader;
	private ChanceTopicAdapter.ChanceImageCallBlack imageCallBack;
	/**
	 * Lets onScroll start the first image load once data is present, because no idle scroll state
	 * arrives before the user scrolls.
	 */
	private boolean isFirstEnter;
	private ListView lv_content;
	/**
	 * Only stored and returned here. Nothing in this class reads it.
	 */
	private int mTouchIndex;

	public static final int CLICK_TOPIC = 1;
	public static final int CLICK_SUBSCRIBETOPIC = 2;
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_TOPIC_NAME = "BUNDLE_KEY_TOPIC_NAME";

	public ChanceTopicAdapter(Context context, Handler handler, ListView lv_content) {
		this.handler = handler;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.data = new ArrayList<TopicBean>();

		downLoadMap = new HashMap<String, List<ImageView>>();
		asyncBitmapLoader = new AsyncBitmapLoader();
		imageCallBack = new ChanceImageCallBlack();
		isFirstEnter = true;
		this.lv_content = lv_content;
		mTouchIndex = 0;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int postion) {
		// Rows are reached through getData() and the position tags, not through this method.
		return null;
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup group) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			// Inflated with a null parent, so the item layout's root layout parameters are not
			// applied.
			convertView = mInflater.inflate(R.layout.chance_topic_item, null);
			vh.ll_chanceTopic = (LinearLayout) convertView.findViewById(R.id.ll_chanceTopic);
			vh.iv_topicPic = (ImageView) convertView.findViewById(R.id.iv_topicPic);
			vh.tv_topicName = (TextView) convertView.findViewById(R.id.tv_topicName);
			vh.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			vh.ll_subscribe = (LinearLayout) convertView.findViewById(R.id.ll_subscribe);
			vh.tv_subscribe = (TextView) convertView.findViewById(R.id.tv_subscribe);

			// 事件绑定
			vh.ll_chanceTopic.setOnClickListener(this);
			vh.ll_subscribe.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// getCount returns data.size(), so rows exist only when data is non-empty. The check keeps
		// data.get(position) from running on an empty list.
		if (!data.isEmpty()) {
			TopicBean topicItem = data.get(position);

			vh.tv_topicName.setText(topicItem.getName());
			// Called on every bind, so a recycled row drops the previous topic's picture and URL
			// tag before the new one is set.
			getBitmap(vh.iv_topicPic, topicItem.getLogoUrl(), Constant.ImageType.USERPIC);
			vh.tv_desc.setText(topicItem.getDesc());
			// A state of 1 shows "取消" and -1 shows "订阅", each with its own background, and 0 hides
			// the button. Any other value leaves the button as the recycled row had it.
			switch (topicItem.getFocusState()) {
			case 1:
				vh.ll_subscribe.setVisibility(View.VISIBLE);
				vh.tv_subscribe.setText("取消");
				vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_unfocusable);
				break;
			case -1:
				vh.ll_subscribe.setVisibility(View.VISIBLE);
				vh.tv_subscribe.setText("订阅");
				vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_focusable);
				break;
			case 0:
				vh.ll_subscribe.setVisibility(View.GONE);
				break;
			}
			
			// 记录选择的是哪个项目
			vh.ll_chanceTopic.setTag(R.id.itemPositionTag, Integer.valueOf(position));
			// Every row shares this adapter as its click listener, so the tag is the only way
			// onClick learns which row was tapped.
			vh.ll_subscribe.setTag(R.id.itemPositionTag, Integer.valueOf(position));
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_chanceTopic: {
			// The tag was set in getView. The topic name is read from data at click time, so it
			// reflects the list as it is then.
			int topicIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle topicBundle = new Bundle();
			topicBundle.putInt(BUNDLE_KEY_ITEMPOSITION, topicIndex);
			topicBundle.putString(BUNDLE_KEY_TOPIC_NAME, data.get(topicIndex).getName());
			MessageTools.getInstance().sendMessage(handler, topicBundle, ChanceTopicAdapter.CLICK_TOPIC);
			break;
		}
		case R.id.ll_subscribe: {
			// Only the position is sent, so the handler must look up the topic itself, for example
			// through getData().
			int subscribePosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle subscribeBundle = new Bundle();
			subscribeBundle.putInt(ChanceTopicAdapter.BUNDLE_KEY_ITEMPOSITION,
					subscribePosition);
			MessageTools.getInstance().sendMessage(handler, subscribeBundle,
					ChanceTopicAdapter.CLICK_SUBSCRIBETOPIC);
			break;
		}

		}

	}

	public List<TopicBean> getData() {
		return data;
	}

	/**
	 * An fType of 0 replaces the list and any other value appends to it. For example, 3 items
	 * appended with 2 gives 5. Null or empty input is ignored, so it never clears the list. No
	 * change notification is made here.
	 */
	public void setData(int fType, List<TopicBean> inputData) {
		if (null != inputData && !inputData.isEmpty()) {
			if (fType == 0)// 替换原有数据
			{
				data.clear();
				data.addAll(0, inputData);
			} else {
				data.addAll(inputData);
			}
		}
	}

	private void getBitmap(ImageView iv, String url, Constant.ImageType type) {
		if (iv == null) {
			return;
		}
		// Cached bitmaps are requested at most 40 by 40.
		int maxWidth = 40;
		int maxHeight = 40;

		// The placeholder and cleared tag are the defaults. They remain when the URL is empty.
		iv.setImageResource(R.drawable.ic_noface);
		iv.setTag(R.id.imageUrl, null);
		if (!TextUtils.isEmpty(url)) {
			Bitmap bitmap = asyncBitmapLoader.getBitMapFromLocalCache(url,
					maxWidth, maxHeight);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
				iv.setTag(R.id.imageUrl, null);
			} else {
				// A non-null tag marks the view as still waiting. showImage picks up only such
				// views.
				iv.setTag(R.id.imageUrl, url);
			}
			iv.setVisibility(View.VISIBLE);
		}
	}

	private class ViewHolder {
		LinearLayout ll_chanceTopic;
		ImageView iv_topicPic;
		TextView tv_topicName;
		TextView tv_desc;
		LinearLayout ll_subscribe;
		TextView tv_subscribe;
	}

	// 异步加载图片后刷新列表
	private class ChanceImageCallBlack implements AsyncBitmapLoader.ImageCallBack {
		/**
		 * A view is filled only if its tag still equals this URL. A row recycled to another topic
		 * in the meantime is skipped. Clearing the tag stops showImage from requesting the image
		 * again.
		 */
		public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitmap) {
			if (bitmap != null) {
				List<ImageView> list = downLoadMap.get(imageUrl);
				if (list != null) {
					if (!list.isEmpty()) {
						for (ImageView iv : list) {
							if (iv.getTag(R.id.imageUrl) != null) {
								String url = String.valueOf(iv.getTag(R.id.imageUrl));
								if (url.equals(imageUrl)) {
									iv.setImageBitmap(bitmap);
									iv.setTag(R.id.imageUrl, null);
								}
							}
						}
					}
				}
			}
			// Dropping the entry lets a later request start a new download, also when the
			// bitmap is null.
			downLoadMap.remove(imageUrl);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onScroll also fires after layout, so this loads the first screen without user input. It
		// runs only once.
		if (isFirstEnter && !data.isEmpty()) {
			isFirstEnter = false;
			showImage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Downloads start only when scrolling stops, not for rows that merely pass by.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (!data.isEmpty()) {
				showImage();
			}
			break;

		}
	}

	/**
	 * 为当前屏幕中可见的列表项加载图片
	 */
	public void showImage() {
		int firstVisibleItem = lv_content.getFirstVisiblePosition();
		int lastVisibleItem = lv_content.getLastVisiblePosition();
		// Child views are indexed from the first visible one. With positions 10 to 12 visible,
		// position 12 maps to child 2.
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			ViewGroup selectView = (ViewGroup) lv_content
					.getChildAt(i - firstVisibleItem);
			ImageView iv_topicPic = (ImageView) selectView
					.findViewById(R.id.iv_topicPic);
			// A null tag means the image came from the cache or the topic has no URL.
			if (iv_topicPic != null
					&& iv_topicPic.getTag(R.id.imageUrl) != null) {
				String imageUrl = String.valueOf(iv_topicPic
						.getTag(R.id.imageUrl));
				loadImageByUrl(imageUrl, iv_topicPic);
			}
		}
	}

	/**
	 * 根据图片url下载图片，并记录等待该图片的ImageView
	 * 
	 * @param imageUrl
	 *            图片的url
	 */
	public void loadImageByUrl(String imageUrl, ImageView iv) {
		if (!TextUtils.isEmpty(imageUrl) && iv != null) {
			// A missing list means no download is running for this URL. Two rows with the same
			// logo cause one download, and both views go into the same list.
			List<ImageView> list = downLoadMap.get(imageUrl);
			if (list == null) {
				list = new ArrayList<ImageView>();
				// No ImageView is passed. The callback finds its targets through downLoadMap
				// instead.
				asyncBitmapLoader.downloadImage(imageUrl, null, imageCallBack);
			}
			list.add(iv);
			downLoadMap.put(imageUrl, list);
		}
	}

	public int getmTouchIndex() {
		return mTouchIndex;
	}

	public void setmTouchIndex(int mTouchIndex) {
		this.mTouchIndex = mTouchIndex;
	}

}
