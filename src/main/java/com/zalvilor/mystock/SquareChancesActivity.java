/*
 * Shows a pull-to-refresh feed of chance items and handles each action a user can take on an item.
 * updateChance sends a page request for newer (type 0) or older (type 1) items, and
 * handlerFunction merges the reply into the adapter, moving the sTime/eTime cursors. The adapter,
 * the popup menu and every action get the same handler, and their events and task replies reach
 * handlerFunction keyed by msg.what. Two completion flags allow only one feed request at a time.
 * Comment and forward text comes back from PublishActivity through onActivityResult, which then
 * starts the publish task.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ChanceAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.action.StockAction;
import com.zalvilor.bean.ChanceBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.BlogPopMenu;
import com.zalvilor.component.ChanceAdapter;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SquareChancesActivity extends BaseActivity implements
		View.OnClickListener {

	private View view_mask;
	private BlogPopMenu chanceMenu;
	private ChanceMenuStatusListener chanceMenuStatusListener;
	private ChanceAdapter adapter;
	private ListView lv_content;
	private PullToRefreshListView pv_content;
	/**
	 * True while no pull-down request is pending. updateChance clears it and case 83 of
	 * handlerFunction sets it again, so the next request is blocked until then.
	 */
	private boolean loadLastChanceComplete;
	/**
	 * Same rule as the flag above, for pull-up (older items) requests.
	 */
	private boolean loadMoreChanceComplete;
	/**
	 * Newest-item cursor sent with pull-down requests. -1 means no reply has set it yet, so that
	 * request carries no PARAM_TIME.
	 */
	private long sTime;
	/**
	 * Older-item cursor sent with pull-up requests. It is set by the first non-empty refresh and
	 * by every non-empty pull-up reply.
	 */
	private long eTime;
	private CustomProgressDialog progressDialog;
	/**
	 * Stays false until the first non-empty pull-down reply. That reply clears the list and seeds
	 * eTime before it adds its items.
	 */
	private boolean dataAfterRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_chances_main);
		// Both flags start true so that the initial updateChance call below is not rejected.
		loadLastChanceComplete = true;
		loadMoreChanceComplete = true;
		//first update data
		sTime = -1;
		eTime = -1;
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		pv_content=(PullToRefreshListView) findViewById(R.id.pv_chanceContent);
		// Pull-up stays off until a reply returns a full page, which shows that older items may
		// exist.
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(true);
		lv_content=pv_content.getRefreshableView();
		lv_content.setDividerHeight(0);
		
		// The adapter starts with no data and gets the handler, so item taps come back as messages
		// such as 32, 33 or 37.
		adapter = new ChanceAdapter(SquareChancesActivity.this, lv_content, null, handler);
		lv_content.setAdapter(adapter);
		lv_content.setOnScrollListener(adapter);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String result= updateChance(0, false);
				// A rejected request sends no reply, so nothing would close this pull-down
				// indicator; it is closed here instead.
				if(result==ERROR){//fail
					pv_content.onPullDownRefreshComplete();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String result=updateChance(1, false);
				if(result==ERROR){//fail
					pv_content.onPullUpRefreshComplete();
				}
			}
		});
		

		view_mask = findViewById(R.id.view_mask);
		view_mask.setOnClickListener(this);

		chanceMenu = (BlogPopMenu) findViewById(R.id.blogMenu_chance);
		// The menu is built from chance_menu and reports item clicks through the handler as case
		// 88.
		chanceMenu.init(this, handler, R.layout.chance_menu);
		chanceMenuStatusListener = new ChanceMenuStatusListener();
		chanceMenu.setOnStatusListener(chanceMenuStatusListener);

		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		
		// The first load shows the progress dialog. Because sTime is still -1, it asks for the
		// latest page with no time parameter.
		updateChance(0, true);
		
	}

	/***
	 * 
	 * @param fType
	 *            0 get last time message,1 get old message
	 */
	private String updateChance(int fType,boolean isNeedLoading) {
		// Either pending direction blocks both directions. For example, a pull-up while a
		// pull-down is still pending returns ERROR and sends nothing.
		if (!loadLastChanceComplete || !loadMoreChanceComplete) {
			return ERROR;
		}
		
		if(isNeedLoading)
		{
			progressDialog.show();
		}
		
		Map<String, Object> param = new HashMap<>();
		switch (fType) {
		case 0:
			// A refresh is time-bounded only after a reply has set sTime.
			if (sTime != -1) {
				param.put("PARAM_TIME", sTime);
			}
			loadLastChanceComplete = false;
			break;

			case 1:
			// Older pages always continue from eTime.
			param.put("PARAM_TIME", eTime);
			loadMoreChanceComplete = false;
			break;
		}
		param.put("PARAM_FTYPE", fType);
		// The reply carries a limit, and case 83 compares it with the number of items returned to
		// decide whether pull-up stays on.
		param.put("PARAM_LIMIT", 10);

		ChanceAction updateChance = new ChanceAction(TaskInterface.TASK_GETSQUARECHANCE,
				handler);
		// The reply is handled in case 83 of handlerFunction, which resets the flag cleared above.
		newTask(updateChance, param);
		return SUCCESS;
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();

		switch (msg.what) {
		// Reply to a feed request. On error the server message is shown, and the flag reset at the
		// end runs in every case.
		case 83:// update chance
			progressDialog.dismiss();
			int getState = bundle.getInt("BUNDLE_KEY_STATE");
			// State 2 means success here and in the stock replies below.
			if (getState != 2) {//error 
				
				String errorMsg = bundle.getString("BUNDLE_KEY_MSG");
				Toast.makeText(SquareChancesActivity.this, errorMsg,
						Toast.LENGTH_SHORT).show();
			} else {
				List<ChanceBean> data = (List<ChanceBean>) bundle
						.getSerializable("BUNDLE_KEY_DATA");
				int limit = bundle.getInt("BUNDLE_KEY_LIMIT");
				
				// A reply that belongs to neither a pull-down nor a pull-up request takes this
				// empty branch. The list and both cursors stay as they are, and only the flag
				// reset below applies.
				if(loadLastChanceComplete&&loadMoreChanceComplete)
				{//update chance when user scroll list view
					
				}else {
					// Pull-up availability changes on every pull-up reply, but on pull-down
					// replies only until the first data arrives. With limit 10, a reply of 7 items
					// turns pull-up off and a reply of 10 turns it on.
					if (!dataAfterRefresh||!loadMoreChanceComplete) {
						if (limit>data.size()) {
							pv_content.setPullLoadEnabled(false);
						}else {
							pv_content.setPullLoadEnabled(true);
						}
					}
					
					// An empty page leaves the list and both cursors unchanged.
					if (data.isEmpty())
					{
						//no data
					}else {
						
						if (!loadLastChanceComplete) {
							
							// The first non-empty refresh replaces whatever the list held and
							// takes eTime from the server's history time. Later refreshes skip the
							// clear and pass their items to setData with 0.
							if(!dataAfterRefresh)
							{//first refresh data
								adapter.getData().clear();
								eTime=bundle.getLong("BUNDLE_KEY_HISTORYTIME");
								dataAfterRefresh=true;
							}
							
							adapter.setData(0, data);
							adapter.notifyDataSetChanged();
							// The next pull-down asks for items after the server's last-update
							// time.
							sTime=bundle.getLong("BUNDLE_KEY_LASTUPDATETIME");
						}
						if (!loadMoreChanceComplete) {
							// The next pull-up continues from the history time returned with this
							// page.
							eTime=bundle.getLong("BUNDLE_KEY_HISTORYTIME");
							adapter.setData(1, data);
							adapter.notifyDataSetChanged();
						}
						
					}
				}
			}
			
			// This runs after success, error or an empty page alike. It closes the matching
			// indicator and lets updateChance send requests again.
			if (!loadLastChanceComplete) {

				loadLastChanceComplete = true;
				pv_content.onPullDownRefreshComplete();
			}
			if (!loadMoreChanceComplete) {
				loadMoreChanceComplete = true;
				pv_content.onPullUpRefreshComplete();
			}
			break;

		// Reply to the add task started from menu index 0. On success the stock is also appended
		// to the local watch list, so later menu openings show the remove option.
		case 2:// add stock
			progressDialog.dismiss();
			String stockMsg = bundle.getString("OPTMYSTOCKMSG");
			Toast.makeText(SquareChancesActivity.this, stockMsg, Toast.LENGTH_SHORT).show();
			
			int stockState = bundle.getInt("OPTMYSTOCKSTATE");
			if(stockState==2)
			{
				int addPosition = bundle.getInt("POSITION");
				// POSITION is the value put into the request in case 88, so it points at the item
				// the menu was opened for.
				ChanceBean addChance = (ChanceBean) adapter.getData().get(addPosition);
				StockBean stockBean=new StockBean();
				stockBean.setCode(addChance.getStockcode());
				stockBean.setName(addChance.getStockname());
				if(!TextUtils.isEmpty(addChance.getC()))
				{
					// The price is set only when the item carries a non-empty value, which is
					// parsed as a float.
					stockBean.setC(Float.parseFloat(addChance.getC()));
				}
				stockBean.setTime(System.currentTimeMillis());
				application.getMyStock().add(stockBean);
			}
			
			break;
		// Reply to the remove task. On success the item's stock code is dropped from the local
		// watch list.
		case 17:// delete stock
			progressDialog.dismiss();
			String delStockMsg = bundle
					.getString("OPTMYSTOCKMSG");
			Toast.makeText(SquareChancesActivity.this, delStockMsg, Toast.LENGTH_SHORT)
					.show();
			
			int delStockState = bundle.getInt("OPTMYSTOCKSTATE");
			if(delStockState==2)
			{
				int delPosition = bundle
						.getInt("POSITION");
				
				String delCode = ((ChanceBean) adapter.getData().get(
						delPosition)).getStockcode();
				application.removeMyStock(delCode);
			}
			
			break;

		// Reply to a recommend task from case 36. On success the count is bumped locally rather
		// than reloaded from the server.
		case 11:// recommend
			progressDialog.dismiss();
			int recommentState = bundle
					.getInt("DOACTIONRESULT");
			if (recommentState == 2) {
				int position = bundle
						.getInt("ITEMPOSITION");
				ChanceBean chance = (ChanceBean) adapter.getData().get(position);
				chance.setRecommendCount(chance.getRecommendCount() + 1);
				adapter.notifyDataSetChanged();
				Toast.makeText(SquareChancesActivity.this, "点赞成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SquareChancesActivity.this, "点赞失败",
						Toast.LENGTH_SHORT).show();
			}

			break;
		// Reply to the comment task started in onActivityResult for request code 6.
		case 13:// comment
			progressDialog.dismiss();
			int commentState = bundle
					.getInt("DOACTIONRESULT");
			if (commentState == 2) {
				MobclickAgent.onEvent(SquareChancesActivity.this,
						"Publish_Article");
				int position = bundle
						.getInt("ITEMPOSITION");
				ChanceBean chance = (ChanceBean) adapter.getData().get(position);
				chance.setCommentCount(chance.getCommentCount() + 1);
				adapter.notifyDataSetChanged();
				Toast.makeText(SquareChancesActivity.this, "评论成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SquareChancesActivity.this, "评论失败",
						Toast.LENGTH_SHORT).show();
			}

			break;
		// Reply to the forward task from request code 5. A successful forward also raises the
		// comment count along with the forward count.
		case 15:// brocast
			progressDialog.dismiss();
			String brocastMsg = "转发失败";
			int brocastState = bundle
					.getInt("DOACTIONRESULT");
			if (brocastState == 2) {

				int position = bundle
						.getInt("ITEMPOSITION");
				ChanceBean chance = (ChanceBean) adapter.getData().get(position);
				chance.setBrocastCount(chance.getBrocastCount() + 1);
				chance.setCommentCount(chance.getCommentCount() + 1);
				adapter.notifyDataSetChanged();
				brocastMsg = "转发成功";
			}

			Toast.makeText(SquareChancesActivity.this, brocastMsg,
					Toast.LENGTH_SHORT).show();
			break;

		case 39:// go to user info
			Long chanceItemUid = bundle
					.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			Intent chanceUserIntent = new Intent(SquareChancesActivity.this,
					UserInfoActivity.class);
			chanceUserIntent.putExtra("UID", chanceItemUid);
			startActivity(chanceUserIntent);
			break;

		// Request code 8 lets onActivityResult copy the counts shown on the detail screen back
		// into this item.
		case 32:// go to article detail
			String chanceUUID = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID);
			long chanceUID = bundle
					.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			int chanceIndex = bundle
					.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			String chanceTag = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_TAG);
			Intent chanceArticleIntent = new Intent(SquareChancesActivity.this,
					ArticleDetailActivity.class);
			chanceArticleIntent
					.putExtra(ArticleDetailActivity.PAGRAM_UUID, chanceUUID);
			chanceArticleIntent
					.putExtra(ArticleDetailActivity.PAGRAM_AUID, chanceUID);
			chanceArticleIntent
					.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION,
							chanceIndex);
			chanceArticleIntent
					.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT,
							bundle.getBoolean(ChanceAdapter.BUNDLE_KEY_GOTOCOMMENT));
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, chanceTag);
			// The chance flag is added only when the item has a non-empty tag.
			if(!TextUtils.isEmpty(chanceTag))
			{
				chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ISCHANCE, true);
			}
			startActivityForResult(chanceArticleIntent, 8);
			break;

		case 33:// go to market
			String chanceCode = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_STOCK_CODE);
			String chanceName = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_STOCK_NAME);
			long chanceTime = bundle
					.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_TIME);
			Intent chanceCompanyIntent = new Intent(SquareChancesActivity.this,
					CompanyMainActivity.class);
			chanceCompanyIntent.putExtra("KLINEMARKTIME", chanceTime);
			chanceCompanyIntent.putExtra("STOCKCODE", chanceCode);
			chanceCompanyIntent.putExtra("TOCKNAME", chanceName);
			startActivity(chanceCompanyIntent);
			break;

		// The listener's fields are filled before show() because onShow reads them to label the
		// stock button and toggle the order row. The watch list is scanned by code.
		case 37:// choose one chance, show menu
			int chancePosition = bundle
					.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			String chanceMenuCode = ((ChanceBean) adapter.getData().get(
					chancePosition)).getStockcode();
			boolean isInMyStock = false;
			for (StockBean bean : application.getMyStock()) {
				if (bean.getCode().equals(chanceMenuCode)) {
					isInMyStock = true;
					break;
				}
			}
			chanceMenuStatusListener.isInMyStock = isInMyStock;
			chanceMenuStatusListener.position = chancePosition;
			chanceMenuStatusListener.code = chanceMenuCode;
			chanceMenu.show();

			break;
		case 59:// show picture
			String chanceImageUrl = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_IMAGE_URL);
			Intent chacneImageIntent = new Intent(SquareChancesActivity.this,
					ImageUploadActivity.class);
			chacneImageIntent.putExtra(
					ImageUploadActivity.PAGRAM_KEY_IMAGESRC, chanceImageUrl);
			chacneImageIntent.putExtra(
					ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, false);
			startActivity(chacneImageIntent);
			break;
			
		// When topicFrom is 1, the topic text is split on ':' into a code and a name for the
		// company screen. When it is 2, the whole text opens the topic screen. Any other value, or
		// an empty topic, does nothing.
		case 38:// topic
			int topicPosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			ChanceBean chanceTopic = (ChanceBean) adapter.getData().get(topicPosition);
			if(!TextUtils.isEmpty(chanceTopic.getTopic()))
			{//topic is not empty
				int topicFrom=chanceTopic.getTopicFrom();
				
				if(topicFrom==1)
				{//go to company
					String[] topic = chanceTopic.getTopic().split(":");
					Intent companyIntent=new Intent(SquareChancesActivity.this, CompanyMainActivity.class);
					companyIntent.putExtra("ITEMPOSITION", topicPosition);
					companyIntent.putExtra("STOCKCODE", topic[0]);
					companyIntent.putExtra("TOCKNAME", topic[1]);
					startActivity(companyIntent);
					
				}else if (topicFrom==2) {
					//go to topic
					Intent topicDetailIntent=new Intent(SquareChancesActivity.this, TopicDetailActivity.class);
					topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, chanceTopic.getTopic());
					startActivity(topicDetailIntent);
				}
			}
			
			
			break;
		// All three read the same uuid and position. Forward and comment open PublishActivity with
		// request codes 5 and 6, while recommend starts its task at once and gets its reply in
		// case 11.
		case 35:// comment
		case 34:// brocast
		case 36:// recommend
			String chanceUuid = bundle
					.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID);
			int itemPosition = bundle
					.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			switch (msg.what) {
			case 34:
				Intent chanceBrocastIntent = new Intent(
						SquareChancesActivity.this, PublishActivity.class);
				chanceBrocastIntent.putExtra("TITLE", "转发博文");
				chanceBrocastIntent.putExtra("ALLOWEMPTY", true);
				chanceBrocastIntent.putExtra("ITEMPOSITIOn", itemPosition);
				startActivityForResult(chanceBrocastIntent, 5);
				break;

			case 35:
				Intent commentIntent = new Intent(SquareChancesActivity.this,
						PublishActivity.class);
				commentIntent.putExtra("TITLE", "评论");
				commentIntent.putExtra("ITEMPOSITIOn", itemPosition);
				startActivityForResult(commentIntent, 6);
				break;

			case 36:
				progressDialog.show();
				MobclickAgent.onEvent(SquareChancesActivity.this,
						"Up_Article");
				Map<String, Object> pagram = new HashMap<>();
				pagram.put("PUUID", chanceUuid);
				pagram.put("ITEMPOSITION", itemPosition);
				PublishAction recommentAction = new PublishAction(
						TaskInterface.TASK_DOARTICLERECOMMENT, handler);
				newTask(recommentAction, pagram);
				break;
			}

			break;
			
		// Menu index 0 chooses task 2 (add) or 17 (remove) from the isInMyStock value captured
		// when the menu opened, and its reply comes back in case 2 or 17. Index 1 opens the buy
		// screen for the item's stock.
		case 88:// chance menu item clicked
			int chanceMenuIndex = bundle.getInt("BUNDLE_KEY_MENU_INDEX");
			ChanceBean chanceItem = (ChanceBean) adapter.getData().get(
					chanceMenuStatusListener.position);
			switch (chanceMenuIndex) {
			case 0:// add or delete my stock
				progressDialog.show();
				Map<String, Object> chanceMenuParam = new HashMap<>();
				chanceMenuParam.put("COMPANYCODE", chanceItem.getStockcode());
				chanceMenuParam.put("POSITION", chanceMenuStatusListener.position);
				int taskId = 2;
				if (chanceMenuStatusListener.isInMyStock) {
					taskId = 17;
				}
				StockAction stockAction = new StockAction(taskId, handler);
				newTask(stockAction, chanceMenuParam);
				break;

			case 1:// order
				Intent orderIntent=new Intent(SquareChancesActivity.this, StockGameBuyActivity.class);
				orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, chanceItem.getStockcode());
				orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, chanceItem.getStockname());
				startActivity(orderIntent);
				break;
			}
			break;

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 5:// brocast
			case 6:// comment
				progressDialog.show();

				// The position is the one PublishActivity returns, falling back to -1 if it sends
				// none.
				int position = intent.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
				String text = intent.getStringExtra("BUNDLE_KEY_CONTENT");
				int taskId = -1;
				Map<String, Object> param = new HashMap<>();
				ChanceBean chance = (ChanceBean) adapter.getData().get(position);
				// Request 5 becomes task 15, whose reply is case 15; request 6 becomes task 13,
				// whose reply is case 13.
				if (5 == requestCode) {
					taskId = 15;
					param.put("CONTENT", text);
					param.put("AUID", chance.getUid());
					param.put("PUUID", chance.getUuid());

				} else if (6 == requestCode) {
					taskId = 13;
					param.put("PUUID", chance.getUuid());
					param.put("CONTENT", text);
				}
				// For items whose chance type is not 3, the request is marked as a chance and
				// tagged "code:name" from the item's stock.
				if (chance.getChanceType() != 3) {
					// is chance
					param.put("PAGRAM_ISCHANCE", true);
					param.put("TAGS", chance.getStockcode()
							+ ":" + chance.getStockname());
				}
				param.put("ITEMPOSITION", position);

				PublishAction publishAction = new PublishAction(taskId, handler);
				newTask(publishAction, param);
				break;

			// Only result type 1 is handled. Forward and comment counts are overwritten with the
			// detail screen's values, and the recommend count rises by one if the user recommended
			// the item there.
			case 8:// show article
				int articleResultType = intent.getIntExtra(
						ArticleDetailActivity.BUNDLE_KEY_RESULTTYPE, 0);
				int articlePosition = intent.getIntExtra(
						ArticleDetailActivity.BUNDLE_KEY_ITEMPOSITION, -1);
				switch (articleResultType) {
				case 1:

					int brocastCount = intent.getIntExtra(
							ArticleDetailActivity.BUNDLE_KEY_BROCASTCOUNT, 0);
					int commentCount = intent.getIntExtra(
							ArticleDetailActivity.BUNDLE_KEY_COMMENTCOUNT, 0);
					boolean isRecomment = intent.getBooleanExtra(
							ArticleDetailActivity.BUNDLE_KEY_ISRECOMMENT, false);

					ChanceBean articleBean = (ChanceBean) adapter.getData().get(articlePosition);
					articleBean.setBrocastCount(brocastCount);
					articleBean.setCommentCount(commentCount);
					if (isRecomment) {
						int rc = articleBean.getRecommendCount();
						articleBean.setRecommendCount(rc + 1);
					}

					adapter.notifyDataSetChanged();
					break;

				}

				break;
			}
		}
	}
	
	/**
	 * Holds the selection captured in case 37, which onShow and case 88 read later.
	 */
	private class ChanceMenuStatusListener implements BlogPopMenu.onStatusListener {

		private boolean isInMyStock;
		private int position;
		private String code;
		
		@Override
		public void onShow(ViewGroup v) {
			view_mask.setVisibility(View.VISIBLE);

			TextView tv_addStock = (TextView) v
					.findViewById(R.id.tv_addStock);
			if (isInMyStock) {
				tv_addStock.setText("取消自选");
			} else {
				tv_addStock.setText("添加自选 ");
			}
			
			// The order row is shown only when checkStockType returns 1 for the selected code.
			if ((StringUtil.getInstance().checkStockType(code) == 1)) {
				v.findViewById(R.id.ll_order).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.ll_order).setVisibility(View.GONE);
			}
		}

		@Override
		public void onDismiss() {
			view_mask.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.view_mask:
			// Tapping the mask closes the menu, and onDismiss then hides the mask.
			chanceMenu.dismiss();
			break;

		default:
			break;
		}
	}
}
