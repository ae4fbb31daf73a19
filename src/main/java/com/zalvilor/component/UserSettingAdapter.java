/*
 * Binds one User's profile to a five-row settings list. Row 0 shows the avatar, which is loaded
 * asynchronously from the user's picture URL or falls back to a default drawable. Rows 1 to 4 show
 * the nickname, gender, location and description. Taps are not handled here; they become
 * CLICK_USERPIC, CLICK_PICITEM or CLICK_TEXTITEM messages on the Handler given to the constructor,
 * and the last one carries the row position in a Bundle. setUser must be called before any row
 * appears, because getCount is 0 while no user is set. setUser also decides whether text rows get
 * a click listener when they are inflated.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.bean.User;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.MessageTools;

/**
 * 设置个人信息的adapter
 * 
 * @category UserSettingAdapter
 */
public class UserSettingAdapter extends BaseAdapter implements View.OnClickListener {

	/** 点击头像图标 */
	public final static int CLICK_USERPIC = 1;
	/** 点击上传图片图标 */
	public final static int CLICK_PICITEM = 2;
	/** 点击文本项 */
	public final static int CLICK_TEXTITEM = 3;

	/** 点击项在itemName里的位置的bundle Key */
	public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";

	private LayoutInflater mInflater;

	// 数据项
	private User user;

	/**
	 * Row labels indexed by list position; the length fixes the row count, and getView reads
	 * entries 1 to 4 as the text-row labels.
	 */
	private String[] itemName;

	// 处理消息队列
	private Handler handler;

	// 异步线程下载图片
	private AsyncBitmapLoader asyncBitmapLoader;
	/**
	 * Sets the bitmap only when it is non-null, so a failed load leaves whatever image the view
	 * already had.
	 */
	private AsyncBitmapLoader.ImageCallBack imageCallBack;

	// 判断点击是否可用
	private boolean clickEnable;

	/**
	 * Caches one row's child views; only the fields of the layout that was inflated are filled,
	 * and the others stay null.
	 */
	private class ViewHolder {
		// 图片项
		LinearLayout ll_userPicItem, ll_userPic;
		// 显示图片
		ImageView iv_userPic;
		// 上传图片item
		TextView tv_uploadPic;

		// 显示项
		TextView tv_itemName, tv_itemValue;

		// itemValue LinearLayout,设置监听和tag
		LinearLayout ll_itemValue;

		TextView tv_gap;
	}

	/**
	 * @param context
	 * @param handler
	 */
	public UserSettingAdapter(Context context, Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		itemName = new String[] { "上传头像", "昵称", "性别", "所在地", "个人说明" };
		this.handler = handler;
		asyncBitmapLoader = new AsyncBitmapLoader();
		imageCallBack = new AsyncBitmapLoader.ImageCallBack() {

			@Override
			public void imageLoad(String imageUrl, ImageView imageView,
					Bitmap bitmap) {
				if (null != bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			}
		};
		clickEnable = false;
	}

	@Override
	public int getViewTypeCount() {
		// Must agree with getItemViewType, so that the ListView hands back a recycled convertView
		// only to a row of the same layout.
		return 2;
	}

	// 第0项为头像布局，其余为文本布局
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getCount() {
		// With no user the list is empty; once one is set, every label gets a row.
		return user != null ? itemName.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Row data is not exposed per item; callers read it through getUser.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Recycled views can be trusted to match this branch because the view types keep the
			// avatar and text layouts apart.
			if (position == 0) {
				convertView = mInflater.inflate(
						R.layout.user_setting_userpic_item, null);
				viewHolder.ll_userPicItem = (LinearLayout) convertView
						.findViewById(R.id.ll_userPicItem);
				viewHolder.ll_userPic = (LinearLayout) convertView
						.findViewById(R.id.ll_userPic);
				viewHolder.iv_userPic = (ImageView) convertView
						.findViewById(R.id.iv_userPic);
				viewHolder.tv_uploadPic = (TextView) convertView
						.findViewById(R.id.tv_uploadImage);

				// Both the avatar area and the whole avatar row use this adapter as listener;
				// onClick tells them apart by view id.
				viewHolder.ll_userPic.setOnClickListener(this);
				viewHolder.ll_userPicItem.setOnClickListener(this);
			} else {
				convertView = mInflater.inflate(
						R.layout.user_setting_text_itemt, null);
				viewHolder.tv_itemName = (TextView) convertView
						.findViewById(R.id.tv_itemName);
				viewHolder.tv_itemValue = (TextView) convertView
						.findViewById(R.id.tv_itemValue);
				viewHolder.ll_itemValue = (LinearLayout) convertView
						.findViewById(R.id.ll_itemValue);
				viewHolder.tv_gap = (TextView) convertView
						.findViewById(R.id.tv_gap);

				// The listener is attached only at inflation time, and only when setUser found
				// that the shown user is the logged-in one.
				if (clickEnable) {
					viewHolder.ll_itemValue.setOnClickListener(this);
				}
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (user != null) {
			if (position == 0) {
				// A null or empty picture URL shows the default face drawable instead of starting
				// a download.
				if (!TextUtils.isEmpty(user.getUserPicSrc())) {
					asyncBitmapLoader.downloadImage(user.getUserPicSrc(),
							viewHolder.iv_userPic, imageCallBack);
				} else {
					viewHolder.iv_userPic.setImageResource(R.drawable.ic_noface);
				}
			} else {
				// text item
				viewHolder.tv_itemName.setText(itemName[position]);
				String content = null;
				switch (position) {
				case 1:
					content = user.getNick();
					break;
				case 2:
					// true shows "女" and false shows "男".
					content = user.isGender() ? "女" : "男";
					break;
				case 3:
					// Province, city and area are joined with single spaces, and an empty city or
					// area is skipped; e.g. province "A", city "" and area "C" give "A C".
					content = user.getProv();
					if (!TextUtils.isEmpty(user.getCity())) {
						content += (" " + user.getCity());
					}
					if (!TextUtils.isEmpty(user.getArea())) {
						content += (" " + user.getArea());
					}
					break;
				case 4:
					content = user.getDesc();
					break;
				}
				viewHolder.tv_itemValue.setText(content);
				// setTag
				viewHolder.ll_itemValue.setTag(R.id.itemPositionTag, position);

				// Hides the separator only under the last row, position 4.
				if (position == itemName.length - 1) {
					viewHolder.tv_gap.setVisibility(View.GONE);
				} else {
					viewHolder.tv_gap.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	public void setUser(User user) {
		this.user = user;
		// Compares the user's uid with the logged-in uid held in StockApplication.
		if (StockApplication.uid == user.getUid()) {
			clickEnable = true;
		} else {
			clickEnable = false;
		}
	}

	public User getUser() {
		return user;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_userPic:
			handler.sendEmptyMessage(CLICK_USERPIC);
			break;
		case R.id.ll_itemValue:
			// Reads the position that getView stored; a tap on row 1, the nickname, sends nothing.
			int position = (Integer) v
					.getTag(R.id.itemPositionTag);
			if (position != 1) {
				// 昵称以外的项发送点击消息
				Bundle bundle = new Bundle();
				bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
				// Hands the bundle and CLICK_TEXTITEM to MessageTools for delivery on the
				// adapter's handler.
				MessageTools.getInstance().sendMessage(handler, bundle,
						CLICK_TEXTITEM);
			}
			break;
		case R.id.ll_userPicItem:
			handler.sendEmptyMessage(CLICK_PICITEM);
			break;
		}
	}

}
