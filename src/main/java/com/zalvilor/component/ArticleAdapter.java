/*
 * Adapts one article and its comments into the rows of a ListView for an article detail screen.
 * Row 0 holds the author header, an optional quoted post and the article body in a WebView. Row 1
 * shows the comment count and a refresh control, and every later row is a comment or, if there are
 * none, a single no-comment tip. Rows past 0 appear only after the WebView reports the page
 * finished, so setArticleBean must come before the list can grow. Clicks, link taps inside the
 * page and JavaScript image taps go back to the screen as Handler messages, mostly with a Bundle
 * built from the keys below. Images are taken from a local cache while binding, and missing ones
 * are downloaded only once scrolling stops.
 */
package com.zalvilor.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.CommentBean;
import com.zalvilor.mystock.ArticleDetailActivity;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TimeUtils;
import com.zalvilor.tools.UserPage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the list's adapter and also as the scroll, click and touch listener for its own rows, so
 * all user input is turned into Handler messages in this one class.
 */
public class ArticleAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Log tag used by the web client, the JavaScript bridge and the touch code below.
	 */
	private String TAG = "ArticleAdapter";
	/**
	 * Row kinds returned by getItemViewType: row 0 is the article, row 1 the separator, every
	 * later row a comment.
	 */
	private static final int ViewType_articleInfo = 0;
	private static final int ViewType_articleSeparator = 1;
	private static final int ViewType_Comment = 2;
	/**
	 * Bundle keys that the screen reads back from the messages sent by onClick, URLClient and
	 * JsInterface.
	 */
	public static final String BUNDLE_KEY_COMMENTITEMPUUID = "BUNDLE_KEY_COMMENTITEMPUUID";
	public static final String BUNDLE_KEY_COMMENTITEMCUUID = "BUNDLE_KEY_COMMENTITEMCUUID";
	public static final String BUNDLE_KEY_COMMENTITEMISFAVORITE = "BUNDLE_KEY_COMMENTITEMISFAVORITE";
	public static final String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static final String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static final String BUNDLE_KEY_IMAGESRC = "IMAGESRC";
	public static final String BUNDLE_KEY_URL_TYPE = "BUNDLE_KEY_URL_TYPE";
	public static final String BUNDLE_KEY_URL_CONTENT = "BUNDLE_KEYL_CONTENT";
	public static final String BUNDLE_KEY_URL_PARAM_UID = "BUNDLE_KEY_URL_PARAM_UID",
			BUNDLE_KEY_URL_PARAM_TYPE = "BUNDLE_KEY_URL_PARAM_TYPE",
			BUNDLE_KEY_URL_PARAM_COMPANYCODE = "BUNDLE_KEY_URL_PARAM_COMPANYCODE",
			BUNDLE_KEY_URL_PARAM_COMPANYNAME = "BUNDLE_KEY_URL_PARAM_COMPANYNAME",
			BUNDLE_KEY_URL_PARAM_TOPIC_NAME = "BUNDLE_KEY_URL_PARAM_TOPIC_NAME";
	private LayoutInflater mInflater;
	private ListView lv_content;
	/**
	 * Stays true until the first onScroll call that sees comments, which then triggers the first
	 * image load.
	 */
	private boolean isFirstEnter;
	private Activity activity;
	private ArticleBean articleBean;
	private List<CommentBean> commentData;
	private WebViewClient webViewClient; 
	private JsInterface jsInterface;
	private String jsFuntionName = "imageOnClickListener";
	/**
	 * One of the CLICKSTATE_ values; once it leaves CLICKSTATE_NONE, link taps and touch-to-image
	 * checks are ignored until updateClickState resets it.
	 */
	private int click_State;
	private AnimationDrawable commentRefreshDrawable;
	private ViewTreeObserver.OnPreDrawListener commentRefreshListener;
	/**
	 * False from setArticleBean until onPageFinished; while false getCount reports only the
	 * article row.
	 */
	private boolean loadArticleContentComplete;
	private Handler handler;
	/**
	 * Records whether SHOWCOMMENTTOPBAR was the last bar message sent, so onScroll sends each show
	 * or hide message once per change.
	 */
	private boolean enableCommenToolBar;
	/**
	 * Handler message codes (the "what" values) sent to the screen.
	 */
	public static final int ARTICLECOMMENTITEMCLICK = 1;
	public static final int ARTICLEFAVORITECLICK = 2;
	public static final int ARTICLECOMMENTREFRESH = 3;
	public static final int ARTICLECONTENTIMAGECLICk = 4;
	public static final int USERCLICk = 5;
	public static final int SUBARTICLECLICK=8;
	public static final String BUNDLE_KEY_ARTICLELOADING_SUCCESS = "BUNDEL_KEY_LOADING_SUCCESS";
	public static final String PAGRAM_SHARETITLE="SHARETITLE", 
			PAGRAM_SHARECONTENT="SHARECONTENT",PAGRAN_SHAREIMAGEURL="SHAREIMAGRURL";
	public static final int SHOWCOMMENTTOPBAR=18,
			HIDDENCOMMENTTOPBAR=19,
			ON_PAGE_FINISH = 20;
	public static final int  CLICKSTATE_NONE=0, CLICKSTATE_CLICKIMAGE = 1, CLICKSTATE_CLICKURL= 2;
	public static final int CLICK_URL = 9;
	// Image views waiting for the same url, filled in once the download finishes
	private Map<String, List<ImageView>> imageDownLoadMap;
	/**
	 * Shared loader for both cache lookups in getBitmapFromCache and network downloads in
	 * loadImageByUrl.
	 */
	private AsyncBitmapLoader downLoader;
	/**
	 * Receives finished downloads and fills every view queued for that url in imageDownLoadMap.
	 */
	private AsyncBitmapLoader.ImageCallBack imageCallBack;

	/**
	 * The handler receives every message this adapter sends, and the ListView given here is the
	 * one read by showImage and setFavorite.
	 */
	public ArticleAdapter(Activity a, Handler handler,ListView commentListView) {
		this.handler=handler;
		activity = a;
		this.lv_content = commentListView;
		mInflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.isFirstEnter = true;
		commentData = new ArrayList<CommentBean>();
		webViewClient = new URLClient(this.handler);
		jsInterface = new JsInterface(this.handler);
		click_State = 0;
		downLoader = new AsyncBitmapLoader();
		imageDownLoadMap = new HashMap<String, List<ImageView>>();
		// The view argument is not used; the url looks up all views that asked for it.
		imageCallBack = new AsyncBitmapLoader.ImageCallBack() {
			
			public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitmap) {
				if(null!=bitmap){
					List<ImageView> list = imageDownLoadMap.get(imageUrl);
					if(null!=list&& !list.isEmpty()){
						for (ImageView iv:list) {
							iv.setImageBitmap(bitmap);
						}
					}
				}
				// The entry is dropped even when the bitmap is null, so a later showImage can
				// queue the url again.
				imageDownLoadMap.remove(imageUrl);
			}
		};
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Counts rows: 0 with no article, 1 while the page loads, then article plus separator plus
	 * comments. For example, 3 comments give 1 + 1 + 3 = 5, and no comments give 3 because the tip
	 * takes one row.
	 */
	@Override
	public int getCount() {
		if (null == articleBean)
			return 0;
		int result = 1;
		if(loadArticleContentComplete){
			result += 1;
			if(!commentData.isEmpty())
				result += commentData.size();
			else
				result += 1;				
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		// Rows 0 and 1, and the tip row when there are no comments, map to the article; comment
		// rows map to commentData shifted by 2.
		return position < 2 || commentData.isEmpty() ? articleBean : commentData.get(position - 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Position 0 gives 0, position 1 gives 1 and any other position gives 2, matching the
	 * ViewType_ constants.
	 */
	public int getItemViewType(int position) {
		int result = 1;
		if (position == 0)
			return 0;
		else if (position == 1)
			return result;
		else
			return ++result;
	}

	/**
	 * Touch-down point in density-independent units, kept by onTouch until the matching ACTION_UP.
	 */
	float x;

	float y;

	/**
	 * Inflates a layout per row kind on first use and caches its views in a ViewHolder, then binds
	 * data for the row's position on every call.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			switch (getItemViewType(position)) {
			case 0:
				convertView = mInflater.inflate(R.layout.article_item, null);
				vh.ll_articleInfo = (LinearLayout) convertView
						.findViewById(R.id.ll_articleInfo);
				vh.iv_authPic = (ImageView) convertView
						.findViewById(R.id.iv_userPic);
				vh.tv_authNick = (TextView) convertView
						.findViewById(R.id.tv_authNick);
				vh.tv_articleTime = (TextView) convertView
						.findViewById(R.id.tv_articleTime);
				vh.iv_favorite = (ImageView) convertView
						.findViewById(R.id.iv_favorite);
				vh.ll_favorite = (LinearLayout) convertView
						.findViewById(R.id.ll_favorite);
				vh.tv_articleTitle = (XRTextView) convertView.findViewById(R.id.tv_articleTitle);
				
				vh.wv_articleContent = (WebView) convertView
						.findViewById(R.id.wv_articleContent);
				// JavaScript must stay enabled, because clickImage runs a script that calls back
				// into jsInterface under jsFuntionName.
				WebSettings ws = vh.wv_articleContent.getSettings();
				ws.setJavaScriptEnabled(true);
				ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				vh.wv_articleContent.addJavascriptInterface(jsInterface, jsFuntionName);
				// onTouch watches taps on the page to detect image clicks, and the client
				// intercepts links and reports page finish.
				vh.wv_articleContent.setOnTouchListener(this);
				vh.wv_articleContent.setWebViewClient(webViewClient);
				vh.ll_reArticleLayout = (LinearLayout)convertView.findViewById(R.id.ll_reArticleLayout);
				vh.tv_reArticleNick = (TextView)convertView.findViewById(R.id.tv_reArticleNick);
				vh.ll_reArticleTip = (LinearLayout)convertView.findViewById(R.id.ll_reArticleTip);
				vh.ll_reArticleNormalLayout = (LinearLayout)convertView.findViewById(R.id.ll_reArticleNormalLayout);
				vh.tv_reArticleContent = (XRTextView)convertView.findViewById(R.id.tv_reArticleContent);
				vh.iv_reArticleContentImage = (ImageView)convertView.findViewById(R.id.iv_reArticleContentImage);
				vh.tv_reArticleShowMore = (TextView)convertView.findViewById(R.id.tv_reArticleShowMore);
				vh.ll_reArticleURLLayout = (LinearLayout)convertView.findViewById(R.id.ll_reArticleURLLayout);
				vh.ll_reArticleURLImage = (LinearLayout)convertView.findViewById(R.id.ll_reArticleURLImage);
				vh.iv_reArticleURLImage = (ImageView)convertView.findViewById(R.id.iv_reArticleURLImage);
				vh.iv_reArticleURLLogo = (ImageView)convertView.findViewById(R.id.iv_reArticleURLLogo);
				vh.tv_reArticleURLTitle = (TextView)convertView.findViewById(R.id.tv_reArticleURLTitle);
				vh.tv_reArticleURLSummary = (TextView)convertView.findViewById(R.id.tv_reArticleURLSummary);
				
				vh.ll_reArticleLayout.setOnClickListener(this);
				vh.iv_reArticleContentImage.setOnClickListener(this);
				// The movement method lets link spans inside the quoted text respond to taps.
				vh.tv_reArticleContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
				
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.article_separator,
						null);
				vh.tv_commentCount = (TextView) convertView
						.findViewById(R.id.tv_commentCount);
				vh.ll_refreshComment = (LinearLayout) convertView
						.findViewById(R.id.ll_refreshComment);
				vh.iv_refreshComment = (ImageView) convertView
						.findViewById(R.id.iv_refreshComment);
				vh.iv_refreshLoading = (ImageView) convertView
						.findViewById(R.id.iv_refreshLoading);
				// The loading animation is started from a pre-draw listener, which runs each time
				// the view tree is about to draw, rather than right after inflation.
				commentRefreshDrawable = (AnimationDrawable) vh.iv_refreshLoading
						.getDrawable();
				commentRefreshListener = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						commentRefreshDrawable.start();
						return true;
					}
				};
				vh.iv_refreshLoading.getViewTreeObserver()
						.addOnPreDrawListener(commentRefreshListener);
				vh.ll_refreshComment.setOnClickListener(this);
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.article_comment_item,
						null);
				vh.ll_commentDetail = (LinearLayout) convertView
						.findViewById(R.id.ll_commentDetail);
				vh.iv_commentUserPic = (ImageView) convertView
						.findViewById(R.id.iv_userPic);
				vh.tv_commentNick = (TextView) convertView
						.findViewById(R.id.tv_ACUserNICK);
				vh.tv_commentTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				vh.tv_commentContent = (XRTextView) convertView
						.findViewById(R.id.tv_commentContent);
				vh.iv_commentBottomGap = (ImageView) convertView
						.findViewById(R.id.iv_commentBottomGap);
				vh.tv_noCommentTip = (TextView) convertView
						.findViewById(R.id.tv_noCommentTip);

				vh.tv_commentNick.setOnClickListener(this);
				vh.tv_commentContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
				vh.tv_commentContent.setOnClickListener(this);
				break;
			}
			// The holder travels with the recycled view, so later calls for the same row kind skip
			// the lookups.
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		switch (getItemViewType(position)) {
		case ViewType_articleInfo:
			if(null!=articleBean){
				// The header details are only filled in once the web content has finished loading
				if(!loadArticleContentComplete)
					vh.wv_articleContent
					.loadDataWithBaseURL(null, articleBean.getContent(),
							"text/html", "utf-8", null);
				else{
					vh.ll_articleInfo.setVisibility(View.VISIBLE);
					vh.tv_authNick.setText(articleBean.getNick());
					vh.tv_authNick.setOnClickListener(this);
					// The uid tag is read back by onClick to open the author's page.
					vh.tv_authNick.setTag(R.id.itemValue, articleBean.getUid());
					vh.tv_articleTime.setText(TimeUtils.getInstance().dateFormat(articleBean.getTime()));
					if (articleBean.isFavorite()) {
						vh.iv_favorite
								.setImageResource(R.drawable.ic_favorite_highlighted);
					} else {
						vh.iv_favorite.setImageResource(R.drawable.ic_favorite);
					}
					vh.ll_favorite.setOnClickListener(this);
					getBitmapFromCache(vh.iv_authPic, articleBean.getFaceUrl(),Constant.ImageType.USERPIC,position);
					vh.iv_authPic.setTag(R.id.itemValue, articleBean.getUid());
					vh.iv_authPic.setOnClickListener(this);
					// A title is shown only for articles of type 2; other types hide the view.
					if(articleBean.getType()==2){
						vh.tv_articleTitle.setXRText(articleBean.getTitle());
						vh.tv_articleTitle.setVisibility(View.VISIBLE);
					}else
						vh.tv_articleTitle.setVisibility(View.GONE);
					
					// A value of -1 means no quoted post; otherwise the kind picks the layout: 0
					// and 1 show nick, summary and optional image (1 also shows the more link), 2
					// shows a link card, 3 shows fixed text in place of a removed post.
					if(articleBean.getrType()!=-1&&convertView.getVisibility()==View.VISIBLE){
						vh.ll_reArticleLayout.setVisibility(View.VISIBLE);
						switch (articleBean.getrType()) {
						case 0:
						case 1:
							vh.tv_reArticleNick.setText(articleBean.getrNick());
							vh.tv_reArticleNick.setVisibility(View.VISIBLE);
							vh.ll_reArticleTip.setVisibility(View.GONE);
							vh.ll_reArticleNormalLayout.setVisibility(View.VISIBLE);
							vh.tv_reArticleContent.setXRText(articleBean.getrSummary());
							if(TextUtils.isEmpty(articleBean.getrUimg()))
								vh.iv_reArticleContentImage.setVisibility(View.GONE);
							else{
								vh.iv_reArticleContentImage.setVisibility(View.VISIBLE);
								getBitmapFromCache(vh.iv_reArticleContentImage, articleBean.getrUimg(),Constant.ImageType.rCONTENTPIC,position);
							}
							if(articleBean.getrType()==1)
								vh.tv_reArticleShowMore.setVisibility(View.VISIBLE);
							else
								vh.tv_reArticleShowMore.setVisibility(View.GONE);
							vh.ll_reArticleURLLayout.setVisibility(View.GONE);
							break;
						case 2:
							vh.tv_reArticleNick.setText(articleBean.getrNick());
							vh.tv_reArticleNick.setVisibility(View.VISIBLE);
							vh.ll_reArticleTip.setVisibility(View.VISIBLE);
							vh.ll_reArticleNormalLayout.setVisibility(View.GONE);
							vh.ll_reArticleURLLayout.setVisibility(View.VISIBLE);
							if(TextUtils.isEmpty(articleBean.getrUimg())){
								vh.ll_reArticleURLImage.setVisibility(View.GONE);
								vh.iv_reArticleURLLogo.setVisibility(View.VISIBLE);
							}
							else{
								vh.ll_reArticleURLImage.setVisibility(View.VISIBLE);
								vh.iv_reArticleURLLogo.setVisibility(View.GONE);
								getBitmapFromCache(vh.iv_reArticleURLImage,articleBean.getrUimg(),Constant.ImageType.rURLPIC,position);
							}
							// Title and summary for the link card are turned from HTML to styled
							// text here; for kinds 0 and 1 the summary was already converted in
							// setArticleBean.
							vh.tv_reArticleURLTitle.setText(Html.fromHtml(articleBean.getrTitle()));
							vh.tv_reArticleURLSummary.setText(Html.fromHtml(articleBean.getrSummary()));
							vh.ll_reArticleURLLayout.setOnClickListener(this);
							break;
						case 3:
							vh.tv_reArticleNick.setVisibility(View.GONE);
							vh.ll_reArticleTip.setVisibility(View.GONE);
							vh.ll_reArticleURLLayout.setVisibility(View.GONE);
							vh.ll_reArticleNormalLayout.setVisibility(View.VISIBLE);
							vh.iv_reArticleContentImage.setVisibility(View.GONE);
							vh.tv_reArticleShowMore.setVisibility(View.GONE);
							vh.tv_reArticleContent.setXRText("原帖已被删除");
							break;
						}
					}
				}
			}
			break;
		case ViewType_articleSeparator:
			// The shown count is the article's own total, not the number of rows loaded.
			vh.tv_commentCount.setText(String.valueOf(articleBean.getCc()));
			// While the screen's static loading flag is false the spinner replaces the refresh
			// icon and the refresh control cannot be clicked.
			if(ArticleDetailActivity.loadLastCommentComplete){
				vh.iv_refreshLoading.setVisibility(View.GONE);
				vh.iv_refreshComment.setVisibility(View.VISIBLE);
				vh.ll_refreshComment.setClickable(true);
			}else{
				vh.iv_refreshLoading.setVisibility(View.VISIBLE);
				vh.iv_refreshComment.setVisibility(View.GONE);
				vh.ll_refreshComment.setClickable(false);
			}
			break;
		case ViewType_Comment:
			if (null != commentData && !commentData.isEmpty()) {
				// Comment rows start at position 2, so position 2 binds the first comment.
				final int index = position - 2;
				CommentBean c = commentData.get(index);
				vh.tv_commentNick.setText(c.getNick());
				vh.tv_commentNick.setTag(R.id.itemValue, c.getUid());
				getBitmapFromCache(vh.iv_commentUserPic, c.getFaceUrl(),Constant.ImageType.USERPIC,position);
				// Both tags are read back in onClick: the uid opens the user page, the index
				// identifies the comment.
				vh.iv_commentUserPic.setTag(R.id.itemPositionTag, index);
				vh.iv_commentUserPic.setTag(R.id.itemValue, c.getUid());
				vh.iv_commentUserPic.setOnClickListener(this);
				vh.tv_commentTime.setText(c.getP2n());
				// A reply is shown as the comment text followed by the prepared span built in
				// addCommentData.
				if(!TextUtils.isEmpty(c.getFormatRContent())){
					SpannableStringBuilder contentSsb = new SpannableStringBuilder(c.getContent()); 
					contentSsb.append(c.getFormatRContent());
					vh.tv_commentContent.setXRText(contentSsb);
				}else
					vh.tv_commentContent.setXRText(c.getContent());
				// Only the last comment shows the bottom gap; the tip row below also shows it.
				if (index == commentData.size() - 1)
					vh.iv_commentBottomGap.setVisibility(View.VISIBLE);
				else
					vh.iv_commentBottomGap.setVisibility(View.GONE);
				
				vh.tv_noCommentTip.setVisibility(View.GONE);
				vh.ll_commentDetail.setVisibility(View.VISIBLE);
				// onClick subtracts 2 from this position to get the comment index.
				vh.ll_commentDetail.setTag(R.id.itemPositionTag, position);
				vh.ll_commentDetail.setOnClickListener(this);
			} else {
				vh.tv_noCommentTip.setVisibility(View.VISIBLE);
				vh.ll_commentDetail.setVisibility(View.GONE);
				vh.iv_commentBottomGap.setVisibility(View.VISIBLE);
			}
			break;
		}
		return convertView;
	}

	/**
	 * When the list stops, visible views waiting on a url are downloaded; while it moves, pending
	 * downloads are cancelled and the queue cleared so recycled views are not filled with old
	 * images.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==SCROLL_STATE_IDLE)
			showImage();
		else{
			downLoader.cancelTask();
			imageDownLoadMap.clear();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The first pass loads images once comments exist, since no idle scroll event may have
		// happened yet.
		if (isFirstEnter) {
			if (!commentData.isEmpty()) {
				isFirstEnter = false;
				showImage();
			}
		} else {
			// The comment bar shows once the separator or a comment is the top row and hides when
			// the article row is back on top.
			if(getItemViewType(firstVisibleItem)>=1&&!enableCommenToolBar){
				handler.sendEmptyMessage(SHOWCOMMENTTOPBAR);
				enableCommenToolBar = true;
			}
			else if(getItemViewType(firstVisibleItem)<1&&enableCommenToolBar){
				handler.sendEmptyMessage(HIDDENCOMMENTTOPBAR);
				enableCommenToolBar = false;
			}
		}
	}

	// Starts downloads for the visible images that were not found in the local cache
	public void showImage() {
		// Positions are adapter positions, while getChildAt counts only visible children, hence
		// the subtraction of the first visible position.
		int firstVisibleItem = lv_content.getFirstVisiblePosition();
		int lastVisibleItem = lv_content.getLastVisiblePosition();
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			ViewGroup itemLayout = (ViewGroup)lv_content.getChildAt(i-firstVisibleItem);
			switch (getItemViewType(i)) {
			case ViewType_articleInfo:
				if(null!=articleBean){
					// A non-null imageUrl tag means getBitmapFromCache found no cached bitmap for
					// that view.
					ImageView iv_userPic = (ImageView)itemLayout.findViewById(R.id.iv_userPic);
					if(null!=iv_userPic&&null!=iv_userPic.getTag(R.id.imageUrl))
						loadImageByUrl(String.valueOf(iv_userPic.getTag(R.id.imageUrl)), iv_userPic);
					if(articleBean.getrType()>-1&&!TextUtils.isEmpty(articleBean.getrUimg()))
						switch(articleBean.getrType()){
						case 0:
						case 1:
							ImageView iv_reArticleContentImage = (ImageView)itemLayout.findViewById(R.id.iv_reArticleContentImage);
							if(null!=iv_reArticleContentImage&&null!=iv_reArticleContentImage.getTag(R.id.imageUrl))
								loadImageByUrl(articleBean.getrUimg(), iv_reArticleContentImage);
						case 2:
							ImageView iv_reArticleURLImage = (ImageView)itemLayout.findViewById(R.id.iv_reArticleURLImage);
							if(null!=iv_reArticleURLImage&&null!=iv_reArticleURLImage.getTag(R.id.imageUrl))
								loadImageByUrl(articleBean.getrUimg(), iv_reArticleURLImage);
							break;
						}
				}
				break;
			case ViewType_Comment:
				// Header and comment layouts both use the id iv_userPic for the user picture.
				ImageView userPic2 = (ImageView) itemLayout.findViewById(R.id.iv_userPic);
				if (userPic2 != null
						&& userPic2.getTag(R.id.imageUrl) != null) {
					loadImageByUrl(String.valueOf(userPic2.getTag(R.id.imageUrl)), userPic2);
				}
				break;
			}
		}
	}

	/**
	 * Both arguments are millisecond timestamps as decimal strings, cut to seconds. A 45 second
	 * gap returns 45 with a seconds suffix; 90 000 ms returns 1 with a minutes suffix; an hour or
	 * more returns month, day, hour and minute.
	 */
	public String dealTime(String time, String serverTime) {
		long lnow = Long.parseLong(serverTime) / 1000;
		long ldate = Long.parseLong(time) / 1000;
		if (lnow - ldate < 60) {
			return lnow - ldate + "秒前";
		}
		if (lnow - ldate < 3600) {
			return (lnow - ldate) / 60 + "分钟前";
		}

		Calendar cal = Calendar.getInstance();

		Date d = new Date(Long.parseLong(time));
		cal.setTime(d);
		// Calendar months start at 0, hence the added 1; the Calendar uses the device's default
		// time zone.
		return cal.get(Calendar.MONTH) + 1 + "月" + cal.get(Calendar.DATE)
				+ "日    " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE);
	}

	public ArticleBean getArticleBean() {
		return articleBean;
	}

	/**
	 * Rewrites the article's title, content and quoted summary in place, then stores it and resets
	 * the load flag so the next bind loads the new HTML and hides the comment rows.
	 */
	public void setArticleBean(ArticleBean article) {
		String content = article.getContent();
		if (!TextUtils.isEmpty(article.getTitle())) {
			String title = article.getTitle();
			// Titles are stored as plain text with HTML tags removed.
			article.setTitle(String.valueOf(Html.fromHtml(title)));
		}
		// Limit every image in the content to the width of the page
		Pattern regex = Pattern
				.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher match = regex.matcher(content);
		while (match.find()) {
			StringBuffer buf = new StringBuffer(match.group());
			// The offset is just past "<img ". For <img src='a.png'> the index of "img" is 1, so
			// the style goes in at 5, giving <img style="max-width:100%;" src='a.png'>.
			int pos = match.group().indexOf("img") + 4;
			String style = "style=\"max-width:100%;\" ";
			buf.insert(pos, style);
			// The matcher scans the unchanged original string, so edits to content do not shift
			// it; replace changes every copy of the tag, and a repeated tag later finds nothing
			// left to replace.
			content = content.replace(match.group(), buf.toString()+"");
		}

		// Replace emotion tags like [tag] with the bundled drawable images
		StockApplication application = (StockApplication) activity
				.getApplicationContext();
		// The lazy pattern takes the shortest run of non-blank text in brackets, so "[a][b]" gives
		// two tags; tags with no known image stay as text.
		regex = Pattern.compile("\\[(\\S+?)\\]");
		match = regex.matcher(content);
		String src;
		while (match.find()) {
			src = application.getEmotionSrcByTag(match.group());
			if (null != src && !"".equals(src))
				content = content
						.replace(
								match.group(),
								"<img src=file:///android_res/drawable/"
										+ src + ".png width='22px' height='22px' />");
		}
		article.setContent(content);
		int rType = article.getrType();
		// Only quoted kinds 0 and 1 have their summary stored as plain text.
		if(rType==0||rType==1){
			String rSummary = String.valueOf(Html.fromHtml(article.getrSummary()));
			article.setrSummary(rSummary);
		}
		articleBean = article;
		loadArticleContentComplete = false;
	}

	/**
	 * Returns the live list that the rows are bound from, not a copy.
	 */
	public List<CommentBean> getCommentData() {
		return commentData;
	}

	/**
	 * Inserts the given comments in their order starting at position in the adapter's list. Adding
	 * [a, b] at 0 to [x] gives [a, b, x].
	 */
	public void addCommentData(int position, List<CommentBean> commentData) {
		for(int i = 0;i<commentData.size();i++){
			CommentBean c = commentData.get(i);
			// "at" holds "uid:nick" of the user being replied to
			if(!TextUtils.isEmpty(c.getAt())&&!TextUtils.isEmpty(c.getrContent())){
				// The part before the colon is parsed as the replied user's id, the part after is
				// shown as the nick.
				String[] at = c.getAt().split(":");
				SpannableStringBuilder replayContent = new SpannableStringBuilder(" ||  " + at[1]);  
				UserPage replayNickPage = new UserPage(activity, Long.parseLong(at[0]));
				// The user span starts at index 1 and ends at the current length, so it covers the
				// marker and nick but not the colon and reply text appended after it.
				replayContent.setSpan(replayNickPage,1, replayContent.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				replayContent.append(":").append(c.getrContent());
				c.setFormatRContent(replayContent);
			}
			this.commentData.add(position, c);
			position++;
		}
	}

	/**
	 * Dispatches on view id; every case only sends a message, and the screen does the actual work.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_commentDetail:
			// The stored tag is a list position, so subtracting 2 yields the comment index.
			int tag = (Integer) v.getTag(R.id.itemPositionTag) - 2;
			if (tag >= 0) {
				CommentBean commentBean = commentData.get(tag);
				Bundle commentBundle = new Bundle();
				commentBundle.putLong(BUNDLE_KEY_UID, commentBean.getUid());
				commentBundle.putString(BUNDLE_KEY_COMMENTITEMPUUID, articleBean.getUuid());
				commentBundle.putString(BUNDLE_KEY_COMMENTITEMCUUID, commentBean.getCuuid());
				commentBundle.putInt(BUNDLE_KEY_ITEMPOSITION, tag);
				MessageTools.getInstance().sendMessage(handler, commentBundle, ARTICLECOMMENTITEMCLICK);
			}
			break;
		// The header picture and comment pictures share this id, and the uid comes from the
		// itemValue tag set while binding.
		case R.id.iv_userPic:
		case R.id.tv_ACUserNICK:
		case R.id.tv_authNick:
			if(null!=v.getTag(R.id.itemValue)){
				long uid = (Long) v.getTag(R.id.itemValue);
				Bundle userPicBundle = new Bundle();
				userPicBundle.putLong(BUNDLE_KEY_UID, uid);
				MessageTools.getInstance().sendMessage(handler, userPicBundle, USERCLICk);
			}
			break;
		case R.id.ll_favorite:
			// The favorite control stays unclickable until setFavorite re-enables it, so one
			// request is sent at a time.
			v.setClickable(false);
			Bundle bundle = new Bundle();
			bundle.putBoolean(BUNDLE_KEY_COMMENTITEMISFAVORITE,
					articleBean.isFavorite());
			bundle.putLong(BUNDLE_KEY_UID, articleBean.getUid());
			bundle.putString(BUNDLE_KEY_COMMENTITEMPUUID, articleBean.getUuid());
			MessageTools.getInstance().sendMessage(handler, bundle, ARTICLEFAVORITECLICK);
			break;
		case R.id.ll_reArticleLayout:
		case R.id.ll_reArticleURLLayout:
			handler.sendEmptyMessage(SUBARTICLECLICK);
			break;
		case R.id.iv_reArticleContentImage:
			Bundle rUimgBundle = new Bundle();
			rUimgBundle.putString(BUNDLE_KEY_IMAGESRC, articleBean.getrUimg());
			MessageTools.getInstance().sendMessage(handler, rUimgBundle, ARTICLECONTENTIMAGECLICk);
			break;
		case R.id.ll_refreshComment:
			handler.sendEmptyMessage(ARTICLECOMMENTREFRESH);
			break;
		}
	}

	/**
	 * Stores the new favorite state and re-enables the control disabled in onClick; the icon
	 * itself only changes when row 0 is bound again.
	 */
	public void setFavorite(boolean b) {
		if (null != articleBean) {
			articleBean.setFavorite(b);
			View favorite = lv_content.findViewById(R.id.ll_favorite);
			if (null != favorite)
				favorite.setClickable(true);
		}
	}
	
	// Shows a cached bitmap if there is one, otherwise tags the view with the url for a later download
	public void getBitmapFromCache(ImageView iv,String url,Constant.ImageType imageType,final int position){
		int reqHeight = 0, reqWidth = 0;
		switch (imageType) {
		case USERPIC:
			iv.setImageResource(R.drawable.ic_noface);
			reqHeight = 40;
			reqWidth = 40;
			break;
		case CONTENTPIC:
		case rCONTENTPIC:
			if(TextUtils.isEmpty(url))
				iv.setVisibility(View.GONE);
			else{
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_nosources);
				reqHeight = 125;
				reqWidth = 160;
			}
			break;
		case URLPIC:
		case rURLPIC:
			iv.setImageResource(R.drawable.ic_nosources);
			reqHeight = 80;
			reqWidth = 100;
			break;
		default:
			break;
		}
		if(!TextUtils.isEmpty(url)){
			Bitmap bitmap = downLoader.getBitMapFromLocalCache(url, reqWidth, reqHeight);
			if(null!=bitmap){
				iv.setImageBitmap(bitmap);
				iv.setTag(R.id.imageUrl, null);
			}
			else
				iv.setTag(R.id.imageUrl, url);
			iv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles links tapped in the article page and tells the adapter when the page is done
	 * loading.
	 */
	private class URLClient extends WebViewClient {
		private Handler handler;
		public URLClient(Handler handler){
			this.handler = handler;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty url is left to the default WebViewClient behavior.
			if(TextUtils.isEmpty(url))
				return super.shouldOverrideUrlLoading(view,url);
			view.stopLoading();
			// Only the first tap is reported; the state stays CLICKSTATE_CLICKURL until
			// updateClickState is called.
			if(click_State ==CLICKSTATE_NONE){
				click_State = CLICKSTATE_CLICKURL;
				int _type=-1000;
				Bundle bundle = new Bundle();
				int paramStartIndex = url.indexOf("?");
				// Query parameters are read only when a '?' exists and is not the last character.
				if(paramStartIndex>-1&&paramStartIndex!=url.length()-1){
					String PARAM_UT = "ut=",
							PARAM_COMPANYCODE = "companycode=",
							PARAM_COMPANYNAME = "companyname=",
							PARAM_TOPIC_NAME="t=",
							PARAM_OUID = "ouid=",
							PARAM_UID = "uid=";
					// Each parameter is matched by prefix. For "a?ut=3&uid=42" the type becomes 3
					// and the uid key gets 42; ouid and uid share one key, so a later one
					// overwrites an earlier one.
					String[] params = url.split("\\?")[1].split("\\&");
					for(String param:params){
						try{
						if(param.indexOf(PARAM_UT)==0)
							_type = Integer.parseInt(param.substring(PARAM_UT.length()));
						else if(param.indexOf(PARAM_COMPANYCODE)==0)
							bundle.putString(BUNDLE_KEY_URL_PARAM_COMPANYCODE, param.substring(PARAM_COMPANYCODE.length()));
						else if(param.indexOf(PARAM_COMPANYNAME)==0){
							String companyName = StringUtil.getInstance().unescape(param.substring(PARAM_COMPANYNAME.length()));
							bundle.putString(BUNDLE_KEY_URL_PARAM_COMPANYNAME, companyName);
						}
						else if(param.indexOf(PARAM_TOPIC_NAME)==0){
							String topicName = StringUtil.getInstance().unescape(param.substring(PARAM_TOPIC_NAME.length()));
							bundle.putString(BUNDLE_KEY_URL_PARAM_TOPIC_NAME, topicName);
						}
						else if(param.indexOf(PARAM_OUID)==0)
							bundle.putLong(BUNDLE_KEY_URL_PARAM_UID, Long.parseLong(param.substring(PARAM_OUID.length())));
						else if(param.indexOf(PARAM_UID)==0)
							bundle.putLong(BUNDLE_KEY_URL_PARAM_UID, Long.parseLong(param.substring(PARAM_UID.length())));
						}catch(NumberFormatException e){
							// A number that cannot be parsed is logged and only that parameter is
							// skipped.
							Log.e(TAG, "bad url param: " + param);
						}
					}
				}
				
				// The type stays -1000 when no ut parameter was found.
				bundle.putInt(BUNDLE_KEY_URL_TYPE, _type);
				bundle.putString(BUNDLE_KEY_URL_CONTENT, url);
				MessageTools.getInstance().sendMessage(handler,
						bundle, CLICK_URL);
			}
			// Returning true keeps the WebView from opening the link itself.
			return true;
		}
		/**
		 * Setting the flag before notifyDataSetChanged makes getCount add the separator and
		 * comment rows and lets row 0 bind its header.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadArticleContentComplete = true;
			notifyDataSetChanged();
			handler.sendEmptyMessage(ON_PAGE_FINISH);
		}
	}
	
	
	
	/**
	 * Exposed to the page's JavaScript under jsFuntionName; the annotation is required for the
	 * method to be callable from script on newer Android versions, and such calls run on a
	 * background thread rather than the UI thread.
	 */
	class JsInterface {
		 private Handler handler;
		 public JsInterface(Handler handler){
			 this.handler = handler; 
		 }
		 @JavascriptInterface
		 public void onClick(String url) {
			 Log.e(TAG, "Click Image");
		   // This state blocks link handling and further image checks until updateClickState
		   // resets it.
		   click_State = CLICKSTATE_CLICKIMAGE;  
		   
		   Bundle bundle = new Bundle();
		   bundle.putString(BUNDLE_KEY_IMAGESRC, url);
		   MessageTools.getInstance().sendMessage(handler, bundle,
				   ARTICLECONTENTIMAGECLICk);
		 }
		}


	/**
	 * Coordinates are divided by density to match the page's CSS pixels. A tap moving less than
	 * 10/density in each axis counts as a click; at density 2 that is 5 units, or 10 physical
	 * pixels.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(click_State ==CLICKSTATE_NONE){
			float density = activity.getResources().getDisplayMetrics().density;  
			float f_x = event.getX() / density;  
			float f_y = event.getY() / density;  
			if (event.getAction() == MotionEvent.ACTION_DOWN) {  
				x = f_x;  
				y = f_y;  
			}  
			// A tap that barely moved counts as a click on the page content
			if (event.getAction() == MotionEvent.ACTION_UP) {  
				float f_x2 = Math.abs(f_x - x);  
				float f_y2 = Math.abs(f_y - y);  
				if( f_x2<10.0/density&&f_y2<10.0/density){  
					clickImage((WebView)v, f_x, f_y);  
				}  
			}
		}
		// Returning false lets the WebView still handle the touch for scrolling and links.
		return false;
	}

	// Asks the page for the element under the touch point and reports it if it is an image
	private void clickImage(WebView view, float f_x, float f_y) {
		Log.e(TAG, "load image Click js");
	   String _str = "javascript:(" +   
		       "function(){var  obj=document.elementFromPoint("+f_x+","+f_y+");" +   
		       "if(obj.src!=null){ window."+jsFuntionName+"" +   
		       ".onClick(obj.src);}})()";  
	  view.loadUrl(_str);  
	 }

	/**
	 * The screen sets CLICKSTATE_NONE here after handling a click, which re-enables link and image
	 * detection.
	 */
	public void updateClickState(int clickState) {
		this.click_State = clickState;
	}
	/**
	 * The first view for a url starts the download; later views with the same url only join its
	 * list, so each url is fetched once until the callback removes the entry.
	 */
	private void loadImageByUrl(String url,ImageView iv){
		if(TextUtils.isEmpty(url)||null==iv)
			return;
		List<ImageView> list = imageDownLoadMap.get(url);
		if(null==list||list.isEmpty()){
			list = new ArrayList<ImageView>();
			downLoader.downloadImage(url, null, imageCallBack);
		}
		list.add(iv);
		imageDownLoadMap.put(url, list);
	}
	/**
	 * One holder type for all three layouts; only the fields of the inflated row kind are set, the
	 * rest stay null.
	 */
	private class ViewHolder {
		LinearLayout ll_articleInfo;
		ImageView iv_authPic;
		TextView tv_authNick, tv_articleTime;
		ImageView iv_favorite;
		LinearLayout ll_favorite;
		WebView wv_articleContent;
		XRTextView tv_articleTitle;
		
		LinearLayout ll_reArticleLayout;
		TextView tv_reArticleNick;
		LinearLayout ll_reArticleTip;
		LinearLayout ll_reArticleNormalLayout;
		XRTextView tv_reArticleContent;
		ImageView iv_reArticleContentImage;
		TextView tv_reArticleShowMore;
		LinearLayout ll_reArticleURLLayout;
		LinearLayout ll_reArticleURLImage;
		ImageView iv_reArticleURLImage;
		ImageView iv_reArticleURLLogo;
		TextView tv_reArticleURLTitle;
		TextView tv_reArticleURLSummary;

		TextView tv_commentCount;
		LinearLayout ll_refreshComment;
		ImageView iv_refreshComment;
		ImageView iv_refreshLoading;
		
		LinearLayout ll_commentDetail;
		ImageView iv_commentUserPic;
		TextView tv_commentNick, tv_commentTime;
		XRTextView tv_commentContent;
		ImageView iv_commentBottomGap;
		TextView tv_noCommentTip;
	}

}
