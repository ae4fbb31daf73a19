/*
 * Binds User entries to rows with an avatar, nickname, description and a follow-status icon, and
 * turns taps into Handler messages. A row tap sends the user id; an icon tap sends the id, the
 * position and whether to follow or unfollow. Avatars load lazily: getView shows a cached bitmap
 * or a placeholder and marks an uncached URL START in imageDownLoadMap. showImage downloads the
 * visible START URLs and marks them LOADING, and the download callback either removes the entry
 * and redraws, or marks it ERROR. showImage runs from the scroll callbacks, so loading needs this
 * adapter set as the ListView's scroll listener, or needs callers to call showImage themselves.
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

public class RelationAdapter extends BaseAdapter implements View.OnClickListener,AbsListView.OnScrollListener {
	/**
	 * Action values sent under BUNDLE_KEY_RELATIONTYPE; onClick chooses between them from the
	 * user's current status.
	 */
	public final static int RelationType_Unfollow = 0;
	public final static int RelationType_follow = 1;
	
	public final static String BUNDLE_KEY_UID = "UID";
	public final static String BUNDLE_KEY_RELATIONTYPE = "RELATIONTYPE";
	public final static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	
	/**
	 * Message codes: CLICKITEM carries BUNDLE_KEY_UID only, and CLICKRELATIONSHIP also carries
	 * BUNDLE_KEY_RELATIONTYPE and BUNDLE_KEY_ITEMPOSITION.
	 */
	public final static int CLICKITEM = 0;
	public final static int CLICKRELATIONSHIP = 1;
	
	private List<User> relationList = new ArrayList<User>();
	private LayoutInflater mInflater;
	private Handler handler;
	
	private ListView lv_relationList;
	private AsyncBitmapLoader downLoader;
	/**
	 * Per-URL load state. A URL with no entry gets START in getBitmapFromCache, moves to LOADING
	 * in showImage, and is then removed on success or set to ERROR on failure. showImage acts only
	 * on START.
	 */
	private Map<String, Constant.LoadState> imageDownLoadMap;
	private AsyncBitmapLoader.ImageCallBack imageCallBack;
	/**
	 * One-shot flag, so onScroll triggers the initial showImage only once.
	 */
	private boolean isFirstEnter;
	private long myUid;
	
	public RelationAdapter(Context cotnext, Handler handler, long myUid, ListView lv_relationList){
		mInflater = (LayoutInflater) cotnext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = handler;
		this.lv_relationList = lv_relationList;
		downLoader = new AsyncBitmapLoader();
		imageDownLoadMap = new HashMap<String, Constant.LoadState>();
		// On success, the redraw lets getView rebind the rows and fetch the bitmap again through
		// getBitmapFromCache. On failure, ERROR keeps showImage from requesting that URL again.
		this.imageCallBack = new AsyncBitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(String imageUrl, ImageView imageView,
					Bitmap bitmap) {
				if (bitmap != null) {
					notifyDataSetChanged();
					imageDownLoadMap.remove(imageUrl);
				} else {
					imageDownLoadMap.put(imageUrl, Constant.LoadState.ERROR);
				}
			}
		};
		isFirstEnter = true;
		this.myUid = myUid;
	}
	
	@Override
	public int getCount() {
		return relationList.size();
	}

	@Override
	public User getItem(int position) {
		return relationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		
		if(convertView == null){
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.relationship_item, null);
			vh.ll_relationshipItem = (LinearLayout) convertView.findViewById(R.id.ll_relationshipItem);
			vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
			vh.tv_userNick = (TextView) convertView.findViewById(R.id.tv_userNick);
			vh.tv_userDsec = (TextView) convertView.findViewById(R.id.tv_userDsec);
			vh.iv_relationship = (ImageView) convertView.findViewById(R.id.iv_relationship);
			vh.ll_relationshipIcon = (LinearLayout) convertView.findViewById(R.id.ll_relationshipIcon);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		if(relationList != null){
			User user = relationList.get(position);
			getBitmapFromCache(vh.iv_userPic,user.getUserPicSrc(),position);
			vh.tv_userNick.setText(user.getNick());
			vh.tv_userDsec.setText(user.getDesc());
			// the relationship icon is hidden for the current user's own entry
			if(user.getUid() != myUid){
				vh.ll_relationshipIcon.setVisibility(View.VISIBLE);
				// Status -1 shows the unfollowed icon, 0 the followed icon, and 1 the mutual icon.
				switch(user.getStatus()){
					case -1:
						vh.iv_relationship.setImageResource(R.drawable.ic_relationship_unfollow);
						break;
					case 0:
						vh.iv_relationship.setImageResource(R.drawable.ic_relationship_followed);
						break;
					case 1:
						vh.iv_relationship.setImageResource(R.drawable.ic_relationship_each);
						break;
				}
				vh.ll_relationshipIcon.setTag(R.id.itemPositionTag, position);
				vh.ll_relationshipItem.setTag(R.id.itemPositionTag, position);
				vh.ll_relationshipItem.setOnClickListener(this);
				vh.ll_relationshipIcon.setOnClickListener(this);
			}else{
				vh.ll_relationshipIcon.setVisibility(View.GONE);
				vh.ll_relationshipItem.setOnClickListener(null);
			}
		}
		return convertView;
	}
	
	public List<User> getRelationList() {
		return relationList;
	}

	/**
	 * Inserts at the given index, so 0 prepends and getRelationList().size() appends. It does not
	 * call notifyDataSetChanged.
	 */
	public void addRelationList(int position,List<User> relationList) {
		this.relationList.addAll(position,relationList);
	}
	
	@Override
	public void onClick(View v) {
		Bundle userInfoBundle;
		// Both clickable views carry the position tag, so it is read once before the switch.
		final int position = (Integer) v.getTag(R.id.itemPositionTag);
		switch (v.getId()) {
		case R.id.ll_relationshipItem:
			userInfoBundle = new Bundle();
			userInfoBundle.putLong(BUNDLE_KEY_UID, relationList.get(position).getUid());
			MessageTools.getInstance().sendMessage(handler, userInfoBundle,CLICKITEM);
			break;
			
		case R.id.ll_relationshipIcon:
			int relationStatus = relationList.get(position).getStatus();
			int ationType = 0;
			// Only status -1 asks to follow. Status 0 or 1 asks to unfollow; for example, a mutual
			// (1) entry sends RelationType_Unfollow (0).
			if(relationStatus == -1){
				ationType = RelationType_follow;
			}else{
				ationType = RelationType_Unfollow;
			}
			Bundle relationBundle = new Bundle();
			relationBundle.putInt(RelationAdapter.BUNDLE_KEY_RELATIONTYPE, ationType);
			relationBundle.putLong(RelationAdapter.BUNDLE_KEY_UID,relationList.get(position).getUid());
			relationBundle.putInt(RelationAdapter.BUNDLE_KEY_ITEMPOSITION,position);
			MessageTools.getInstance().sendMessage(handler, relationBundle, CLICKRELATIONSHIP);
			break;
		}
	}
	
	// starts downloads for visible avatars that are still waiting to load
	public void showImage() {
		int firstVisiblePosition = lv_relationList.getFirstVisiblePosition();
		int lastVisiblePosition = lv_relationList.getLastVisiblePosition();
		// Walks the visible list positions and maps each one to a child index relative to the
		// first visible position. For example, position 12 with 10 first visible is child 2.
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			// Stops once the position runs past the data, for example when a footer row is
			// visible.
			if (relationList == null || relationList.size() <= i) {
				break;
			}
			LinearLayout ll = (LinearLayout) lv_relationList
					.getChildAt(i - firstVisiblePosition);
			ImageView iv_userPic = (ImageView) ll.findViewById(R.id.iv_userPic);
			// String.valueOf turns a missing tag into "null". That key has no map entry, so no
			// download starts for it.
			String tagUrl = String.valueOf(iv_userPic.getTag(R.id.imageUrl));
			if (!TextUtils.isEmpty(tagUrl) && imageDownLoadMap.get(tagUrl) == Constant.LoadState.START) {
				downLoader.downloadImage(tagUrl, iv_userPic, imageCallBack);
				imageDownLoadMap.put(tagUrl, Constant.LoadState.LOADING);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only an idle list with data loads images. Any other state, including an idle empty list,
		// cancels the loader's tasks and hands the state map to restartCancelled.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& !relationList.isEmpty()) {
			showImage();
		} else {
			downLoader.cancelTask();
			AsyncBitmapLoader.restartCancelled(imageDownLoadMap);
		}
	}
	
	/**
	 * Covers the first display, where no idle scroll state has been reported yet but rows are
	 * already visible.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Needs at least one entry before the initial load runs.
		if (isFirstEnter && relationList != null && relationList.size() > 0) {
			isFirstEnter = false;
			showImage();
		}
	}
	
	public class ViewHolder{
		LinearLayout ll_relationshipItem;
		ImageView iv_userPic;
		TextView tv_userNick;
		TextView tv_userDsec;
		ImageView iv_relationship;
		LinearLayout ll_relationshipIcon;
	}
	
	/**
	 * Shows the cached bitmap for url or the placeholder, and tags the ImageView with the URL so
	 * showImage can find what to download for a visible row.
	 */
	public void getBitmapFromCache(ImageView iv, String url,int position) {
		if(TextUtils.isEmpty(url)){
			iv.setImageResource(R.drawable.ic_noface);
		}else{
			Bitmap bitmap = downLoader.getBitMapFromLocalCache(url, 45, 45);
			iv.setTag(R.id.imageUrl, url);
			if(bitmap != null){
				iv.setImageBitmap(bitmap);
			}else{
				iv.setImageResource(R.drawable.ic_noface);
				// Only a URL with no entry becomes START, so rebinding a row leaves LOADING and
				// ERROR states as they are.
				if (imageDownLoadMap.get(url) == null) {
					imageDownLoadMap.put(url, Constant.LoadState.START);
				}
			}
			iv.setVisibility(View.VISIBLE);
		}
	}

}
