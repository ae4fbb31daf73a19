/*
 * Runs a one-to-one chat with the user whose id arrives in the DUID extra, first showing rows
 * cached in the local database and then replacing and extending them with server pages. Fetches
 * and sends run as MessageAction tasks whose replies come back to handlerFunction, which also
 * turns row taps forwarded by ChatAdapter into screen launches. The flags loadLastMessageComplete
 * and loadMoreMessageComplete let only one fetch run at a time, and fetchLatestAgain holds one
 * pending latest fetch until both are done. dispatchTouchEvent switches between the soft keyboard
 * and the emotion panel before touches reach the views.
 */
package com.zalvilor.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.MessageAction;
import com.zalvilor.bean.MessageBean;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ChatAdapter;
import com.zalvilor.component.EmotionRelativeLayout;
import com.zalvilor.component.InputEditView;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.TextCountWatcher;
import com.zalvilor.tools.TaskInterface;
import com.zalvilor.tools.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
	
	public static String TAG = "ChatActivity";
	//请求参数
	public static String PAGRAM_OTHERUID = "DUID";
	public static String PAGRAM_OTHERNICK = "DNICK";
	public static String PAGRAM_OTHERUSERPIC = "USERPIC";
	//返回参数
	public static String BUNDLE_KEY_OTHERUID = "OTHERUID";
	public static String BUNDLE_KEY_OTHERPIC = "OTHERPIC";
	
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	private ChatAdapter chatAdapter;
	private InputMethodManager imm;
	/**
	 * True when no fetch of that kind is in flight; updateMessageDate starts a request only when
	 * both flags are true, and case 31 of handlerFunction sets them back.
	 */
	private boolean loadMoreMessageComplete;
	private boolean loadLastMessageComplete;
	private AnimationDrawable loadingDrawable;
	private long otherUid;
	private String otherNick;
	private String otherUserPic;
	private TextView tv_friendNick;
	private InputEditView et_inputMessage;
	private EmotionRelativeLayout emotionLayout;
	private ImageView iv_loading;
	private MessageReceiver receiver;
	/**
	 * Stays true until the first latest-fetch reply; while it is true, a short page also turns off
	 * pull-to-refresh.
	 */
	private boolean isFirstEnter;
	private TextCountWatcher textCountWatcher;
	/**
	 * Every message sent from this screen, in send order; a message's index here is the sendId
	 * passed as ITEMPOSITION, and nothing is removed, so those indexes stay valid.
	 */
	private List<MessageBean> localMessages = new ArrayList<MessageBean>();
	/**
	 * Set when a new-message broadcast arrives during a fetch; case 31 starts one more latest
	 * fetch once both fetch flags are true again.
	 */
	private boolean fetchLatestAgain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chat_main);
		
		Intent intent = this.getIntent();
		// -1 when the extra is missing; the id keys the cached rows, every request and getTag.
		otherUid = intent.getLongExtra(PAGRAM_OTHERUID, -1);
		otherNick = intent.getStringExtra(PAGRAM_OTHERNICK);
		otherUserPic = intent.getStringExtra(PAGRAM_OTHERUSERPIC);
		
		boolean fromNotification = intent.getBooleanExtra("FROMNOTIFICATION", false);
		if(fromNotification){
			Intent clearIntent = new Intent();
			clearIntent.setAction("BROCASTACTION_CLEARMESSAGENOTIFICATION");
			this.sendBroadcast(clearIntent);
		}
		
		LinearLayout ll_back =(LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		tv_friendNick = (TextView)findViewById(R.id.tv_friendNick);
		tv_friendNick.setText(otherNick);
		
		LinearLayout ll_sendMessageBtn = (LinearLayout)findViewById(R.id.ll_sendMessageBtn);
		ll_sendMessageBtn.setOnClickListener(this);
		et_inputMessage = (InputEditView)findViewById(R.id.et_inputMessage);
		// The watcher's isOverMax flag is checked before a send; 140 is the limit given to it.
		textCountWatcher = new TextCountWatcher(handler,140);
		et_inputMessage.addTextChangedListener(textCountWatcher);
		
		pv_content = (PullToRefreshListView)findViewById(R.id.pv_content);
		// Only the pull-down gesture is used, and it loads older history through
		// updateMessageDate(1).
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(true);
		lv_content = pv_content.getRefreshableView();
		// In normal transcript mode the list follows new rows to the bottom only when its last row
		// is already visible.
		lv_content.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		// The rows cached for this partner are shown before any server reply arrives.
		List<MessageBean> initData = (List<MessageBean>)application.getDataFromDB("KEY_CHAT_DETAIL_" + otherUid, MessageBean.class);
		chatAdapter = new ChatAdapter(this,handler,initData,otherUid);
		
		lv_content.setAdapter(chatAdapter);
		lv_content.setDividerHeight(0);
		// Both flags start true so the updateMessageDate(0) call in onResume can start the first
		// fetch.
		loadMoreMessageComplete = true;
		loadLastMessageComplete = true;
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String opt = updateMessageDate(1);
				// When the request is refused because a fetch is in flight, the spinner is closed
				// here; otherwise case 31 closes it on reply.
				if(opt == ERROR){
					pv_content.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { }
		});
		
		
		emotionLayout = (EmotionRelativeLayout)this.findViewById(R.id.rl_emotion);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("NEWPERSONALMESSAGE");
		receiver = new MessageReceiver();
		// Unregistered in onDestroy.
		this.registerReceiver(receiver, filter);
		
		isFirstEnter = true;
		
		iv_loading = (ImageView)findViewById(R.id.iv_loading);
		iv_loading.setVisibility(View.VISIBLE);
		loadingDrawable = (AnimationDrawable)iv_loading.getDrawable();
		ViewTreeObserver.OnPreDrawListener loadingListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Starting the frame animation in the pre-draw callback waits until the view is
				// about to draw; returning true lets that draw go on.
				loadingDrawable.start();  
				return true;
			}
		};
        iv_loading.getViewTreeObserver().addOnPreDrawListener(loadingListener);
        
        MobclickAgent.onEvent(this, "Enter_Message");
	}
	
	@Override
	public void exit(){
		// Hands the partner id and picture back to the caller as the result before closing.
		pv_content.onPullDownRefreshComplete();
		Intent data = new Intent();
		data.putExtra(BUNDLE_KEY_OTHERUID, otherUid);
		data.putExtra(BUNDLE_KEY_OTHERPIC, otherUserPic);
		this.setResult(RESULT_OK, data);
		super.exit();
	}
	@Override
	public void onDestroy() {
		imm.hideSoftInputFromWindow(et_inputMessage.getWindowToken(), 0);
		try{
			this.unregisterReceiver(receiver);
		}catch(IllegalArgumentException e){
			// Only the not-registered error is swallowed; any other IllegalArgumentException is
			// rethrown.
			if(!e.getMessage().contains("Receiver not registered")) {
				throw e;
			}
		}
		
		// The rows are saved only after a server page has replaced the cached ones in case 31.
		if(chatAdapter.isDataRefresh()){
			application.saveData2DB(chatAdapter.getMessageList(), 25);
		}
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			exit();
			break;
		case R.id.pv_content:
			Log.e(TAG,"pv_content click");
			emotionLayout.et_sendmessage.clearFocus();
			imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
			emotionLayout.hideFaceView();
			break;
		case R.id.ll_sendMessageBtn:
			String inputContent = et_inputMessage.getText().toString();
			// Three checks run in order, empty, spaces only and over the 140 limit; each shows a
			// toast and skips the send.
			if(TextUtils.isEmpty(inputContent)){
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(TextUtils.isEmpty(inputContent.trim())){
				Toast.makeText(this, "内容不能全为空格", Toast.LENGTH_SHORT).show();
				break;
			}
			if(textCountWatcher.isOverMax){
				Toast.makeText(this, "输入字数超过限制", Toast.LENGTH_SHORT).show();
				break;
			}
			
			MobclickAgent.onEvent(this, "Send_Message");
			
			User mine = application.getLoginUser();
			MessageBean mb = new MessageBean();
			mb.setsUid(mine.getUid());
			mb.setsNick(mine.getNick());
			mb.setsUserPicSrc(mine.getUserPicSrc());
			mb.setContent(inputContent);
			// A new row starts in SENDING with the server clock time; case 32 later sets its final
			// state.
			mb.setSendSate(MessageBean.SENDING_STATE.SENDING);
			mb.setkLineType(-1);
			mb.setTime(TimeUtils.getInstance().getServerCurrentTime());
			mb.setType(1);
			// The row is appended at the end. Its slot in localMessages goes out as ITEMPOSITION,
			// and the reply looks the row up there, so later list changes do not move it.
			int index = chatAdapter.getCount();
			int sendId = localMessages.size();
			localMessages.add(mb);
			chatAdapter.addMessage(index, mb);
			chatAdapter.notifyDataSetChanged();
			lv_content.setSelection(index);
			
			// Case 32 reads ITEMPOSITION back from the reply to find this message in
			// localMessages.
			Map<String,Object> pagram = new HashMap<String,Object>();
			pagram.put("content", inputContent);
			pagram.put("duid", otherUid);
			pagram.put("ITEMPOSITION", sendId);
			MessageAction sendTaikMessage = new MessageAction(TaskInterface.TASK_SENDTAIKMESSAGE,handler);
			newTask(sendTaikMessage,pagram);
			// The field is cleared right after the task is queued, before any reply.
			et_inputMessage.setText("");
			break;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch(msg.what){
		case 32:
			int sendState = bundle.getInt("STATE");
			int sendItemPosition = bundle.getInt("ITEMPOSITION");
			MessageBean sendItem = localMessages.get(sendItemPosition);
			// Only STATE 2 counts as sent; any other state marks the row ERROR, which
			// updateMessageDate(0) then skips when it picks the newest time.
			if(sendState != 2){
				sendItem.setSendSate(MessageBean.SENDING_STATE.ERROR);
			}else{
				// On success the server's UUID and time replace the local values.
				long sendItemTime = bundle.getLong("TIME");
				String uuid = bundle.getString("UUID");
				sendItem.setSendSate(MessageBean.SENDING_STATE.SUCCESS);
				sendItem.setUuid(uuid);
				sendItem.setTime(sendItemTime);
			}
			chatAdapter.notifyDataSetChanged();
			break;
		case 31:
			int getState = bundle.getInt("STATE");
			String getMsg = bundle.getString("MSG");
			// On failure only MSG is shown, but the flags below are still reset so later fetches
			// can run.
			if(getState != 2){
				Toast.makeText(this, getMsg, Toast.LENGTH_SHORT).show();
			}else{
				List<MessageBean> messageList = (List<MessageBean>)bundle.getSerializable("MSGLIST");
				int limit = bundle.getInt("LIMIT");
				if(isFirstEnter || !loadMoreMessageComplete){
					// A page shorter than LIMIT means no older rows remain, so pull-down is turned
					// off; for example 10 rows against a limit of 25 disables it.
					if(messageList.size() < limit){
						pv_content.setPullRefreshEnabled(false);
					}
				}
				if(messageList !=null && !messageList.isEmpty()){
					if(!loadLastMessageComplete){
						// The first server page replaces the cached rows, keeping local rows
						// not yet sent. Later pages are appended.
						List<MessageBean> unsent = new ArrayList<MessageBean>();
						// Unsent rows are those in localMessages still in SENDING or ERROR; they
						// are added back after the server page so they stay at the bottom.
						if(!chatAdapter.isDataRefresh()){
							for(MessageBean local : localMessages){
								if(local.getSendSate() != MessageBean.SENDING_STATE.SUCCESS){
									unsent.add(local);
								}
							}
							chatAdapter.getMessageList().clear();
							chatAdapter.setDataRefresh(true);
						}
						int lastIndex = chatAdapter.getMessageList().size();
						chatAdapter.addMessage(lastIndex,messageList);
						if(!unsent.isEmpty()){
							chatAdapter.addMessage(chatAdapter.getMessageList().size(), unsent);
						}
						// Selection goes to the slot just past the last new server row: with 30
						// rows shown and 5 arriving it is 35, and after a replace lastIndex is 0.
						lv_content.setSelection(messageList.size() + lastIndex);
						chatAdapter.notifyDataSetChanged();
					}
					if(!loadMoreMessageComplete){
						// Older rows are put in front; selecting index messageList.size() keeps in
						// view the row that was on top before, so with 25 older rows that row is
						// now at 25.
						chatAdapter.addMessage(0,messageList);
						chatAdapter.notifyDataSetChanged();	
						lv_content.setSelection(messageList.size());
					}
				}
			}
			
			// The loading image is hidden after every reply, failed or not.
			iv_loading.setVisibility(View.GONE);
			
			// Each flag is cleared only when its own fetch was in flight, which tells a history
			// reply from a latest reply.
			if(!loadMoreMessageComplete){
				loadMoreMessageComplete = true;
				pv_content.onPullDownRefreshComplete();
			}
			if(!loadLastMessageComplete){
				loadLastMessageComplete = true;
				isFirstEnter = false;
			}
			// The held broadcast fetch runs only after both fetches have finished.
			if(fetchLatestAgain && loadLastMessageComplete && loadMoreMessageComplete){
				fetchLatestAgain = false;
				updateMessageDate(0);
			}
			
			break;
		case 3:
			String imageSrc = bundle.getString(ChatAdapter.BUNDLE_KEY_IMAGEURL);
			Intent imageReviewIntent = new Intent(ChatActivity.this, ImageUploadActivity.class);
			imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, imageSrc);
			// Opens the image in view mode, not upload mode.
			imageReviewIntent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, false);
			this.startActivity(imageReviewIntent);
			break;
		case 4:
			int position = bundle.getInt(ChatAdapter.BUNDLE_KEY_ITEMPOSITION);
			MessageBean companyItem =(MessageBean)chatAdapter.getMessageList().get(position);
			boolean isCompany = companyItem.isCompany();
			long uid = companyItem.getsUid();
			// A company row sent by the chat partner opens the company page named by the partner's
			// nickname; any other row opens that sender's profile.
			if(isCompany && otherUid == uid){
				Intent companyIntent = new Intent(ChatActivity.this, CompanyMainActivity.class);
				companyIntent.putExtra("STOCKCODE", companyItem.getCompanyCode());
				companyIntent.putExtra("TOCKNAME", tv_friendNick.getText());
				ChatActivity.this.startActivity(companyIntent);
			}else{
				Intent userIntent = new Intent(ChatActivity.this, UserInfoActivity.class);
				userIntent.putExtra("UID", uid);
				userIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ChatActivity.this.startActivity(userIntent);
			}
			break;
		case 5:
			// The chart takes its code and type from the tapped row and its title from the
			// partner's nickname.
			int kLineType = bundle.getInt(ChatAdapter.BUNDLE_KEY_KLINETYPE);
			String kLineCode = bundle.getString(ChatAdapter.BUNDLE_KEY_KLINECODE);
			Intent kLineIntent = new Intent(ChatActivity.this, KLineActivity.class);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, kLineCode);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, otherNick);
			kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE, kLineType);
			this.startActivity(kLineIntent);
			break;
		case 6:
			int actionPosition = bundle.getInt(ChatAdapter.BUNDLE_KEY_ITEMPOSITION);
			MessageBean itemBean =(MessageBean)chatAdapter.getMessageList().get(actionPosition);
			// Row type 4 opens the company page, with the row time when the tap asked for a chart
			// mark; type 3 opens the article; type 2 opens the web page; other types do nothing.
			switch(itemBean.getType()){
			case 4:
				boolean markKLine = bundle.getBoolean(ChatAdapter.BUNDLE_KEY_KLINEMARK);
				Intent companyIntent = new Intent(ChatActivity.this, CompanyMainActivity.class);
				if(markKLine){
					companyIntent.putExtra("KLINEMARKTIME", itemBean.getTime());
				}
				companyIntent.putExtra("STOCKCODE", itemBean.getStockCode());
				companyIntent.putExtra("TOCKNAME", itemBean.getStockName());
				companyIntent.putExtra("ITEMPOSITION", -1);
				this.startActivity(companyIntent);
				break;
			case 3:
				Intent topicIntent = new Intent(ChatActivity.this, ArticleDetailActivity.class);
				topicIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, itemBean.getArticleUid());
				topicIntent.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT, false);
				topicIntent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION,-1);
				topicIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, itemBean.getArticleUuid());
				this.startActivity(topicIntent);
				break;
			case 2:
				Intent companyNewsIntent = new Intent(ChatActivity.this, WebPageActivity.class);
				companyNewsIntent.putExtra(WebPageActivity.PAGRAM_URL, itemBean.getArticleURL());
				this.startActivity(companyNewsIntent);
				break;
			}
			break;
		}
	}

	
	
	
	/**
	 * Starts a latest fetch for type 0 or a history fetch for type 1 and returns SUCCESS; while
	 * any fetch is in flight it shows a toast and returns ERROR without starting one.
	 */
	public String updateMessageDate(int type){
		String result;
    	if(loadLastMessageComplete && loadMoreMessageComplete){
    		Map<String,Object> param = new HashMap<String,Object>();
    		param.put("duid", otherUid);
    		switch(type){
    		case 0 :
    			// Once server rows are shown, TIME is the time of the newest SUCCESS row found
    			// scanning from the end, skipping local rows still SENDING or failed; with none it
    			// stays 0.
    			if(chatAdapter.isDataRefresh() && !chatAdapter.isEmpty()){
    				List<MessageBean> messageList = chatAdapter.getMessageList();
    				long time = 0;
    				for(int i = messageList.size() -1;i >= 0;i--){
    					if(messageList.get(i).getSendSate() == MessageBean.SENDING_STATE.SUCCESS){
    						time = messageList.get(i).getTime();
    						break;
    					}
    				}
    				
    				param.put("TIME", time);
    				param.put("fType", 0);
    			}
    			else{
    				// With only cached or no rows, the request uses fType 1 and no TIME, the same
    				// form type 1 sends for an empty list.
    				param.put("fType", 1);
    			}
    			loadLastMessageComplete = false;

    			break;
    		case 1:
    			MobclickAgent.onEvent(this, "Refresh_Message");
    			param.put("fType", 1);
    			if(!chatAdapter.getMessageList().isEmpty()){
    				// The first row is the oldest one shown, so its time marks where the older
    				// page should end.
    				param.put("TIME", ((MessageBean)chatAdapter.getMessageList().get(0)).getTime());    				
    			}
    			loadMoreMessageComplete = false;

        		break;
    		}
    		// Case 31 compares the size of the returned page with the LIMIT in its reply to decide
    		// whether older rows remain.
    		param.put("LIMIT", 25);
        	MessageAction getMessage = new MessageAction(TaskInterface.TASK_GETTAIKMESSAGE,handler);
        	newTask(getMessage,param);
    		result = SUCCESS;
    	}else{
    		String msg = "";
    		if(!loadLastMessageComplete){
    			msg = "正在获取最新消息";
    		}
    		// When both fetches are in flight, the history message wins because it is set last.
    		if(!loadMoreMessageComplete){
    			msg = "正在获取历史消息";
    		}

    		if(!TextUtils.isEmpty(msg)){
    			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    		}
        	result = ERROR;
    	}
    	
    	return result;
    	
    }
	

	@Override
	public String getTag() {
		// Tags this screen by the partner's id.
		return String.valueOf(otherUid);
	}
	
	private class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new message broadcast triggers a latest fetch. If one is already running, another
			// follows once it finishes.
			if(updateMessageDate(0) == ERROR){
				fetchLatestAgain = true;
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Every resume fetches the latest rows, so the first fetch after onCreate starts here.
		super.onResume();
		
		Log.e(TAG, "onResumeFunction");
		updateMessageDate(0);
		emotionLayout.hideFaceView();
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = true;
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(isClickEmotionLayout(ev)){
				if(isClickEditText(ev)){
					emotionLayout.hideFaceView();
					// If the edit text already has focus, the press falls through to normal
					// dispatch.
					if(!emotionLayout.et_sendmessage.hasFocus()){
						emotionLayout.et_sendmessage.setFocusable(true);
						emotionLayout.et_sendmessage.requestFocus();
						imm.showSoftInput(emotionLayout.et_sendmessage, InputMethodManager.SHOW_IMPLICIT); 
						return result;
					}
				}
				if(isClickEmotionBtn(ev)){
					emotionLayout.et_sendmessage.setFocusable(true);
					emotionLayout.et_sendmessage.requestFocus();
					imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
					emotionLayout.toggleFaceView();
					// The button is marked pressed by hand because the consumed press never
					// reaches it.
					emotionLayout.iv_emotionBtn.setPressed(true);
					return result;
				}
			}else{
				imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
				emotionLayout.hideFaceView();	
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Compares the touch point with the layout's rectangle in window coordinates using strict
	 * bounds, so a touch exactly on an edge counts as outside: with left 0 and width 720, x 0 and
	 * x 720 both miss.
	 */
	private boolean isClickEmotionLayout(MotionEvent event){
		int[] location= new int[]{0,0};
		this.emotionLayout.getLocationInWindow(location);
		int left = location[0];
		int top = location[1];
		int bottom = top + emotionLayout.getHeight(); 
		int right = left + emotionLayout.getWidth();
		if(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Same strict hit test for the edit text inside the emotion layout.
	 */
	private boolean isClickEditText(MotionEvent event){
		int[] location= new int[]{0,0};
		this.emotionLayout.et_sendmessage.getLocationInWindow(location);
		int left = location[0];
		int top = location[1];
		int bottom = top + emotionLayout.et_sendmessage.getHeight(); 
		int right = left + emotionLayout.et_sendmessage.getWidth();
		if(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Same strict hit test for the emoji button.
	 */
	private boolean isClickEmotionBtn(MotionEvent event){
		int[] location= new int[]{0,0};
		this.emotionLayout.iv_emotionBtn.getLocationInWindow(location);
		int left = location[0];
		int top = location[1];
		int bottom = top + emotionLayout.iv_emotionBtn.getHeight(); 
		int right = left + emotionLayout.iv_emotionBtn.getWidth();
		if(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom){
			return true;
		}else{
			return false;
		}
	}
	
}
