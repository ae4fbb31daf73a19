/*
 * Shows one article and its comments in a single list. A background task loads the article and its
 * first comments, and handlerFunction handles every task result and adapter, menu and dialog event
 * by message code. Bottom-bar clicks start the forward, comment, recommend, favorite and share
 * flows. Publish screens come back through onActivityResult, which starts a publish task; when
 * that succeeds, the newest comments are fetched again. Two flags mark pending comment requests:
 * updateArticleComment clears them and case 6 sets them back. On exit, resultType decides what the
 * caller gets: the deleted position, updated counts and states, or a cancel.
 */
package com.zalvilor.mystock;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.CommentBean;
import com.zalvilor.bean.User;
import com.zalvilor.component.ArticleAdapter;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.BlogPopMenu;
import com.zalvilor.component.CommentMenuAdapter;
import com.zalvilor.component.CustomArticleMenuDialog;
import com.zalvilor.component.CustomConfigureDialog;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.ShareView;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: ArticleDetailActivity
 * @Description:共用文章详情页
 * 
 */
public class ArticleDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Used for log messages and returned by getTag.
	 */
	public static String TAG = "ArticleDetailActivity";
	// 接收参数
	public static String PAGRAM_AUID = "uid";
	/**
	 * Intent extra with the article uuid; it is sent as "UUID" or "PUUID" in every article,
	 * comment and recommend task and is part of the share link.
	 */
	public static String PAGRAM_UUID = "uuid";
	/**
	 * Intent extra with the caller's list position; it is echoed back in both exit results and
	 * sent with favorite requests, defaulting to -1.
	 */
	public static String PAGRAM_ITEMPOSITION = "itemPosition";
	// 跳转至评论处
	public static String PAGRAM_GOTOCOMMENT = "GOTOCOMMENT";
	/**
	 * When this extra is non-empty, its value is passed to publish tasks under "TAGS".
	 */
	public static String PAGRAM_PUBLISHTAG = "PUBLISHTAG";
	/**
	 * Also used as the parameter key when isChance is passed to forward, comment and reply tasks.
	 */
	public static String PAGRAM_ISCHANCE = "PAGRAM_ISCHANCE";

	// Request Code
	public static final int REQUESTCODE_BROCAST = 4;
	/**
	 * These request codes differ from requestCode_openWeb (1) and requestCode_openImage (2), which
	 * onActivityResult checks before its RESULT_OK branch.
	 */
	public static final int REQUESTCODE_COMMENT = 5;
	/**
	 * Reserved here but not handled in onActivityResult, which only acts on BROCAST, COMMENT and
	 * REPLY among these codes.
	 */
	public static final int REQUESTCODE_PUBLISH = 6;
	/**
	 * A reply result maps to publish task 14; BROCAST maps to 15 and COMMENT to 13.
	 */
	public static final int REQUESTCODE_REPLY = 7;

	// Bundle Key
	public static String BUNDLE_KEY_ISFAVORITE = "ISFAVORITE";
	/**
	 * Keys for the result intent that exit fills when resultType is RESULTTYPE_UPDATE.
	 */
	public static String BUNDLE_KEY_ISRECOMMENT = "ISRECOMMENT";
	/**
	 * Reused as the bundle key for the deleted comment index in case 7 and is written for both DEL
	 * and UPDATE results.
	 */
	public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	/**
	 * Read from comment-load replies in case 6 as the article's total comment count.
	 */
	public static String BUNDLE_KEY_COMMENTCOUNT = "COMMENTCOUNT";
	/**
	 * Carries the article's forward count (getBc) back to the caller.
	 */
	public static String BUNDLE_KEY_BROCASTCOUNT = "BROCAST";
	/**
	 * Set from isRefresh, which becomes true after any successful publish.
	 */
	public static String BUNDLE_KEY_ISREFRESH = "ISREFRESH";
	/**
	 * Always written by exit, even when the result is RESULT_CANCELED with resultType 0.
	 */
	public static String BUNDLE_KEY_RESULTTYPE = "RESULTTYPE";

	// 操作文章返回类型
	// 更新文章信息
	public static final int RESULTTYPE_UPDATE = 1;
	// 删除文章
	public static final int RESULTTYPE_DEL = 2;

	// 列表内容
	private PullToRefreshListView pv_content;

	/**
	 * Inner list of the pull-to-refresh view; case 20 selects index 1 in it when the caller asked
	 * to jump to the comments.
	 */
	private ListView lv_content;
	//底部评论栏
	private LinearLayout ll_commentBar;
	// 文章评论评论栏图标
	private ImageView iv_refreshComment;
	// 文章评论评论栏进度条
	private ImageView iv_loadingComment;
	// 文章评论评论数
	private TextView tv_commentCount;

	/**
	 * Article menu. Its onShow listener shows delete to the article's author and report to
	 * everyone else.
	 */
	private BlogPopMenu blogMenu;
	/**
	 * Disabled while a recommend request runs. Case 11 enables it again only if the recommend
	 * failed, so a liked article cannot be liked twice.
	 */
	private LinearLayout ll_recomment;

	/**
	 * Author uid from the intent, defaulting to -1; it is sent with the first load and used in the
	 * share link.
	 */
	private long auid;
	/**
	 * Article uuid, which identifies the article in every request made from this screen.
	 */
	private String uuid;
	/**
	 * Caller's list position, returned in the exit result so the caller can update or remove that
	 * row.
	 */
	private int articlePosition;

	/**
	 * Forwarded unchanged to every publish task.
	 */
	private boolean isChance;

	/**
	 * Shown whenever the share panel or the blog menu opens. Tapping it closes both.
	 */
	private View view_mask;

	/**
	 * Becomes true after any successful comment, reply or forward. It is reported back only with
	 * RESULTTYPE_UPDATE.
	 */
	private boolean isRefresh;

	// 评论列表
	private ArticleAdapter aAdapter;

	/**
	 * Set true only by a successful recommend in case 11, then reported by exit.
	 */
	private boolean isRecomment;

	/**
	 * Share panel. Case 60 performs the actual share once a target is picked.
	 */
	private ShareView sharePanel;

	/**
	 * One dialog shared by all blocking requests; each result case dismisses or hides it.
	 */
	private CustomProgressDialog progressDialog;

	/**
	 * Stays 0 until the article loads, so exiting before then reports RESULT_CANCELED. Case 10
	 * sets UPDATE and case 25 sets DEL.
	 */
	private int resultType;

	// 是否跳转至评论列表
	private boolean isGoToComment;

	// 最新评论是否加载完成
	public static boolean loadLastCommentComplete;
	// 更多评论是否加载完成
	private boolean loadMoreCommentComplete;
	// 底部上拉弹出菜单
	private CustomArticleMenuDialog commentMenuDialog;
	// 底部上拉弹出菜单Adapter
	private CommentMenuAdapter commentMenuAdapter;
	// 删除配置对话框
	private CustomConfigureDialog delConfigureDialog;

	// 发表标签
	private String publishTag;

	// Bundle Key
	// 配置标识
	private String BUNDLE_KEY_CONFIGURE_FLAG = "BUNDLE_KEY_CONFIGURE_FLAG";
	// 标识配置为删除评论
	private String CONFIGURE_FLAG_COMMENT = "CONFIGURE_FLAG_COMMENT";
	// 标识配置为删除文章
	private String CONFIGURE_FLAG_ARTICLE = "CONFIGURE_FLAG_ARTICLE";

	/**
	 * Reads the intent extras and wires the bottom bar, menus, comment bar and list. It then shows
	 * the progress dialog and starts the task that loads the article with up to 10 comments. The
	 * reply is handled in handlerFunction.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_main);
		Intent intent = getIntent();
		auid = intent.getLongExtra(PAGRAM_AUID, -1);
		uuid = intent.getStringExtra(PAGRAM_UUID);
		articlePosition = intent.getIntExtra(PAGRAM_ITEMPOSITION, -1);
		isGoToComment = intent.getBooleanExtra(PAGRAM_GOTOCOMMENT, false);
		publishTag = intent.getStringExtra(PAGRAM_PUBLISHTAG);
		isChance = intent.getBooleanExtra(PAGRAM_ISCHANCE, false);

		// True means no request of that kind is pending. updateArticleComment sets the flag false
		// and case 6 sets it true again.
		loadMoreCommentComplete = true;
		loadLastCommentComplete = true;
		
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		LinearLayout ll_brocast = (LinearLayout) findViewById(R.id.ll_brocast);
		ll_brocast.setOnClickListener(this);

		LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
		ll_comment.setOnClickListener(this);

		ll_recomment = (LinearLayout) findViewById(R.id.ll_recommend);
		ll_recomment.setOnClickListener(this);

		LinearLayout ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);

		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(this);

		// Cases 51 and 88 pass this dialog a bundle tagged with BUNDLE_KEY_CONFIGURE_FLAG; case 70
		// branches on that flag to delete either a comment or the article.
		delConfigureDialog = new CustomConfigureDialog(this, true, handler);

		view_mask = (View) findViewById(R.id.view_mask);
		view_mask.setOnClickListener(this);

		sharePanel = (ShareView) findViewById(R.id.sharePanel);
		sharePanel.init(this, handler, R.layout.share_blog_main);
		sharePanel.setEnabled(true);
		// Keeps the mask in step with the share panel so a tap outside it lands on view_mask.
		sharePanel.setOnStatusListener(new ShareView.onStatusListener() {

			@Override
			public void onShow() {
				view_mask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDismiss() {
				view_mask.setVisibility(View.GONE);
			}
		});

		blogMenu = (BlogPopMenu) findViewById(R.id.blogPopMenu);
		blogMenu.init(this, handler, R.layout.blog_menu);
		blogMenu.setEnabled(true);
		blogMenu.setOnStatusListener(new BlogPopMenu.onStatusListener() {

			@Override
			public void onShow(ViewGroup v) {
				view_mask.setVisibility(View.VISIBLE);

				// These defaults cover the menu opening before the article has loaded: the catch
				// turns a missing article into "not favorited" with author uid 0.
				boolean isFavorite = false;
				long a_uid = 0;
				try {
					ArticleBean article = aAdapter.getArticleBean();
					isFavorite = article.isFavorite();
					a_uid = article.getUid();
				} catch (NullPointerException e) {
					Log.e(TAG, "can not get article");
				}

				// The favorite entry's label flips between add and remove according to the
				// article's current favorite state.
				String text;
				if (isFavorite) {
					text = "取消收藏";
				} else {
					text = "收藏";
				}
				TextView tv_favorite = (TextView) v.findViewById(R.id.tv_favorite);
				tv_favorite.setText(text);

				//判断博文作者是否当前用户
				StockApplication application = (StockApplication) getApplication();
				User loginUser = application.getLoginUser();
				long myUid = loginUser.getUid();
				// The author sees delete and its separator; anyone else sees report and the
				// favorite separator instead. If the article is not loaded, a_uid is 0, so this
				// counts as not the author unless the login uid is also 0.
				if (myUid == a_uid) {
					v.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
					v.findViewById(R.id.tv_delSparator).setVisibility(View.VISIBLE);
					v.findViewById(R.id.ll_report).setVisibility(View.GONE);
					v.findViewById(R.id.tv_favoriteSparator).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.ll_del).setVisibility(View.GONE);
					v.findViewById(R.id.tv_delSparator).setVisibility(View.GONE);
					v.findViewById(R.id.ll_report).setVisibility(View.VISIBLE);
					v.findViewById(R.id.tv_favoriteSparator).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDismiss() {
				view_mask.setVisibility(View.GONE);
			}
		});

		// 评论上拉弹出菜单
		commentMenuDialog = CustomArticleMenuDialog.createDialog(this);
		ListView lv_articleMenu = commentMenuDialog.getLv_articleMenu();
		// The menu adapter gets the login uid and the handler; its clicks come back as messages
		// 50–53.
		commentMenuAdapter = new CommentMenuAdapter(this, application.getLoginUser().getUid(), handler);
		lv_articleMenu.setAdapter(commentMenuAdapter);

		// 引入下拉刷新
		pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
		// Both pull directions start off. Case 10 turns on pull-up loading only when the first
		// page came back full.
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(false);
		lv_content = pv_content.getRefreshableView();

		// 获取评论提示Bar
		ll_commentBar = (LinearLayout) findViewById(R.id.ll_toTop);
		iv_refreshComment = (ImageView) ll_commentBar.findViewById(R.id.iv_refreshComment);
		iv_loadingComment = (ImageView) ll_commentBar.findViewById(R.id.iv_refreshLoading);
		tv_commentCount = (TextView) ll_commentBar.findViewById(R.id.tv_commentCount);
		LinearLayout ll_refreshComment = (LinearLayout) ll_commentBar.findViewById(R.id.ll_refreshComment);
		ll_refreshComment.setOnClickListener(this);

		// 设置列表Adapter
		aAdapter = new ArticleAdapter(this, handler, lv_content);
		lv_content.setAdapter(aAdapter);
		// The adapter receives the list's scroll events as well as supplying its rows.
		lv_content.setOnScrollListener(aAdapter);
		lv_content.setDividerHeight(0);

		// 设置刷新列表
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up is ignored while an earlier "load more" or latest-comments request is still pending.
				if (loadMoreCommentComplete && loadLastCommentComplete) {
					// Type 1 asks for comments older than the last one shown. A returned ERROR
					// only closes the refresh indicator.
					String optResult = updateArticleComment(1);
					if (optResult == ERROR) {
						pv_content.onPullDownRefreshComplete();
					}
				} else if (loadMoreCommentComplete) {
					pv_content.onPullUpRefreshComplete();
				}
			}
		});

		isRecomment = false;
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		progressDialog.show();

		// The limit of 10 matches the page size in updateArticleComment and is compared against
		// replies in cases 6 and 10.
		Map<String, Object> pagram = new HashMap<String, Object>();
		pagram.put("UUID", uuid);
		pagram.put("AUID", auid);
		pagram.put("PAGRAM_LIMIT", 10);
		ArticleAction initArticleContent = new ArticleAction(TaskInterface.TASK_GETARTICLECONTENTANDCOMMENT, handler);
		newTask(initArticleContent, pagram);
	}

	/**
	 * Handles every message sent to the handler by tasks, adapters, menus, dialogs and onClick.
	 * The switch is on msg.what. After any message except 1, the comment menu dialog is dismissed,
	 * so each action also closes that menu.
	 */
	@SuppressLint("NewApi")
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		// 评论上拉弹出菜单（MenuAdapter点击处理）
		case 1:
			// 改变评论菜单状态
			int commentPosition = bundle.getInt("BUNDLE_KEY_ITEMPOSITION");
			// commentPosition indexes the adapter's comment list. The menu adapter is rebound to
			// that comment before the dialog opens, and the dismiss at the end of this method
			// skips code 1 so the dialog stays open.
			CommentBean commentBean = (CommentBean) aAdapter.getCommentData().get(commentPosition);
			commentMenuAdapter.updataDate(commentBean, commentPosition);
			commentMenuAdapter.notifyDataSetChanged();

			commentMenuDialog.show();
			break;
		// 改变文章收藏状态
		case 2: {
			articleFavorite();
			break;
		}

		// 刷新评论列表评论信息
		case 3: {
			// Fetches comments newer than the first one shown; onClick on the refresh button sends
			// this code.
			updateArticleComment(0);
			break;
		}

		// 浏览内容中图片
		case 4: {
			String imageSrc = bundle.getString("IMAGESRC");
			Intent imageReviewIntent = new Intent(this, ImageUploadActivity.class);
			imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, imageSrc);
			imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, false);
			// updateClickState(0) resets the adapter's click state; onActivityResult resets it
			// again when the viewer returns result code 2.
			startActivityForResult(imageReviewIntent, requestCode_openImage);
			aAdapter.updateClickState(0);
			break;
		}
		// 浏览内容中@
		case 5: {
			long uid = bundle.getLong("BUNDLE_KEY_UID");
			// 切换用户信息栏
			Intent userIntent = new Intent(this, UserInfoActivity.class);
			userIntent.putExtra("UID", uid);
			startActivity(userIntent);
			break;
		}

		// 刷新评论
		case 6: {
			// A STATE of 2 means success here and in cases 7, 10 and 25; cases 11 and 13–15 use
			// DOACTIONRESULT for the same value.
			int commentState = bundle.getInt("STATE");
			if (commentState != 2) {
				String commentMsg = bundle.getString("MSG");
				Toast.makeText(this, commentMsg, Toast.LENGTH_SHORT).show();
			} else {
				// 更新顶层评论数
				int commentCount = bundle.getInt("BUNDLE_KEY_COMMENTCOUNT");
				tv_commentCount.setText(String.valueOf(commentCount));
				aAdapter.getArticleBean().setCc(commentCount);

				// 添加数据至评论数据
				List<CommentBean> comments = (List<CommentBean>) bundle.getSerializable("BUNDLE_KEY_COMMENTS");

				int commentLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
				// During a load-more, fewer comments than the limit means no older ones remain.
				// For example, 7 returned with a limit of 10 turns pull-up loading off.
				if (commentLimit > comments.size() && !loadMoreCommentComplete) {
					// 无更多评论数据，关闭上拉加载功能
					pv_content.setPullLoadEnabled(false);
				}
				if (!comments.isEmpty()) {
					// The flag that is still false shows which request this reply answers. Latest
					// comments are inserted at index 0 and older ones appended at the end; if both
					// are pending, the reply is treated as the latest-comments one.
					if (!loadLastCommentComplete) {
						// 最新评论
						aAdapter.addCommentData(0, comments);
					} else if (!loadMoreCommentComplete) {
						// 更多评论
						int lastCommentIndex = aAdapter.getCommentData().size();
						aAdapter.addCommentData(lastCommentIndex, comments);
						aAdapter.notifyDataSetChanged();
					}
				}

			}

			// Both flags are set back even after a failure, so the next refresh or pull-up can
			// start. The refresh icon replaces the loading icon.
			if (!loadLastCommentComplete) {
				loadLastCommentComplete = true;
				// 恢复底部刷新控件
				iv_refreshComment.setVisibility(View.VISIBLE);
				iv_loadingComment.setVisibility(View.GONE);
				aAdapter.notifyDataSetChanged();
			}
			if (!loadMoreCommentComplete) {
				// 恢复底部加载更多控件
				loadMoreCommentComplete = true;
				pv_content.onPullUpRefreshComplete();
			}

			break;
		}

		// 删除评论
		case 7: {
			// The comment is removed at the index the delete request carried, and the count drops
			// by one, for example from 5 to 4. The bar text changes only while the bar is shown;
			// case 18 reads the count again when it appears.
			progressDialog.dismiss();
			// 判断删除状态
			int delState = bundle.getInt("STATE");
			String delMsg = bundle.getString("MSG");
			if (delState == 2) {
				delMsg = "删除文章评论成功";
				int itemPosition = bundle.getInt(BUNDLE_KEY_ITEMPOSITION);
				// 移除列表评论
				aAdapter.getCommentData().remove(itemPosition);
				// 更新评论数量
				int commentCount = aAdapter.getArticleBean().getCc() - 1;
				aAdapter.getArticleBean().setCc(commentCount);
				if (ll_commentBar.getVisibility() == View.VISIBLE) {
					tv_commentCount.setText(String.valueOf(commentCount));
				}

				aAdapter.notifyDataSetChanged();
			}
			Toast.makeText(this, delMsg, Toast.LENGTH_SHORT).show();
			break;
		}
		// Opens the reposted original by its rUid and rUuid, with list position 0, in a new
		// instance of this screen.
		case 8: {
			ArticleBean urlArticle = aAdapter.getArticleBean();
			Intent urlArticleIntent = new Intent(this, ArticleDetailActivity.class);
			urlArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, urlArticle.getrUid());
			urlArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, urlArticle.getrUuid());
			urlArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, 0);
			startActivity(urlArticleIntent);
			break;
		}
		case 9: {
			// Link types: 0 opens a company page, -1 a user page, 4 and 7 a topic, 6
			// StockGameUserInfoActivity, and anything else a web page. topicName is read up front
			// for the topic cases.
			int urlType = bundle.getInt("BUNDLE_KEY_URL_TYPE");
			String topicName = bundle.getString("BUNDLE_KEY_URL_PARAM_TOPIC_NAME");
			switch (urlType) {
			default: {
				// 跳转网页内容打开
				String content = bundle.getString("BUNDLE_KEYL_CONTENT");
				Intent urlIntent = new Intent(this, WebPageActivity.class);
				urlIntent.putExtra(WebPageActivity.PAGRAM_URL, content);
				// Started for a result so that onActivityResult can reset the link click state
				// when the page closes with RESULTCODE_CLOSE.
				startActivityForResult(urlIntent, requestCode_openWeb);
				break;
			}
			case 0: {
				// 跳转至公司详情
				String stockCode = bundle.getString("BUNDLE_KEY_URL_PARAM_COMPANYCODE");
				String stockName = bundle.getString("BUNDLE_KEY_URL_PARAM_COMPANYNAME");
				Intent companyIntent = new Intent(this, CompanyMainActivity.class);
				companyIntent.putExtra("STOCKCODE", stockCode);
				companyIntent.putExtra("TOCKNAME", stockName);
				companyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(companyIntent);
				break;
			}
			case -1: {
				// 跳转至用户信息页
				long atUid = bundle.getLong("BUNDLE_KEY_URL_PARAM_UID");
				Intent atIntent = new Intent(this, UserInfoActivity.class);
				atIntent.putExtra("UID", atUid);
				startActivity(atIntent);
				break;
			}
			case 4:
			case 7: {
				// 跳转至话题详情
				Intent topicIntent = new Intent(this, TopicDetailActivity.class);
				topicIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicName);
				topicIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(topicIntent);
				break;
			}
			case 6: {
				long uid = bundle.getLong("BUNDLE_KEY_URL_PARAM_UID");
				Intent stockGameUserIntent = new Intent(this, StockGameUserInfoActivity.class);
				stockGameUserIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
				startActivity(stockGameUserIntent);
				break;
			}
			}
			// Every link type resets the adapter's click state once its screen has started.
			aAdapter.updateClickState(0);
			break;
		}

		// Result of the initial content-and-comments load. On failure the dialog is dismissed
		// here; on success the dialog stays open here, and case 20 dismisses it.
		case 10: {
			int getContentState = bundle.getInt("STATE");
			String getContentMsg = bundle.getString("MSG");
			if (getContentState != 2) {
				progressDialog.dismiss();
				Toast.makeText(this, getContentMsg, Toast.LENGTH_SHORT).show();
			} else {
				// 设置文章内容数据
				ArticleBean article = (ArticleBean) bundle.getSerializable("GETARTICLECONTENT");
				aAdapter.setArticleBean(article);
				// 添加数据至评论数据
				List<CommentBean> comment = (List<CommentBean>) bundle.getSerializable("BUNDLE_KEY_COMMENTS");
				aAdapter.addCommentData(0, comment);
				int commentLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
				// 小于限定数量，则无需上拉加载
				if (comment.size() == commentLimit) {
					// 开启加载功能
					pv_content.setPullLoadEnabled(true);
				}
				// Once the article is loaded, exit reports the updated favorite state, counts and
				// flags to the caller.
				resultType = RESULTTYPE_UPDATE;
				aAdapter.notifyDataSetChanged();
			}
			break;
		}

		// Recommend result. Success locks the button with liked text; failure makes it clickable
		// again so the user can retry.
		case 11: {
			progressDialog.dismiss();
			int recommentState = bundle.getInt("DOACTIONRESULT");
			if (recommentState == 2) {
				isRecomment = true;
				TextView tv_recommend = (TextView) ll_recomment.findViewById(R.id.tv_recommendText);
				tv_recommend.setText("已赞");
				Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "点赞失败", Toast.LENGTH_SHORT).show();
			}
			if (!isRecomment) {
				ll_recomment.setClickable(true);
			}
			break;
		}

		// Dismisses the loading dialog. If the caller asked to go to the comments, it selects list
		// index 1.
		case 20: {
			progressDialog.dismiss();
			if (isGoToComment) {
				lv_content.setSelection(1);
			}
			break;
		}

		// Shows the comment bar with the stored comment count; this requires the article to be
		// loaded, since getArticleBean is read without a check.
		case 18: {
			ll_commentBar.setVisibility(View.VISIBLE);
			tv_commentCount.setText(String.valueOf(aAdapter.getArticleBean().getCc()));
			break;
		}

		case 19: {
			ll_commentBar.setVisibility(View.GONE);
			break;
		}

		// 发表文章
		case 13:
		case 14:
		case 15: {
			progressDialog.dismiss();
			int publishState = bundle.getInt("DOACTIONRESULT");
			if (publishState == 2) {
				// Marks the caller's list for refresh. Only a forward bumps the forward count; the
				// other two log an analytics event. All three then fetch the newest comments.
				isRefresh = true;

				if (15 == msg.what) {

					// 转发成功，增加转发数
					aAdapter.getArticleBean().setBc(aAdapter.getArticleBean().getBc() + 1);
				} else {
					// 统计发表事件
					MobclickAgent.onEvent(this, "Publish_Article");
				}
				updateArticleComment(0);
				Toast.makeText(this, "发表成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "发表失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}

		case 60:
			// Shares only once the article is loaded. The link is built from the auid and uuid
			// given at start, and the title and image fall back to a repost's original.
			if (aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "无法获取分享内容", Toast.LENGTH_SHORT).show();
				break;
			}
			ArticleBean shareArticle = aAdapter.getArticleBean();
			int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
			String shareUrl = "http://www.stocknews.example/article-info.html?" + "uid=" + auid + "&uuid=" + uuid;
			sharePanel.sharePublish(shareID, getShareTitle(shareArticle), getShareContent(shareArticle), getShareImage(shareArticle), shareUrl);
			break;

		// 收藏返回
		case 16: {
			// The stored favorite state is replaced by the state the reply carries in
			// FAVORITETYPE, not flipped locally.
			progressDialog.dismiss();
			// 改变收藏状态
			String favoriteMsg = bundle.getString("MSG");

			boolean isFavorite = bundle.getBoolean("FAVORITETYPE");
			aAdapter.getArticleBean().setFavorite(isFavorite);
			aAdapter.notifyDataSetChanged();
			Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
			break;
		}

		case 25: {
			progressDialog.hide();
			int articleDelState = bundle.getInt("STATE");
			// A successful delete sets RESULTTYPE_DEL and leaves at once, so exit reports the row
			// position for the caller to remove.
			if (articleDelState == 2) {
				resultType = RESULTTYPE_DEL;
				exit();
			} else {
				// 删除失败
				String articleDelMsg = bundle.getString("MSG");
				Toast.makeText(this, articleDelMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		}

		case 53: {
			String copyContent = bundle.getString(CommentMenuAdapter.BUNDLE_KEY_COPYCONTENT);
			// Constant.sdkVersion picks the content clipboard class from API 11 (HONEYCOMB) upward
			// and the older text clipboard below that; both copy the trimmed text.
			int sdk = Constant.sdkVersion;
			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				@SuppressWarnings("deprecation")
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(copyContent.trim());
			} else {
				@SuppressWarnings("deprecation")
				android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(copyContent.trim());
			}
			Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			break;
		}

		case 51: {
			// Tags the menu adapter's bundle, which already holds the comment uuid and position,
			// so that case 70 knows to delete a comment.
			bundle.putString(BUNDLE_KEY_CONFIGURE_FLAG, CONFIGURE_FLAG_COMMENT);
			delConfigureDialog.setMessage("是否删除该评论?");
			delConfigureDialog.setPositiveText("确定");
			delConfigureDialog.setNegetiveText("取消");
			delConfigureDialog.show(bundle);
			break;
		}

		case 52: {
			// 回复评论
			int commentIndex = bundle.getInt(CommentMenuAdapter.BUNDLE_KEY_COMMENTPOSITION);
			Intent replyIntent = new Intent(this, PublishActivity.class);
			replyIntent.putExtra("TITLE", "回复评论");
			replyIntent.putExtra("ITEMPOSITIOn", commentIndex);
			startActivityForResult(replyIntent, REQUESTCODE_REPLY);
			break;
		}

		case 50: {
			String reportCuuid = bundle.getString(CommentMenuAdapter.BUNDLE_KEY_COMMENTITEMUUID);
			Intent reportIntent = new Intent(this, ReportActivity.class);
			// Type 2 reports a comment; article reports in case 88 use type 1.
			reportIntent.putExtra(ReportActivity.PAGRAM_TYPE, 2);
			reportIntent.putExtra(ReportActivity.PAGRAM_UUID, reportCuuid);
			startActivity(reportIntent);
			break;
		}

		// 确认删除（评论或文章）
		case 70: {
			progressDialog.show();
			String configureFlag = bundle.getString(BUNDLE_KEY_CONFIGURE_FLAG);
			if (CONFIGURE_FLAG_COMMENT.equals(configureFlag)) {
				String delCuuid = bundle.getString(CommentMenuAdapter.BUNDLE_KEY_COMMENTITEMUUID);
				int delPosition = bundle.getInt(CommentMenuAdapter.BUNDLE_KEY_COMMENTPOSITION);
				Map<String, Object> pagram = new HashMap<String, Object>();
				pagram.put("UUID", uuid);
				pagram.put("PAGRAM_CUUID", delCuuid);
				pagram.put("ItemPOSITION", delPosition);
				ArticleAction delComment = new ArticleAction(TaskInterface.TASK_DELARTICLECOMMENT, handler);
				newTask(delComment, pagram);
			} else if (CONFIGURE_FLAG_ARTICLE.equals(configureFlag)) {
				progressDialog.show();
				Map<String, Object> delParam = new HashMap<String, Object>();
				delParam.put("UUID", uuid);
				ArticleAction delAction = new ArticleAction(TaskInterface.TASK_DELARTICLE, handler);
				newTask(delAction, delParam);
			}
			break;
		}

		// 博文菜单点击
		case 88: {
			// Blog menu indexes: 0 deletes after confirmation, 1 toggles favorite and 2 reports
			// the article; each checks that the article is loaded first.
			int menuIndex = bundle.getInt("BUNDLE_KEY_MENU_INDEX");
			switch (menuIndex) {
			// 删除博文
			case 0:
				if (aAdapter.getArticleBean() == null) {
					Toast.makeText(this, "获取文章失败,请重新加载文章", Toast.LENGTH_SHORT).show();
					break;
				}
				bundle.putString(BUNDLE_KEY_CONFIGURE_FLAG, CONFIGURE_FLAG_ARTICLE);
				delConfigureDialog.setMessage("是否删除该博文?");
				delConfigureDialog.setPositiveText("确定");
				delConfigureDialog.setNegetiveText("取消");
				delConfigureDialog.show(bundle);
				break;
			// 收藏
			case 1:
				articleFavorite();
				break;
			// 举报博文
			case 2: {
				String articleUuid;
				try {
					articleUuid = aAdapter.getArticleBean().getUuid();
				} catch (NullPointerException e) {
					Log.e(TAG, "can not get article uuid");
					Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent reportIntent = new Intent(this, ReportActivity.class);
				reportIntent.putExtra(ReportActivity.PAGRAM_UUID, articleUuid);
				reportIntent.putExtra(ReportActivity.PAGRAM_TYPE, 1);
				startActivity(reportIntent);
				break;
			}
			default:
				break;
			}
			break;
		}

		default:
			break;
		}

		// Any action other than opening the menu closes it, including actions started from the
		// menu itself.
		if (commentMenuDialog != null && msg.what != 1) {
			// 移除Menu Dialog
			commentMenuDialog.dismiss();
		}
	}

	/**
	 * Routes bottom-bar, menu, refresh and mask taps. Actions that need the article show a reload
	 * hint while it is still null.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_menu:
			// The share panel and the blog menu are never open together: opening one closes the
			// other.
			if (sharePanel.isShow()) {
				sharePanel.dismiss();
			}
			if (blogMenu.isShow) {
				blogMenu.dismiss();
			} else {
				blogMenu.show();
			}
			break;

		case R.id.iv_favorite:
			articleFavorite();
			break;

		case R.id.ll_brocast:
			if (aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent_broadcast = new Intent(this, PublishActivity.class);
			intent_broadcast.putExtra("ALLOWEMPTY", true);
			intent_broadcast.putExtra("TITLE", "转发博文");
			intent_broadcast.putExtra("ITEMPOSITIOn", 0);
			try {
				ArticleBean broadcastArticle = aAdapter.getArticleBean();
				StringBuffer buffer = new StringBuffer();
				// When the article is itself a repost (rType != -1), the publish screen is
				// prefilled with "//@nick :" plus the summary as plain text. Any error only skips
				// the prefill.
				if (broadcastArticle.getrType() != -1) {
					buffer.append("//@").append(broadcastArticle.getNick()).append(" :").append(Html.fromHtml(broadcastArticle.getSummary()));
					intent_broadcast.putExtra("TAG", buffer.toString());
				}
			} catch (Exception e) {
				Log.e(TAG, "broadcast error:get article info error");
			}

			// The result comes back under REQUESTCODE_BROCAST and becomes publish task 15.
			startActivityForResult(intent_broadcast, REQUESTCODE_BROCAST);
			break;

		case R.id.ll_comment:
			if (aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent comment_intent = new Intent(this, PublishActivity.class);
			comment_intent.putExtra("TITLE", "评论");
			startActivityForResult(comment_intent, REQUESTCODE_COMMENT);
			break;

		case R.id.ll_recommend:
			if (aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog.dismiss();
			// Disabled before the request so repeated taps cannot send duplicates; case 11 decides
			// whether it is enabled again.
			ll_recomment.setClickable(false);
			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("PUUID", uuid);
			PublishAction recommentAction = new PublishAction(TaskInterface.TASK_DOARTICLERECOMMENT, handler);
			newTask(recommentAction, pagram);
			break;

		case R.id.ll_share:
			if (blogMenu.isShow) {
				blogMenu.dismiss();
			}
			sharePanel.show();
			break;

		case R.id.ll_refreshComment: {
			// Goes through the handler so that it takes the same path (case 3) as other
			// latest-comment refreshes.
			handler.sendEmptyMessage(3);
			break;
		}

		case R.id.view_mask:
			if (sharePanel.isShow()) {
				sharePanel.dismiss();
			}
			if (blogMenu.isShow) {
				blogMenu.dismiss();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Dismisses whichever of the progress dialog, share panel or blog menu is found showing first.
	 * The three references are cleared only when none is showing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if (sharePanel != null && sharePanel.isShow()) {
			sharePanel.dismiss();
		} else if (blogMenu != null && blogMenu.isShow()) {
			blogMenu.dismiss();
		} else {
			progressDialog = null;
			sharePanel = null;
			blogMenu = null;
		}
	}

	/**
	 * Reads the current favorite state and sends it with the uuid and the caller's list position;
	 * case 16 applies the state the reply returns. It returns with a reload hint if the article is
	 * not loaded.
	 */
	public void articleFavorite() {
		boolean isFavorite;
		try {
			isFavorite = aAdapter.getArticleBean().isFavorite();
		} catch (NullPointerException e) {
			Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		// 开启异步线程，向服务器发出收藏请求
		Map<String, Object> favorite_pagram = new HashMap<String, Object>();
		favorite_pagram.put("ISFAVORITE", isFavorite);
		favorite_pagram.put("UUID", uuid);
		favorite_pagram.put("ItemPOSITION", articlePosition);
		ArticleAction articleAction = new ArticleAction(TaskInterface.TASK_ARTICLEFAVORITE, handler);
		newTask(articleAction, favorite_pagram);

	}

	/**
	 * 
	 * @Title: updateArticleComment
	 * @Description: 更新评论列表
	 * @param type
	 *            （0：增加新评论，1：加载更多）
	 * @return String
	 */
	public String updateArticleComment(int type) {
		// Returns ERROR without sending anything for a type outside 0–1. Otherwise it clears the
		// matching pending flag, sends the request and returns SUCCESS, which means only that the
		// request was queued.
		String optResult;
		if (type < 0 || type > 1) {
			optResult = ERROR;
		} else {
			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("UUID", uuid);
			switch (type) {
			// 获取最新评论
			case 0: {
				loadLastCommentComplete = false;
				aAdapter.notifyDataSetChanged();

				iv_refreshComment.setVisibility(View.GONE);
				iv_loadingComment.setVisibility(View.VISIBLE);

				// 评论列表数据为空则获取下一页全部，否则只获取最新评论
				long startTime = -1;
				if (!aAdapter.getCommentData().isEmpty()) {
					startTime = ((CommentBean) aAdapter.getCommentData().get(0)).getTime();
				}
				pagram.put("SARTTIME", startTime);
				pagram.put("ENDTIME", 0);
				break;
			}
			// 获取更多信息
			case 1: {
				loadMoreCommentComplete = false;
				long sTime;
				long eTime;
				// Older comments: ENDTIME is the time of the last comment shown and SARTTIME is 0.
				// An empty list sends -1 and 0, the same as a first page.
				if (aAdapter.getCommentData().isEmpty()) {
					eTime = 0L;
					sTime = -1L;
				} else {
					int lastCommentIndex = aAdapter.getCommentData().size() - 1;
					eTime = ((CommentBean) aAdapter.getCommentData().get(lastCommentIndex)).getTime();
					sTime = 0L;
				}
				pagram.put("SARTTIME", sTime);
				pagram.put("ENDTIME", eTime);
				break;
			}
			default:
				break;
			}
			// The page size is checked against reply sizes in cases 6 and 10 to decide whether
			// pull-up loading stays on.
			pagram.put("PAGRAM_LIMIT", 10);
			ArticleAction getComment = new ArticleAction(TaskInterface.TASK_GETARTICLECOMMENT, handler);
			newTask(getComment, pagram);
			optResult = SUCCESS;
		}
		return optResult;
	}

	/**
	 * Request codes for the web page and image viewer opened from content links.
	 */
	private final int requestCode_openWeb = 1;
	private final int requestCode_openImage = 2;

	/**
	 * Web and image returns reset the adapter's link click state. A publish screen returning
	 * RESULT_OK starts a publish task whose id (13, 14 or 15) matches the handler case that
	 * handles its result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 打开网页后用户返回时，重置URLSPAN状态
		case requestCode_openWeb:
			if (resultCode == WebPageActivity.RESULTCODE_CLOSE) {
				aAdapter.updateClickState(0);
			}
			break;
		case requestCode_openImage:
			if (resultCode == 2) {
				aAdapter.updateClickState(0);
			}
			break;
		default:
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case REQUESTCODE_BROCAST:
				case REQUESTCODE_COMMENT:
				case REQUESTCODE_REPLY: {
					progressDialog.show();
					// Defaults to -1 when absent. For a reply it indexes the comment whose cuuid
					// is sent.
					int position = data.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
					String text = data.getStringExtra("BUNDLE_KEY_CONTENT");
					int taskId = -1;
					Map<String, Object> param = new HashMap<String, Object>();
					ArticleBean article = aAdapter.getArticleBean();
					if (REQUESTCODE_BROCAST == requestCode) {
						taskId = 15;
						param.put("CONTENT", text);
						param.put("AUID", article.getUid());
						// 转发时，传入上级博文uuid
						param.put("PUUID", article.getUuid());

						// 文章本身为转发时，传入原文uuid
						if (article.getrType() != -1) {
							// For a repost, the original's uuid goes along with the direct
							// parent's uuid.
							param.put("REUUID", article.getrUuid());
						}
						param.put(PAGRAM_ISCHANCE, isChance);
					} else if (REQUESTCODE_COMMENT == requestCode) {
						taskId = 13;
						param.put("PUUID", article.getUuid());
						param.put("CONTENT", text);
						// 传入是否为机会
						param.put(PAGRAM_ISCHANCE, isChance);
					} else if (REQUESTCODE_REPLY == requestCode) {
						taskId = 14;
						param.put("CONTENT", text);
						param.put("PUUID", article.getUuid()); // 确定文章身份
						param.put("CUUID", ((CommentBean) aAdapter.getCommentData().get(position)).getCuuid());
						// 传入是否为机会
						param.put(PAGRAM_ISCHANCE, isChance);
					}
					// 传入发表完成后跳转标签
					if (!TextUtils.isEmpty(publishTag)) {
						param.put("TAGS", publishTag);
					}
					param.put("ITEMPOSITION", position);
					PublishAction publishAction = new PublishAction(taskId, handler);
					newTask(publishAction, param);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the result before leaving. DEL returns RESULT_OK with the position. UPDATE returns
	 * RESULT_OK with favorite, comment and forward counts, position, recommend and refresh flags.
	 * Any other value, 0 before the article loads, returns RESULT_CANCELED with only the result
	 * type.
	 */
	@Override
	public void exit() {
		int resultCode;
		Intent resultIntent = new Intent();
		resultIntent.putExtra(BUNDLE_KEY_RESULTTYPE, resultType);
		switch (resultType) {
		case RESULTTYPE_DEL: {
			resultCode = RESULT_OK;
			resultIntent.putExtra(BUNDLE_KEY_ITEMPOSITION, articlePosition);
			break;
		}
		case RESULTTYPE_UPDATE: {
			resultCode = RESULT_OK;
			ArticleBean article = aAdapter.getArticleBean();
			resultIntent.putExtra(BUNDLE_KEY_ISFAVORITE, article.isFavorite());
			resultIntent.putExtra(BUNDLE_KEY_COMMENTCOUNT, article.getCc());
			resultIntent.putExtra(BUNDLE_KEY_BROCASTCOUNT, article.getBc());
			resultIntent.putExtra(BUNDLE_KEY_ITEMPOSITION, articlePosition);
			resultIntent.putExtra(BUNDLE_KEY_ISRECOMMENT, isRecomment);
			resultIntent.putExtra(BUNDLE_KEY_ISREFRESH, isRefresh);
			break;
		}
		default: {
			resultCode = RESULT_CANCELED;
			break;
		}
		}
		setResult(resultCode, resultIntent);
		super.exit();
	}

	/**
	 * Uses the article's title, or the reposted original's title when the own title is null or
	 * empty and the article is a repost; the result can still be null.
	 */
	public String getShareTitle(ArticleBean article) {
		String title = article.getTitle();
		if ((title == null || "".equals(title)) && article.getrType() != -1) {
			title = article.getrTitle();
		}
		return title;
	}

	/**
	 * The summary followed by a share-from label and Constant.appName.
	 */
	public String getShareContent(ArticleBean article) {
		String context = article.getSummary() + " " + "分享自" + Constant.appName;
		return context;
	}

	/**
	 * Uses the article's image, or the reposted original's image when the own image is null or
	 * empty and the article is a repost.
	 */
	public String getShareImage(ArticleBean article) {
		String url = article.getUimg();
		if ((url == null || "".equals(url)) && article.getrType() != -1) {
			url = article.getrUimg();
		}
		return url;
	}

	/**
	 * Returns TAG to the base activity.
	 */
	@Override
	public String getTag() {
		return TAG;
	}
}
