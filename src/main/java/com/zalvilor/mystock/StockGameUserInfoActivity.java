/*
 * Shows one stock-game player's profile, holdings, trades and the articles tagged with their
 * investments, and lets the viewer subscribe, share, post an article, or (on their own page) edit
 * their investing-style text. Every network call goes through newTask with an action bound to the
 * shared handler, and each reply comes back to handlerFunction as a Message whose what code picks
 * the branch. The first load fetches the full profile in one request, and later loads fetch
 * articles only. The inherited flags loadLastComplete and loadMoreComplete act as a lock so that
 * only one article load runs at a time. A separate touch path in dispatchTouchEvent hides or shows
 * the bottom toolbar and starts or ends in-place editing of the style text.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.action.StockGameAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.StockGamePositionBean;
import com.zalvilor.bean.StockGameTransactionBean;
import com.zalvilor.bean.StockGameUserBean;
import com.zalvilor.component.CustomConfigureDialog;
import com.zalvilor.component.ShareView;
import com.zalvilor.component.StockGameUserInfoAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockGameUserInfoActivity extends BlogActivity<StockGameUserInfoAdapter> implements
		View.OnClickListener {
	/**
	 * Load modes for updateArticleDate and adapter.addArticle: LOAD_LAST fetches newer items or
	 * the first page, and LOAD_MORE fetches older items.
	 */
	public static final int LOAD_LAST_FLAG = 0;
	public static final int LOAD_MORE_FLAG = 1;

	public static String PARAM_UID = "PARAM_UID";
	public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";
	public static String PARAM_BACKGROUND_RES = "PARAM_BACKGROUND_RES";

	public static String INTENT_KEY_ITEMPOSITION = "INTENT_KEY_ITEMPOSITION";
	public static String INTENT_KEY_FOCUS = "INTENT_KEY_FOCUS";
	public static String INTENT_KEY_FOCUSCOUNT = "INTENT_KEY_FOCUSCOUNT";
	private long uid;
	private int itemPosition;
	private int backgroundRes;

	/**
	 * Row counts requested in the first profile load, and the article page size sent with it.
	 */
	private final int CURRENT_POSTION_LIMIT = 3;
	private final int HISTORY_TRANSACTION_LIMIT = 3;
	private final int ARTICLE_LIMIT = 10;

	/**
	 * Request code for the more-transactions screen, checked in onActivityResult. Publishing uses
	 * the literal 7 instead.
	 */
	private final int REQUEST_CODE_MORE_TRANSACTION = 1;

	/**
	 * Stays RESULT_CANCELED until a subscribe toggle succeeds. exit then returns the new subscribe
	 * state to the caller.
	 */
	private int result;

	/**
	 * Set in getArticleAdapter when the page belongs to the logged-in user; it enables editing the
	 * style text and hides the subscribe button.
	 */
	private boolean isEditDesc;

	private LinearLayout ll_toolsBar;

	/**
	 * Y of the last touch that counted, used to measure vertical swipes against TOUCH_SLOP.
	 */
	private float mLastTouchY;
	private static int TOUCH_SLOP = 10;// 上下滑动触发距离
	private boolean isChangingToolsBarStatus;// 是否正在隐藏或显示工具条

	/**
	 * Share type put in the bundle by the share button and checked again when ShareView reports
	 * back with code 60.
	 */
	private int SHARETYPE_USER = 1;

	private TextView tv_subscribeStatus;

	private InputMethodManager imm;

	public StockGameUserInfoActivity() {

	}

	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		uid = intent.getLongExtra(PARAM_UID, -1);
		itemPosition = intent.getIntExtra(PARAM_ITEMPOSITION, -1);
		// Extras are read before setContentView and super.onCreate, because getArticleAdapter
		// reads backgroundRes when it builds the adapter.
		backgroundRes = intent.getIntExtra(PARAM_BACKGROUND_RES, R.color.headBackGround);

		setContentView(R.layout.stock_game_user_info_main);
		super.onCreate(savedInstanceState);
		findViewById(R.id.ll_head).setBackgroundResource(backgroundRes);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Pull-to-refresh stays off for good; pull-load is turned on only after a profile reply
		// says more articles exist.
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(false);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		LinearLayout ll_subscribe = (LinearLayout) findViewById(R.id.ll_subscribe);
		// isEditDesc is set only inside getArticleAdapter, so this check sees true only if the
		// adapter was built before this line runs.
		if (isEditDesc) {
			ll_subscribe.setVisibility(View.GONE);
		} else {
			ll_subscribe.setOnClickListener(this);
		}

		LinearLayout ll_discuss = (LinearLayout) findViewById(R.id.ll_discuss);
		ll_discuss.setOnClickListener(this);

		LinearLayout ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);

		ll_toolsBar = (LinearLayout) findViewById(R.id.ll_toolsBar);

		tv_subscribeStatus = (TextView) findViewById(R.id.tv_subscribeStatus);

		// The toolbar slides away while the share panel is open and comes back when the panel
		// closes.
		view_share.setOnStatusListener(new shareViewStatusListener() {
			@Override
			public void onShow() {
				super.onShow();
				hiddenToolBar();
			}

			@Override
			public void onDismiss() {
				super.onDismiss();
				showToolBar();
			}
		});

		progressDialog.show();
		// The first call runs with dataAfterRefresh still false, so it fetches the whole profile
		// and ends up in case 79.
		updateArticleDate(LOAD_LAST_FLAG, true);
		result = RESULT_CANCELED;
	}

	public void handlerFunction(Message msg) {
		int state;
		Bundle bundle = msg.getData();
		String msgString;
		String stockCode;
		String stockName;
		Intent intent;
		String url;
		String desc;
		StockGameUserBean user;
		List<StockGameTransactionBean> transactionData;
		List<StockGamePositionBean> positionData;
		List<ArticleBean> articleData;
		StockGameAction stockGameAction;
		Map<String, Object> param;
		boolean hasNext;
		switch (msg.what) {
		// Reply to the full profile load. loadLastComplete is set on success and on failure alike,
		// so a failed load does not block later loads.
		case 79:
			// 用户信息
			progressDialog.dismiss();
			state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (state != 2) {
				msgString = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
			} else {
				// Marks that the profile is loaded. From now on a LOAD_LAST refresh asks only for
				// articles newer than articleStartTime.
				dataAfterRefresh = true;
				articleEndTime = bundle.getLong(StockGameAction.BUNDLE_KEY_ENDTIME);
				articleStartTime = bundle.getLong(StockGameAction.BUNDLE_KEY_STARTTIME);

				hasNext = bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				if (hasNext) {
					pv_content.setPullLoadEnabled(true);
				} else {
					pv_content.setPullLoadEnabled(false);
				}

				user = (StockGameUserBean) bundle.getSerializable(StockGameAction.BUNDLE_KEY_USERINFO);
				transactionData = (List<StockGameTransactionBean>) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_TRASACTIONDATA);
				positionData = (List<StockGamePositionBean>) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_POSITIONDATA);
				articleData = (List<ArticleBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_ARTICLEDATA);
				// The subscribe label follows the server's flag; case 78 later flips it locally
				// without asking the server again.
				if (user.isSubscribe()) {
					tv_subscribeStatus.setText("已订阅");
				} else {
					tv_subscribeStatus.setText("订阅");
				}
				adapter.setUserInfo(user);
				adapter.setTransactionData(transactionData);
				adapter.setPositionData(positionData);
				// The first article page goes in as LOAD_LAST, and the time range stored above
				// bounds the next newer and older fetches.
				adapter.addArticle(LOAD_LAST_FLAG, articleData);
				adapter.notifyDataSetChanged();
			}

			// 任务完成状态
			loadLastComplete = true;
			break;
		// Subscribe-toggle reply. On success the local flag and count flip based on the state
		// before the call, for example 5 subscribers and not subscribed becomes subscribed with 6.
		case 78:
			// 订阅或取消订阅
			progressDialog.dismiss();
			state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			msgString = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
			Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
			if (state == 2) {
				// Makes exit send the changed subscribe state back to the screen that opened this
				// one.
				result = RESULT_OK;
				if (!adapter.getUserInfo().isSubscribe()) {
					// 已订阅
					tv_subscribeStatus.setText("已订阅");
					adapter.getUserInfo().setSubscribe(true);
					adapter.getUserInfo().setSubscribeCount(adapter.getUserInfo().getSubscribeCount() + 1);
					adapter.notifyDataSetChanged();
				} else {// 取消订阅
					tv_subscribeStatus.setText("订阅");
					adapter.getUserInfo().setSubscribe(false);
					adapter.getUserInfo().setSubscribeCount(adapter.getUserInfo().getSubscribeCount() - 1);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		// Reply to a style-text submit. On failure a retry dialog offers to resend the same text,
		// which comes back as code 70 if confirmed.
		case 80:
			// 修改投资风格结果
			progressDialog.dismiss();
			state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			desc = bundle.getString(StockGameAction.BUNDLE_KEY_TRANSACTIONDESC);
			if (state == 2) {
				// 修改成功
				Toast.makeText(this, "投资风格修改成功", Toast.LENGTH_SHORT).show();
				adapter.getUserInfo().setDesc(desc);
				adapter.notifyDataSetChanged();
			} else {
				// 修改失败
				if (resubmitDescDialog == null) {
					// The dialog is built once and reused, and each show gets a new bundle with
					// the latest rejected text.
					resubmitDescDialog = new CustomConfigureDialog(this, true, handler);
					resubmitDescDialog.setMessage("投资风格修改失败，是否重新提交?");
				}
				Bundle resubmitDescbundle = new Bundle();
				resubmitDescbundle.putString(StockGameUserInfoAdapter.BUNDLE_KEY_DESC, desc);
				resubmitDescDialog.show(resubmitDescbundle);
			}
			break;
		// Resubmits the style text; the reply arrives as code 80.
		case 70:
			// 提交投资风格
			desc = bundle.getString(StockGameUserInfoAdapter.BUNDLE_KEY_DESC);
			progressDialog.show();
			param = new HashMap<String, Object>();
			param.put(StockGameAction.PARAM_TRANSACTION_DESC, desc);
			stockGameAction = new StockGameAction(TaskInterface.TASK_STOCKGAME_SUBMIT_DESC, handler);
			newTask(stockGameAction, param);
			break;
		// Retry was declined; redrawing restores the list from the adapter's stored, unchanged
		// text.
		case 71:
			resubmitDescDialog.dismiss();
			adapter.notifyDataSetChanged();
			break;
		// Publish reply. On success a LOAD_LAST refresh pulls in the new article, which goes
		// through the articles-only path because the profile is already loaded.
		case 12:
			// 发布博文结果
			progressDialog.dismiss();
			state = bundle.getInt("DOACTIONRESULT");
			if (state == 2) {
				msgString = "发布成功";
				updateArticleDate(LOAD_LAST_FLAG, false);
			} else {
				msgString = bundle.getString("MSG");
			}
			Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
			break;
		// Cases that end in return skip super.handlerFunction; cases that end in break still pass
		// the message to the base class.
		case 20:
			// 更多交易记录
			intent = new Intent(this, StockGameMoreTransactionActivity.class);
			intent.putExtra(StockGameMoreTransactionActivity.PARAM_UID, uid);
			intent.putExtra(StockGameMoreTransactionActivity.PARAM_TAB_INDEX, adapter.getStockTypeIndex());
			startActivityForResult(intent, REQUEST_CODE_MORE_TRANSACTION);
			break;
		case 23:
			// 跳转到股票页面
			stockCode = bundle.getString(StockGameUserInfoAdapter.BUNDLE_KEY_STOCK_CODE);
			stockName = bundle.getString(StockGameUserInfoAdapter.BUNDLE_KEY_STOCK_NAME);
			intent = new Intent(this, CompanyMainActivity.class);
			intent.putExtra("STOCKCODE", stockCode);
			intent.putExtra("TOCKNAME", stockName);
			startActivity(intent);
			return;
		// Article-list reply. Which load is pending is told by which flag is still false:
		// loadLastComplete is checked first, then loadMoreComplete.
		case 36:
			// 博文列表
			state = bundle.getInt("STATE");
			if (state != 2) {
				msgString = bundle.getString("MSG");
				Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
			} else {
				articleData = (List<ArticleBean>) bundle.getSerializable("DATA");
				int limit = bundle.getInt("BUNDLE_KEY_LIMIT");
				// Pull-load turns off only when an older-page load returns a short page, for
				// example 7 rows when the limit was 10.
				if (!loadMoreComplete && limit > articleData.size()) {
					pv_content.setPullLoadEnabled(false);
				}
				if (!articleData.isEmpty()) {
					if (!loadLastComplete) {
						articleStartTime = bundle.getLong("STARTTIME");
						((StockGameUserInfoAdapter) adapter).addArticle(LOAD_LAST_FLAG, articleData);
						adapter.notifyDataSetChanged();
					} else if (!loadMoreComplete) {
						articleEndTime = bundle.getLong("ENDTIME");
						((StockGameUserInfoAdapter) adapter).addArticle(LOAD_MORE_FLAG, articleData);
						adapter.notifyDataSetChanged();
					}
				}
			}
			// Releases whichever load was pending even when the request failed, and ends the
			// pull-up spinner for a more-load.
			if (!loadLastComplete) {
				loadLastComplete = true;
			} else {
				loadMoreComplete = true;
				pv_content.onPullUpRefreshComplete();
			}
			break;
		// Opens the general user page for this uid. A uid of -1 means the launching intent had no
		// PARAM_UID.
		case 22:
			// 跳转到用户页面
			if (uid == -1) {
				Toast.makeText(this, "请重新加载该页面", Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(this, UserInfoActivity.class);
			intent.putExtra("UID", uid);
			startActivity(intent);
			return;
		case 60:
			// 分享
			int shareType = bundle.getInt(BUNDLE_KEY_SHARETYPE);
			// Handles only this screen's user share type; other share types go on to the base
			// class.
			if (shareType == SHARETYPE_USER) {
				if (adapter.getUserInfo() == null) {
					Toast.makeText(this, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
					break;
				}
				int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
				// The link carries this page's uid as the ouid query value.
				url = "http://www.stockgame.example/syncInvest.html?ouid=" + uid;
				view_share.sharePublish(shareID, adapter.getShareTitle(), adapter.getShareContent(), null, url);
				return;
			}
			break;
		default:
			break;
		}
		super.handlerFunction(msg);
	}

	@Override
	public StockGameUserInfoAdapter getArticleAdapter() {
		// Viewing your own page turns on style editing and hides subscribing.
		if (uid == application.getLoginUser().getUid()) {
			isEditDesc = true;
		}
		return new StockGameUserInfoAdapter(this, handler, lv_content, true, isEditDesc, backgroundRes);
	}

	@Override
	public String getArticleSaveKey() {
		return null;
	}

	public void exit() {
		// Only a successful subscribe toggle sets a result; otherwise the caller gets the default
		// result.
		if (result == RESULT_OK) {
			// 发生订阅与取消订阅时返回APP页面进行更新
			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY_ITEMPOSITION, itemPosition);
			intent.putExtra(INTENT_KEY_FOCUS, adapter.getUserInfo().isSubscribe());
			intent.putExtra(INTENT_KEY_FOCUSCOUNT, adapter.getUserInfo().getSubscribeCount());
			setResult(result, intent);
		}
		super.exit();
	}

	public void onClick(View v) {
		Bundle bundle;
		Map<String, Object> param;
		StockGameAction stockGameAction;
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_share:
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_USER);
			view_share.show(bundle);
			break;
		case R.id.ll_subscribe:
			// Ignored until the profile has loaded. The type sent is 1 to subscribe and 0 to
			// unsubscribe, chosen from the current flag.
			if (adapter.getUserInfo() != null) {
				progressDialog.show();
				param = new HashMap<String, Object>();
				param.put(StockGameAction.PARAM_UID, uid);
				if (!adapter.getUserInfo().isSubscribe()) {
					// 订阅
					param.put(StockGameAction.PARAM_TYPE, 1);
				} else {
					// 取消订阅
					param.put(StockGameAction.PARAM_TYPE, 0);
				}
				stockGameAction = new StockGameAction(TaskInterface.TASK_STOCKGAME_SUBSCRIBE, handler);
				newTask(stockGameAction, param);
			}
			break;
		case R.id.ll_discuss:
			// The publish screen is prefilled with a "#nick的投资#" tag and returns through
			// onActivityResult with request code 7.
			if (adapter.getUserInfo() != null) {
				MobclickAgent.onEvent(this, "Enter_Write_Article");
				Intent intent = new Intent(this, PublishActivity.class);
				intent.putExtra("TITLE", "发表博文");
				intent.putExtra("ITEMPOSITIOn", 0);
				intent.putExtra("TAG", "#" + adapter.getUserInfo().getNick() + "的投资#");
				intent.putExtra("PAGRAM_MINCOUNT", 4);
				intent.putExtra("PAGRAM_INSERTBEFORETAG", false);
				startActivityForResult(intent, 7);
			}
			break;
		default:
			break;
		}
	}

	public String updateArticleDate(int type, boolean state) {
		// Refuses with ERROR while any load is still running, so a pull and a refresh can never
		// overlap.
		if (!loadLastComplete || !loadMoreComplete) {
			return ERROR;
		}
		ArticleAction articleAction;
		StockGameAction stockGameAction;
		Map<String, Object> param = new HashMap<String, Object>();
		switch (type) {
		case LOAD_LAST_FLAG:
			loadLastComplete = false;
			// Before the first profile reply this re-requests the whole profile; after it, only
			// articles newer than articleStartTime, with ENDTIME 0.
			if (!dataAfterRefresh) {
				param.put(StockGameAction.PARAM_UID, uid);
				param.put(StockGameAction.PARAM_GET_ARTICLE_LIMIT, ARTICLE_LIMIT);
				param.put(StockGameAction.PARAM_GET_TRANSACTION_LIMIT, CURRENT_POSTION_LIMIT);
				param.put(StockGameAction.PARAM_GET_POSITION_LIMIT, HISTORY_TRANSACTION_LIMIT);
				stockGameAction = new StockGameAction(TaskInterface.TASK_STOCkGAME_GETUSERINFO, handler);
				newTask(stockGameAction, param);
			} else {
				// Articles are looked up by the user's "nick的投资" tag, sent as the company code.
				param.put("COMPANYCODE", adapter.getUserInfo().getNick() + "的投资");
				param.put("PAGRAM_LIMIT", 10);
				param.put("ENDTIME", 0);
				param.put("SARTTIME", articleStartTime);
				articleAction = new ArticleAction(TaskInterface.TASK_GETCOMPANYARTICLE, handler);
				newTask(articleAction, param);
			}
			return SUCCESS;

		// Fetches the next older page below articleEndTime, which case 36 moves forward after each
		// non-empty page.
		case LOAD_MORE_FLAG:
			loadMoreComplete = false;
			param.put("COMPANYCODE", adapter.getUserInfo().getNick() + "的投资");
			param.put("PAGRAM_LIMIT", 10);
			param.put("ENDTIME", articleEndTime);
			param.put("SARTTIME", 0);
			articleAction = new ArticleAction(TaskInterface.TASK_GETCOMPANYARTICLE, handler);
			newTask(articleAction, param);
			return SUCCESS;

		default:
			break;
		}
		return SUCCESS;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results go straight to the base class.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		String content;
		int itemPosition;
		int stockTypeIndex;
		Map<String, Object> param;
		PublishAction publishAction;

		switch (requestCode) {
		case REQUEST_CODE_MORE_TRANSACTION:
			stockTypeIndex = data.getIntExtra(StockGameMoreTransactionActivity.INTENT_KEY_TYPE, -1);
			// Redraws only when the other screen returned a different, valid tab index.
			if (stockTypeIndex == -1 || stockTypeIndex == adapter.getStockTypeIndex()) {
				return;
			}
			adapter.setStockTypeIndex(stockTypeIndex);
			adapter.notifyDataSetChanged();
			return;
		case 7:
			// 发表博文
			progressDialog.show();
			param = new HashMap<String, Object>();
			content = data.getStringExtra("BUNDLE_KEY_CONTENT");
			itemPosition = data.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
			param.put("CONTENT", content);
			// The tag is added only when the profile has loaded, since getPublishTag returns null
			// before that.
			if (!TextUtils.isEmpty(getPublishTag())) {
				param.put("TAGS", adapter.getUserInfo().getNick() + "的投资");
			}
			param.put("ITEMPOSITION", itemPosition);
			publishAction = new PublishAction(TaskInterface.TASK_PUBLISHBLOG, handler);
			newTask(publishAction, param);
			return;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing before the reference is cleared keeps the dialog from outliving the window;
		// the null check covers a dialog that was never created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public int getArticleTaskId() {
		return -1;
	}

	private CustomConfigureDialog resubmitDescDialog;
	private boolean isEditingDesc;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = y;
			// Style editing starts or ends on a tap only on your own page, with the header row at
			// the top of the list and the profile loaded.
			if (isEditDesc && lv_content.getFirstVisiblePosition() == 0 && adapter.getUserInfo() != null) {
				View ll_editDesc = lv_content.findViewById(R.id.ll_editDesc);
				int[] l = new int[2];
				ll_editDesc.getLocationInWindow(l);
				int descX = l[0];
				int descY = l[1];
				float x = ev.getX();
				EditText et_desc = ((EditText) ll_editDesc.findViewById(R.id.et_desc));
				// 判断是否点击投资风格区域
				if (x >= descX && x <= descX + ll_editDesc.getWidth() && y >= descY
						&& y <= descY + ll_editDesc.getHeight()) {
					// A tap inside the style area enables the field, puts the cursor at the end,
					// forces the keyboard open and consumes the event.
					et_desc.setEnabled(true);
					et_desc.requestFocus();
					if (TextUtils.isEmpty(adapter.getUserInfo().getDesc())) {
						et_desc.setText("");
					}
					et_desc.setSelection(et_desc.getText().length());
					imm.showSoftInput(et_desc, InputMethodManager.SHOW_FORCED);
					isEditingDesc = true;
					return true;
				} else if (isEditingDesc) {
					// A tap anywhere else while editing ends the edit, hides the keyboard and also
					// consumes that tap.
					et_desc.setEnabled(false);
					et_desc.clearFocus();
					imm.hideSoftInputFromWindow(et_desc.getWindowToken(), 0);
					isEditingDesc = false;
					if (TextUtils.isEmpty(et_desc.getText())) {
						et_desc.setText("");
					}
					String desc = String.valueOf(et_desc.getText());
					// Sends the text only if it differs from the stored value; the reply comes
					// back as code 80.
					if (!TextUtils.equals(desc, adapter.getUserInfo().getDesc())) {
						progressDialog.show();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put(StockGameAction.PARAM_TRANSACTION_DESC, desc);
						StockGameAction stockGameAction = new StockGameAction(TaskInterface.TASK_STOCKGAME_SUBMIT_DESC, handler);
						newTask(stockGameAction, param);
					} else {
						// When both the edit and the stored value are empty, redrawing lets the
						// adapter show its empty-state text again.
						if (TextUtils.isEmpty(desc) && TextUtils.isEmpty(adapter.getUserInfo().getDesc())) {
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mLastTouchY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Vertical moves of up to 10 px are ignored and mLastTouchY is not updated, so small
			// steps add up. From 100, a move to 95 is ignored, and a later move to 88 counts as a
			// 12 px upward swipe.
			if (Math.abs(y - mLastTouchY) <= TOUCH_SLOP) {
				/*
				 * 只有手指滑动（上下滑）产生的距离超过TOUCH_SLOP才认为确实已经滑动（用来避免抖动）
				 */
				break;
			}
			// A finger moving up hides the toolbar and a finger moving down shows it; each
			// direction acts only from the opposite visibility.
			if (y - mLastTouchY < 0 && ll_toolsBar.getVisibility() == View.VISIBLE) {
				hiddenToolBar();
			} else if (y - mLastTouchY > 0 && ll_toolsBar.getVisibility() == View.GONE) {
				showToolBar();
			}
			// The baseline moves only after a counted swipe, so the next swipe is measured from
			// here.
			mLastTouchY = y;
			break;
		default:
			break;
		}
		// Every event that is not consumed above still reaches the normal view dispatch.
		return super.dispatchTouchEvent(ev);
	}

	private void hiddenToolBar() {
		// The flag blocks a second animation while one runs. Visibility changes only in
		// onAnimationEnd, so the bar stays VISIBLE while it slides down by its own height over 300
		// ms.
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			Animation animation_hiddenToolsBar = new TranslateAnimation(0, 0, 0, ll_toolsBar.getHeight());
			// 动画时间
			animation_hiddenToolsBar.setDuration(300);
			animation_hiddenToolsBar.setInterpolator(new OvershootInterpolator(0.6f));
			animation_hiddenToolsBar.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.GONE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_hiddenToolsBar);
		}
	}

	private void showToolBar() {
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			// Slides up from one bar height below its place. VISIBLE is set and the flag cleared
			// only when the animation ends.
			Animation animation_showToolsBar = new TranslateAnimation(0, 0, ll_toolsBar.getHeight(), 0);
			// 动画时间
			animation_showToolsBar.setDuration(300);
			animation_showToolsBar.setInterpolator(new OvershootInterpolator(0.6f));
			animation_showToolsBar.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.VISIBLE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_showToolsBar);
		}
	}

	public String getPublishTag() {
		// Returns the same "nick的投资" tag used as the article lookup key, or null before the
		// profile loads.
		if (adapter.getUserInfo() != null) {
			return adapter.getUserInfo().getNick() + "的投资";
		} else {
			return null;
		}
	}
}
