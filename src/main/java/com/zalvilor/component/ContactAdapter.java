/*
 * Shows a list of users with an avatar, nickname and description, and can place a letter header
 * above the first user of each first-letter group. Avatars are read from the loader's local cache
 * in getView. A cache miss is recorded as START in imageDownLoadMap and fetched only by showImage,
 * which runs once on the first scroll event after data exists and again each time scrolling stops.
 * Scrolling cancels pending downloads and passes the state map to restartCancelled, and a finished
 * download redraws the whole list. Tapping a row sends the user's id, nickname and avatar URL to
 * the handler as CLICK_USER.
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

import com.zalvilor.bean.User;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener,
		AbsListView.OnScrollListener {
	/**
	 * Bundle keys used in the CLICK_USER message built by onClick.
	 */
	public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static String BUNDLE_KEY_NICK = "BUNDLE_KEY_NICK";
	public static String BUNDLE_KEY_FACE_URL = "BUNDLE_KEY_FACE_URL";
	public static final int CLICK_USER = 1;
	/**
	 * Starts empty and grows only through setData; getData returns this same list that the adapter
	 * reads.
	 */
	private List<User> data;
	private LayoutInflater mFlater;
	private Handler mHandler;
	/**
	 * Cleared by the first onScroll call that finds data, so the initial screen of avatars loads
	 * once without waiting for a scroll.
	 */
	private boolean isFirstEnter;
	private ListView lv_content;
	private AsyncBitmapLoader downLoader;
	/**
	 * Load state per avatar URL: START after a cache miss, LOADING once a download is issued, and
	 * ERROR after a failed one; a successful download removes the entry.
	 */
	private Map<String, Constant.LoadState> imageDownLoadMap;
	private boolean displayFirstCharacter;

	public ContactAdapter(Context context, Handler handler, ListView lv_content) {
		super();
		mFlater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new ArrayList<User>();
		this.mHandler = handler;
		this.lv_content = lv_content;
		this.downLoader = new AsyncBitmapLoader();
		this.imageDownLoadMap = new HashMap<String, Constant.LoadState>();
		this.isFirstEnter = true;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mFlater.inflate(R.layout.contact_list_item, null);
			vh.ll_firstCharacter = (LinearLayout) convertView
					.findViewById(R.id.ll_firstCharacter);
			vh.tv_firstCharacter = (TextView) convertView
					.findViewById(R.id.tv_firstCharacter);
			vh.ll_userItem = (LinearLayout) convertView
					.findViewById(R.id.ll_relationshipItem);
			vh.iv_userPic = (ImageView) convertView
					.findViewById(R.id.iv_userPic);
			vh.tv_userNick = (TextView) convertView
					.findViewById(R.id.tv_userNick);
			vh.tv_userDsec = (TextView) convertView
					.findViewById(R.id.tv_userDsec);
			vh.ll_relationshipIcon = (LinearLayout) convertView
					.findViewById(R.id.ll_relationshipIcon);
			// The relationship icon is hidden once when the row is inflated, and this adapter
			// never shows it.
			vh.ll_relationshipIcon.setVisibility(View.GONE);
			vh.ll_userItem.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (data != null && !data.isEmpty()) {
			User focus = data.get(position);

			// A letter header appears at position 0 and wherever the first-character spelling
			// differs from the previous user's; for example, spellings A, A, B show headers on
			// rows 0 and 2. Because only the previous row is compared, groups form correctly only
			// when the data is ordered by that spelling.
			if (displayFirstCharacter) {
				boolean isShowFirstCharacter = false;
				if (position == 0) {
					isShowFirstCharacter = true;
				} else {
					if (!data.get(position - 1).getFirstCharacterSpelling()
							.equals(focus.getFirstCharacterSpelling())) {
						isShowFirstCharacter = true;
					}
				}

				if (isShowFirstCharacter) {
					vh.ll_firstCharacter.setVisibility(View.VISIBLE);
					vh.tv_firstCharacter.setText(focus
							.getFirstCharacterSpelling());
				} else {
					vh.ll_firstCharacter.setVisibility(View.GONE);
				}
			}
			getBitmapFromCache(vh.iv_userPic, focus.getUserPicSrc(), position);
			vh.tv_userNick.setText(focus.getNick());
			vh.tv_userDsec.setText(focus.getDesc());

			// The row position is stored on the clickable view so onClick can find the user in
			// data.
			vh.ll_userItem.setTag(R.id.itemPositionTag, position);
		}

		return convertView;
	}

	public List<User> getData() {
		return data;
	}

	/**
	 * Inserts the given users at the index instead of replacing the list, and ignores a null or
	 * empty list. It does not notify the list itself.
	 */
	public void setData(int position, List<User> data) {
		if (data != null && !data.isEmpty()) {
			this.data.addAll(position, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_relationshipItem:// 点击列表项
			// The position tag set in getView picks the user, whose id, nickname and avatar URL go
			// into the Bundle.
			int userPosition = (Integer) v.getTag(R.id.itemPositionTag);
			User selectedUser = data.get(userPosition);
			Bundle bundle = new Bundle();
			bundle.putLong(BUNDLE_KEY_UID, selectedUser.getUid());
			bundle.putString(BUNDLE_KEY_NICK, selectedUser.getNick());
			bundle.putString(BUNDLE_KEY_FACE_URL, selectedUser.getUserPicSrc());
			MessageTools.getInstance()
					.sendMessage(mHandler, bundle, CLICK_USER);
			break;
		}
	}

	/**
	 * An empty URL shows the default face. Otherwise the URL is tagged on the view for showImage,
	 * and a 45 by 45 cached bitmap is used if present. On a miss, the default face is shown and
	 * the URL is marked START only if it has no state yet, so LOADING and ERROR entries are not
	 * reset here.
	 */
	public void getBitmapFromCache(ImageView iv, String url, int position) {
		if (TextUtils.isEmpty(url)) {
			iv.setImageResource(R.drawable.ic_noface);
		} else {
			iv.setTag(R.id.itemPositionTag, position);
			Bitmap bitmap = downLoader.getBitMapFromLocalCache(url, 45, 45);
			iv.setTag(R.id.imageUrl, url);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				iv.setImageResource(R.drawable.ic_noface);
				Constant.LoadState loadState = imageDownLoadMap.get(url);
				if (loadState == null) {
					imageDownLoadMap.put(url, Constant.LoadState.START);
				}
			}
			iv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A loaded bitmap is not set on the view directly: the whole list is redrawn so getView reads
	 * the bitmap from the cache, and the URL's state entry is dropped. A null bitmap marks the URL
	 * as ERROR, and showImage does not fetch it again.
	 */
	private AsyncBitmapLoader.ImageCallBack imageCallBack = new AsyncBitmapLoader.ImageCallBack() {
		@Override
		public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitmap) {
			if (bitmap != null) {
				notifyDataSetChanged();
				imageDownLoadMap.remove(imageUrl);
			} else {
				imageDownLoadMap.put(imageUrl, Constant.LoadState.ERROR);
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops with data present, visible avatars in START state are fetched; any
		// other state cancels running downloads and hands the state map to restartCancelled.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& !data.isEmpty()) {
			showImage();
		} else {
			downLoader.cancelTask();
			AsyncBitmapLoader.restartCancelled(imageDownLoadMap);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This loads the first screen of images without waiting for a scroll to end. It runs once,
		// and only after at least one user is present.
		if (isFirstEnter && data != null && data.size() > 0) {
			isFirstEnter = false;
			showImage();
		}
	}

	/**
	 * Walks the on-screen rows, turning each position into a child index by subtracting the first
	 * visible position, and stops past the last user. Each avatar URL comes from the tag set in
	 * getView. Only URLs in START are downloaded and then marked LOADING, so a URL is not fetched
	 * twice while its download is pending.
	 */
	private void showImage() {
		int firstVisiblePosition = lv_content.getFirstVisiblePosition();
		int lastVisiblePosition = lv_content.getLastVisiblePosition();
		for (int i = firstVisiblePosition; i <= lastVisiblePosition
				&& lv_content != null && data.size() > i; i++) {
			LinearLayout ll_item = (LinearLayout) lv_content
					.getChildAt(i - firstVisiblePosition);
			ImageView iv_userPic = (ImageView) ll_item
					.findViewById(R.id.iv_userPic);
			String tagUrl = String.valueOf(iv_userPic
					.getTag(R.id.imageUrl));
			if (!TextUtils.isEmpty(tagUrl)) {
				Constant.LoadState load = imageDownLoadMap.get(tagUrl);
				if (load == Constant.LoadState.START) {
					downLoader.downloadImage(tagUrl, iv_userPic,
							imageCallBack);
					imageDownLoadMap.put(tagUrl, Constant.LoadState.LOADING);
				}
			}
		}
	}

	public void setDisplayFirstCharacter(boolean displayFirstCharacter) {
		this.displayFirstCharacter = displayFirstCharacter;
	}

	/**
	 * Caches each row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		/** 以首字母形式显示的拼音 */
		LinearLayout ll_firstCharacter;
		TextView tv_firstCharacter;

		LinearLayout ll_userItem;
		ImageView iv_userPic;
		TextView tv_userNick;
		TextView tv_userDsec;
		LinearLayout ll_relationshipIcon;
	}
}
