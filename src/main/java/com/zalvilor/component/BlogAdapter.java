/*
 * Binds a list of ArticleBean records to recycled list rows and turns taps on those rows into
 * Bundle messages sent to a Handler with one of the CLICK_ codes. getView fills a cached
 * ArticleViewHolder and stamps each clickable view with an article index (itemPositionTag) or a
 * user id or image URL (itemValue), which onClick and KLineListener read back to build each
 * bundle. Images come from the local cache during binding; a miss leaves the URL in the imageUrl
 * tag, and showImage later passes those to loadImageByUrl, which groups waiting views per URL in
 * imageDownLoadMap until BlogImageCallBack fills them. toolsBarIndex remembers the one row whose
 * tools bar is open so setToolsBarVisibility can close it again.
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
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant.ImageType;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogAdapter extends BaseAdapter implements View.OnClickListener,
		AbsListView.OnScrollListener {
	/**
	 * Message codes passed with each Bundle to the handler; the receiver tells click kinds apart
	 * by these values, so they must stay distinct.
	 */
	public static final int CLICK_ARTICLEITEM = 120;
	public static final int CLICK_ARTICLEUSER = 121;
	public static final int CLICK_ARTICLEIMAGE = 122;
	public static final int CLICK_SUBARTICLEITEM = 123;
	public static final int CLICK_COMMNET = 124;
	public static final int CLICK_RECOMMEND = 125;
	public static final int CLICK_TOOL_FAVORITE = 126;
	public static final int CLICK_TOOL_BROCAST = 127;
	public static final int CLICK_TOOL_SHARE = 128;
	public static final int CLICK_FOCUS_TOPIC = 129;
	public static final int CLICK_K_LINE = 130;

	/**
	 * Bundle keys shared with the handler's receiver; the ISFAVORITE key's string differs from its
	 * field name, so receivers should use the constant rather than retype the text.
	 */
	public static String BUNDLE_KEY_ARTICLE_UID = "BUNDLE_KEY_ARTICLE_UID";
	public static String BUNDLE_KEY_ARTICLE_UUID = "BUNDLE_KEY_ARTICLE_UUID";
	public static String BUNDLE_KEY_ARTICLE_POSITION = "BUNDLE_KEY_ARTICLE_POSITION";
	public static String BUNDLE_KEY_ARTICLE_RUUID = "BUNDLE_KEY_ARTICLE_RUUID";
	public static String BUNDLE_KEY_ARTICLE_ISFAVORITE = "BUNDLE_KEY_ISFAVORITE";
	public static String BUNDLE_KEY_IMAGE_SRC = "BUNDLE_KEY_IMAGE_SRC";
	public static String BUNDLE_KEY_GOTOCOMMENT = "BUNDLE_KEY_GOTOCOMMENT";

	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";

	/**
	 * Cleared by the first onScroll that sees a non-empty list, so showImage runs once for the
	 * initial screen before any scroll-idle event arrives.
	 */
	protected boolean isFirstEnter = true;

	protected List<ArticleBean> articleList;

	/**
	 * Pending downloads keyed by URL; each list holds every ImageView waiting on that URL, so one
	 * download serves several rows. Entries are created in loadImageByUrl and removed in
	 * BlogImageCallBack.
	 */
	public Map<String, List<ImageView>> imageDownLoadMap = new HashMap<String, List<ImageView>>();

	public LayoutInflater mInterflater;

	protected AsyncBitmapLoader asyncDownloader = new AsyncBitmapLoader();

	protected Handler handler;

	/**
	 * One callback instance shared by every download this adapter starts.
	 */
	private AsyncBitmapLoader.ImageCallBack imageCallBack = new BlogImageCallBack();

	protected Context mContext;

	/**
	 * Used to map adapter positions to on-screen child views in showImage and
	 * setToolsBarVisibility.
	 */
	protected ListView lv_articleList;

	private KLineListener kLineListener;

	/**
	 * List position of the row whose tools bar is shown, or -1 when none is open.
	 */
	private int toolsBarIndex;

	/**
	 * When true, only the row for article index 0 shows the tv_topGap spacer.
	 */
	private boolean hasTopGap;

	public BlogAdapter(Context context, Handler handler, ListView listView,
			List<ArticleBean> articleList, boolean hasTopGap) {
		super();
		mInterflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		kLineListener = new KLineListener();
		mContext = context;
		this.handler = handler;
		this.lv_articleList = listView;
		this.hasTopGap = hasTopGap;
		this.toolsBarIndex = -1;
		// Copies the given entries into a new list, so a null or empty argument yields an empty
		// adapter and later growth goes through addArticle.
		this.articleList = new ArrayList<ArticleBean>();
		if (articleList != null && !articleList.isEmpty()) {
			this.articleList.addAll(articleList);
		}
	}

	@Override
	public int getCount() {
		// Row count equals article count, matching the one-to-one mapping in
		// position2ArticleIndex.
		return articleList.size();
	}

	public Object getItem(int position) {
		// Positions past the end return null instead of throwing.
		return position < articleList.size() ? articleList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps a list row to an index in articleList; here they are equal. getView, showImage and most
	 * click tags go through this mapping, while the ll_tool tag keeps the raw position because
	 * setToolsBarVisibility needs it to find the child row.
	 */
	public int position2ArticleIndex(int position) {
		return position;
	}

	/**
	 * Inflates commentitem only when no recycled view is given, caches its children in an
	 * ArticleViewHolder stored as the view's tag, and registers listeners only at that time. Every
	 * later call just rebinds data and tags, so any view whose state varies by article has to be
	 * set on each bind, or it keeps what the previous article in that row left behind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleViewHolder articleViewHolder;
		if (convertView == null) {
			articleViewHolder = new ArticleViewHolder();
			convertView = mInterflater.inflate(R.layout.commentitem, null);

			articleViewHolder.tv_topGap = (TextView) convertView
					.findViewById(R.id.tv_topGap);

			articleViewHolder.tv_emptyTip = (TextView) convertView
					.findViewById(R.id.tv_emptyTip);

			articleViewHolder.ll_articleItem = (LinearLayout) convertView
					.findViewById(R.id.ll_articleItem);
			articleViewHolder.iv_articleUserPic = (ImageView) convertView
					.findViewById(R.id.iv_userPic);
			articleViewHolder.tv_articleNick = (TextView) convertView
					.findViewById(R.id.tv_nick);
			articleViewHolder.ll_recommend = (LinearLayout) convertView
					.findViewById(R.id.ll_recommend);
			articleViewHolder.tv_recommendCount = (TextView) convertView
					.findViewById(R.id.tv_recommendCount);
			articleViewHolder.ll_normalArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_normalArticle);

			articleViewHolder.tv_summary = (XRTextView) convertView
					.findViewById(R.id.tv_summary);
			articleViewHolder.tv_moreTip = (TextView) convertView
					.findViewById(R.id.tv_moreTip);
			articleViewHolder.iv_articleImage = (ImageView) convertView
					.findViewById(R.id.iv_articleImage);
			articleViewHolder.ll_titleArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_titleArticle);
			articleViewHolder.tv_titleArticle_title = (TextView) convertView
					.findViewById(R.id.tv_titleArticle_title);
			articleViewHolder.tv_titleArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_titleArticle_summary);
			articleViewHolder.iv_titleArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_titleArticle_image);
			articleViewHolder.ll_kLine = (RelativeLayout) convertView
					.findViewById(R.id.ll_chanceKLine);
			articleViewHolder.kv_kLine = (KLineLayout) convertView
					.findViewById(R.id.kv_chanceKLine);
			articleViewHolder.ll_subArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_subArticle);
			articleViewHolder.tv_subArticle_nick = (TextView) convertView
					.findViewById(R.id.tv_subArticleNick);
			articleViewHolder.ll_subArticle_normalContent = (LinearLayout) convertView
					.findViewById(R.id.ll_subNormalContent);
			articleViewHolder.tv_subArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_subArticle_summary);
			articleViewHolder.tv_subArticle_moreTip = (TextView) convertView
					.findViewById(R.id.tv_subArticle_moreTip);
			articleViewHolder.iv_subArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_subArticle_image);
			articleViewHolder.ll_subArticle_titleArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_subTitleArticle);
			articleViewHolder.tv_subArticle_titleArticle_title = (TextView) convertView
					.findViewById(R.id.tv_subTilteArticle_title);
			articleViewHolder.tv_subArticle_titleArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_subTitleArtilce_summary);
			articleViewHolder.iv_subArticle_titleArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_subTitleArticle_image);
			articleViewHolder.ll_tool = (LinearLayout) convertView
					.findViewById(R.id.ll_tool);
			articleViewHolder.ll_tool_favorite = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_favorite);
			articleViewHolder.tv_tool_favorite = (TextView) convertView
					.findViewById(R.id.tv_tool_favorite);
			articleViewHolder.ll_tool_brocast = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_brocast);
			articleViewHolder.ll_tool_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_comment);
			articleViewHolder.ll_tool_share = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_share);
			articleViewHolder.ll_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_comment);
			articleViewHolder.tv_commentCount = (TextView) convertView
					.findViewById(R.id.tv_commentCount);
			articleViewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			articleViewHolder.ll_toolsBar = (LinearLayout) convertView
					.findViewById(R.id.ll_toolsBar);
			articleViewHolder.tv_articleGap = (TextView) convertView
					.findViewById(R.id.tv_articleGap);

			// The link movement method lets spans in the summary texts respond to taps.
			articleViewHolder.tv_summary
					.setMovementMethod(XRTextView.LocalLinkMovementMethod
							.getInstance());
			articleViewHolder.tv_subArticle_summary
					.setMovementMethod(XRTextView.LocalLinkMovementMethod
							.getInstance());

			// All these views report to this adapter's onClick, which tells them apart by view id;
			// the K-line view instead sends both change and click events to KLineListener.
			articleViewHolder.ll_articleItem.setOnClickListener(this);
			articleViewHolder.iv_articleUserPic.setOnClickListener(this);
			articleViewHolder.tv_articleNick.setOnClickListener(this);
			articleViewHolder.iv_articleImage.setOnClickListener(this);
			articleViewHolder.ll_recommend.setOnClickListener(this);
			articleViewHolder.ll_titleArticle.setOnClickListener(this);
			articleViewHolder.ll_subArticle.setOnClickListener(this);
			articleViewHolder.tv_subArticle_nick.setOnClickListener(this);
			articleViewHolder.iv_subArticle_image.setOnClickListener(this);
			articleViewHolder.ll_subArticle_titleArticle.setOnClickListener(this);
			articleViewHolder.ll_comment.setOnClickListener(this);
			articleViewHolder.ll_tool.setOnClickListener(this);
			articleViewHolder.ll_tool_favorite.setOnClickListener(this);
			articleViewHolder.ll_tool_brocast.setOnClickListener(this);
			articleViewHolder.ll_tool_comment.setOnClickListener(this);
			articleViewHolder.ll_tool_share.setOnClickListener(this);
			articleViewHolder.kv_kLine.setOnChangeListener(kLineListener);
			articleViewHolder.kv_kLine.setOnClickListener(kLineListener);

			convertView.setTag(articleViewHolder);
		} else {
			articleViewHolder = (ArticleViewHolder) convertView.getTag();
		}

		// With an empty list the row shows only the empty tip and hides the article body and gap.
		if (!articleList.isEmpty()) {
			int index = position2ArticleIndex(position);

			// Only index 0 gets the top spacer, and only when hasTopGap was passed as true.
			if (index == 0 && hasTopGap) {
				articleViewHolder.tv_topGap.setVisibility(View.VISIBLE);
			} else {
				articleViewHolder.tv_topGap.setVisibility(View.GONE);
			}

			articleViewHolder.tv_emptyTip.setVisibility(View.GONE);
			articleViewHolder.ll_articleItem.setVisibility(View.VISIBLE);
			articleViewHolder.tv_articleGap.setVisibility(View.VISIBLE);

			ArticleBean articleBean = articleList.get(index);

			// On a cache miss the avatar keeps its placeholder and the URL stays in the imageUrl
			// tag for showImage to download later.
			getBitmapFromCache(articleViewHolder.iv_articleUserPic,
					articleBean.getFaceUrl(), ImageType.USERPIC);

			articleViewHolder.tv_articleNick.setText(articleBean.getNick());

			articleViewHolder.tv_recommendCount
					.setText(articleBean.getStrRc());
			// 普通文章
			switch (articleBean.getType()) {
			// Types 0 and 1 use the normal layout, with only type 1 showing the more tip; type 2
			// uses the titled layout; any other type leaves both layouts as the recycled row had
			// them.
			case 0:
			case 1:
				articleViewHolder.ll_normalArticle.setVisibility(View.VISIBLE);
				articleViewHolder.ll_titleArticle.setVisibility(View.GONE);

				articleViewHolder.tv_summary.setXRText(articleBean.getSummary());
				articleViewHolder.ll_titleArticle.setVisibility(View.GONE);

				// An empty getUimg hides this image view; otherwise the URL is also stored in
				// itemValue so a tap can send it as CLICK_ARTICLEIMAGE.
				getBitmapFromCache(articleViewHolder.iv_articleImage,
						articleBean.getUimg(), ImageType.CONTENTPIC);

				if (articleBean.getType() == 0) {
					articleViewHolder.tv_moreTip.setVisibility(View.GONE);
				} else {
					articleViewHolder.tv_moreTip.setVisibility(View.VISIBLE);
				}
				break;
			// 标题文章
			case 2:
				articleViewHolder.ll_normalArticle.setVisibility(View.GONE);
				articleViewHolder.ll_titleArticle.setVisibility(View.VISIBLE);

				articleViewHolder.tv_titleArticle_title.setText(articleBean
						.getTitle());

				getBitmapFromCache(articleViewHolder.iv_titleArticle_image,
						articleBean.getUimg(), ImageType.CONTENTPIC);

				articleViewHolder.tv_titleArticle_summary.setXRText(articleBean
						.getSummary());
				break;
			default:
				break;
			}

			// Chance type 2 shows the K-line block; the index tag lets KLineListener find the
			// article when that view reports a type change or a click.
			if (articleBean.getChanceType() == 2) {
				articleViewHolder.ll_kLine.setVisibility(View.VISIBLE);
				articleViewHolder.kv_kLine.changeCompanyCode(
						articleBean.getStockCode(), articleBean.getKlinetype());
				articleViewHolder.kv_kLine.setMarkPointTime(articleBean
						.getTime());
				articleViewHolder.kv_kLine.setTag(
						R.id.itemPositionTag,
						Integer.valueOf(index));
			} else {
				articleViewHolder.ll_kLine.setVisibility(View.GONE);
			}

			// 引用文章
			if (articleBean.getrType() > -1) {
				// An rType of -1 or below hides the whole sub-article block; otherwise the sub
				// nick carries getrUid in itemValue for the user click.
				articleViewHolder.ll_subArticle.setVisibility(View.VISIBLE);
				articleViewHolder.tv_subArticle_nick.setVisibility(View.VISIBLE);
				articleViewHolder.tv_subArticle_nick.setText(articleBean
						.getrNick());
				articleViewHolder.tv_subArticle_nick.setTag(R.id.itemValue,
						articleBean.getrUid());
				// rType 0, 1 and 3 use the normal sub layout and rType 2 the titled one; rType 3
				// hides the nick and shows a fixed message instead of the summary, and only rType
				// 1 shows the more tip.
				switch (articleBean.getrType()) {
				case 0:
				case 1:
				case 3:
					articleViewHolder.ll_subArticle_normalContent
							.setVisibility(View.VISIBLE);
					articleViewHolder.ll_subArticle_titleArticle
							.setVisibility(View.GONE);

					if (articleBean.getrType() == 3) {
						articleViewHolder.tv_subArticle_nick.setVisibility(View.GONE);
						articleViewHolder.tv_subArticle_summary.setXRText("原帖已删除");
					} else {
						articleViewHolder.tv_subArticle_summary
								.setXRText(articleBean.getrSummary());
					}

					if (articleBean.getrType() == 1) {
						articleViewHolder.tv_subArticle_moreTip
								.setVisibility(View.VISIBLE);
					} else {
						articleViewHolder.tv_subArticle_moreTip
								.setVisibility(View.GONE);
					}

					// Uses the same content-image rules as the main image: hidden when getrUimg is
					// empty, otherwise tagged for download and tap.
					getBitmapFromCache(articleViewHolder.iv_subArticle_image,
							articleBean.getrUimg(), ImageType.rCONTENTPIC);

					// A tap on the sub-article reads this index and sends the rUuid and rUid of
					// that same article.
					articleViewHolder.ll_subArticle.setTag(
							R.id.itemPositionTag,
							Integer.valueOf(index));
					break;
				case 2:
					articleViewHolder.ll_subArticle_normalContent.setVisibility(View.GONE);
					articleViewHolder.tv_subArticle_nick.setVisibility(View.VISIBLE);
					articleViewHolder.ll_subArticle_titleArticle
							.setVisibility(View.VISIBLE);

					articleViewHolder.tv_subArticle_titleArticle_title
							.setText(articleBean.getrTitle());
					articleViewHolder.tv_subArticle_titleArticle_summary
							.setXRText(articleBean.getrSummary());

					getBitmapFromCache(
							articleViewHolder.iv_subArticle_titleArticle_image,
							articleBean.getrUimg(), ImageType.rCONTENTPIC);

					articleViewHolder.ll_subArticle_titleArticle.setTag(
							R.id.itemPositionTag, Integer.valueOf(index));
					articleViewHolder.ll_subArticle.setTag(R.id.itemPositionTag,
							Integer.valueOf(index));
					break;
				default:
					break;
				}
			} else {
				articleViewHolder.ll_subArticle.setVisibility(View.GONE);
			}

			articleViewHolder.tv_commentCount.setText(String.valueOf(articleBean.getCc()));
			articleViewHolder.tv_time.setText(articleBean.getP2n());
			// Forced hidden on each bind so a reused row never shows a tools bar that was opened
			// for a different row.
			articleViewHolder.ll_toolsBar.setVisibility(View.GONE);
			// Tags are refreshed on every bind because a recycled row would otherwise report the
			// previous article's index when tapped.
			articleViewHolder.ll_articleItem.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.iv_articleUserPic.setTag(R.id.itemValue,
					Long.valueOf(articleBean.getUid()));
			articleViewHolder.tv_articleNick.setTag(R.id.itemValue,
					Long.valueOf(articleBean.getUid()));
			articleViewHolder.ll_recommend.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.ll_titleArticle.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.ll_comment.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			// Stores the list position, not the article index, since setToolsBarVisibility
			// subtracts the first visible position to locate the child row.
			articleViewHolder.ll_tool.setTag(R.id.itemPositionTag,
					Integer.valueOf(position));
			articleViewHolder.ll_tool_favorite.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.ll_tool_brocast.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.ll_tool_comment.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
			articleViewHolder.ll_tool_share.setTag(R.id.itemPositionTag,
					Integer.valueOf(index));
		} else {
			articleViewHolder.tv_emptyTip.setVisibility(View.VISIBLE);
			articleViewHolder.ll_articleItem.setVisibility(View.GONE);
			articleViewHolder.tv_articleGap.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_articleItem:
		case R.id.ll_titleArticle:
		case R.id.ll_subArticle:// 引用帖子或原帖
		case R.id.ll_subTitleArticle:
			// The row and titled layout send the article's own uuid and uid; the sub-article views
			// send rUuid and rUid instead. Example: tapping ll_subArticle on index 4 sends
			// position 4 with article 4's rUuid and rUid.
			int articlePosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle articleBundle = new Bundle();
			articleBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, articlePosition);
			String uuid = null;
			long uid = 0;

			if (v.getId() == R.id.ll_articleItem
					|| v.getId() == R.id.ll_titleArticle) {
				uuid = articleList.get(articlePosition).getUuid();
				uid = articleList.get(articlePosition).getUid();
			} else {
				// 引用帖子或原帖
				uuid = articleList.get(articlePosition).getrUuid();
				uid = articleList.get(articlePosition).getrUid();
			}

			articleBundle.putString(BUNDLE_KEY_ARTICLE_UUID, uuid);
			articleBundle.putLong(BUNDLE_KEY_ARTICLE_UID, uid);
			MessageTools.getInstance().sendMessage(handler, articleBundle,
					CLICK_ARTICLEITEM);
			break;
		case R.id.iv_userPic:// 头像
		case R.id.tv_nick:
		case R.id.tv_subArticleNick:
			// Avatar, nick and sub-article nick all carry a user id in itemValue, so one message
			// type covers all three.
			long userUid = (Long) v.getTag(R.id.itemValue);
			Bundle userBundle = new Bundle();
			userBundle.putLong(BUNDLE_KEY_ARTICLE_UID, userUid);
			MessageTools.getInstance().sendMessage(handler, userBundle,
					CLICK_ARTICLEUSER);
			break;
		case R.id.iv_articleImage:// 文章图片
		case R.id.iv_subArticle_image:
			// Only a non-empty URL in itemValue sends CLICK_ARTICLEIMAGE; getBitmapFromCache sets
			// that tag only for content image types with a URL.
			if (v.getTag(R.id.itemValue) != null) {
				String imageSrc = String.valueOf(v.getTag(R.id.itemValue));
				if (!TextUtils.isEmpty(imageSrc)) {
					Bundle imageBundle = new Bundle();
					imageBundle.putString(BUNDLE_KEY_IMAGE_SRC, imageSrc);
					MessageTools.getInstance().sendMessage(handler,
							imageBundle, CLICK_ARTICLEIMAGE);
				}
			}
			break;
		case R.id.ll_comment: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle popupBundle = new Bundle();
			popupBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, popupIndex);
			ArticleBean articleBean = articleList.get(popupIndex);
			// With no comments yet the tap sends CLICK_COMMNET; otherwise it sends
			// CLICK_ARTICLEITEM with the article's uid, uuid and BUNDLE_KEY_GOTOCOMMENT set to
			// true.
			if (articleBean.getCc() == 0) {
				MessageTools.getInstance().sendMessage(handler, popupBundle,
						CLICK_COMMNET);
			} else {
				popupBundle.putLong(BUNDLE_KEY_ARTICLE_UID, articleBean.getUid());
				popupBundle.putString(BUNDLE_KEY_ARTICLE_UUID,
						articleBean.getUuid());
				popupBundle.putBoolean(BUNDLE_KEY_GOTOCOMMENT, true);
				MessageTools.getInstance().sendMessage(handler, popupBundle,
						CLICK_ARTICLEITEM);
			}
			break;
		}
		case R.id.ll_recommend: {// 推荐
			int recommendPomsition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle recommendBundle = new Bundle();
			recommendBundle.putString(BUNDLE_KEY_ARTICLE_UUID,
					articleList.get(recommendPomsition).getUuid());
			recommendBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
					recommendPomsition);
			MessageTools.getInstance().sendMessage(handler, recommendBundle,
					CLICK_RECOMMEND);
			break;
		}
		case R.id.ll_tool: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			// Toggles this row's tools bar with animation; the tag here is a list position.
			setToolsBarVisibility(popupIndex, true);
			break;
		}
		case R.id.ll_tool_favorite: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle popupBundle = new Bundle();
			popupBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, popupIndex);
			popupBundle.putString(BUNDLE_KEY_ARTICLE_UUID, articleList.get(
					popupIndex).getUuid());
			// Sends the current favorite flag with the uuid; the adapter itself does not change
			// the flag.
			popupBundle.putBoolean(BUNDLE_KEY_ARTICLE_ISFAVORITE, articleList.get(
					popupIndex).isFavorite());
			MessageTools.getInstance().sendMessage(handler, popupBundle,
					CLICK_TOOL_FAVORITE);
			// Each tool action closes the open bar without animation after sending its message.
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		case R.id.ll_tool_brocast: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle popupBundle = new Bundle();
			popupBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, popupIndex);
			MessageTools.getInstance().sendMessage(handler, popupBundle,
					CLICK_TOOL_BROCAST);
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		case R.id.ll_tool_comment: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle popupBundle = new Bundle();
			popupBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, popupIndex);
			MessageTools.getInstance().sendMessage(handler, popupBundle,
					CLICK_COMMNET);
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		case R.id.ll_tool_share: {
			Integer popupIndex = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle popupBundle = new Bundle();
			popupBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, popupIndex);
			MessageTools.getInstance().sendMessage(handler, popupBundle,
					CLICK_TOOL_SHARE);
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		default:
			break;
		}
		// Every tapped view is left clickable after handling.
		v.setClickable(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (!articleList.isEmpty()) {
				showImage();
			}
		} else {
			if (toolsBarIndex != -1) {
				setToolsBarVisibility(toolsBarIndex, false);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Covers the first screen, where no idle event has yet triggered showImage.
		if (isFirstEnter && articleList != null && !articleList.isEmpty()) {
			isFirstEnter = false;
			showImage();
		}
	}

	/**
	 * Walks the visible positions, maps each to an article and starts downloads for the avatar,
	 * content image and sub-article image whose imageUrl tag survived binding, which means the
	 * cache missed. It stops at the first position outside the article list. Example: with
	 * positions 3 to 6 visible, child 0 is row 3 and child 3 is row 6.
	 */
	public void showImage() {
		int firstVisibleItem = lv_articleList.getFirstVisiblePosition();
		int lastVisibleItem = lv_articleList.getLastVisiblePosition();
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			// 将列表位置换算为文章索引
			int articleIndex = position2ArticleIndex(i);
			if (articleIndex < 0 || articleIndex >= articleList.size()) {
				break;
			}

			// 第一个可见项对应第0个子视图，依次定位各项视图
			ViewGroup itemLayout = (ViewGroup) lv_articleList
					.getChildAt(i - firstVisibleItem);
			ArticleBean articleBean = articleList.get(articleIndex);
			if (articleBean != null) {
				// 加载头像
				ImageView iv = (ImageView) itemLayout
						.findViewById(R.id.iv_userPic);
				if (iv != null && iv.getTag(R.id.imageUrl) != null) {
					String src = String.valueOf(iv.getTag(R.id.imageUrl));
					loadImageByUrl(src, iv);
				}

				iv = null;
				// 加载文章（包按普通文章与标题文章）配图片
				switch (articleBean.getType()) {
				case 0:
				case 1:
					iv = (ImageView) itemLayout
							.findViewById(R.id.iv_articleImage);
					break;
				case 2:
					iv = (ImageView) itemLayout
							.findViewById(R.id.iv_titleArticle_image);
					break;
				default:
					break;
				}

				if (iv != null && iv.getTag(R.id.imageUrl) != null) {
					String src = String.valueOf(iv.getTag(R.id.imageUrl));
					loadImageByUrl(src, iv);
				}

				if (articleBean.getrType() > -1) {
					ImageView rIv = null;
					// Only rType 0, 1 and 2 select a sub image view here; other values leave rIv
					// null and nothing is loaded.
					switch (articleBean.getrType()) {
					case 0:
					case 1:
						rIv = (ImageView) itemLayout
								.findViewById(R.id.iv_subArticle_image);
						break;
					case 2:
						rIv = (ImageView) itemLayout
								.findViewById(R.id.iv_subTitleArticle_image);
						break;
					default:
						break;
					}
					if (rIv != null && rIv.getTag(R.id.imageUrl) != null) {
						String src = String.valueOf(rIv.getTag(R.id.imageUrl));
						loadImageByUrl(src, rIv);
					}
				}
			}
		}
	}

	/**
	 * On success, sets the bitmap on each waiting view whose imageUrl tag still equals the loaded
	 * URL, so a view rebound to another URL in the meantime is skipped, then clears that tag. The
	 * map entry is removed whether or not a bitmap arrived, so a later showImage can request the
	 * same URL again.
	 */
	private class BlogImageCallBack implements AsyncBitmapLoader.ImageCallBack {

		public void imageLoad(String imageUrl, ImageView imageView,
				Bitmap bitmap) {
			if (bitmap != null) {
				List<ImageView> userIvList = imageDownLoadMap.get(imageUrl);
				for (ImageView iv : userIvList) {
					String url = String.valueOf(iv.getTag(R.id.imageUrl));
					if (url.equals(imageUrl)) {
						iv.setImageBitmap(bitmap);
						iv.setTag(R.id.imageUrl, null);
					}
				}
			}
			imageDownLoadMap.remove(imageUrl);
		}
	}

	/**
	 * Sets a placeholder and size limit per image type (content 160 by 125, user 40 by 40, URL 80
	 * by 100), then tries the local cache with those limits. A hit sets the bitmap and clears
	 * imageUrl; a miss keeps the URL in imageUrl for showImage. Content images with an empty URL
	 * are hidden, while other types keep their placeholder with a null tag.
	 */
	public void getBitmapFromCache(ImageView iv, String imageUrl,
			ImageType imageType) {
		if (iv != null) {
			int max_length = 0;
			int max_height = 0;
			switch (imageType) {
			case CONTENTPIC:
			case rCONTENTPIC:
				if (TextUtils.isEmpty(imageUrl)) {
					iv.setVisibility(View.GONE);
				} else {
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_nosources);
					max_length = 160;
					max_height = 125;
					iv.setTag(R.id.itemValue, imageUrl);
				}
				break;
			case USERPIC:
			case rUSERPIC:
				iv.setImageResource(R.drawable.ic_noface);
				max_length = 40;
				max_height = 40;
				break;
			case URLPIC:
			case rURLPIC:
				iv.setImageResource(R.drawable.ic_nosources);
				max_length = 80;
				max_height = 100;
				break;
			default:
				break;
			}

			if (!TextUtils.isEmpty(imageUrl)) {
				Bitmap bitmap = asyncDownloader.getBitMapFromLocalCache(
						imageUrl, max_length, max_height);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					iv.setTag(R.id.imageUrl, null);
				} else {
					iv.setTag(R.id.imageUrl, imageUrl);
				}
				// Any non-empty URL makes the view visible, whatever its type.
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setTag(R.id.imageUrl, null);
			}
		}
	}

	/**
	 * Returns the list the adapter reads from, not a copy, so edits through it change what getView
	 * shows on the next refresh.
	 */
	public List<ArticleBean> getArticleList() {
		return articleList;
	}

	/**
	 * First removes entries lacking a uuid, uid, nick or summary from the given list itself, so
	 * the caller's list shrinks. Then fType 0 prepends and any other value appends. Only the join
	 * is checked for overlap: one incoming boundary entry whose uuid equals the adjacent local
	 * entry is dropped. Example: local [A,B] and incoming [X,A] with fType 0 gives [X,A,B]. The
	 * method does not call notifyDataSetChanged.
	 */
	public void addArticle(int fType, List<ArticleBean> list) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				ArticleBean articleBean = list.get(i);
				if (TextUtils.isEmpty(articleBean.getUuid())
						|| articleBean.getUid() == 0
						|| TextUtils.isEmpty(articleBean.getNick())
						|| TextUtils.isEmpty(articleBean.getSummary())) {
					list.remove(articleBean);
					// Steps back so the element shifted into slot i is also checked.
					i--;
				}
			}
			if (fType == 0) {
				if (!articleList.isEmpty() && !list.isEmpty()) {
					String localUUId = articleList.get(0).getUuid();
					String dataUUId = list.get(list.size() - 1).getUuid();
					if (localUUId.equals(dataUUId)) {
						list.remove(list.size() - 1);
					}
				}
				articleList.addAll(0, list);
			} else {
				if (!articleList.isEmpty() && !list.isEmpty()) {
					String localUUId = articleList.get(articleList.size() - 1)
							.getUuid();
					String dataUUId = list.get(0).getUuid();
					if (localUUId.equals(dataUUId)) {
						list.remove(0);
					}
				}
				articleList.addAll(articleList.size(), list);
			}
		}
	}

	/**
	 * The first request for a URL creates the waiting list and starts the download; later requests
	 * while it is pending only join that list, so each URL is fetched once at a time. Empty URLs
	 * and null views are ignored.
	 */
	public void loadImageByUrl(String imageUrl, ImageView iv) {
		if (!TextUtils.isEmpty(imageUrl) && iv != null) {
			List<ImageView> ivList = imageDownLoadMap.get(imageUrl);
			if (ivList == null) {
				ivList = new ArrayList<ImageView>();
				asyncDownloader.downloadImage(imageUrl, null, imageCallBack);
			}
			ivList.add(iv);
			imageDownLoadMap.put(imageUrl, ivList);
		}
	}

	/**
	 * pointIndex is a list position; if that row is off screen, getChildAt returns null and
	 * nothing changes. A hidden bar is shown with the push-in animation after closing the
	 * previously open bar when its row is at or below the first visible one. A shown bar is
	 * hidden, animated only when animation is true, and toolsBarIndex resets to -1. Example: first
	 * visible 5 and pointIndex 7 selects child 2.
	 */
	private void setToolsBarVisibility(int pointIndex, boolean animation) {
		if (pointIndex != -1) {
			ViewGroup listItem = (ViewGroup) lv_articleList
					.getChildAt(pointIndex
							- lv_articleList.getFirstVisiblePosition());
			if (listItem != null) {
				View toolsBar = listItem.findViewById(R.id.ll_toolsBar);
				boolean show_toolBar = true;
				if (toolsBar.getVisibility() == View.VISIBLE) {
					show_toolBar = false;
				}
				if (show_toolBar) {// 当前显示的工具条不是本项，则需要隐藏已显示的工具条(如果有)
					// 展现新的工具条, 并记录index
					if (toolsBarIndex != -1
							&& toolsBarIndex
									- lv_articleList.getFirstVisiblePosition() >= 0) {
						ViewGroup preListItem = (ViewGroup) lv_articleList
								.getChildAt(toolsBarIndex
										- lv_articleList
												.getFirstVisiblePosition());
						View preToolsBar = preListItem
								.findViewById(R.id.ll_toolsBar);
						preToolsBar.setVisibility(View.GONE);
					}
					toolsBar.setVisibility(View.VISIBLE);
					toolsBar.setAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.topic_detail_toolbar_push_in));
					toolsBarIndex = pointIndex;
				} else {
					// 收起工具条
					if (animation) {
						toolsBar.setVisibility(View.GONE);
						toolsBar.setAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.topic_detail_toolbar_push_out));
					} else {
						toolsBar.setVisibility(View.GONE);
					}
					toolsBarIndex = -1;
				}
			}
		}
	}

	/**
	 * Both callbacks find the article through the index tag set in getView. changeKLineType stores
	 * the chosen type on the bean, so the next bind passes it back to changeCompanyCode.
	 * clickKLine sends the stock code, name and time as CLICK_K_LINE.
	 */
	private class KLineListener implements KLineLayout.onChangeListener,
			KLineLayout.onClickListener {

		@Override
		public void changeKLineType(View view, int type) {
			if (view.getTag(R.id.itemPositionTag) != null) {
				int index = (Integer) view.getTag(R.id.itemPositionTag);
				articleList.get(index).setKlinetype(type);
			}
		}

		@Override
		public void clickKLine(View view, int klinetype) {
			if (view.getTag(R.id.itemPositionTag) != null) {
				int index = (Integer) view.getTag(R.id.itemPositionTag);
				ArticleBean articleBean = articleList.get(index);
				Bundle detailBundle = new Bundle();
				detailBundle.putString(BUNDLE_KEY_STOCK_CODE, articleBean.getStockCode());
				detailBundle.putString(BUNDLE_KEY_STOCK_NAME, articleBean.getStockName());
				detailBundle.putLong(BUNDLE_KEY_CHANCE_TIME, articleBean.getTime());
				MessageTools.getInstance().sendMessage(handler, detailBundle,
						CLICK_K_LINE);
			}
		}
	}
}
