/*
 * Lists topics under header tabs, one tab selected at a time, and pages through them with
 * pull-down refresh and pull-up load-more. updateTopicList sends a TopicAction request and clears
 * a completion flag. The list reply (message 54) fills the adapter, moves the startTag/endTag
 * paging bounds and sets the flag back. A request made while another is pending is refused for
 * pull gestures, or deferred through reloadPending for resume and tab changes. The first tab's
 * list is saved to the database, a stored list is read at start, and tapping an item opens an
 * article or topic detail screen.
 */
package com.zalvilor.mystock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.TopicAction;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshBase;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.TopicListAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicListActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout ll_headerSelection;
	
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	
	private TopicListAdapter topicListAdapter;
	
	/**
	 * Colors applied to each header tab's first TextView when the selection changes.
	 */
	private int headerSelectedTextColor;
	private int headerUnselectedTextColor;	

	private CustomProgressDialog progressDialog;

	//记录首尾话题标记,刷新或加载更多时传入服务器
	private long startTag;
	private long endTag;
	
	//标记当前选中何种话题类型
	private int mCurSel;
	
	/**
	 * False while a refresh (Last) or load-more (More) request is outstanding; both true means
	 * idle.
	 */
	private boolean loadLastTopicComplete;
	private boolean loadMoreTopicComplete;
	
	//当前话题类型是否已获取过数据
	private boolean refreshData;
	
	//上一请求返回后需重新获取当前话题类型
	private boolean reloadPending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list_main);

		//初始化数据
		startTag = 0;
		endTag = 0;		
		mCurSel = 0;

		// Starts idle with refreshData false, so the first reply clears the list read from the
		// database before adding topics.
		loadLastTopicComplete = true;
		loadMoreTopicComplete = true;
		refreshData = false;
		
		Resources res = getResources();
		headerSelectedTextColor = res.getColor(R.color.topicList_header_selected);
		headerUnselectedTextColor = res.getColor(R.color.topicList_header_unSelected);		
		
		progressDialog = new CustomProgressDialog(this,true);
		progressDialog.setMessage("请稍候..");
		
		ll_headerSelection = (LinearLayout) findViewById(R.id.ll_headerSelection);

		for (int i = 0; i < ll_headerSelection.getChildCount(); i++)
		{
			View v = ll_headerSelection.getChildAt(i);

			// Each header child keeps its index as a tag, which the listener reads as the tab
			// index.
			v.setTag(R.id.itemClickType, i);
			v.setOnClickListener(new headerSelectionListener());
		}

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		pv_content = (PullToRefreshListView)findViewById(R.id.pv_topic);
		pv_content.setPullLoadEnabled(true);
		pv_content.setPullRefreshEnabled(true);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
			
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// ERROR means another request is pending and nothing was sent. Ending the gesture
				// here stops the indicator from waiting for a reply to this pull.
				String result = updateTopicList(mCurSel,0,false);
				if(ERROR.equals(result))
				{
					pv_content.onPullDownRefreshComplete();
				}
			}
			
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{							
				String result = updateTopicList(mCurSel,1,false);
				if(ERROR.equals(result))
				{
					pv_content.onPullUpRefreshComplete();
				}
			}
		});
		
		lv_content = (ListView) pv_content.getRefreshableView();
		
		//初始化时从数据库中读取初始数据
		List<TopicBean> data = (List<TopicBean>) application.getDataFromDB("TOPIC_TYPE_LAST_TOPIC_LIST",TopicBean.class);		
		
		//创建适配器并设置上去
		topicListAdapter = new TopicListAdapter(this, lv_content, data, handler);
		// The adapter also serves as the list's scroll listener.
		lv_content.setAdapter(topicListAdapter);
		lv_content.setOnScrollListener(topicListAdapter);
		lv_content.setDividerHeight(0);
		
		//友盟统计
		MobclickAgent.onEvent(this, "Topics_List_Enter");		
	}

	@Override
	public void onResume()
	{
		super.onResume();		
		
		// Every resume refreshes the current tab. After the first successful load, this sends
		// startTag rather than starting over.
		updateTopicList(mCurSel,0,true);
	}
	
	/*
	 * @type 话题类型
	 * @fType 刷新，加载更多
	 */
	private String updateTopicList(int type,int fType,boolean withProgress)
	{
		String result = SUCCESS;

		// withProgress (resume, tab switch) skips the in-flight guard; while another request is
		// pending, the request is sent once that one returns.
		if (withProgress && !(loadLastTopicComplete && loadMoreTopicComplete))
		{
			// Example: a pull-down is pending and the user switches tab. Nothing is sent now; when
			// the pending reply arrives it is dropped, and this method runs again for the new tab.
			progressDialog.show();
			reloadPending = true;
		}
		else if (withProgress || (loadLastTopicComplete && loadMoreTopicComplete))
		{
			// Reached only when no request is pending.
			if (withProgress)
				progressDialog.show();
			
			//第一次下拉不用加载更多
			if(!refreshData)
			{
				// A tab's first load is always a refresh, and both flags are cleared. The reply is
				// then handled as a refresh that replaces the list, and both flags are reset.
				fType = 0;
				loadMoreTopicComplete = false;
			}

			Map<String, Object> params = new HashMap<String, Object>();
			
			// The tab index is 0-based and the sent type is 1-based: tab 0 is sent as 1.
			params.put(TopicAction.PARAM_TYPE, type+1);

			switch (fType)
			{
			case 0:
				loadLastTopicComplete = false;
				
				//刷新获取时传入第一条话题id
				if (refreshData)
				{
					// A first load sends no sort bound or fType. A refresh sends startTag, and a
					// load-more sends endTag, with fType telling them apart.
					params.put(TopicAction.PARAM_SORTBY, startTag);
					params.put(TopicAction.PARAM_FTYPE, fType);
				}
				
				break;
			case 1:
				loadMoreTopicComplete = false;
				
				params.put(TopicAction.PARAM_SORTBY, endTag);
				params.put(TopicAction.PARAM_FTYPE, fType);
				
				break;
			}

			// 10 topics per request.
			params.put(TopicAction.PARAM_LIMIT, 10);
			
			TopicAction getTopicList = new TopicAction(
					TaskInterface.TASK_GETTOPICLIST, handler);
			newTask(getTopicList, params);

			result = SUCCESS;
		}
		else
			result = ERROR;

		return result;
	}

	@Override
	public void handlerFunction(Message msg)
	{
		Bundle bundle = msg.getData();

		switch (msg.what)
		{
		case 54:// 获取话题列表
			// A later resume or tab change superseded this reply, so it is discarded. The flags
			// and pull indicators are reset, the current tab is requested again, and the progress
			// dialog stays up for that request.
			if (reloadPending)
			{
				reloadPending = false;
				loadLastTopicComplete = true;
				loadMoreTopicComplete = true;
				pv_content.onPullDownRefreshComplete();
				pv_content.onPullUpRefreshComplete();
				updateTopicList(mCurSel,0,true);
				break;
			}
			progressDialog.dismiss();

			int getTopicList_State = bundle.getInt("BUNDLE_KEY_STATE");
			if (getTopicList_State == 2)
			{
				List<TopicBean> topicList = (List<TopicBean>) bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA);
				
				boolean hasNext = bundle.getBoolean(TopicAction.BUNDLE_KEY_HASNEXT);
				
				// An empty list leaves the data, the tags and the pull-up state unchanged, even
				// when hasNext is false.
				if (!topicList.isEmpty())
				{
					if (!loadLastTopicComplete)
					{
						// First reply for this tab: the previous list is cleared, endTag is set,
						// and pull-up is turned off if the reply says there is no next page.
						if(!refreshData)
						{
							topicListAdapter.getData().clear();
							
							refreshData = true;
							
							endTag = bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
							
							if(hasNext == false)
								pv_content.setPullLoadEnabled(false);							
						}
						
						startTag = bundle.getLong(TopicAction.BUNDLE_KEY_STARTTAG);
						
						topicListAdapter.setData(0, topicList);
						topicListAdapter.notifyDataSetChanged();
						
						// Only the first tab's list is saved.
						if(mCurSel == 0)//只缓存最后话题
							application.saveData2DB(
								topicListAdapter.getData(), 10);
						
					}
					else if (!loadMoreTopicComplete)
					{
						// Load-more reply: pull-up is switched off when hasNext is false, and
						// endTag moves to the value in the reply.
						if (hasNext == false)
						{
							pv_content.setPullLoadEnabled(false);
						}
						
						topicListAdapter.setData(1, topicList);
						topicListAdapter.notifyDataSetChanged();

						endTag = bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
					}
				}
			}
			else
			{
				String failMsg = bundle.getString("BUNDLE_KEY_MSG");
				Toast.makeText(this, failMsg, Toast.LENGTH_SHORT).show();
			}

			// Both flags end true whatever the outcome, so the next request can go out.
			if (!loadLastTopicComplete)
			{
				loadLastTopicComplete = true;
				pv_content.onPullDownRefreshComplete();
			}
			if(!loadMoreTopicComplete)
			{
				loadMoreTopicComplete = true;
			
				pv_content.onPullUpRefreshComplete();
			}
			break;

		case 1:// 微博文章点击
			int articlePosition = bundle
					.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);

			// The position comes from the adapter's message and indexes its current data.
			TopicBean topicArticleAdapter = (TopicBean) topicListAdapter.getData()
					.get(articlePosition);

			//转入博文的详细界面
			Intent articleIntent = new Intent(this,
					ArticleDetailActivity.class);
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, topicArticleAdapter.getUid());
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, topicArticleAdapter.getUuid());//注意:topicArticleAdapter.getUuid()是article的uuid!!!			
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, topicArticleAdapter.getName());

			startActivity(articleIntent);
			
			break;
			
		case 2:
		{
			int topicPosition = bundle.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);
			
			TopicBean topicAdapter = (TopicBean) topicListAdapter.getData().get(
					topicPosition);
			
			// Only the topic name is passed, with no item position, and the activity is not
			// started for a result.
			Intent topicDetailIntent = new Intent(this, TopicDetailActivity.class);
			topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicAdapter.getName());
			startActivity(topicDetailIntent);						
		}
		break;	
		default:
			break;
		}

	}

	@SuppressLint("NewApi")
	private class headerSelectionListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int selectedIndex = (Integer) v.getTag(R.id.itemClickType);

			// Tapping the already selected tab does nothing.
			if (selectedIndex != mCurSel)
			{				
				// The first and last tabs get a bordered selected background; a middle tab gets
				// none here.
				if(selectedIndex == 0)
					v.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
				else if(selectedIndex == ll_headerSelection.getChildCount() - 1)
					v.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);					
				
				View pre_v = ll_headerSelection.getChildAt(mCurSel);
				pre_v.setBackgroundResource(R.color.transparent);
				
				// The casts require each header child to be a ViewGroup whose first child is a
				// TextView.
				ViewGroup preVg = (ViewGroup)pre_v;
				
				((TextView)preVg.getChildAt(0)).setTextColor(headerUnselectedTextColor);
				
				ViewGroup vg = (ViewGroup)v;
				
				((TextView)vg.getChildAt(0)).setTextColor(headerSelectedTextColor);
				
				mCurSel = selectedIndex;
				
				//当前选中的话题类型表示第一次获取数据
				refreshData = false;
				// Marking the tab as not yet loaded and emptying the list makes the next request a
				// first load for the new type. That request may be deferred if another is pending.
				topicListAdapter.getData().clear();
				topicListAdapter.notifyDataSetChanged();
				
				pv_content.setPullLoadEnabled(true);
				pv_content.setPullRefreshEnabled(true);
				
				updateTopicList(mCurSel,0,true);				
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ll_back:
			exit();			
			break;
		}
	}

	@Override
	public void exit()
	{
		// Only closes the screen; no result is set.
		finish();
	}
}
