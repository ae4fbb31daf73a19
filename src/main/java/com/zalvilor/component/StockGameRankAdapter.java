/*
 * Feeds a ranking ListView: each StockGameRankBean row shows its revenue ratio on a colored badge,
 * an avatar, a nickname, a subscribe count and a subscribe button. Clicks on a row or its button
 * become a Bundle sent through MessageTools to the Handler given to the constructor, and the
 * adapter never changes its own data in response. Avatars load in two steps: getView reads only
 * the local cache and marks each missed URL START in imageDownLoadMap. showImage, run on the first
 * onScroll and whenever scrolling goes idle, downloads the visible START URLs, while active
 * scrolling cancels the downloader's tasks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.StockGameRankBean;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 股票大赛排行榜适配器
 */
public class StockGameRankAdapter extends BaseAdapter implements
		View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * 订阅
	 */
	public static final int CLICK_ITEM_SUBSCRIBE = 1;
	/**
	 * 取消订阅
	 */
	public static final int CLICK_ITEM_UNSUBSCRIBE = 2;
	/**
	 * 点击每一行
	 */
	public static final int CLICK_ITEM = 3;

	/**
	 * 排行榜单所处理序号
	 */
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

	/**
	 * 用户ID
	 */
	public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	/**
	 * Key for the color resource id of a clicked row; only CLICK_ITEM messages carry it.
	 */
	public static String BUNDLE_KEY_ITEMCOLOR = "BUNDLE_KEY_ITEMCOLOR";

	private LayoutInflater mInflater;
	private AsyncBitmapLoader downLoader;
	private List<StockGameRankBean> data;
	/**
	 * Avatar load state per URL: START waits for showImage, LOADING is downloading, ERROR failed,
	 * and a successful URL is removed.
	 */
	private Map<String, Constant.LoadState> imageDownLoadMap;
	private AsyncBitmapLoader.ImageCallBack imageCallBack;
	private Handler handler;
	/**
	 * Lets onScroll trigger showImage just once, for the first screen.
	 */
	private boolean isFirstEnter;
	private ListView lv_rank;
	/**
	 * Read once from the logged-in user; rows with this uid get no subscribe button.
	 */
	private long myUid;

	public StockGameRankAdapter(Context context, ListView lv_rank,
			Handler handler) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = handler;
		this.lv_rank = lv_rank;
		this.downLoader = new AsyncBitmapLoader();
		this.data = new ArrayList<StockGameRankBean>();
		this.imageDownLoadMap = new HashMap<String, Constant.LoadState>();
		// On success the entry is removed and the list redrawn, so getView fetches the avatar
		// again through getBitmapFromCache; on failure the URL is marked ERROR.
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
		myUid = ((StockApplication) context.getApplicationContext())
				.getLoginUser().getUid();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when setData prepends rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.stock_game_rank_item, null);

			vh.tv_topGap = (TextView) convertView.findViewById(R.id.tv_topGap);
			vh.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item);
			vh.tv_revenueratio = (TextView) convertView
					.findViewById(R.id.tv_revenueratio);
			vh.iv_revenueratio = (CircleImageView) convertView
					.findViewById(R.id.iv_revenueratio);

			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			vh.iv_userPic = (CircleImageView) convertView
					.findViewById(R.id.iv_userPic);

			vh.tv_subscribeCount = (TextView) convertView
					.findViewById(R.id.tv_subscribeCount);
			vh.ll_subscribe = (LinearLayout) convertView
					.findViewById(R.id.ll_subscribe);
			vh.tv_subscribe = (TextView) convertView
					.findViewById(R.id.tv_subscribe);

			// Listeners are attached once per inflated view; onClick reads the row position from
			// tags that every bind refreshes, so recycled views report their current row.
			vh.rl_item.setOnClickListener(this);
			vh.ll_subscribe.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (!data.isEmpty()) {
			// The top gap appears only above the first row.
			if (position == 0) {
				vh.tv_topGap.setVisibility(View.VISIBLE);
			} else {
				vh.tv_topGap.setVisibility(View.GONE);
			}
			// 获取要显示的数据
			StockGameRankBean item = data.get(position);
			// 显示个人收益率
			vh.tv_revenueratio.setText(String.format(Locale.CHINA, "%.2f", item.getRevenueratio() * 100) + "%");

			// 设置颜色常量
			int itemColor;
			// The ratio is shown as a percent with two decimals, e.g. 0.0512 gives "5.12%".
			// Non-negative ratios alternate orange on even and red on odd positions, negative ones
			// green and blue, e.g. position 3 at -0.02 gets blue.
			if (item.getRevenueratio() >= 0) {
				if (position % 2 == 0) {
					itemColor = R.color.stock_game_item_color_orange;
				} else {
					itemColor = R.color.stock_game_item_color_red;
				}
			} else {
				if (position % 2 == 0) {
					itemColor = R.color.stock_game_item_color_green;
				} else {
					itemColor = R.color.stock_game_item_color_blue;
				}
			}
			// 设置背景图片
			switch (itemColor) {
			// Maps the chosen color id to its badge drawable; the color id itself is stored on
			// rl_item for onClick.
			case R.color.stock_game_item_color_orange:
				vh.iv_revenueratio
						.setImageResource(R.drawable.ic_stock_game_rank_item_orange_background);
				break;
			case R.color.stock_game_item_color_green:
				vh.iv_revenueratio
						.setImageResource(R.drawable.ic_stock_game_rank_item_green_background);
				break;
			case R.color.stock_game_item_color_red:
				vh.iv_revenueratio
						.setImageResource(R.drawable.ic_stock_game_rank_item_red_background);
				break;
			case R.color.stock_game_item_color_blue:
				vh.iv_revenueratio
						.setImageResource(R.drawable.ic_stock_game_rank_item_blue_background);
				break;
			}
			// 将颜色常量放到标签之中
			vh.rl_item.setTag(R.id.itemValue, itemColor);

			// 显示头像
			getBitmapFromCache(vh.iv_userPic, item.getFaceUrl(), position);

			// 显示昵称
			vh.tv_nick.setText(item.getNickName());

			// 显示订阅数
			vh.tv_subscribeCount.setText(String.valueOf(item.getSubscribeCount()));

			// 设置订阅样式
			if (item.getUid() == myUid) {
				// The user's own row cannot be subscribed to.
				vh.ll_subscribe.setVisibility(View.GONE);
			} else {
				vh.ll_subscribe.setVisibility(View.VISIBLE);
				// Subscribed rows show "取消" with the unfocusable background, the others "订阅".
				if (item.isSubscribe()) {
					vh.ll_subscribe
							.setBackgroundResource(R.drawable.chance_topic_btn_unfocusable);
					vh.tv_subscribe.setText("取消");
				} else {
					vh.ll_subscribe
							.setBackgroundResource(R.drawable.chance_topic_btn_focusable);
					vh.tv_subscribe.setText("订阅");
				}
			}
			// 设置订阅Position值
			vh.ll_subscribe.setTag(R.id.itemPositionTag, position);

			// 第几项的Position值给item项
			vh.rl_item.setTag(R.id.itemPositionTag, position);
		}

		return convertView;
	}

	/**
	 * Returns the live list, so callers that change it must call notifyDataSetChanged themselves.
	 */
	public List<StockGameRankBean> getData() {
		return data;
	}

	/**
	 * 添加新值
	 * 
	 * @param flag
	 *            方向值 1:插入到前面 其他:追加到后面
	 * @param data
	 *            加载的集合
	 */
	public void setData(int flag, List<StockGameRankBean> data) {
		// Null or empty input is ignored, and the list is not redrawn here. Example: with [A, B],
		// flag 1 and [C] gives [C, A, B], any other flag gives [A, B, C].
		if (data != null && !data.isEmpty()) {
			if (flag == 1) {
				this.data.addAll(0, data);
			} else {
				this.data.addAll(data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_subscribe:
			Bundle bundle;
			// Position as tagged during the last getView for this view.
			int subscribePosition = (Integer) v.getTag(R.id.itemPositionTag);
			bundle = new Bundle();
			bundle.putLong(BUNDLE_KEY_UID, data.get(subscribePosition).getUid());
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, subscribePosition);
			// The message type follows the current isSubscribe value; the receiver must update the
			// bean and redraw.
			if (data.get(subscribePosition).isSubscribe()) {// 取消订阅
				MessageTools.getInstance().sendMessage(handler, bundle,
						CLICK_ITEM_UNSUBSCRIBE);
			} else {// 订阅
				MessageTools.getInstance().sendMessage(handler, bundle,
						CLICK_ITEM_SUBSCRIBE);
			}
			break;
		case R.id.rl_item:
			int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
			// 获取背景参数
			int itemColor = (Integer) v.getTag(R.id.itemValue);
			bundle = new Bundle();
			bundle.putLong(BUNDLE_KEY_UID, data.get(itemPosition).getUid());
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			bundle.putInt(BUNDLE_KEY_ITEMCOLOR, itemColor);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_ITEM);
			break;
		}
	}

	/**
	 * 获取图片，并显示
	 * 
	 * @param iv
	 *            ImageView对象
	 * @param url
	 *            图片路径
	 * @param position
	 *            图片所显示的位置
	 */
	public void getBitmapFromCache(ImageView iv, String url, int position) {
		// No URL means a placeholder and no entry in the load map.
		if (TextUtils.isEmpty(url)) {// 头像地址为空
			iv.setImageResource(R.drawable.ic_noface);
		} else {
			// Looks only in the local cache at 45x45; network loading happens in showImage.
			Bitmap bitmap = downLoader.getBitMapFromLocalCache(url, 45, 45);
			// showImage reads this tag to learn which URL belongs to the view.
			iv.setTag(R.id.imageUrl, url);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				iv.setImageResource(R.drawable.ic_noface);
				// Only a first miss is marked START, so LOADING and ERROR entries are not
				// overwritten here.
				if (imageDownLoadMap.get(url) == null) {
					imageDownLoadMap.put(url, Constant.LoadState.START);
				}
			}
			iv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle with rows loads the visible avatars; any other state cancels pending downloads and
		// passes the map to restartCancelled.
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
		// onScroll is also called after the first layout without any user scroll. This loads the
		// first screen of avatars once, and only when there is at least one row.
		if (isFirstEnter && data != null && data.size() > 0) {
			// Cleared before loading so later onScroll calls do not repeat it.
			isFirstEnter = false;
			showImage();
		}
	}

	public void showImage() {
		// These are adapter positions; the matching child index is i minus the first visible
		// position.
		int firstVisiblePosition = lv_rank.getFirstVisiblePosition();
		int lastVisiblePosition = lv_rank.getLastVisiblePosition();
		String temImageUrl;
		ImageView iv_userPic;
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			// Stops when the visible range runs past the data.
			if (data == null || data.size() <= i) {
				break;
			}
			// Requires each row's root view to be a LinearLayout.
			iv_userPic = (ImageView) ((LinearLayout) lv_rank.getChildAt(i
					- firstVisiblePosition)).findViewById(R.id.iv_userPic);
			// A view without the tag yields the text "null", whose map entry is never START, so
			// nothing is downloaded for it.
			temImageUrl = String.valueOf(iv_userPic.getTag(R.id.imageUrl));
			if (!TextUtils.isEmpty(temImageUrl)
					&& imageDownLoadMap.get(temImageUrl) == Constant.LoadState.START) {// 未被下载过
				downLoader.downloadImage(temImageUrl, iv_userPic, imageCallBack);
				// Marked LOADING so later idle states do not start the same download again.
				imageDownLoadMap.put(temImageUrl, Constant.LoadState.LOADING);
			}
		}
	}

	/**
	 * Holds the row's child views so getView calls findViewById only when it inflates a row.
	 */
	private class ViewHolder {
		TextView tv_topGap;
		RelativeLayout rl_item;
		TextView tv_revenueratio;
		CircleImageView iv_revenueratio;
		TextView tv_nick;
		CircleImageView iv_userPic;
		TextView tv_subscribeCount;
		LinearLayout ll_subscribe;
		TextView tv_subscribe;
	}

}
