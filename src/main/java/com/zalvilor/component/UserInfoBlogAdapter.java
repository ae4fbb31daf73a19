/*
 * Puts three header rows above an article list. The rows are the user's profile, a section title
 * and an article-count subtitle. Positions from 3 onward are article rows handled by BlogAdapter's
 * getView, and position2ArticleIndex and getItem subtract the three header rows. The header rows
 * are bound from the User given to setUser. Clicks first go to the inherited handler and then
 * become handler messages. A relationship-button click sets isChangingRelationship and disables
 * the button until changeUserRelationshipStatus or setRelationShipBtnClickable clears the flag and
 * redraws the list.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.User;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.util.List;

public class UserInfoBlogAdapter extends BlogAdapter {

	/**
	 * View types must stay in 0..3 to fit getViewTypeCount; type 3 covers every article row.
	 */
	private static final int ViewType_UserInfo = 0;
	private static final int ViewType_optionTitle = 1;
	private static final int ViewType_subOptionTitle = 2;
	private static final int ViewType_OptionContent = 3;
	
	/**
	 * Message codes posted to the handler from onClick.
	 */
	public static final int CLICKFOLLOW = 30;
	public static final int CLICKBEFOLLOW = 32;
	public static final int CLICKRELATIONBTN = 33;
	public static final int CLICKAUTHORPIC = 34;
	public static final int CLICKMESSAGEBTN = 35; 

	/**
	 * Relation types sent under BUNDLE_KEY_RELATIONTYPE with CLICKRELATIONBTN.
	 */
	public static String BUNDLE_KEY_RELATIONTYPE = "RELATIONTYPE";
	public static final int RELATIONTYPE_FOLLOW = 1;
	public static final int RELATIONTYPE_UNFOLLOW = 2;
	public static final int RELATIONTYPE_UNKOWN = 3;
	
	public static String BUNDLE_KEY_UID = "UID";
	public static String BUNDLE_KEY_NICK = "NICK";
	public static String BUNDLE_KEY_USERPIC = "USERPIC";
	public static String BUNDLE_KEY_ISCOMPANY = "ISCOMPANY";
	
	private User user;

	private Context context;

	/**
	 * True from a relationship-button click until setRelationShipBtnClickable. getView makes the
	 * button unclickable while it is set, so a rebind cannot re-enable it mid-change.
	 */
	private boolean isChangingRelationship;

	private AsyncBitmapLoader.ImageCallBack imageCallBack;

	public UserInfoBlogAdapter(Context context, Handler handler, ListView lv_articleList, List<ArticleBean> articleList) {
		super(context, handler, lv_articleList, articleList, false);
		this.context = context;
		this.isChangingRelationship = false;
		// Sets the bitmap only when it is non-null, but removes the URL from imageDownLoadMap in
		// every case, so the pending check in getView lets a failed download be tried again on the
		// next bind.
		imageCallBack = new AsyncBitmapLoader.ImageCallBack(){
			@Override
			public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitData) {
				if (null != bitData) {
					imageView.setImageBitmap(bitData);
				}
				imageDownLoadMap.remove(imageUrl);
			}
		};
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0, 1 and 2 are header types; every other position is an article row, e.g.
		// position 5 is content and maps to article 2.
		int itemType = ViewType_OptionContent;
		switch (position) {
		case 0:
			itemType = ViewType_UserInfo;
			break;
		case 1:
			itemType = ViewType_optionTitle;
			break;
		case 2:
			itemType = ViewType_subOptionTitle;
			break;
		default:
			break;
		}
		return itemType;
	}

	@Override
	public int getCount() {
		// The three header rows are counted even with no articles, so an empty article list still
		// shows 3 rows.
		return articleList.size() + 3;
	}

	@Override
	public Object getItem(int position) {
		// the first three rows are header rows, articles follow
		return position < 3 ? (Object) user : articleList.get(position - 3);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// ListView hands back a convertView of the same view type, so header positions only ever
		// get header views and article rows get BlogAdapter's views.
		if (this.getItemViewType(position) == ViewType_OptionContent) {
			return super.getView(position, convertView, parent);
		} else {
			UserInfoViewHolder userInfoViewHolder;
			if (null == convertView) {
				userInfoViewHolder = new UserInfoViewHolder();

				// Each header type inflates its own layout and fills only its own fields of the
				// shared holder; the fields of the other types stay null.
				switch (getItemViewType(position)) {
				case ViewType_UserInfo:
					convertView = mInterflater.inflate(R.layout.user_info_header, null);
					userInfoViewHolder.iv_authorPic = (ImageView) convertView.findViewById(R.id.iv_authorPic);
					userInfoViewHolder.tv_authorNick = (TextView) convertView.findViewById(R.id.tv_authorNick);
					userInfoViewHolder.iv_authorGender = (ImageView) convertView.findViewById(R.id.iv_authorGender);
					userInfoViewHolder.ll_befollowLayout = (LinearLayout) convertView.findViewById(R.id.ll_befollowLayout);
					userInfoViewHolder.tv_befollowCount = (TextView) convertView.findViewById(R.id.tv_befollowCount);
					userInfoViewHolder.ll_followLayout = (LinearLayout) convertView.findViewById(R.id.ll_followLayout);
					userInfoViewHolder.tv_followCount = (TextView) convertView.findViewById(R.id.tv_followCount);
					userInfoViewHolder.ll_relationshipArea = (LinearLayout) convertView.findViewById(R.id.ll_relationshipArea);
					userInfoViewHolder.ll_sendMessageBtn = (LinearLayout) convertView.findViewById(R.id.ll_sendMessageBtn);
					userInfoViewHolder.ll_relationshipBtn = (LinearLayout) convertView.findViewById(R.id.ll_relationshipBtn);
					userInfoViewHolder.tv_relationshipText = (TextView) convertView.findViewById(R.id.tv_relationshipText);
					userInfoViewHolder.iv_relationshipIcon = (ImageView) convertView.findViewById(R.id.iv_relationshipIcon);
					break;
				case ViewType_optionTitle:
					convertView = mInterflater.inflate(R.layout.user_info_option_title, null);
					userInfoViewHolder.tv_blogOptionGap = (TextView) convertView.findViewById(R.id.tv_blogOptionGap);
					userInfoViewHolder.tv_blogOptionTitle = (TextView) convertView.findViewById(R.id.tv_blogOptionTitle);
					break;
				case ViewType_subOptionTitle:
					convertView = mInterflater.inflate(R.layout.user_info_blog_subtitle, null);
					userInfoViewHolder.tv_articleCount = (TextView) convertView.findViewById(R.id.tv_myBlogCount);
					break;
				default:
					break;
				}
				convertView.setTag(userInfoViewHolder);
			} else {
				userInfoViewHolder = (UserInfoViewHolder) convertView.getTag();
			}

			switch (getItemViewType(position)) {
			case ViewType_UserInfo:
				if (null != user) {
					// A download starts only for a non-empty URL that has no pending entry in
					// imageDownLoadMap; otherwise the no-face placeholder is shown.
					if (!TextUtils.isEmpty(user.getUserPicSrc()) && null == imageDownLoadMap.get(user.getUserPicSrc())) {
						asyncDownloader.downloadImage(user.getUserPicSrc(), userInfoViewHolder.iv_authorPic, imageCallBack);		

					} else {
						userInfoViewHolder.iv_authorPic.setImageResource(R.drawable.ic_noface);
					}
					
					getBitmapFromCache(userInfoViewHolder.iv_authorPic, user.getUserPicSrc(), Constant.ImageType.USERPIC);	
					userInfoViewHolder.iv_authorPic.setOnClickListener(this);
					
					userInfoViewHolder.tv_authorNick.setText(user.getUserName());
					if (user.isGender()) {
						userInfoViewHolder.iv_authorGender.setImageResource(R.drawable.ic_gender_girl);
					} else {
						userInfoViewHolder.iv_authorGender.setImageResource(R.drawable.ic_gender_boy);
					}
					
					userInfoViewHolder.tv_followCount.setText(String.valueOf(user.getFollowCount()));
					userInfoViewHolder.tv_befollowCount.setText(String.valueOf(user.getBefollowCount()));
					
					userInfoViewHolder.ll_followLayout.setOnClickListener(this);
					userInfoViewHolder.ll_befollowLayout.setOnClickListener(this);
					
					// 判断是用户自己时隐藏关注,取消关注,聊天等操作按钮
					if (user.getUid() == StockApplication.uid) {
						userInfoViewHolder.ll_relationshipArea.setVisibility(View.GONE);
					} else {
						userInfoViewHolder.ll_relationshipArea.setVisibility(View.VISIBLE);
						userInfoViewHolder.ll_relationshipBtn.setBackgroundResource(R.drawable.relationship_btn_pressable_border);
						
						userInfoViewHolder.ll_relationshipBtn.setOnClickListener(this);
						// The button is clickable only while no relationship change is pending.
						userInfoViewHolder.ll_relationshipBtn.setClickable(!isChangingRelationship);
						
						// 设置当前用户与自己关系
						switch (user.getStatus()) {
						// Status -2 shows the unknown label, -1 the not-followed label, 0 the
						// followed label and 1 the mutual label. The add icon appears for -2 and
						// -1.
						case -2:
							userInfoViewHolder.iv_relationshipIcon.setImageResource(R.drawable.ic_relationship_add);
							userInfoViewHolder.tv_relationshipText.setText(R.string.relationBtn_unkown);
							userInfoViewHolder.tv_relationshipText.setTextColor(0xFF666666);
							break;
						case -1:
							userInfoViewHolder.iv_relationshipIcon.setImageResource(R.drawable.ic_relationship_add);
							userInfoViewHolder.tv_relationshipText.setText(R.string.relationBtn_unfollow);
							userInfoViewHolder.tv_relationshipText.setTextColor(0xFF006EAD);
							break;
						case 0:
							userInfoViewHolder.iv_relationshipIcon.setImageResource(R.drawable.ic_relationship_added);
							userInfoViewHolder.tv_relationshipText.setText(R.string.relationBtn_follow);
							userInfoViewHolder.tv_relationshipText.setTextColor(0xFF666666);
							break;
						case 1:
							userInfoViewHolder.iv_relationshipIcon.setImageResource(R.drawable.ic_realtionship_ueach);
							userInfoViewHolder.tv_relationshipText.setText(R.string.relationBtn_each);
							userInfoViewHolder.tv_relationshipText.setTextColor(0xFF666666);
						default:
							break;
						}					

						userInfoViewHolder.ll_sendMessageBtn.setBackgroundResource(R.drawable.relationship_btn_pressable_border);
						
						userInfoViewHolder.ll_sendMessageBtn.setOnClickListener(this);
					}

				} else {
					// With no user loaded, both action buttons are made unclickable and drawn with
					// the plain border.
					userInfoViewHolder.ll_relationshipBtn.setClickable(false);
					userInfoViewHolder.ll_relationshipBtn.setBackgroundResource(R.drawable.relationship_btn_border);
					userInfoViewHolder.ll_sendMessageBtn.setClickable(false);
					userInfoViewHolder.ll_sendMessageBtn.setBackgroundResource(R.drawable.relationship_btn_border);
				}
				break;
			case ViewType_optionTitle:
				// On the user's own profile the gap view is hidden and the "my" title is used;
				// otherwise the friend title is used.
				if (null != user) {
					// 判断是用户自己时切换相关的TextView的文本
					if (user.getUid() == StockApplication.uid) {
						userInfoViewHolder.tv_blogOptionGap.setVisibility(View.GONE);
						userInfoViewHolder.tv_blogOptionTitle.setText(context.getResources().getString(R.string.myUserInfoBlogTitle));
					} else {
						userInfoViewHolder.tv_blogOptionGap.setVisibility(View.VISIBLE);
						userInfoViewHolder.tv_blogOptionTitle.setText(context.getResources().getString(R.string.friendUserInfoBlogTitle));
					}
				}
				break;
			case ViewType_subOptionTitle:
				if (null != user) {
					userInfoViewHolder.tv_articleCount.setText(String.valueOf(user.getArticleCount()));
				}
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	@Override
	public int position2ArticleIndex(int position) {
		return position - 3;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	private class UserInfoViewHolder {
		ImageView iv_authorPic;
		TextView tv_authorNick;
		ImageView iv_authorGender;
		LinearLayout ll_befollowLayout;
		TextView tv_befollowCount;
		LinearLayout ll_followLayout;
		TextView tv_followCount;
		LinearLayout ll_relationshipArea;
		LinearLayout ll_sendMessageBtn;
		LinearLayout ll_relationshipBtn;
		TextView tv_relationshipText;
		ImageView iv_relationshipIcon;
		TextView tv_blogOptionGap;
		TextView tv_blogOptionTitle;
		TextView tv_articleCount;
	}

	@Override
	public void onClick(View v) {
		// The inherited handler runs first for the views it handles; the cases below handle only
		// the header ids.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_followLayout:
			handler.sendEmptyMessage(CLICKFOLLOW);
			break;
		case R.id.ll_befollowLayout:
			handler.sendEmptyMessage(CLICKBEFOLLOW);
			break;
		case R.id.ll_relationshipBtn:
			// The view is disabled at once and the flag is set, so that any rebind before the
			// result arrives keeps the button unclickable.
			v.setClickable(false);
			this.isChangingRelationship = true;
			// Status -1 requests FOLLOW, -2 requests UNKOWN, and any other status, e.g. 0 or 1,
			// requests UNFOLLOW.
			int relationType = RELATIONTYPE_UNFOLLOW;
			if (user.getStatus() == -1) {
				relationType = RELATIONTYPE_FOLLOW;
			} else if (user.getStatus() == -2) {
				relationType = RELATIONTYPE_UNKOWN;
			}
			Bundle relationshipBundle = new Bundle();
			relationshipBundle.putInt(BUNDLE_KEY_RELATIONTYPE, relationType);
			MessageTools.getInstance().sendMessage(handler, relationshipBundle, CLICKRELATIONBTN);
			break;
		case R.id.iv_authorPic:
			handler.sendEmptyMessage(CLICKAUTHORPIC);
			break; 
		case R.id.ll_sendMessageBtn:
			Bundle messageBundle = new Bundle();
			// The uid is stored as a long, alongside the nick and the picture URL, for the
			// message-button handler.
			messageBundle.putLong(BUNDLE_KEY_UID, user.getUid());
			messageBundle.putString(BUNDLE_KEY_NICK, user.getUserName());
			messageBundle.putString(BUNDLE_KEY_USERPIC, user.getUserPicSrc());
			MessageTools.getInstance().sendMessage(handler, messageBundle, CLICKMESSAGEBTN);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Needs a non-null user. It stores the new status, clears the pending flag and redraws, so the
	 * header shows the new icon and label with the button clickable again.
	 */
	public void changeUserRelationshipStatus(int status){
		this.user.setStatus(status);
		setRelationShipBtnClickable();
	}
	
	/**
	 * Clears the pending flag without changing the status, for example after a relationship
	 * request ends without a new status, then redraws so getView re-enables the button.
	 */
	public void setRelationShipBtnClickable() {
		this.isChangingRelationship = false;
		notifyDataSetChanged();
	}
}
