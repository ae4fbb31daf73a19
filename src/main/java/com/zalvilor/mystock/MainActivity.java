/*
 * Runs the app's main screen, five tab pages in a horizontal scroll layout: my stocks, private
 * messages, chance posts, a discover page and a personal page. Data loads run as background tasks
 * started with newTask, and each posts its result to the shared handler; handlerFunction then
 * switches on msg.what to update adapters, flags and views. Each kind of load has a "complete"
 * flag that is cleared when a request goes out and set again when its result comes back, so
 * overlapping requests are refused. Tab changes, lifecycle callbacks and broadcasts decide which
 * refresh loops run. Cached lists come from the local database at start and are written back in
 * onStop.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.ChanceAction;
import com.zalvilor.action.MessageAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.action.StockAction;
import com.zalvilor.action.SystemAction;
import com.zalvilor.action.UserAction;
import com.zalvilor.bean.ChanceBean;
import com.zalvilor.bean.MessageBean;
import com.zalvilor.bean.StockBean;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.BlogPopMenu;
import com.zalvilor.component.ChanceAdapter;
import com.zalvilor.component.CustomConfigureDialog;
import com.zalvilor.component.CustomMsgMenuDialog;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.CustomVersionDialog;
import com.zalvilor.component.MessageListAdapter;
import com.zalvilor.component.MyScrollLayout;
import com.zalvilor.component.MyStockListAdapter;
import com.zalvilor.component.OnViewChangeListener;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.tagLayout.TagRelativeLayout;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.PushService;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements OnViewChangeListener, View.OnClickListener{
    /**
     * Matched against the TAGACTIVITY extra of a notification intent and returned by getTag.
     */
    public static String TAG = "MainActivity";
    
    /**
     * Broadcast action that sends the user to the login screen; the receiver acts on it only once
     * per activity.
     */
    public static String BROCASTACTION_LOGINREDIRECT = "BROCASTACTION_LOGINREDIRECT";
    /**
     * Broadcast action that marks the chance list stale, so the next onResume does a full chance
     * load instead of a count check.
     */
    public static String BROCASTACTION_REFRESHCHANCE = "BROCASTACTION_REFRESHCHANCE";
    
    /**
     * Request codes for activities started for a result; requests 5, 6 and 8 are passed as bare
     * numbers in handlerFunction and matched in onActivityResult, so a new code must not reuse
     * them.
     */
    private final int REQUESTCODE_KLINE = 1;
    private final int REQUESTCODE_CHAT = 2;
    private final int REQUESTCODE_SETTING = 3;
    private final int REQUESTCODE_LOGIN = 4;
    
    
    private LinearLayout ll_myStockEmptyTip;
    private PullToRefreshListView pv_myStockList;
    private PullToRefreshListView pv_myMessageList;
    private PullToRefreshListView pv_chanceContent;
    private ListView lv_myStockList;
    private ListView lv_myMessageList;
    private ListView lv_chanceContent;

	private TagRelativeLayout ll_kLineTypeBtn;
	private LinearLayout ll_chanceTip;
	private TextView tv_newChanceCount;
	private ImageView iv_kLineTypeBtn;
	private MessageListAdapter messageAdapter;
	private MyStockListAdapter myStockAdapter;
	private ChanceAdapter chanceAdapter;
	private MessageReceiver brocastReceiver;
	private CustomProgressDialog progressDialog;
	private CustomVersionDialog versionDialog;
	private CustomConfigureDialog exitDialog;
	/**
	 * Re-renders the message list every messageRefreshTime milliseconds and reposts itself while
	 * stopRefreshMessage is false.
	 */
	private Runnable messageRefresh;
	private RelativeLayout [] tabLayouts;
	/**
	 * Recomputed on each startStockRefreshTimer call; true when any stock code has type 2, which
	 * picks market 2 instead of market 1 for the trading-hours check.
	 */
	private boolean hasHkStock = false;
	
	/**
	 *标记 股票刷新线程是否继续执行
	 *true 停止
	 *fasle 继续
	 */
	private boolean stopRefreshStock;

	/**
	 * Cleared only while the message tab is shown; messageRefresh stops reposting itself once this
	 * is true.
	 */
	private boolean stopRefreshMessage;
	/**
	 * Guards for loading newer and older messages; each is false while its request is in flight
	 * and is set back in case 30 of handlerFunction.
	 */
	private boolean loadLastMessageComplete;
	private boolean loadMoreMessageComplete;
	/**
	 * False while a my-stock request is in flight, so updateStockTrade returns ERROR instead of
	 * starting a second one.
	 */
	private boolean loadMyStockComplete;
	/**
	 * Guards for loading the newest and older chance pages; updateChanceData refuses to start
	 * while either is false, and case 51 sets them back.
	 */
	private boolean loadLastChanceComplete;
	private boolean loadHistoryChanceComplete;
	/**
	 * Checked by updateChanceCountTip; case 52 sets it back to true.
	 */
	private boolean updatChanceCoutComplete;
	/**
	 * Read by openStockMenu 200 ms after the K-line button animation to choose the open or close
	 * icon.
	 */
	private boolean isBtnOpen;
	/**
	 * Lets the success toast of a stock load show once after a user refresh or a switch to tab 0;
	 * case 1 clears it after showing, so timer refreshes stay silent.
	 */
	private boolean shouldShowToast;
	/**
	 * Loaded from preferences each time the exit dialog is built, toggled by the dialog row, and
	 * saved in onDestroy when the app exits.
	 */
	private boolean receiveMsgAfterExit;
	/**
	 * Once set, further redirect broadcasts are ignored, so only one login screen is started.
	 */
	private boolean loginRedirect;
	/**
	 * True until the first non-empty stock list is shown on tab 0; while true,
	 * startStockRefreshTimer schedules nothing.
	 */
	public boolean showGuide;
	/**
	 * Runs one stock load; it is scheduled again only through startStockRefreshTimer when the
	 * result arrives.
	 */
	private Runnable stockPriceRefresh;
	/**
	 * Swaps the K-line toggle icon after the slide animation, using isBtnOpen.
	 */
	private Runnable openStockMenu;
	private RelativeLayout rl_messageNewMsg,rl_person;
	private ImageView iv_zoneIcon_newMsgTip,iv_zoneItem_newMsgTip;
	private CustomMsgMenuDialog msgMenuDialog;
	private AsyncBitmapLoader bitmapLoader;
	private LinearLayout ll_contacts,ll_myChance,ll_topicSquare;
	private BlogPopMenu blogMenu_chance;
	private AnimationDrawable chanceLoadingDrawable;
	private View view_mask;
	/**
	 * Number of tab buttons, taken from the tab menu's child count.
	 */
	private int mViewCount;
	/**
	 * Index of the shown tab; 0 stocks, 1 messages, 2 chances, 4 personal page.
	 */
	private int mCurSel;
	private MyScrollLayout mScrollLayout;
	/**
	 * Built on first use in setCurPoint and indexed by tab position, so their order must match the
	 * tab menu's children.
	 */
	private int[] tabSelectedIconRes,tabUnSelectedIconRes;//选中状态 正常状态
	private int tabSelectedColor,tabUnselectedColor;
	private TextView tv_messageUnreadSize;
	private LinearLayout ll_stockRefresh,ll_stockEdit,ll_stockSearch;
	private ImageView iv_stockRefresh,iv_stockLoading,iv_chanceNewTip,iv_chanceEmptyTip;
	private LinearLayout ll_chanceLoading;
	/**
	 * Sum of unread counts over the message list; kept at zero or above by reduseTotalUnreadCount.
	 */
	private int totalUnreadCount;
	/**
	 * Both in milliseconds; messageRefreshTime is fixed at 60000 and stockPriceRefreshTime is
	 * replaced from the timer settings before each post.
	 */
	private long messageRefreshTime,stockPriceRefreshTime;
	/**
	 * Last-update time from the newest chance load; while it is zero no load has finished, and
	 * updateChanceCountTip sends nothing.
	 */
	private long chanceUpdateTime;
	/**
	 * Cursor sent as PARAM_TIME when loading older chances; set from each chance result.
	 */
	private long chanceHistoryTime;
	/**
	 * Uuid of a chance from a notification; the next newest-chance result scrolls to it and then
	 * clears it.
	 */
	private String chanceNotificationUuid;
	
	/**
	 * Carries the chance menu's target (position, stock code, in-my-stock flag) from case 37,
	 * which opens the menu, to case 88, which acts on the choice.
	 */
	private ChanceMenuStatusListener chanceMenuStatusListener;
	
	/** Set when the whole application should exit as this activity finishes. */
	public boolean exitApplication;
	
	/** Set when the app closes because a forced update was declined; the stored exit choice is kept. */
	private boolean forceUpdateExit;
	
	/**
	 * Builds all views and adapters, starts the cached lists from the database, registers the
	 * broadcast receiver, defines the timer runnables, and starts the forced-update check and the
	 * push service before it handles any notification intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystock_main);
		Log.d(TAG, "mainActivity oncreate");
		// All completion flags start true, so the first request of each kind can go out.
		loadLastMessageComplete = true;
		loadMoreMessageComplete = true;
		loadMyStockComplete = true;
		loadLastChanceComplete = true;
		loadHistoryChanceComplete = true;
		shouldShowToast = true;
		updatChanceCoutComplete = true;
		// The guide is on until a stock list has been shown once; the choice is stored under
		// PREF_GUIDE_ENABLE.
		showGuide = application.getDataFromPref("PREF_GUIDE_ENABLE", true);
		
		Resources res = getResources();
		tabSelectedColor = res.getColor(R.color.stockSelected);
		tabUnselectedColor = res.getColor(R.color.stockUnselect);
		
		ll_topicSquare = (LinearLayout)findViewById(R.id.ll_topicSquare);
		ll_topicSquare.setOnClickListener(this);
		
		ll_myChance = (LinearLayout)findViewById(R.id.ll_myChance);
		ll_myChance.setOnClickListener(this);
		
		pv_chanceContent = (PullToRefreshListView)findViewById(R.id.pv_chanceContent);
		pv_chanceContent.setPullLoadEnabled(true);
		pv_chanceContent.setPullRefreshEnabled(true);
		// ERROR means a chance load is still pending, so the pull indicator is closed at once; on
		// success case 51 closes it when the result arrives.
		pv_chanceContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String result = updateChanceData(0,false);
				if(result.equals(ERROR)){
					refreshView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String result = updateChanceData(1,false);
				if(result.equals(ERROR)){
					refreshView.onPullUpRefreshComplete();
				}
			}
		});
		
		lv_chanceContent = pv_chanceContent.getRefreshableView();
		lv_chanceContent.setDividerHeight(0);
		// The chance list starts with rows cached in the database, so it shows content before the
		// network answers.
		List<ChanceBean> initChanceData = application.getDataFromDB(null,ChanceBean.class);
		chanceAdapter = new ChanceAdapter(this, lv_chanceContent, initChanceData, handler);
		lv_chanceContent.setAdapter(chanceAdapter);
		// The adapter also listens to scrolling.
		lv_chanceContent.setOnScrollListener(chanceAdapter);
		
		ll_chanceTip = (LinearLayout)findViewById(R.id.ll_chanceTip);
		tv_newChanceCount = (TextView)findViewById(R.id.tv_newChanceCount);
		ll_chanceTip.setOnClickListener(this);
		
		
		iv_chanceNewTip = (ImageView)findViewById(R.id.iv_chanceNewTip);
		iv_chanceEmptyTip = (ImageView)findViewById(R.id.iv_chanceEmptyTip);
		iv_chanceEmptyTip.setOnClickListener(this);
		ll_chanceLoading = (LinearLayout)findViewById(R.id.ll_chanceLoading);
		ImageView iv_chanceLoading = (ImageView)findViewById(R.id.iv_chanceLoading);
		chanceLoadingDrawable = (AnimationDrawable)iv_chanceLoading.getDrawable();
		
		// Starts the frame animation when the loading image is about to draw; returning true lets
		// the draw go on. The listener is never removed, so start is called on every pre-draw
		// pass.
		ViewTreeObserver.OnPreDrawListener chancePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				chanceLoadingDrawable.start();
				return true;
			}
		};
		iv_chanceLoading.getViewTreeObserver().addOnPreDrawListener(chancePreDrawListener);
		
		blogMenu_chance = (BlogPopMenu)findViewById(R.id.blogMenu_chance);
		// The pop menu posts its item clicks to the handler, which case 88 handles.
		blogMenu_chance.init(this, handler,R.layout.chance_menu);
		
		view_mask = findViewById(R.id.view_mask);
		
		chanceMenuStatusListener = new ChanceMenuStatusListener();
		blogMenu_chance.setOnStatusListener(chanceMenuStatusListener);
		// The mask shown behind the chance menu closes the menu when clicked.
		view_mask.setOnClickListener(this);
		
		ll_myStockEmptyTip = (LinearLayout)findViewById(R.id.ll_emptyTip);
		ll_myStockEmptyTip.setOnClickListener(this);
		
		rl_person = (RelativeLayout)findViewById(R.id.rl_person);
		rl_person.setOnClickListener(this);
		findViewById(R.id.ll_person_page_collect).setOnClickListener(this);
		findViewById(R.id.ll_person_page_setting).setOnClickListener(this);
		findViewById(R.id.ll_person_page_chance).setOnClickListener(this);
		findViewById(R.id.ll_person_page_contact).setOnClickListener(this);
		findViewById(R.id.ll_person_page_game).setOnClickListener(this);
		findViewById(R.id.ll_person_page_transaction).setOnClickListener(this);
		
        rl_messageNewMsg = (RelativeLayout)findViewById(R.id.rl_messageNewMsg);
        tv_messageUnreadSize = (TextView)findViewById(R.id.tv_messageUnreadSize);
		ll_contacts = (LinearLayout)findViewById(R.id.ll_contacts);
		ll_contacts.setOnClickListener(this);
		
		pv_myStockList = (PullToRefreshListView)findViewById(R.id.pv_myStockList);
		// The stock list only supports pull-down refresh; pull-up is closed at once below.
		pv_myStockList.setScrollLoadEnabled(false);
		pv_myStockList.setPullLoadEnabled(false);
		pv_myStockList.setPullRefreshEnabled(true);
		lv_myStockList = pv_myStockList.getRefreshableView();
		myStockAdapter = new MyStockListAdapter(this,handler,lv_myStockList);
		lv_myStockList.setOnScrollListener(myStockAdapter);
		lv_myStockList.setAdapter(myStockAdapter);
		lv_myStockList.setDividerHeight(0);
		// ERROR means a stock load is in flight, so the indicator is closed now; otherwise the
		// success toast is allowed and case 1 closes the indicator.
		pv_myStockList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String optResult = updateStockTrade();
				if(optResult == ERROR){
					pv_myStockList.onPullDownRefreshComplete();
				}else{
					shouldShowToast = true;
				}
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pv_myStockList.onPullUpRefreshComplete();
			}
		});
		
		findViewById(R.id.ll_discovert_page_zone).setOnClickListener(this);
		findViewById(R.id.ll_discovert_page_rank).setOnClickListener(this);
		iv_zoneIcon_newMsgTip = (ImageView)findViewById(R.id.iv_discoverNewMsg);
		iv_zoneItem_newMsgTip = (ImageView)findViewById(R.id.iv_zoneItem_newMsgTip);
		
		pv_myMessageList = (PullToRefreshListView)findViewById(R.id.pv_messageList);
		pv_myMessageList.setPullRefreshEnabled(true);
		pv_myMessageList.setPullLoadEnabled(true);
		lv_myMessageList = pv_myMessageList.getRefreshableView();
		// The message list starts with entries cached in the database under KEY_ENTER.
		List<MessageBean> messageInitData = application.getDataFromDB("KEY_ENTER",MessageBean.class);
		messageAdapter = new MessageListAdapter(this, lv_myMessageList, messageInitData, handler);
		lv_myMessageList.setAdapter(messageAdapter);
		lv_myMessageList.setOnScrollListener(messageAdapter);
		lv_myMessageList.setDivider(new ColorDrawable(0xeeeeee));
		lv_myMessageList.setDividerHeight(0);
		
		// updateMessage returns SUCCESS on every path, so these indicators are closed by case 30
		// of handlerFunction once the message result comes back.
		pv_myMessageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String opt = updateMessage(0);
				if(opt == ERROR){
					pv_myMessageList.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String opt = updateMessage(1);
				if(opt == ERROR){
					pv_myMessageList.onPullUpRefreshComplete();
				}
			}
		});
		
		// Each tab button stores its index as its tag; onClick reads it back to snap the scroll
		// layout to that page.
		LinearLayout ll_tabMenu = (LinearLayout) findViewById(R.id.ll_indexTabMenu);
		mViewCount = ll_tabMenu.getChildCount();
		tabLayouts = new RelativeLayout[mViewCount];
		for(int i=0; i < mViewCount; i++){
			tabLayouts[i] = (RelativeLayout) ll_tabMenu.getChildAt(i);
			tabLayouts[i].setEnabled(true);
			tabLayouts[i].setOnClickListener(this);
			tabLayouts[i].setTag(i);
		}
		
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);  
        mScrollLayout.SetOnViewChangeListener(this);  
        
        // The default screen's tab is disabled, so clicking the shown tab fires no click.
        mCurSel = mScrollLayout.getmDefaultScreen();  
        tabLayouts[mCurSel].setEnabled(false);
        
        ll_stockEdit = (LinearLayout)findViewById(R.id.ll_stockEdit);
        ll_stockEdit.setOnClickListener(this);
        
		ll_stockSearch = (LinearLayout)findViewById(R.id.ll_stockSearch);
		ll_stockSearch.setOnClickListener(this);
		
        ll_stockRefresh = (LinearLayout)findViewById(R.id.ll_stockRefrsh);
        ll_stockRefresh.setOnClickListener(this);
        iv_stockRefresh = (ImageView)findViewById(R.id.iv_stockRefresh);
        iv_stockLoading = (ImageView)findViewById(R.id.iv_stockLoading);
        
        
        
		// Actions handled by MessageReceiver; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("NEWPERSONALMESSAGE");
		filter.addAction("NEWCHANCEACTION");
		filter.addAction(BROCASTACTION_LOGINREDIRECT);
		filter.addAction(BROCASTACTION_REFRESHCHANCE);
		brocastReceiver = new MessageReceiver();
		registerReceiver(brocastReceiver,filter);
		
		messageRefreshTime = 60000L;
		// Only refreshes what is on screen, not the data; posted in setCurPoint and onResume for
		// tab 1.
		messageRefresh = new Runnable() {
			@Override
			public void run() {
				if(!messageAdapter.isEmpty()){
					messageAdapter.notifyDataSetChanged();
				}
				if(!stopRefreshMessage){
					handler.postDelayed(this, messageRefreshTime);
				}
			}
		};
		
		// A one-day placeholder; startStockRefreshTimer always sets the real interval before it
		// posts stockPriceRefresh.
		stockPriceRefreshTime = 86400000L;
		// Each run starts one load; case 1 calls startStockRefreshTimer, which posts this runnable
		// again, so the loop continues while tab 0 is shown, refresh is allowed and the market
		// check passes.
		stockPriceRefresh = new Runnable() {
			@Override
			public void run() {
				String optResult = updateStockTrade();
				if(optResult == ERROR){
					pv_myStockList.onPullDownRefreshComplete();
				}
				Log.e(TAG, "refresh stock by timer");
			}
		};
		
		// Posted 200 ms after each K-line animation; the animation lasts 300 ms.
		openStockMenu = new Runnable() {
			@Override
			public void run() {
				if(isBtnOpen){
					iv_kLineTypeBtn.setImageResource(R.drawable.ic_kline_btn_close);
				}else{
					iv_kLineTypeBtn.setImageResource(R.drawable.ic_kline_btn_open);
				}
				Log.e(TAG, "open Btn Timer");
			}
		};
		
		bitmapLoader = new AsyncBitmapLoader();
		
		// Every child gets its index as a position tag; child 1's visibility gives the starting
		// open state, and a closed group's container is not clickable, so a click on it is
		// ignored.
		ll_kLineTypeBtn = (TagRelativeLayout)findViewById(R.id.ll_kLineTypeBtn);
		boolean isOpen = false;
		final int kLineBtnCount = ll_kLineTypeBtn.getChildCount();
		for(int i=0;i<kLineBtnCount;i++){
			View view = ll_kLineTypeBtn.getChildAt(i);
			view.setOnClickListener(this);
			view.setTag(R.id.itemPositionTag, i);
			if(i==1){
				if(view.getVisibility() ==View.VISIBLE){
					isOpen = true;
				}else{
					isOpen = false;
				}
			}
		}
		ll_kLineTypeBtn.setOnClickListener(this);
		if(!isOpen){
			ll_kLineTypeBtn.setClickable(false);
		}
		// The open state is kept as a view tag and read by onClick and animationOnKLineBtn.
		ll_kLineTypeBtn.setTag(R.id.kLineBtn_isOpen, isOpen);
		iv_kLineTypeBtn = (ImageView) ll_kLineTypeBtn.findViewById(R.id.iv_kLineTypeBtn);
		
		msgMenuDialog = new CustomMsgMenuDialog(this, handler);
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍等..");
		// The startup system check; its result arrives as case 50, which may show the version
		// dialog.
		SystemAction forceUpdate = new SystemAction(TaskInterface.TASK_FORCEUPDATE, handler);
		newTask(forceUpdate, null);
		
		PushService.actionStart(getApplicationContext());
		
		// Handles a notification intent that launched this activity.
		doActionByNotification();
		MobclickAgent.onEvent(this, "Chance_List_Appear");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on create.
		application.checkLoginState();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so doActionByNotification reads the new notification's
		// extras.
		setIntent(intent);
		doActionByNotification();
	}
	
	/**
	 * Stops both refresh loops from rescheduling. A stockPriceRefresh already posted still runs
	 * once, but its result does not reschedule because startStockRefreshTimer checks the flag. The
	 * exit dialog is dropped so the next exit rebuilds it from the stored choice.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopRefreshStock = true;
		stopRefreshMessage = true;
		
		if(blogMenu_chance != null){
			blogMenu_chance.dismiss();
		}
		if(msgMenuDialog != null){
			msgMenuDialog.dismiss();
		}
		
		if(exitDialog != null){
			exitDialog.dismiss();
		}
		exitDialog = null;
	}
	
	/**
	 * While the guide is shown on tab 0 the back action is swallowed; an open version dialog is
	 * closed first; otherwise the exit dialog is shown, built on first use.
	 */
	@Override
	public void exit() {
		if(mCurSel == 0  && isInGuide) {
			return;
		}else{
			if(versionDialog != null && versionDialog.isShowing()){
				versionDialog.dismiss();
			}else{
				if(exitDialog == null){
					// Reloaded each time the dialog is built, so a toggle made in a dialog that
					// was dismissed without confirming is reset.
					receiveMsgAfterExit= application.getDataFromPref("RECEIVEMSGAFTEREXIT", false);
					
					exitDialog = new CustomConfigureDialog(this, false, handler);
					exitDialog.setMessage(R.layout.ext_dialog_content);
					exitDialog.setTitle("退出爱股说");
					exitDialog.setPositiveText("确定");
			    	View extDialogMessageView = exitDialog.getMessgetView();
			    	ImageView iv_receiveMsgEnable = (ImageView) extDialogMessageView.findViewById(R.id.iv_selectedIcon);
					if(receiveMsgAfterExit){
						iv_receiveMsgEnable.setImageResource(R.drawable.ic_radio_selected);
					}else{
						iv_receiveMsgEnable.setImageResource(R.drawable.ic_radio_unselected);
					}
					// The whole row toggles the choice through the rl_exitDialogContent case of
					// onClick.
					extDialogMessageView.findViewById(R.id.rl_exitDialogContent).setOnClickListener(this);
				}
				exitDialog.show();
			}
		}
	}
	
	/**
	 * Unregisters the receiver, dismisses every dialog, and on a real app exit saves the exit
	 * choice and may end the process.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			unregisterReceiver(brocastReceiver);
		}catch(IllegalArgumentException e){
        	// Only the "not registered" failure is ignored; any other IllegalArgumentException is
        	// thrown again.
        	if(e.getMessage().contains("Receiver not registered")){
        	}else{
        		throw e;
        	}
		}
		
		if(chanceLoadingDrawable != null){
			chanceLoadingDrawable = null;
		}
		
		if(msgMenuDialog != null){
			msgMenuDialog.dismiss();
			msgMenuDialog = null;
		}
		
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(exitDialog != null){
			exitDialog.dismiss();
			exitDialog = null;
		}
		
		if(versionDialog != null){
			versionDialog.dismiss();
			versionDialog = null;
		}
		
        // Runs only when the app itself is being closed. The exit-dialog choice is persisted unless
        // a forced update was declined, and unless the user chose to keep receiving messages, the
        // push service is stopped and the process ends.
        if(exitApplication){
        	if(!forceUpdateExit){
        		application.saveData2Pref("RECEIVEMSGAFTEREXIT", receiveMsgAfterExit);
        	}
        	ActivityManager.getInstance().onDestory();        	
    		Log.d(TAG,"receiveMsgAfterExit:"+receiveMsgAfterExit);
        	MobclickAgent.onKillProcess(getApplicationContext());
    		if (!receiveMsgAfterExit) {
    			PushService.actionStop(getApplicationContext());
    			System.exit(0);
    		}
        }
	}
	/**
	 * A notification aimed at this activity snaps to the chance page (index 2) or the message page
	 * (index 1); one aimed at the chat screen is passed on with its extras and no unread count to
	 * subtract.
	 */
	private void doActionByNotification(){
		Intent intent = getIntent();
		boolean isFromNotification = intent.getBooleanExtra("FROMNOTIFICATION", false);
		if(isFromNotification){
			String tagActivity =intent.getStringExtra("TAGACTIVITY");
			String notificationType = intent.getStringExtra("NOTIFICATIONTYPE");
			if(TAG.equals(tagActivity)){
				if("CHANCE".equals(notificationType)){
					mScrollLayout.snapToScreen(2);
					// Kept until the next newest-chance result, which scrolls the list to this
					// chance.
					chanceNotificationUuid = intent.getStringExtra("PENDING_KEY_CHANCEUUID");
				}else if("PRIVATEMSG".equals(notificationType)){
					mScrollLayout.snapToScreen(1);
				}
			}else if(ChatActivity.TAG.equals(tagActivity)){
				startChatActivity(intent,0);
			}
		}
	}
	
	/**
	 * One listener serves the tabs, the toolbar items, the K-line buttons, the personal page rows
	 * and the exit dialog row, told apart by view id.
	 */
	@Override
	public void onClick(View v) {  
		switch (v.getId()) {
		case R.id.ll_chanceTip:
			MobclickAgent.onEvent(this, "Chance_List_Unread_Action");
			// Scrolls to the top first, then starts the pull refresh that loads newer chances.
			if(!chanceAdapter.getData().isEmpty()){
				lv_chanceContent.setSelection(0);
			}
			pv_chanceContent.doPullRefreshing(true, 0);
			break;
		case R.id.view_mask:
			blogMenu_chance.dismiss();
			break;
		case R.id.ll_message:
		case R.id.ll_myStock:
		case R.id.ll_chance:
		case R.id.ll_find:
		case R.id.ll_person:
			// The tag was set to the tab index in onCreate.
			int tabIndex = (Integer)v.getTag();
			mScrollLayout.snapToScreen(tabIndex);
			break;
		case R.id.ll_discovert_page_zone:
			// Clears the stored new-article flag and both dots before opening the zone page.
			application.saveData2Pref("NEWZONEARTICLE", false);
			iv_zoneIcon_newMsgTip.setVisibility(View.GONE);
			iv_zoneItem_newMsgTip.setVisibility(View.GONE);
			Intent stockZoneIntent = new Intent(this,StockZoneActivity.class);
			startActivity(stockZoneIntent);
			break;
		case R.id.ll_discovert_page_rank:
			Intent stockGameRankIntent = new Intent(this,StockGameRankActivity.class);
			startActivity(stockGameRankIntent);
			break;
		case R.id.rl_exitDialogContent:
			View exitDialogContentView = exitDialog.getMessgetView();
			ImageView iv = (ImageView)exitDialogContentView.findViewById(R.id.iv_selectedIcon);
			// The icon and tag show the new value before the field is flipped; onDestroy saves the
			// field.
			if(!receiveMsgAfterExit){
				iv.setTag(true);
				iv.setImageResource(R.drawable.ic_radio_selected);
			}else{
				iv.setTag(false);
				iv.setImageResource(R.drawable.ic_radio_unselected);
			}
			receiveMsgAfterExit = !receiveMsgAfterExit;
			break;
		// A click on the open group's container closes it without changing the chosen K-line type.
		case R.id.ll_kLineTypeBtn:
			if(v.getTag(R.id.kLineBtn_isOpen) != null && (Boolean)v.getTag(R.id.kLineBtn_isOpen)){
				isBtnOpen = false;
				animationOnKLineBtn(isBtnOpen);
			}
			break;
		// The toggle opens a closed group or closes an open one; closing also hides every row's
		// K-line and resets the chosen type to 0. The view is disabled during the work and enabled
		// again at the end.
		case R.id.iv_kLineTypeBtn:
			v.setClickable(false);
			isBtnOpen = false;
			boolean isOpen = false;
			if(!(Boolean)ll_kLineTypeBtn.getTag(R.id.kLineBtn_isOpen)){
				isBtnOpen = true;
				isOpen = true;
			}
			animationOnKLineBtn(isOpen);
			
			if(!isOpen){
				myStockAdapter.setShowAllKLine(false,0);
				myStockAdapter.notifyDataSetChanged();
				ll_kLineTypeBtn.setTag(R.id.kLineBtn_selected, 0);
			}
			v.setClickable(true);
			break;
		// The adapter's type index is the child position minus 1, because child 0 is the toggle: a
		// button at position 2 selects type 1.
		case R.id.iv_kLineTypeBtn_second:
		case R.id.iv_kLineTypeBtn_daily:
		case R.id.iv_kLineTypeBtn_weekly:
		case R.id.iv_kLineTypeBtn_monthly:
			isBtnOpen = false;
			animationOnKLineBtn(isBtnOpen);
			int kLineSelectdIndex = (Integer)v.getTag(R.id.itemPositionTag);
			ll_kLineTypeBtn.setTag(R.id.kLineBtn_selected, kLineSelectdIndex);
			myStockAdapter.setShowAllKLine(true, kLineSelectdIndex-1);
			myStockAdapter.notifyDataSetChanged();
			break;
			
		case R.id.ll_stockEdit:
			Intent intent = new Intent(this, MyStockEditActivity.class);
			startActivity(intent);
			break;
		
		case R.id.ll_topicSquare:
			Intent squareChanceIntent = new Intent(this,TopicListActivity.class);
			startActivity(squareChanceIntent);
			break;
		// With no chances of my own, the empty tip opens everyone's chances.
		case R.id.iv_chanceEmptyTip:
			startActivity(new Intent(this,SquareChancesActivity.class));
			break;
		// The same refresh as pulling the stock list down.
		case R.id.ll_stockRefrsh:
			String optResult = updateStockTrade();
			if(optResult == ERROR){
				pv_myStockList.onPullDownRefreshComplete();
			}else{
				shouldShowToast = true;
			}
			break;
		case R.id.ll_emptyTip:
		case R.id.ll_stockSearch:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			// Logs the click time under a tag string.
			Log.e("搜索按钮点击时间",String.valueOf(System.currentTimeMillis()));
			break;
		case R.id.ll_myChance:
		case R.id.ll_person_page_chance:
			MobclickAgent.onEvent(this, "Chance_List_Sbc_Action");
			Intent myChanceIntent = new Intent(this,ChanceTopicActivity.class);
			startActivity(myChanceIntent);
			break;
		case R.id.ll_contacts:
		case R.id.ll_person_page_contact:
			Intent ContactIntent = new Intent(this, ContactActivity.class);
			startActivity(ContactIntent);
			break;
		case R.id.rl_person:
			Intent userSettingIntent = new Intent(this,UserInfoActivity.class);
			startActivity(userSettingIntent);
			break;
		case R.id.ll_person_page_collect:
			Intent favoriteIntent = new Intent(this,MyFavoriteActivity.class);
			startActivity(favoriteIntent);
			break;
		case R.id.ll_person_page_game:
			Intent stockGameIntent = new Intent(this,StockGameActivity.class);
			startActivity(stockGameIntent);
			break;
		case R.id.ll_person_page_transaction:
			Intent stockGameTransactionIntent = new Intent(this,StockGameUserInfoActivity.class);
			// The stock-game page gets the logged-in user's uid.
			stockGameTransactionIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, application.getLoginUser().getUid());
			startActivity(stockGameTransactionIntent);
			break;
		case R.id.ll_person_page_setting:
			Intent systemSettingIntent = new Intent(this,SystemSettingActivity.class);
			// The result is handled in onActivityResult, which may clear the cached avatar.
			startActivityForResult(systemSettingIntent, REQUESTCODE_SETTING);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Open or close the K-line type buttons. Each child from index 1 slides between its own place
	 * and a point off to the left and down: dx = -(width + left), dy = container height - top. For
	 * a 40 px wide child at left 50 and top 60 in a 200 px container that is (-90, 140). Opening
	 * shows the view and slides in from that point; closing slides out to it and hides the view.
	 */
	private void animationOnKLineBtn(boolean isOpen){
		if(isOpen){
			ll_kLineTypeBtn.setClickable(true);
		}else{
			ll_kLineTypeBtn.setClickable(false);
		}
		ll_kLineTypeBtn.setTag(R.id.kLineBtn_isOpen, isOpen);
		for(int i=1;i<ll_kLineTypeBtn.getChildCount();i++){
			View view = ll_kLineTypeBtn.getChildAt(i);
			int dx = -view.getWidth() - view.getLeft();
			int dy = ll_kLineTypeBtn.getHeight() - view.getTop();
			TranslateAnimation animation = null;
			if(isOpen){
				view.setVisibility(View.VISIBLE);
				animation = new TranslateAnimation(dx,0,dy,0);
			}else{
				animation = new TranslateAnimation(0, dx,0, dy);
				view.setVisibility(View.GONE);
			}
			animation.setDuration(300);
			view.startAnimation(animation);
		}
		// Drops any pending icon swap so only the last animation's swap runs.
		handler.removeCallbacks(openStockMenu);
		handler.postDelayed(openStockMenu, 200);
	}

	/**
	 * Called by the scroll layout when the shown page changes; tab clicks reach here through
	 * snapToScreen.
	 */
	@Override  
    public void OnViewChange(int selectedIndex) {
		setCurPoint(selectedIndex);  
    }

	/**
	 * Ignores an index out of range or equal to the current tab. Otherwise it enables the old tab,
	 * disables the new one, swaps icons and text colours, stops both refresh loops, restarts work
	 * for the new tab only, and hides toolbar items that belong to other tabs.
	 */
	private void setCurPoint(int index) {
		if (index < 0 || index > mViewCount - 1 || mCurSel == index){
			return;
		}
		
		if(tabSelectedIconRes == null){
			tabSelectedIconRes = new int[]{
					R.drawable.ic_index_tabmenu_my_light,
					R.drawable.ic_index_tabmenu_message_light,
					R.drawable.ic_index_tabmenu_chance_light,
					R.drawable.ic_index_tabmenu_find_light,
					R.drawable.ic_index_tabmenu_mine_light
			};
		}
		
		if(tabUnSelectedIconRes == null){
			tabUnSelectedIconRes = new int[]{
					R.drawable.ic_index_tabmenu_my,
					R.drawable.ic_index_tabmenu_message,
					R.drawable.ic_index_tabmenu_chance,
					R.drawable.ic_index_tabmenu_find,
					R.drawable.ic_index_tabmenu_mine
			};
		}
		
		tabLayouts[mCurSel].setEnabled(true);
		tabLayouts[index].setEnabled(false);
		mCurSel = index;

		for(int i=0;i<tabLayouts.length;i++){
			RelativeLayout rl = tabLayouts[i];
			View iconView = rl.getChildAt(0);
			if(iconView instanceof ImageView){
				int iconResource = 0;
				if(i == index){
					iconResource = tabSelectedIconRes[i];
				}else{
					iconResource =tabUnSelectedIconRes[i];
				}
				if(iconResource != -1){
					((ImageView) iconView).setImageResource(iconResource);
				}
			}
			View textView = rl.getChildAt(1);
			if(textView instanceof TextView){
				TextView tv = (TextView) textView;
				if(index == i){
					tv.setTextColor(tabSelectedColor);
				}else{
					tv.setTextColor(tabUnselectedColor);
				}
			}
		}
		
		// Both loops are stopped first; the case below clears only the flag for the chosen tab.
		stopRefreshMessage = true;
		stopRefreshStock = true;
		switch (index) {
		case 0:
			shouldShowToast = true;
			stopRefreshStock = false;
			setStockVisable();
			// Entering tab 0 always starts a stock load, which shows the toast because
			// shouldShowToast was just set.
			updateStockTrade();
			break;
		case 1:
			MobclickAgent.onEvent(this, "Enter_News");
			stopRefreshMessage = false;
			handler.postDelayed(messageRefresh, messageRefreshTime);
			messageAdapter.showImage();
			ll_contacts.setVisibility(View.VISIBLE);
			break;
		case 2:
			MobclickAgent.onEvent(this, "Chance_List_Appear");
			ll_myChance.setVisibility(View.VISIBLE);
			ll_topicSquare.setVisibility(View.VISIBLE);
			// Entering tab 2 checks for new chances and clears the tab's new-chance dot.
			updateChanceCountTip();
			iv_chanceNewTip.setVisibility(View.GONE);
			break;
		case 4:
			// Tab 3 has no case here; tab 4 loads or redraws the avatar.
			refreshPersonTab();
			break;
		}
		
		if(index != 0){
			ll_stockRefresh.setVisibility(View.GONE);
			ll_stockEdit.setVisibility(View.GONE);
			ll_stockSearch.setVisibility(View.GONE);
		}
		
		if(index != 1){
			ll_contacts.setVisibility(View.GONE);
		}
		
		if(index != 2){
			ll_myChance.setVisibility(View.GONE);
			ll_topicSquare.setVisibility(View.GONE);
		}
	}
	
	/**更新自选股票
	 */
	public String updateStockTrade(){
		// Refused with ERROR while a load is in flight; otherwise the task starts, K-lines reload,
		// and the refresh button shows the loading image and stays unclickable until case 1 of
		// handlerFunction.
		String v;
		if(!loadMyStockComplete){
			v = ERROR;
		}else{
			MobclickAgent.onEvent(this, "Refresh_Select_Stock");
			loadMyStockComplete = false;
			StockAction getMyStock = new StockAction(TaskInterface.TASK_GETMYSTOCK, handler);
			newTask(getMyStock, null);
			myStockAdapter.refreshKLine();
			iv_stockRefresh.setVisibility(View.GONE);
			iv_stockLoading.setVisibility(View.VISIBLE);
			ll_stockRefresh.setClickable(false);
			v =SUCCESS;
		}
		return v;
	}
	
	/**
	 * loadType 0 loads newer messages and 1 loads older ones. Until server data has replaced the
	 * cache, a full first page is forced. Nothing is sent while a load of the same kind is
	 * pending, and SUCCESS is returned either way.
	 */
	public String updateMessage(int loadType){
		if(!messageAdapter.dataAfterRefresh){
			loadType = 0;
		}
		
		switch (loadType) {
		case 0:
			if(loadLastMessageComplete){
				MobclickAgent.onEvent(this, "Refresh_News");
				loadLastMessageComplete = false;
				Map<String, Object> pagram = new HashMap<String,Object>();
				// With server data the request asks for entries newer than the first entry's time
				// (fType 0); without it, no time is sent and fType is 1. This needs the list to be
				// non-empty whenever dataAfterRefresh is true, which case 49 keeps by clearing the
				// flag when the last entry is deleted.
				if(messageAdapter.dataAfterRefresh){
					pagram.put("TIME", messageAdapter.getMessageList().get(0).getTime());
					pagram.put("fType", 0);
				}else{
					pagram.put("fType", 1);
				}
				pagram.put("LIMIT", 10);
				MessageAction getMyMessage =new MessageAction(TaskInterface.TASK_GETMYMESSAGE, handler);
				newTask(getMyMessage, pagram);
			}
			break;
		case 1:
			if(loadMoreMessageComplete){
				MobclickAgent.onEvent(this, "Loard_More_News");
				loadMoreMessageComplete = false;
				// Older entries are paged from the time of the last entry, ten at a time.
				int lastIndex = messageAdapter.getMessageList().size() - 1;
				long messageTime = messageAdapter.getMessageList().get(lastIndex).getTime();
				Map<String, Object> pagram = new HashMap<String,Object>();
				pagram.put("TIME", messageTime);
				pagram.put("fType", 1);
				pagram.put("LIMIT", 10);
				MessageAction getMyMessage =new MessageAction(TaskInterface.TASK_GETMYMESSAGE, handler);
				newTask(getMyMessage, pagram);
			}
			break;
		}
		return SUCCESS;
	}
	
	/**
	 * Returns ERROR while a count request is pending or before any chance load has set
	 * chanceUpdateTime. Otherwise it asks how many chances are newer than chanceUpdateTime
	 * (PARAM_OPT 2, answered in case 52) and, when the list has rows, asks for fresh counts for
	 * every shown uuid (PARAM_OPT 3, answered in case 53).
	 */
	private String updateChanceCountTip(){
		
		String v;
		if(!updatChanceCoutComplete || chanceUpdateTime == 0){
			v = ERROR;
		}else{
			Map<String, Object> param = new HashMap<String,Object>();
			param.put("PARAM_OPT", 2);
			param.put("PARAM_TIME", chanceUpdateTime);
			ChanceAction getChanceAction = new ChanceAction(TaskInterface.TASK_GETCHANCECOUNT, handler);
			newTask(getChanceAction, param);
			
			if(!chanceAdapter.isEmpty()){
				StringBuffer sb = new StringBuffer();
				int lastIndex = chanceAdapter.getData().size() -1;
				// Joins the uuids with commas and no trailing comma: rows a, b, c give "a,b,c".
				for(int i = 0;i<=lastIndex;i++){
					ChanceBean chance = chanceAdapter.getData().get(i);
					sb.append(chance.getUuid());
					if(i != lastIndex){
						sb.append(",");
					}
				}
				Map<String,Object> refreshParam = new HashMap<String,Object>();
				refreshParam.put("PARAM_UUID", sb.toString());
				refreshParam.put("PARAM_OPT", 3);
				
				ChanceAction refreshChacne = new ChanceAction(TaskInterface.TASK_REFRESHCHANCE, handler);
				newTask(refreshChacne, refreshParam);
			}
			
			v = SUCCESS;
		}
		return v;
	}
	
	/**
	 * fType 0 loads the newest page and 1 the next older page, ten rows each. Returns ERROR while
	 * either kind is pending. When requreLoading is true the list and empty tip are replaced by
	 * the loading view until case 51.
	 */
	public String updateChanceData(int fType,boolean requreLoading){
		String v;
		if(!loadLastChanceComplete || !loadHistoryChanceComplete){
			v = ERROR;
		}else{
			
			if(requreLoading){
				ll_chanceLoading.setVisibility(View.VISIBLE);
				iv_chanceEmptyTip.setVisibility(View.GONE);
				lv_chanceContent.setVisibility(View.GONE);
			}
			
			Map<String,Object> param = new HashMap<String, Object>();
			switch (fType) {
			case 0:
				MobclickAgent.onEvent(this, "Chance_List_Refresh");
				ll_chanceTip.setVisibility(View.GONE);
				loadLastChanceComplete = false;
				// Before server data has replaced the cache no time is sent, so the server returns
				// a full first page.
				if(chanceAdapter.dataAfterRefresh){
					param.put("PARAM_TIME", chanceUpdateTime);
				}
				break;
			case 1:
				MobclickAgent.onEvent(this, "Chance_List_Load_More");
				loadHistoryChanceComplete = false;
				param.put("PARAM_TIME", chanceHistoryTime);
				break;
			}
			
			param.put("PARAM_FTYPE", fType);
			param.put("PARAM_OPT", 1);
			param.put("PARAM_LIMIT", 10);
			ChanceAction getChanceAction = new ChanceAction(TaskInterface.TASK_GETCHANCE, handler);
			newTask(getChanceAction, param);
			v = SUCCESS;
		}
		return v;
	}

	/**
	 * Skipped once exitApplication is set. Otherwise it restarts the current tab's refresh loop,
	 * then reloads stocks and messages, checks zone articles, and either does a full chance load
	 * or checks the chance count, and finally asks for the message notification to be cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!exitApplication){
			switch (mCurSel) {
			case 0:
				shouldShowToast = true;
				stopRefreshStock = false;
				setStockVisable();
				break;
			case 1:
				stopRefreshMessage = false;
				handler.postDelayed(messageRefresh, messageRefreshTime);
				break;
			}
			
			// Runs on every tab; case 1 updates the stock views only when tab 0 is shown.
			updateStockTrade();
			updateMessage(0);
			checkZoneNewMessage();
			if(!chanceAdapter.dataAfterRefresh){
				updateChanceData(0,true);//刷新博文
			}else{
				updateChanceCountTip();
			}
			
			Intent clearNotification = new Intent("BROCASTACTION_CLEARMESSAGENOTIFICATION");
			sendBroadcast(clearNotification);
		}
	}
	
	/**
	 * Only acts on tab 0. An empty stock list shows the empty tip and hides the list, the K-line
	 * buttons and the edit button; otherwise those come back and the adapter reloads the list.
	 */
	private void setStockVisable(){
		if(mCurSel == 0){
			ll_stockSearch.setVisibility(View.VISIBLE);
			ll_stockRefresh.setVisibility(View.VISIBLE);
			if(application.getMyStock().isEmpty()){
				pv_myStockList.setVisibility(View.GONE);
				ll_myStockEmptyTip.setVisibility(View.VISIBLE);
			
				ll_kLineTypeBtn.setVisibility(View.GONE);
				ll_stockEdit.setVisibility(View.GONE);
			}else{
				ll_kLineTypeBtn.setVisibility(View.VISIBLE);

				pv_myStockList.setVisibility(View.VISIBLE);
				ll_myStockEmptyTip.setVisibility(View.GONE);
				
				ll_stockEdit.setVisibility(View.VISIBLE);

				myStockAdapter.updateStockList();
			}
		}
	}


	/**
	 * Applies task results and adapter events by msg.what. In the task results, state 2 is the
	 * only status that applies data; any other value usually shows the server's message or a
	 * failure toast.
	 */
	@Override
	public void handlerFunction(Message msg) {
		 Bundle bundle = msg.getData();
		 switch(msg.what){
		 // The my-stock result. The guard is reset and the indicator closed before the state
		 // check, so a failed load can be retried; UI changes apply only while tab 0 is shown.
		 case 1:
			 pv_myStockList.onPullDownRefreshComplete();
			 loadMyStockComplete = true;
			 if(mCurSel == 0){
				 ll_stockRefresh.setClickable(true);
				 iv_stockRefresh.setVisibility(View.VISIBLE);
				 iv_stockLoading.setVisibility(View.GONE);
			 }
			 int getStockState = bundle.getInt("OPTMYSTOCKSTATE");
			 if(getStockState != 2){
				 if(mCurSel == 0){
					 Toast.makeText(this, "行情更新失败", Toast.LENGTH_SHORT).show();
				 }
				 break;
			 }
			 List<StockBean> stockList =(List<StockBean>)bundle.getSerializable("GETMYSTOCK");
			application.setMyStock(stockList);
			if(mCurSel == 0){
				setStockVisable();
				
				// The guide is shown once, on the first non-empty list; it is posted as a message
				// so it runs after the adapter update above.
				if(!stockList.isEmpty() && showGuide){
					 showGuide = false;
					 application.saveData2Pref("PREF_GUIDE_ENABLE", false);
					 handler.sendEmptyMessage(SHOW_GUIDE);
				}
				
				if(shouldShowToast){
					Toast.makeText(this, "行情更新成功  "+TimeUtils.getInstance().secondFormat(System.currentTimeMillis()), Toast.LENGTH_SHORT).show();
					shouldShowToast = false;
				}
				// Chains the next timed refresh; startStockRefreshTimer decides whether one is
				// posted.
				startStockRefreshTimer();
			}
			 break;
		 // Adding a chance's stock to my stocks. On success a local StockBean is built from the
		 // chance at POSITION; its price is parsed only when the chance has one.
		 case 2:
			 progressDialog.dismiss();
			 String stockMsg = bundle.getString("OPTMYSTOCKMSG");
			 Toast.makeText(this, stockMsg, Toast.LENGTH_SHORT).show();
			 int stockState = bundle.getInt("OPTMYSTOCKSTATE");
			 if(stockState == 2){
				 int addPosition = bundle.getInt("POSITION");
				 ChanceBean addChance = (ChanceBean) chanceAdapter.getData().get(addPosition);
				 StockBean stockBean = new StockBean();
				 stockBean.setCode(addChance.getStockcode());
				 stockBean.setName(addChance.getStockname());
				 if(!TextUtils.isEmpty(addChance.getC())){
					 stockBean.setC(Float.parseFloat(addChance.getC()));
				 }
				 stockBean.setTime(System.currentTimeMillis());
				 application.getMyStock().add(stockBean);
			}
			 break;
		 case 4:
			 String stockCode = bundle.getString("MyStockItemStockCode");
			 String stockName = bundle.getString("MyStockItemSotckName");
			if(stockCode != null){
				Intent intent = new Intent(this,CompanyMainActivity.class);
				intent.putExtra("STOCKCODE", stockCode);
				intent.putExtra("TOCKNAME", stockName);
				startActivity(intent);
			}
			 break;
		 // Opens the K-line page; the chosen type comes back as REQUESTCODE_KLINE in
		 // onActivityResult.
		 case 10:
			 String kLine_code = bundle.getString("MyStockItemStockCode");
			 int kLine_type = bundle.getInt("KLINETYPE");
			 String kLine_Name = bundle.getString("MyStockItemSotckName");
			
			 Intent kLineIntent = new Intent(this,KLineActivity.class);
			 kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, kLine_code);
			 kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE,kLine_type);
			 kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, kLine_Name);
			 startActivityForResult(kLineIntent, REQUESTCODE_KLINE);
			 break;	 
		 // The message-list result for either load kind; the pending kind is told apart by which
		 // completion flag is still false.
		 case 30:
			 int getMessageState = bundle.getInt("STATE");
			 String getMessageMsg = bundle.getString("MSG");
			 if(getMessageState != 2){
				 Toast.makeText(this, getMessageMsg, Toast.LENGTH_SHORT).show();
			 }else{
				 List<MessageBean> messageList = (List<MessageBean>) bundle.getSerializable("MSGLIST");
				 int limit = bundle.getInt("LIMIT");
				 // Fewer rows than asked means no more pages: with LIMIT 10 and 7 rows, pull-up
				 // loading is turned off if this was a load-more or a full first load.
				 if(limit > messageList.size()){
					 if(!loadMoreMessageComplete || (!loadLastMessageComplete && !messageAdapter.dataAfterRefresh)){
						 pv_myMessageList.setPullLoadEnabled(false);
					 }
				 }
				 
				 // The first server batch clears the cached entries before adding, and from then
				 // on dataAfterRefresh is true.
				 if(!loadLastMessageComplete && messageList != null && !messageList.isEmpty()){
			            if(!messageAdapter.dataAfterRefresh){
			            	messageAdapter.getMessageList().clear();
			            	messageAdapter.dataAfterRefresh = true;
			            }
			            messageAdapter.addMessageList(0,messageList);
				 }
					
				 if(!loadMoreMessageComplete && messageList != null && !messageList.isEmpty()){
					 messageAdapter.addMessageList(1,messageList);
				 }
					
				 if(messageList != null && !messageList.isEmpty()){
					 reFreshTotalUnreadCount();
				 }
				
			 }
				
			if(!messageAdapter.getMessageList().isEmpty()){
				messageAdapter.notifyDataSetChanged();
			}
				
			// Completion flags are reset after the data is applied, because the checks above use
			// them to tell which load this was.
			if(!loadLastMessageComplete){
				loadLastMessageComplete = true;
				pv_myMessageList.onPullDownRefreshComplete();
			}
			
			if(!loadMoreMessageComplete){
				pv_myMessageList.onPullUpRefreshComplete();
				loadMoreMessageComplete = true;
			}
			break;
		 // Deleting a conversation. Its unread count is subtracted before the entry is removed at
		 // that position.
		 case 49:
			int delMsgState = bundle.getInt("STATE");
			String delMsg;
			if(delMsgState == 2){
				int delPosition = bundle.getInt("ITEMPOSITION");
				reduseTotalUnreadCount(messageAdapter.getMessageList().get(delPosition).getUnreadSize());
				delMsg = "删除成功";
				messageAdapter.getMessageList().remove(delPosition);
				// With the last one gone the next load is a full one again, as before any server data.
				if(messageAdapter.getMessageList().isEmpty()){
					messageAdapter.dataAfterRefresh = false;
				}
				messageAdapter.notifyDataSetChanged();
			}else{
				delMsg = "删除失败";
			}
			Toast.makeText(this, delMsg, Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			break;
		 // Removing a stock from my stocks through the chance menu; the code comes from the chance
		 // at POSITION.
		 case 17:
				progressDialog.dismiss();
				String delStockMsg = bundle.getString("OPTMYSTOCKMSG");
				Toast.makeText(this, delStockMsg, Toast.LENGTH_SHORT).show();
				int delStockState = bundle.getInt("OPTMYSTOCKSTATE");
				if(delStockState == 2){
					int delPosition = bundle.getInt("POSITION");
					String delCode = chanceAdapter.getData().get(delPosition).getStockcode();
					application.removeMyStock(delCode);
				}
			 break;
		 // Opening a chat from a message row; the row's unread count is subtracted from the total
		 // badge first.
		 case 6:
			 int unReadSize = bundle.getInt(MessageListAdapter.BUNDLE_KEY_UNREADSIZE);
			 long otherUid = bundle.getLong(MessageListAdapter.BUNDLE_KEY_OTHERUID);
			 String otherNick = bundle.getString(MessageListAdapter.BUNDLE_KEY_OTHERNICK);
			 String otherUserPic = bundle.getString(MessageListAdapter.BUNDLE_KEY_OTHERUSERPIC);
			 Intent chatIntent = new Intent(this,ChatActivity.class);
			 chatIntent.putExtra(ChatActivity.PAGRAM_OTHERUID, otherUid);
			 chatIntent.putExtra(ChatActivity.PAGRAM_OTHERNICK, otherNick);
			 chatIntent.putExtra(ChatActivity.PAGRAM_OTHERUSERPIC, otherUserPic);
			 startChatActivity(chatIntent,unReadSize);
			 break;
		 case 7:
	        String msg_otherNick =  bundle.getString(MessageListAdapter.BUNDLE_KEY_OTHERNICK);
	        msgMenuDialog.setData(msg_otherNick, bundle);
	        msgMenuDialog.show();
			break;
		 // Delete confirmed in the row menu: shows progress and starts the delete task, answered
		 // in case 49.
		 case 23:
	        	msgMenuDialog.dismiss();
	        	progressDialog.setMessage("删除中,请稍后...");
	        	progressDialog.show();
	        	Map<String, Object> param = new HashMap<String, Object>();
				param.put("duid", bundle.get(MessageListAdapter.BUNDLE_KEY_OTHERUID));
				param.put("ITEMPOSITION", bundle.get(MessageListAdapter.BUNDLE_KEY_ITEMPOSITION));
				MessageAction delEnterMsg = new MessageAction(TaskInterface.TASK_DELENTERMSG, handler);
				newTask(delEnterMsg, param);
			break;
		 case 43:
			 versionDialog.updateForceProgress(bundle);
			 break;
		 // Exit confirmed: exitApplication is set before finish, so onDestroy does the shutdown
		 // work.
		 case 70:
			 exitApplication = true;
			 finish();
			 break;
		 // The version dialog's negative button. Only on a forced update is the tag "true": the
		 // stored choice is saved now, forceUpdateExit keeps onDestroy from saving again, and
		 // receiveMsgAfterExit is cleared so onDestroy stops the push service and ends the
		 // process.
		 case 80:
			 String  isForce = bundle.getString(CustomVersionDialog.BUNDLE_KEY_NEGATIVETAG);
			 if(String.valueOf(true).equals(isForce)){
				 application.saveData2Pref("RECEIVEMSGAFTEREXIT", receiveMsgAfterExit);
				 forceUpdateExit = true;
				 exitApplication = true;
				 receiveMsgAfterExit = false;
				 finish();
			 }
			 break;
		 // The startup system check. A newer topic version is stored and resets PREF_SUBSCRIB_TIME
		 // to 0. A forced update always shows the dialog; otherwise the dialog shows only when
		 // versionCompare returns 1 against the last offered version, which is then stored. Server
		 // "1.3" against stored "1.2" shows it and stores "1.3"; the next start compares "1.3"
		 // with "1.3" and shows nothing.
		 case 50:
			 int forceState = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
			 if(forceState == 2){
				 long topicVersion = bundle.getLong(SystemAction.BUNDLE_KEY_TOPICVERSION);
				 long localTopicVersion = application.getDataFromPref("PREF_LOCAL_TOPIC_VERSION", 0L);
				 if(localTopicVersion < topicVersion ){
					 application.saveData2Pref("PREF_LOCAL_TOPIC_VERSION", topicVersion);
					 application.saveData2Pref("PREF_SUBSCRIB_TIME", 0L);
				 }
				 
				 String version = bundle.getString(SystemAction.BUNDLE_KEY_VERSION);
				 boolean isForceUpdate = bundle.getBoolean(SystemAction.BUNDLE_KEY_FORCEUPDATE);
				 boolean showDialog = false;
				 if(isForceUpdate){
					 showDialog = true;
				 }else{
					 String localVersion = application.getDataFromPref("LASTUPDATEVERSION", Constant.appVersion);
					 if(StringUtil.versionCompare(version, localVersion) == 1){
						 showDialog = true;
						 application.saveData2Pref("LASTUPDATEVERSION", version);
					 }
				 }
				 
				 if(showDialog){
					 String brief = bundle.getString(SystemAction.BUNDLE_KEY_VERSIONINTRODUCTION);
					 String url = bundle.getString(SystemAction.BUNDLE_KEY_URL);
					 showVersionDialog(version,brief,url,isForceUpdate);
				 }
			 }
			 break;
		 // The chance-list result. A newest-page result replaces the cached rows on the first
		 // server batch and always moves chanceUpdateTime forward; an older-page result moves the
		 // history cursor. When hasNext is false, pull-up loading is turned off.
		 case 51:
			 int chanceState = bundle.getInt("BUNDLE_KEY_STATE");
			 if(chanceState != 2){
				 String chanceMsg = bundle.getString("BUNDLE_KEY_MSG");
				 Toast.makeText(this, chanceMsg, Toast.LENGTH_SHORT).show();
			 }else{
				 List<ChanceBean> chanceList = (List<ChanceBean>) bundle.getSerializable("BUNDLE_KEY_DATA");
				 boolean hasNext = bundle.getBoolean("BUNDLE_KEY_HASNEXT");
				 if(!chanceList.isEmpty()){
					 if(!loadLastChanceComplete){
						 if(!chanceAdapter.dataAfterRefresh){
							 chanceAdapter.dataAfterRefresh = true;
							 chanceAdapter.getData().clear();
							 chanceHistoryTime = bundle.getLong("BUNDLE_KEY_HISTORYTIME");
							 if(!hasNext){
								 pv_chanceContent.setPullLoadEnabled(false);
							 }
							 ll_chanceTip.setVisibility(View.GONE);
							 iv_chanceNewTip.setVisibility(View.GONE);
						 }
						 chanceUpdateTime = bundle.getLong("BUNDLE_KEY_LASTUPDATETIME");
						 chanceAdapter.setData(0, chanceList);
					 }else if(!loadHistoryChanceComplete){
						 chanceHistoryTime = bundle.getLong("BUNDLE_KEY_HISTORYTIME");
						 if(!hasNext){
							 pv_chanceContent.setPullLoadEnabled(false);
						 }
						 chanceAdapter.setData(1, chanceList);
					 }
				 }
			 }
			 
			 // The loading view is hidden on every result, including failures.
			 ll_chanceLoading.setVisibility(View.GONE);
			 lv_chanceContent.setVisibility(View.VISIBLE);
			 
			 if(chanceAdapter.getData().isEmpty()){
				 iv_chanceEmptyTip.setVisibility(View.VISIBLE);
			 }else{
				 iv_chanceEmptyTip.setVisibility(View.GONE);
				 chanceAdapter.notifyDataSetChanged();
				 // After a newest-page load the list scrolls to the chance from a notification,
				 // counting rows until its uuid, or to the top; the uuid is cleared so this
				 // happens once.
				 if(!loadLastChanceComplete){
					 int chanceSelection = 0;
					 if(!TextUtils.isEmpty(chanceNotificationUuid)){
						 for(ChanceBean bean:chanceAdapter.getData()){
							 if(bean.getUuid().equals(chanceNotificationUuid)){
								 break;
							 }
							 chanceSelection++;
						 }
						 chanceNotificationUuid = null;
					 }
					 lv_chanceContent.setSelection(chanceSelection);
				 }
			 }
			 
			 // Both completion flags are reset here, after the checks above have used them.
			 if(!loadLastChanceComplete){
				 loadLastChanceComplete = true;
				 pv_chanceContent.onPullDownRefreshComplete();
			 }
			 if(!loadHistoryChanceComplete){
				 loadHistoryChanceComplete = true;
				 pv_chanceContent.onPullUpRefreshComplete();
			 }
			 break;
		 // The new-chance count. A non-zero count shows the tip bar with the number, and the tab
		 // dot too when another tab is shown.
		 case 52:
			 updatChanceCoutComplete = true;
			 int chanceCountState =  bundle.getInt("BUNDLE_KEY_STATE");
			 if(chanceCountState == 2){
				 int chanceUnreadCount = bundle.getInt("BUNDLE_KEY_DATA");
				 if(chanceUnreadCount != 0){
					 tv_newChanceCount.setText(String.valueOf(chanceUnreadCount));
					 ll_chanceTip.setVisibility(View.VISIBLE);
					 if(mCurSel == 2){
						 iv_chanceNewTip.setVisibility(View.GONE);
					 }else{
						 iv_chanceNewTip.setVisibility(View.VISIBLE);
					 }
				}
			 }
			 break;
		 // Fresh counts and prices are merged into the shown rows by uuid; each refreshed bean
		 // updates the first row with the same uuid only.
		 case 53:
			 int chanceRefreshState = bundle.getInt("BUNDLE_KEY_STATE");
			 if(chanceRefreshState == 2){
				 List<ChanceBean> chanceRefreshData = (List<ChanceBean>) bundle.getSerializable("BUNDLE_KEY_DATA");
				 if(!chanceRefreshData.isEmpty()){
					 List<ChanceBean> chanceList = chanceAdapter.getData();
					 for(ChanceBean refreshBean:chanceRefreshData){
						 String uuid = refreshBean.getUuid();
						 for(ChanceBean chance:chanceList){
							 if(uuid.equals(chance.getUuid())){
								 chance.setBrocastCount(refreshBean.getBrocastCount());
								 chance.setCommentCount(refreshBean.getCommentCount());
								 chance.setRecommendCount(refreshBean.getRecommendCount());
								 chance.setC(refreshBean.getC());
								 chance.setZde(refreshBean.getZde());
								 chance.setZdf(refreshBean.getZdf());
								 break;
							 }
						 }
					 }
					 
					 chanceAdapter.notifyDataSetChanged();
				 }
			}
			 break;
		 // Opening the chance menu. The menu label depends on whether the chance's stock is
		 // already in my stocks, found by a linear scan of the codes.
		 case 37:
			 int chancePosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			 String chanceMenuCode = ((ChanceBean)chanceAdapter.getData().get(chancePosition)).getStockcode();
			 boolean isInMyStock = false;
			 for(StockBean bean : application.getMyStock()){
				 if(bean.getCode().equals(chanceMenuCode)){
					 isInMyStock = true;
					 break;
				 }
			 }
			 chanceMenuStatusListener.isInMyStock = isInMyStock;
			 chanceMenuStatusListener.position = chancePosition;
			 chanceMenuStatusListener.code = chanceMenuCode;
			 blogMenu_chance.show();
			 break;
		 // A chance menu choice. Item 0 adds the stock, or removes it when it is already in my
		 // stocks; POSITION is read back by the add and remove results in cases 2 and 17.
		 case 88:
			 int chanceMenuIndex = bundle.getInt("BUNDLE_KEY_MENU_INDEX");
			final ChanceBean chanceItem = chanceAdapter.getData().get(chanceMenuStatusListener.position);
			switch (chanceMenuIndex) {
			case 0:
				progressDialog.show();
				Map<String, Object> chanceMenuParam = new HashMap<String, Object>();
				chanceMenuParam.put("COMPANYCODE", chanceItem.getStockcode());
				chanceMenuParam.put("POSITION", chanceMenuStatusListener.position);
				int taskId = TaskInterface.TASK_ADDMYSTOCK;
				if(chanceMenuStatusListener.isInMyStock){
					taskId = TaskInterface.TASK_DELMYSTOCK;
				}
				StockAction stockAction = new StockAction(taskId, handler);
				newTask(stockAction,chanceMenuParam);
				break;
			default:
				break;
			}
			break;
		// A forward succeeded: both the forward count and the comment count go up by one.
		case 15:
			progressDialog.dismiss();
			int brocastState = bundle.getInt("DOACTIONRESULT");
			String brocastMsg;
			if(brocastState == 2){
				int position = bundle.getInt("ITEMPOSITION");
				ChanceBean chance = chanceAdapter.getData().get(position);
				chance.setBrocastCount(chance.getBrocastCount()+1);
				chance.setCommentCount(chance.getCommentCount()+1);
				chanceAdapter.notifyDataSetChanged();
				brocastMsg = "转发成功";
			}else{
				brocastMsg = "转发失败";
			}
			Toast.makeText(this, brocastMsg, Toast.LENGTH_SHORT).show();
			break;
		case 13:
			progressDialog.dismiss();
			int commentState = bundle.getInt("DOACTIONRESULT");
			if(commentState == 2){
				MobclickAgent.onEvent(this, "Publish_Article");
				int position = bundle.getInt("ITEMPOSITION");
				ChanceBean chance = chanceAdapter.getData().get(position);
				chance.setCommentCount(chance.getCommentCount() +1);
				chanceAdapter.notifyDataSetChanged();
				Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
			}
			break;
		 case 11:
			progressDialog.dismiss();
			int recommentState = bundle.getInt("DOACTIONRESULT");
			if(recommentState == 2){
				int position = bundle.getInt("ITEMPOSITION");
				ChanceBean chance = chanceAdapter.getData().get(position);
				chance.setRecommendCount(chance.getRecommendCount() +1);
				chanceAdapter.notifyDataSetChanged();
				Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "点赞失败", Toast.LENGTH_SHORT).show();
			}
			break;
		// Opens a chance's detail page as request 8; a non-empty tag also marks it as a chance.
		case 32:
			String chanceUUID = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID);
			long chanceUID = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			int itemPosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			String tag = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_TAG);
			
			Intent chanceArticleIntent = new Intent(this,ArticleDetailActivity.class);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, chanceUUID);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, chanceUID);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, itemPosition);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT, bundle.getBoolean(ChanceAdapter.BUNDLE_KEY_GOTOCOMMENT));
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, tag);
			
			if(!TextUtils.isEmpty(tag)){
				chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ISCHANCE, true);
			}
			
			startActivityForResult(chanceArticleIntent, 8);
			break;
		// Opens the company page with the chance's time as the K-line mark.
		case 33:
			String chanceCode = bundle.getString(ChanceAdapter.BUNDLE_KEY_STOCK_CODE);
			String chanceName = bundle.getString(ChanceAdapter.BUNDLE_KEY_STOCK_NAME);
			long chanceTime = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_TIME);
			Intent chanceCompanyIntent = new Intent(this,CompanyMainActivity.class);
			chanceCompanyIntent.putExtra("KLINEMARKTIME", chanceTime);
			chanceCompanyIntent.putExtra("STOCKCODE", chanceCode);
			chanceCompanyIntent.putExtra("TOCKNAME", chanceName);
			
			startActivity(chanceCompanyIntent);
			break;
		// Forward (34) and comment (35) open the publish page as requests 5 and 6, answered in
		// onActivityResult; recommend (36) starts the task at once, answered in case 11.
		case 34:
		case 35:
		case 36:
			String itemUUID = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID);
			int itemIndex = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			switch (msg.what) {
			case 34:
				Intent chanceBrocastIntent = new Intent(this, PublishActivity.class);
				chanceBrocastIntent.putExtra("TITLE", "转发博文");
				chanceBrocastIntent.putExtra("ALLOWEMPTY", true);
				chanceBrocastIntent.putExtra("ITEMPOSITIOn", itemIndex);
				startActivityForResult(chanceBrocastIntent, 5);
				break;
			case 35:
				Intent commentIntent = new Intent(this, PublishActivity.class);
				commentIntent.putExtra("TITLE", "评论");
				commentIntent.putExtra("ITEMPOSITIOn", itemIndex);
				startActivityForResult(commentIntent, 6);
				break;
			case 36:
				progressDialog.show();
				MobclickAgent.onEvent(this, "Up_Article");
				Map<String, Object> pagram = new HashMap<String, Object>();
				pagram.put("PUUID", itemUUID);
				pagram.put("ITEMPOSITION", itemIndex);
				PublishAction recommentAction = new PublishAction(TaskInterface.TASK_DOARTICLERECOMMENT, handler);
				newTask(recommentAction, pagram);
				break;
			default:
				break;
			}
			break;
		// Avatar result. An empty URL shows the default face. Otherwise a changed URL is stored in
		// the user info, the image is downloaded, and rl_person's tag is set so refreshPersonTab
		// uses the local cache next time.
		case 48:
			String userPic = bundle.getString(UserAction.BUNDLE_KEY_DATA);
			ImageView iv_userPic = (ImageView) rl_person.findViewById(R.id.iv_userPic);
			if(TextUtils.isEmpty(userPic)){
				iv_userPic.setImageResource(R.drawable.ic_noface);
			}else{
				User loginUser = application.getLoginUser();
				if(!userPic.equals(loginUser.getUserPicSrc())){
					loginUser.setUserPicSrc(userPic);
					application.updateUserInfo(loginUser);
				}
				bitmapLoader.downloadImage(userPic, iv_userPic, new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(String imageUrl, ImageView imageView,
							Bitmap bitmap) {
						if(bitmap != null){
							imageView.setImageBitmap(bitmap);						
						}else{
							imageView.setImageResource(R.drawable.ic_noface);
						}
					}
				});
				Log.e(TAG, "refresh User pic");
				rl_person.setTag(true);
			}
			 break;
		case 59:
			String chanceImageUrl = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_IMAGE_URL);
			Intent chacneImageIntent = new Intent(this, ImageUploadActivity.class);
			chacneImageIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, chanceImageUrl);
			chacneImageIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, false);
			startActivity(chacneImageIntent);
			break;
        // Posted after the first stock load on tab 0, and again between guide steps.
        case SHOW_GUIDE:
        	showGuide();
        	break;
		// The zone article count. The flag is stored, so checkZoneNewMessage shows the dots
		// without asking again until the zone page clears it.
		case 47:
            int state = bundle.getInt("STATE");
            if(state == 2){
            	int newCount = bundle.getInt("DATA");
            	boolean newZoneArticle = false;
            	if(newCount >0){
            		newZoneArticle =true;
            		iv_zoneIcon_newMsgTip.setVisibility(View.VISIBLE);
            		iv_zoneItem_newMsgTip.setVisibility(View.VISIBLE);
            	}else{
                	iv_zoneIcon_newMsgTip.setVisibility(View.GONE);
                	iv_zoneItem_newMsgTip.setVisibility(View.GONE);
            	}
            	application.saveData2Pref("NEWZONEARTICLE",newZoneArticle);
            }
			break;
		// A chance topic. topicFrom 1 holds "code:name", so "A:B" opens the company page for code
		// A and name B; topicFrom 2 opens the topic page by name.
		case 38:
			int topicPosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			ChanceBean chanceTopic = chanceAdapter.getData().get(topicPosition);
			if(!TextUtils.isEmpty(chanceTopic.getTopic())){
				
				int topicFrom = chanceTopic.getTopicFrom();
				if(topicFrom == 1){
					String[] topic =  chanceTopic.getTopic().split(":");
					Intent companyIntent = new Intent(this,CompanyMainActivity.class);
					companyIntent.putExtra("ITEMPOSITION", topicPosition);
					companyIntent.putExtra("STOCKCODE", topic[0]);
					companyIntent.putExtra("TOCKNAME", topic[1]);
					startActivity(companyIntent);
				}else if(topicFrom == 2){
					Intent topicDetailIntent = new Intent(this, TopicDetailActivity.class);
					topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME,chanceTopic.getTopic());
					startActivity(topicDetailIntent);
				}
			}
			break;
		case 39:
			Long chanceItemUid = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			Intent chanceUserIntent = new Intent(this,UserInfoActivity.class);
			chanceUserIntent.putExtra("UID", chanceItemUid);
			startActivity(chanceUserIntent);
			break;
		 default :
		 break;
		 }
	}
	
	/**
	 * Reuses one dialog. The negative button's tag is "true" for a forced update and "false"
	 * otherwise, and case 80 reads it back.
	 */
	private void showVersionDialog(String version,String brief,String url,boolean isForce){
		if(versionDialog == null){
			versionDialog = new CustomVersionDialog(this,handler);
		}
		versionDialog.setTitle(Constant.appName+version);
		versionDialog.setMessage(brief);
		versionDialog.setDownloadUrl(url);
		if(isForce){
			versionDialog.setForceShow(true);
			versionDialog.setPositiveText("升级");
			versionDialog.setNegativeText("退出", String.valueOf(isForce));
		}else{
			versionDialog.setForceShow(false);
			versionDialog.setPositiveText("升级");
			versionDialog.setNegativeText("取消", String.valueOf(isForce));
		}
		versionDialog.show();
	}

	@Override
	public String getTag() {
		return TAG;
	}
	
	/**
	 * New private messages trigger a newer-message load; new chances show the tab dot when another
	 * tab is shown and ask for the count; a login redirect ends this screen once; a refresh
	 * request makes the next onResume do a full chance load.
	 */
	private class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("NEWPERSONALMESSAGE".equals(action)){
				updateMessage(0);
			}else if("NEWCHANCEACTION".equals(action)){
				if(mCurSel != 2){
					iv_chanceNewTip.setVisibility(View.VISIBLE);
				}
				updateChanceCountTip();
			}else if(BROCASTACTION_LOGINREDIRECT.equals(action)){
				if(!loginRedirect){
					loginRedirect = true;
					Toast.makeText(MainActivity.this, "账号登陆信息已过期，请重新登陆", Toast.LENGTH_SHORT).show();
					Intent redirectIntent = new Intent(MainActivity.this,LoginActivity.class);
					startActivity(redirectIntent);
					// Cleared so onDestroy does not end the process when the login screen replaces
					// this one.
					exitApplication = false;
					finish();
				}
			}else if(BROCASTACTION_REFRESHCHANCE.equals(action)){
				chanceAdapter.dataAfterRefresh =false;
			}
		}
	}
	
	/**
	 * Sums unread counts over the message list. Over 99 shows dots, 1 to 99 shows the number, and
	 * 0 hides the badge: 120 shows dots and 5 shows "5".
	 */
	public void reFreshTotalUnreadCount(){
		totalUnreadCount =0;
		for(MessageBean mb: messageAdapter.getMessageList()){
			totalUnreadCount += mb.getUnreadSize();
		}
		
		if(totalUnreadCount >99){
			rl_messageNewMsg.setVisibility(View.VISIBLE);
			tv_messageUnreadSize.setText("•••");
		}else if(totalUnreadCount>0){
			rl_messageNewMsg.setVisibility(View.VISIBLE);
			tv_messageUnreadSize.setText(String.valueOf(totalUnreadCount));
		}else if(totalUnreadCount == 0){
			rl_messageNewMsg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Subtracts and clamps at zero, which hides the badge: a total of 7 minus 3 shows "4", and 2
	 * minus 3 gives 0.
	 */
	public void reduseTotalUnreadCount(int count){
		totalUnreadCount -= count;
		if(totalUnreadCount<=0){
			rl_messageNewMsg.setVisibility(View.GONE);
			totalUnreadCount =0;
		}else if(totalUnreadCount >99){
			tv_messageUnreadSize.setText("•••");
		}else{
			tv_messageUnreadSize.setText(String.valueOf(totalUnreadCount));
		}
	}
	
	/**
	 * Posts one stockPriceRefresh when the guide is done, tab 0 refresh is allowed and there are
	 * stocks. The interval is seconds from preferences: Wi-Fi defaults to 5, so 5000 ms; mobile
	 * defaults to 0, which means off; any other network posts nothing. It only posts when
	 * checkMarketState returns 2.
	 */
	private void startStockRefreshTimer(){
		if(!showGuide && !stopRefreshStock){
			StringUtil stringUtil = StringUtil.getInstance();
			List<StockBean> stockList = application.getMyStock();
			if(stockList == null || stockList.isEmpty()){
				return;
			}

			int refreshRemainInGPRS = application.getDataFromPref("GPRSTIME", 0);
			int refreshRemainInWifi = application.getDataFromPref("WIFITIME", 5);
			if(Constant.networkState == Constant.NETWORK_TYPE.WIFI){
				if(refreshRemainInWifi == 0){
					return ;
				}
				Log.e(TAG, "stock refresh remain in WIFI :"+refreshRemainInWifi);
				stockPriceRefreshTime = refreshRemainInWifi*1000;
			}else if(Constant.networkState == Constant.NETWORK_TYPE.MOBILE){
				if(refreshRemainInGPRS == 0){
					return ;
				}
				Log.e(TAG, "stock refresh remain in GPRS :"+refreshRemainInGPRS);
				stockPriceRefreshTime = refreshRemainInGPRS*1000;
			}else {
				return ;
			}

			hasHkStock = false;
			for(StockBean sb :stockList){
				int type = stringUtil.checkStockType(sb.getCode());
				if(2 == type){
					hasHkStock = true;
					break;
				}
			}
			
			boolean enableStockPriceRefresh;
			if(hasHkStock){
				if(TimeUtils.getInstance().checkMarketState(2, TimeUtils.getInstance().getServerCurrentTime()) == 2){
					enableStockPriceRefresh = true;
				}else{
					enableStockPriceRefresh = false;
				}
			}else{
				if(TimeUtils.getInstance().checkMarketState(1, TimeUtils.getInstance().getServerCurrentTime()) == 2){
					enableStockPriceRefresh = true;
				}else{
					enableStockPriceRefresh = false;
				}
			}
			
			if(enableStockPriceRefresh){
				// Removing first keeps at most one pending refresh.
				handler.removeCallbacks(stockPriceRefresh);
				handler.postDelayed(stockPriceRefresh, stockPriceRefreshTime);
			}
		}
	}
	
	/**
	 * Sets the nickname. With no tag on rl_person the avatar is requested from the server (case
	 * 48); otherwise the default face is shown and replaced from the local bitmap cache, sized to
	 * the image view.
	 */
	private void refreshPersonTab(){
		User loginUser = application.getLoginUser();
		TextView tv_userName = (TextView) rl_person.findViewById(R.id.tv_userName);
		tv_userName.setText(loginUser.getNick());
		if(rl_person.getTag() == null){
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_UID, application.getLoginUser().getUid());
			UserAction getUserPic  = new UserAction(TaskInterface.TASK_GETUSERPIC, handler);
			newTask(getUserPic,param );
		}else{
			ImageView iv_userPic = (ImageView) rl_person.findViewById(R.id.iv_userPic);
			iv_userPic.setImageResource(R.drawable.ic_noface);
			if(!TextUtils.isEmpty(loginUser.getUserPicSrc())){
				Bitmap picBitmap = bitmapLoader.getBitMapFromLocalCache(loginUser.getUserPicSrc(), iv_userPic.getWidth(), iv_userPic.getHeight());
				if(picBitmap != null){
					iv_userPic.setImageBitmap(picBitmap);
					iv_userPic.setTag(true);
				}
			}
		}
	}
	
	/**
	 * A stored new-article flag shows the dots without a request; otherwise the dots are hidden
	 * and the count of articles since ZONEENDTIME is requested, answered in case 47.
	 */
	private void checkZoneNewMessage(){
		if(application.getDataFromPref("NEWZONEARTICLE", false)){
			iv_zoneIcon_newMsgTip.setVisibility(View.VISIBLE);
			iv_zoneItem_newMsgTip.setVisibility(View.VISIBLE);
		}else{
			iv_zoneIcon_newMsgTip.setVisibility(View.GONE);
			iv_zoneItem_newMsgTip.setVisibility(View.GONE);
			
			Map<String,Object> param = new HashMap<String,Object>();
            param.put("ENDTIME", application.getDataFromPref("ZONEENDTIME", 0L));
            ArticleAction getNewCountForZone = new ArticleAction(TaskInterface.TASK_GETNEWARTILCECOUNTFORZONE, handler);
            newTask(getNewCountForZone, param);
		}
	}
	
	
	/**
	 * Subtracts the conversation's unread count, targets the chat screen and clears
	 * FROMNOTIFICATION on the intent, which may be the notification intent itself.
	 */
	private void startChatActivity(Intent intent,int unReadSize){
		reduseTotalUnreadCount(unReadSize);
		 intent.setClass(this, ChatActivity.class);
		 intent.putExtra("FROMNOTIFICATION",false);
		 startActivityForResult(intent, REQUESTCODE_CHAT);
	}
	
	/**
	 * The settings result is handled whatever the result code; every other request acts only on
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == REQUESTCODE_SETTING){
			 if(resultCode == SystemSettingActivity.RESULTCODE_CLEARCACHE){
				rl_person.setTag(null);
				refreshPersonTab();
			}
			 // Hides the stock toolbar items again unless tab 0 is shown.
			 if(mCurSel != 0){
				 ll_stockEdit.setVisibility(View.GONE);
				 ll_stockRefresh.setVisibility(View.GONE);
			 }
		}else if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUESTCODE_KLINE:
				String code = intent.getStringExtra(KLineActivity.BUNDLE_KEY_CODE);
				int type = intent.getIntExtra(KLineActivity.BUNDLE_KEY_TYPE, -1);
				myStockAdapter.setKLineType(code, type);
				myStockAdapter.notifyDataSetChanged();
				break;
			// Returning from a chat updates that user's picture and zeroes the unread count of the
			// first entry from that sender, subtracting it from the badge.
			case REQUESTCODE_CHAT:
				long chatUid = intent.getLongExtra(ChatActivity.BUNDLE_KEY_OTHERUID, -1);
				String chatPic = intent.getStringExtra(ChatActivity.BUNDLE_KEY_OTHERPIC);
				messageAdapter.setUserPic(chatUid, chatPic);
				List<MessageBean> messageList = messageAdapter.getMessageList();
				for(int i =0;i<messageList.size();i++){
					MessageBean msg = messageList.get(i);
					if(msg.getsUid() == chatUid){
						int unReadSize = msg.getUnreadSize();
						msg.setUnreadSize(0);
						messageAdapter.notifyDataSetChanged();
						reduseTotalUnreadCount(unReadSize);
						break;
					}
				}
				break;
			case REQUESTCODE_LOGIN:
				 if(mCurSel == 4){
					rl_person.setTag(null);
					refreshPersonTab();
				}
				Log.e(TAG, "login resultCode:"+resultCode);
				break;
			// Forward (5) or comment (6) text from the publish page is sent for the chance at the
			// returned position; any chance type but 3 also gets a "code:name" tag.
			case 5:
			case 6:
				progressDialog.show();
				int position = intent.getIntExtra("BUNDLE_KEY_ITEMPOSITION", -1);
				String text = intent.getStringExtra("BUNDLE_KEY_CONTENT");
				int taskId = -1;
				Map<String, Object> param = new HashMap<String, Object>();
				ChanceBean  chance = (ChanceBean) chanceAdapter.getData().get(position);
				if(5 == requestCode){
					taskId = TaskInterface.TASK_BROCASTBLOG;
					param.put("CONTENT", text);
					param.put("AUID", chance.getUid());
					param.put("PUUID", chance.getUuid());
				}else if(6 == requestCode){
					taskId = TaskInterface.TASK_PUBLISHCOMMENT;
					param.put("PUUID", chance.getUuid());
					param.put("CONTENT", text);
				}
				
				if(chance.getChanceType() != 3){
					param.put("PAGRAM_ISCHANCE", true);
					param.put("TAGS", chance.getStockcode()+":"+chance.getStockname());
				}
				
				param.put("ITEMPOSITION", position);
				PublishAction publishAction = new PublishAction(taskId, handler);
				newTask(publishAction, param);
				break;
			// Request 8 is the chance opened in ArticleDetailActivity: its counts, or its deletion.
			case 8:
				// A delete result removes the row; otherwise the counts come from the detail page,
				// and the recommend count goes up by one if it was recommended there.
				int articlePosition = intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_ITEMPOSITION, -1);
				if(intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULTTYPE, 0) == ArticleDetailActivity.RESULTTYPE_DEL){
					chanceAdapter.getData().remove(articlePosition);
				}else{
					ChanceBean article = chanceAdapter.getData().get(articlePosition);
					article.setBrocastCount(intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_BROCASTCOUNT, 0));
					article.setCommentCount(intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_COMMENTCOUNT, 0));
					if(intent.getBooleanExtra(ArticleDetailActivity.BUNDLE_KEY_ISRECOMMENT, false)){
						article.setRecommendCount(article.getRecommendCount()+1);
					}
				}
				chanceAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	}
	
	/**
	 * True while the guide overlay is shown; exit ignores the back action on tab 0 while it is
	 * set.
	 */
	private boolean isInGuide = false;
	/**
	 * The msg.what used to show the guide through the handler.
	 */
	private final int SHOW_GUIDE = 89;
	/**
	 * 0 shows the first guide step, 1 the second, and 2 means the guide has finished.
	 */
	private int guideStep = 0;
	
	/**
	 * Lays an overlay over the second visible stock row (list child 1); nothing is shown when that
	 * child is missing. Sizes are dp turned into pixels by (int)(dp*density+0.5f): at density 2,
	 * 24 dp is 48 px.
	 */
	private void showGuide(){
		isInGuide = false;
		View view = lv_myStockList.getChildAt(1);
		if(view !=null && view instanceof RelativeLayout){
			float scale = getResources().getDisplayMetrics().density;
			final LayoutInflater mInflater = getLayoutInflater();
			final RelativeLayout rl_guide = (RelativeLayout)mInflater.inflate(R.layout.guide_main, null); 
			TextView tv_mark_above = (TextView) rl_guide.findViewById(R.id.tv_mark_above);
			TextView tv_mark_below = (TextView) rl_guide.findViewById(R.id.tv_mark_below);
			
			RelativeLayout rl_item = (RelativeLayout) view;
			final int [] itemLocation = new int[]{0,0};
			rl_item.getLocationInWindow(itemLocation);
			// The upper mask ends 24 dp above the row's top in the window, so a row at y 300 with
			// density 2 gives a mask 252 px tall.
			int itemY = itemLocation[1] - (int)(24*scale+0.5f);
			RelativeLayout.LayoutParams lp_markAbove = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  itemY);
			lp_markAbove.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
			tv_mark_above.setLayoutParams(lp_markAbove);
			RelativeLayout.LayoutParams lp_markBelow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp_markBelow.addRule(RelativeLayout.BELOW,R.id.tv_mark_above);
			lp_markBelow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
			// The lower mask starts the row's height below the upper one, leaving the row visible.
			lp_markBelow.topMargin = rl_item.getHeight();
			tv_mark_below.setLayoutParams(lp_markBelow);
			
			View ll_kLineBtn = rl_item.findViewById(R.id.ll_kLineBtn);
		
			final int [] kLineBtnLocation = new int[]{0,0};
			ll_kLineBtn.getLocationInWindow(kLineBtnLocation);
			RelativeLayout.LayoutParams lp_kLineBtn = new RelativeLayout.LayoutParams((int)(60*scale+0.5f), (int)(40*scale+0.5f));
			lp_kLineBtn.leftMargin = 0;
			// The overlay's K-line button is placed 23 dp above the row's real K-line button, with
			// a 60 by 40 dp size.
			lp_kLineBtn.topMargin = kLineBtnLocation[1] - (int)(23*scale+0.5f);
			
			View ll_guideKLineBtn = rl_guide.findViewById(R.id.ll_kLineBtn);
			ll_guideKLineBtn.setLayoutParams(lp_kLineBtn);
			
			int guideFontWidth;
			int guideFontHeight;
			int imageRes;
			
			if(guideStep == 0){
				guideFontWidth = (int)(200*scale+0.5f);
				guideFontHeight = (int)(58*scale+0.5f);
				imageRes = R.drawable.guide_step_1_font;
			}else{//1
				guideFontWidth  = (int)(200*scale+0.5f);
				guideFontHeight = (int)(81*scale+0.5f);
				imageRes = R.drawable.guide_step_2_font;
			}
			
			RelativeLayout.LayoutParams lp_guideFont = new RelativeLayout.LayoutParams(guideFontWidth,guideFontHeight);
			lp_guideFont.addRule(RelativeLayout.BELOW,R.id.ll_kLineBtn);
			ImageView iv_guideFont = (ImageView) rl_guide.findViewById(R.id.iv_guide_font);
			iv_guideFont.setLayoutParams(lp_guideFont);
			iv_guideFont.setImageResource(imageRes);
			
			// The overlay is added to the FrameLayout that holds the content view; if that parent
			// is not a FrameLayout, nothing is added and isInGuide stays false.
			View  contentView = getWindow().getDecorView().findViewById(R.id.ll_content);
			if(contentView != null){
				ViewParent contentParent = contentView.getParent();
				if(contentParent instanceof FrameLayout){
					final FrameLayout frameLayout = (FrameLayout) contentParent;
					rl_guide.setClickable(true);
					View ll_klineBtn = rl_guide.findViewById(R.id.ll_kLineBtn);
					// Step 0 switches the K-line state and shows step 1 again 200 ms later; step 1
					// switches it back and ends the guide. Each click removes the current overlay.
					ll_klineBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (guideStep) {
							case 0:
								myStockAdapter.changeKLineState(1);
								guideStep++;
								handler.sendEmptyMessageDelayed(SHOW_GUIDE,200);
								break;
								
							case 1:
								isInGuide = false;
								guideStep++;
								myStockAdapter.changeKLineState(1);
								break;
							}
							frameLayout.removeView(rl_guide);
						}
					});
					isInGuide = true;
					frameLayout.addView(rl_guide);
				}
			}
		}
	}
	
	/**
	 * Stocks are always saved; the message and chance lists are saved only when they hold server
	 * data.
	 */
	private void saveData2DB() {
		Log.d(TAG, "save stock to db");
		application.saveMyStock();
		if(messageAdapter.dataAfterRefresh){
			Log.d(TAG, "save message enter to db");
			application.saveData2DB(messageAdapter.getMessageList(),10);
		}
		
		if(chanceAdapter.dataAfterRefresh){
			Log.d(TAG, "save chance data to db");
			application.saveData2DB(chanceAdapter.getData(),10);
		}
	}
	
	@Override
	protected void onStop() {
		// Called before super.onStop, so the lists are saved on every stop.
		saveData2DB();
		super.onStop();
	}
	
	/**
	 * Shows the mask while the chance menu is open and labels its first item as add or remove,
	 * using the fields that case 37 sets before show.
	 */
	private class ChanceMenuStatusListener implements BlogPopMenu.onStatusListener {
		private String code;
		private int position;
		private boolean isInMyStock;
		@Override
		public void onShow(ViewGroup v) {
			view_mask.setVisibility(View.VISIBLE);
			TextView tv_addStock = (TextView) v.findViewById(R.id.tv_addStock);
			if(isInMyStock){
				tv_addStock.setText("取消自选");
			}else{
				tv_addStock.setText("添加自选 ");
			}
		}
		
		@Override
		public void onDismiss() {
			view_mask.setVisibility(View.GONE);
		}
	}
	
}
