/*
 * Feeds a list of topics, each row showing name, time, logo, title and summary. Logos are loaded
 * lazily. While a row is bound, only a local cache is checked and a missing image's URL is stored
 * on the view. When scrolling stops, or on the first scroll callback, showImage starts one
 * download per URL for the visible rows. The loadMap groups the views waiting on each URL. The
 * callback fills the views that still want that URL, then clears the entry. Taps on a row's name
 * or content are sent to the handler as a bundle holding the row position.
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
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		View.OnClickListener {
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

	public static final int CLICK_ARTICLE = 1;
	public static final int CLICK_TOPIC = 2;

	private LayoutInflater mInflater;
	private List<TopicBean> data;

	private AsyncBitmapLoader bitmapLoader;
	private AsyncBitmapLoader.ImageCallBack bitmapcallBack;
	/**
	 * Maps an image URL to the views waiting for it. A key is present only while its download is
	 * in flight.
	 */
	private Map<String, List<ImageView>> loadMap;
	/**
	 * Makes onScroll trigger showImage once, so the first screen gets images without needing a
	 * scroll.
	 */
	private boolean isFirstEnter;
	private ListView lv_content;

	private Handler handler;

	private class ViewHolder {
		ImageView iv_topicPic;
		TextView tv_topicName;
		TextView tv_topicTime;
		LinearLayout ll_topicName;
		LinearLayout ll_content;
		XRTextView tv_topicTitle;
		XRTextView tv_topicSummary;
	}

	public TopicListAdapter(Context ctx, ListView lv_content,
			List<TopicBean> initData, Handler handler) {
		mInflater = (LayoutInflater) ctx.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Copies the given items into a list owned by this adapter, so later changes to initData
		// are not seen.
		data = new ArrayList<TopicBean>();
		if (initData != null && !initData.isEmpty()) {
			data.addAll(initData);
		}
		bitmapLoader = new AsyncBitmapLoader();
		bitmapcallBack = new AsyncBitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(String imageUrl, ImageView imageView,
					Bitmap bitmap) {
				// Every waiting view still bound to this URL gets the bitmap. The entry is then
				// dropped so a later showImage can start a new download for that URL.
				List<ImageView> imageViewList = loadMap.get(imageUrl);
				if (bitmap != null && imageViewList != null && !imageViewList.isEmpty()) {
					for (int i = 0; i < imageViewList.size(); i++) {
						ImageView v = imageViewList.get(i);
						// The check skips views that were recycled to another row, or given a
						// cached image, after they were queued.
						if (imageUrl.equals(v.getTag(R.id.imageUrl))) {
							v.setImageBitmap(bitmap);
						}
					}
				}
				if (imageViewList != null) {
					imageViewList.clear();
				}
				loadMap.remove(imageUrl);
			}
		};
		loadMap = new HashMap<String, List<ImageView>>();
		isFirstEnter = true;
		this.lv_content = lv_content;
		this.handler = handler;
	}

	/**
	 * With fType 0, local [A,B,C] plus incoming [B,X] first drops B, then gives [B,X,A,C].
	 * Otherwise local [A,B,C] plus [C,D] gives [A,B,C,D], because the incoming list's first item
	 * is removed from the caller's list when its name matches the last local one. No
	 * notifyDataSetChanged is called here.
	 */
	public void setData(int fType, List<TopicBean> inputData) {
		if (inputData == null || inputData.isEmpty()) {
			return;
		}
		/**
		 * fType为0时从头部添加并替换同名话题，否则从尾部添加
		 */
		if (fType == 0) {
			if (!data.isEmpty()) {
				for (TopicBean topic : inputData) {
					for (TopicBean localTopic : data) {
						// Each incoming topic removes at most one local topic with the same name;
						// the break also avoids changing data while the loop is still iterating.
						if (topic.getName().equals(localTopic.getName())) {
							data.remove(localTopic);
							break;
						}
					}
				}
			}
			data.addAll(0, inputData);
		} else {
			if (!data.isEmpty()) {
				String localTopicName = data.get(data.size() - 1).getName();
				String dataTopicName = inputData.get(0).getName();
				if (localTopicName.equals(dataTopicName)) {
					inputData.remove(0);
				}
			}
			data.addAll(data.size(), inputData);
		}
	}

	public List<TopicBean> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position past the end instead of throwing.
		return position >= data.size() ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.topic_list_item, null);
			vh.ll_topicName = (LinearLayout) convertView
					.findViewById(R.id.ll_topicName);
			vh.tv_topicName = (TextView) convertView
					.findViewById(R.id.tv_topicName);
			vh.iv_topicPic = (ImageView) convertView
					.findViewById(R.id.iv_topicPic);
			vh.tv_topicTime = (TextView) convertView
					.findViewById(R.id.tv_topicTime);
			vh.ll_content = (LinearLayout) convertView
					.findViewById(R.id.ll_content);
			vh.tv_topicTitle = (XRTextView) convertView
					.findViewById(R.id.tv_topicTitle);
			vh.tv_topicSummary = (XRTextView) convertView
					.findViewById(R.id.tv_topicSummary);

			vh.ll_topicName.setOnClickListener(this);
			vh.ll_content.setOnClickListener(this);
			vh.tv_topicSummary
					.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (!data.isEmpty()) {
			TopicBean topic = data.get(position);
			vh.tv_topicName.setText(topic.getName());

			vh.tv_topicTime.setText(TimeUtils.getInstance().dateFormat(
					topic.getTime()));

			getBitmapByUrl(topic.getLogoUrl(), vh.iv_topicPic);
			if (!TextUtils.isEmpty(topic.getTitle())) {
				vh.tv_topicTitle.setXRText(topic.getTitle());
				vh.tv_topicTitle.setVisibility(View.VISIBLE);
			} else {
				vh.tv_topicTitle.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(topic.getSummary())) {
				vh.tv_topicSummary.setXRText(topic.getSummary());
			} else {
				vh.tv_topicSummary.setXRText("");
			}
			// Stores the position on both clickable areas so onClick can report which row was
			// tapped.
			vh.ll_content.setTag(R.id.itemPositionTag, position);
			vh.ll_topicName.setTag(R.id.itemPositionTag, position);
		}
		return convertView;
	}

	/**
	 * Always resets to the placeholder first, so a recycled view never shows the previous row's
	 * logo. A null tag means nothing to fetch. A URL tag marks the view for showImage to download.
	 */
	private void getBitmapByUrl(String url, ImageView v) {
		v.setImageResource(R.drawable.ic_noface);
		v.setTag(R.id.imageUrl, null);
		if (!TextUtils.isEmpty(url)) {
			Bitmap bitmap = bitmapLoader
					.getBitMapFromLocalCache(url, v.getMeasuredWidth(),
							v.getMeasuredHeight());
			if (bitmap != null) {
				v.setImageBitmap(bitmap);
				v.setTag(R.id.imageUrl, null);
			} else {
				v.setTag(R.id.imageUrl, url);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Downloads are held back while the list moves and started only when it comes to rest.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !data.isEmpty()) {
			showImage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isFirstEnter && data != null && !data.isEmpty()) {
			isFirstEnter = false;
			showImage();
		}
	}

	public void showImage() {
		int firstVisibleItem = lv_content.getFirstVisiblePosition();
		int lastVisibleItem = lv_content.getLastVisiblePosition();

		// List children are indexed from the first visible row, so the child index is the position
		// minus firstVisibleItem.
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			ViewGroup container = (ViewGroup) lv_content
					.getChildAt(i - firstVisibleItem);
			ImageView topicPic = (ImageView) container
					.findViewById(R.id.iv_topicPic);
			if (topicPic.getTag(R.id.imageUrl) != null) {
				String url = String.valueOf(topicPic.getTag(R.id.imageUrl));
				List<ImageView> loadList = loadMap.get(url);
				// Only the first view asking for a URL starts a download. Later views for the same
				// URL join its list and are filled by the same callback.
				if (loadList == null) {
					loadList = new ArrayList<ImageView>();
					bitmapLoader.downloadImage(url, null, bitmapcallBack);
				}
				loadList.add(topicPic);
				loadMap.remove(url);
				loadMap.put(url, loadList);
			}
		}
	}

	/**
	 * Name taps send CLICK_TOPIC and content taps send CLICK_ARTICLE, each with the row position
	 * under BUNDLE_KEY_ITEMPOSITION.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_topicName:
			int topicPosition = (Integer) v
					.getTag(R.id.itemPositionTag);
			Bundle topicBundle = new Bundle();
			topicBundle.putInt(BUNDLE_KEY_ITEMPOSITION, topicPosition);
			MessageTools.getInstance().sendMessage(handler, topicBundle,
					CLICK_TOPIC);
			break;
		case R.id.ll_content:
			int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle itemBundle = new Bundle();
			itemBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			MessageTools.getInstance().sendMessage(handler, itemBundle,
					CLICK_ARTICLE);
			break;
		default:
			break;
		}
	}
}
