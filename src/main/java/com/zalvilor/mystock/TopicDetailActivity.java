/*
 * Shows one topic's header and its article list, pages through that list, and lets the user
 * subscribe, open the profile of the topic's master uid, and post into the topic. Each piece of
 * work is queued with newTask, and its reply comes back as a Message to handlerFunction, keyed by
 * msg.what. The paging state inherited from BlogActivity (loadLastComplete, loadMoreComplete,
 * dataAfterRefresh, articleStartTime, articleEndTime) is shared by two places. updateArticleDate
 * clears a flag and sends the request, and the list-reply branch fills the adapter and sets the
 * flag back. On exit the topic's focus state is handed back to the caller.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.ArticleAction;
import com.zalvilor.action.PublishAction;
import com.zalvilor.action.TopicAction;
import com.zalvilor.bean.ArticleBean;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.component.TopicDetailAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *	话题详情，继承BlogActivity类
 */
public class TopicDetailActivity extends BlogActivity<TopicDetailAdapter> implements View.OnClickListener
{
	/**
	 * Intent extras read in onCreate; a missing item position defaults to -1.
	 */
	public static String PARAM_TOPICNAME = "PARAM_TOPICNAME";
	public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";

	/**
	 * Keys of the result Intent built in exit.
	 */
	public static String INTENT_KEY_FOCUS = "INTENT_KEY_FOCUS";
	public static String INTENT_KEY_ITEMPOSITION = "INTENT_KEY_ITEMPOSITION";
	
	private String topicName;
	private int itemPosition;//话题选中的position,退出时回传

	/**
	 * Request code matched in onActivityResult to pick up the text returned by PublishActivity.
	 */
	private final int REQUESTCODE_PUBLISH = 7;
		
	/**
	 * True only from a tab-change message until the next article-list reply, so that a failed
	 * reply can toggle the tab index back.
	 */
	private boolean isChanceTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.topic_detail_main);
		super.onCreate(savedInstanceState);
		
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);		

		LinearLayout ll_write = (LinearLayout)findViewById(R.id.ll_write);
		ll_write.setOnClickListener(this);
				
		Intent intent = getIntent();
		topicName = intent.getStringExtra(PARAM_TOPICNAME);
		itemPosition = intent.getIntExtra(PARAM_ITEMPOSITION, -1);
		
		//友盟统计
		MobclickAgent.onEvent(this, "Topic_Detail_Enter");	
		
		//加载话题讨论列表
		updateArticleDate(0, true);
	}
	
	@Override
	public void handlerFunction(Message msg)
	{
		Bundle bundle = msg.getData();
		
		switch (msg.what)
		{
		case 1:// 订阅或取消订阅话题
		{
			int focusState;
			try
			{
				// If the adapter has no topic detail yet, this call fails. The toast then replaces
				// the request, and the message still reaches super.handlerFunction.
				focusState = adapter.getTopicDetail().getFocusState();
			}
			catch (Exception e)
			{
				Toast.makeText(this, "操作失败，请重新加载话题详情页", Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog.show();
			Map<String, Object> focusParams = new HashMap<String, Object>();
			focusParams.put(TopicAction.PARAM_IDENTIFY, topicName);
			focusParams.put(TopicAction.PARAM_FOCUS, focusState);
			TopicAction focusAction = new TopicAction(TaskInterface.TASK_FOCUSTOPIC, handler);
			newTask(focusAction, focusParams);
			break;
		}
		case 2:
			isChanceTab = true;		
			// Clearing dataAfterRefresh makes the next refresh act as a first load. It sends start
			// time -1, and on success the old list is cleared before the new tab's articles go in.
			super.dataAfterRefresh = false;
			// Re-enabled because the previous tab may have switched pull-up off when its last page
			// came back short.
			pv_content.setPullLoadEnabled(true);
			updateArticleDate(0, true);
			break;
		case 3:// 查看主持人
		{
			long masterUid;
			try
			{
				// On failure this case returns instead of breaking, so super.handlerFunction is
				// skipped only on that path.
				masterUid = adapter.getTopicDetail().getUid();
			}
			catch (Exception e)
			{
				Toast.makeText(this, "获取主持人失败.", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent masterIntent = new Intent(this, UserInfoActivity.class);
			masterIntent.putExtra("UID", masterUid);
			startActivity(masterIntent);
			break;
		}
		case 36:// 获取话题讨论列表

			// Pairs with the setLoadDataComplete(false) call that updateArticleDate makes when it
			// shows the progress bar.
			adapter.setLoadDataComplete(true);

			int getTopicArticles_State = bundle.getInt("STATE");
			if (getTopicArticles_State == 2)
			{
				List<ArticleBean> topicArticle = (List<ArticleBean>) bundle.getSerializable("DATA");				
				
				int limit = bundle.getInt("BUNDLE_KEY_LIMIT");
				
				// A short page means there is no more history, e.g. limit 10 with 4 articles
				// returned. Pull-up is turned off after a first load or a load-more reply. After a
				// later refresh (dataAfterRefresh true, no load-more pending) it is left as is.
				if(limit > topicArticle.size())
				{
					if(dataAfterRefresh)
					{
						//查历史博文过程中，如果数据量<limit时，禁止上拉加载更多
						if(!loadMoreComplete)
							pv_content.setPullLoadEnabled(false);
					}
					else
						pv_content.setPullLoadEnabled(false);
				}

				if (!topicArticle.isEmpty())
				{				
					// For a refresh reply, the first one keeps ENDTIME as the older bound and
					// clears the existing list. Every refresh records STARTTIME and inserts the
					// batch at index 0.
					if (!loadLastComplete)
					{
						if(!dataAfterRefresh)
						{
							articleEndTime = bundle.getLong("ENDTIME");//设置第一次刷新返回的最后博文时间
							
							adapter.getArticleList().clear();
							
							dataAfterRefresh = true;
						}	
						
						articleStartTime = bundle.getLong("STARTTIME");
						adapter.addArticle(0, topicArticle);
						adapter.notifyDataSetChanged();
					}
	
					// For a load-more reply, ENDTIME moves to the value in the reply and the batch
					// is appended after the current items.
					if (!loadMoreComplete && !topicArticle.isEmpty())
					{
						articleEndTime = bundle.getLong("ENDTIME");// 第一次刷新和加载历史博文都更新博文结束时间
						
						int curSize = adapter.getArticleList().size();
						adapter.addArticle(curSize, topicArticle);
						adapter.notifyDataSetChanged();
					}
				}
			}
			else
			{	
				Toast.makeText(this, "获取话题讨论失败",
						Toast.LENGTH_SHORT).show();
				
				// After a failed tab switch, the adapter's selection index is toggled between 0
				// and 1 and the list is redrawn.
				if (isChanceTab)
				{
					//需要进行tab切换
					if(adapter.mTopicSelectionIndex == 1)						
					{
						adapter.mTopicSelectionIndex = 0;
						
					}
					else
					{
						adapter.mTopicSelectionIndex = 1;
					}
					
					adapter.notifyDataSetChanged();
				}
			}
			isChanceTab = false;

			progressDialog.dismiss();

			// Both flags end true whatever the outcome, so updateArticleDate will accept the next
			// request.
			if (!loadLastComplete)
			{
				loadLastComplete = true;
				pv_content.onPullDownRefreshComplete();
			}
			if (!loadMoreComplete)
			{
				loadMoreComplete = true;
				pv_content.onPullUpRefreshComplete();
			}
			// Returns instead of breaking, so the base handler never sees list replies.
			return;
		

		case 12:
			progressDialog.dismiss();

			int result = bundle.getInt("DOACTIONRESULT");
			// 2 is the success value. On success the list is refreshed without a progress dialog,
			// since the dialog was just dismissed.
			if (result == 2)
			{
				MobclickAgent.onEvent(this, "Publish_Article_Success");
				
				updateArticleDate(0, false);

				Toast.makeText(this, "发表博文成功",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				MobclickAgent.onEvent(this, "Publish_Article_Fail");
				
				Toast.makeText(this, "发表博文失败",
						Toast.LENGTH_SHORT).show();
			}

			return;

			case 55:// 获取话题详情
				progressDialog.dismiss();
				int getTopicDetail_State = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
				if (getTopicDetail_State == 2)
				{
					TopicBean topicDetail = (TopicBean) bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA);
					
					adapter.setTopicDetail(topicDetail);
					adapter.notifyDataSetChanged();
				}
				else
				{
					boolean isExist = bundle.getBoolean(TopicAction.BUNDLE_KEY_TOPICISEXIT);
					// A topic that does not exist gets a placeholder bean with focus state -1. The
					// adapter then has a detail to draw, and exit returns RESULT_OK.
					if(isExist == false)
					{
						TopicBean empty = new TopicBean(); 						
						empty.setName("该话题不存在");
						empty.setFocusState(-1);
						
						adapter.setTopicDetail(empty);
						adapter.notifyDataSetChanged();
					}
					else
					{
						String failMsg = bundle.getString(TopicAction.BUNDLE_KEY_MSG);
						Toast.makeText(this, failMsg, Toast.LENGTH_SHORT).show();						
					}					
				}
				break;

				case 56:// 关注和取消
					progressDialog.hide();
					int focus_State = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
					String focus_Msg = null;
	
					if (focus_State != 2)
					{
						String failMsg = bundle.getString(TopicAction.BUNDLE_KEY_MSG);
						focus_Msg = failMsg;
					}
					else
					{
						int focus = bundle.getInt(TopicAction.BUNDLE_KEY_FOCUS);
						
						TopicBean topic = adapter.getTopicDetail();
						topic.setFocusState(focus);						
						
						adapter.notifyDataSetChanged();
	
						// Only 1 and -1 produce text.
						if (focus == 1)
							focus_Msg = "订阅成功";
						else if (focus == -1)
							focus_Msg = "取消订阅成功";
						
						// Sent only after a successful change.
						Intent refreshChanceArticleIntent = new Intent(MainActivity.BROCASTACTION_REFRESHCHANCE);
						sendBroadcast(refreshChanceArticleIntent);
					}
					Toast.makeText(this, focus_Msg, Toast.LENGTH_SHORT).show();
					break;
		default:
			break;
		}
		
		// Reached by cases 1, 2, 55 and 56, by case 3 when it succeeds, and by unknown codes.
		// Cases 12 and 36 return earlier.
		super.handlerFunction(msg);
	}
	
	// 更新博文列表
	// @type 0刷新，1加载历史
	@Override
	public String updateArticleDate(int type, boolean withProgressBar)
	{
		String result = SUCCESS;

		// Only one request runs at a time. Both flags true means no refresh or load-more is
		// outstanding; otherwise ERROR is returned and nothing is sent.
		if (super.loadLastComplete && super.loadMoreComplete)// 防止重复取数据
		{
			if (withProgressBar)
			{
				progressDialog.show();
				adapter.setLoadDataComplete(false);
			}

			Map<String, Object> property = new HashMap<String, Object>();

			switch (type)
			{
			// 刷新
			case 0:
				super.loadLastComplete = false;

				// -1 marks the first refresh. Later refreshes pass the articleStartTime recorded
				// from the last refresh reply.
				if (!super.dataAfterRefresh)// 第一次刷新
					property.put("SARTTIME", -1L);
				else
					property.put("SARTTIME", super.articleStartTime);
				
				// Each refresh also requests the topic detail until a reply fills it, and the
				// placeholder for a missing topic counts as filled.
				if(adapter.getTopicDetail() == null)
				{
					Map<String, Object> params = new HashMap<String, Object>();
					params.put(TopicAction.PARAM_IDENTIFY, topicName);
					TopicAction topicDetail = new TopicAction(TaskInterface.TASK_GETTOPICDETAIL, handler);					
					newTask(topicDetail, params);
				}
				break;

			// 加载历史
			case 1:
				super.loadMoreComplete = false;
				
				// Load-more sends start time 0 and uses the ENDTIME below as its bound.
				property.put("SARTTIME", 0);
				break;
			}
			
			// The selected tab index is sent as ISESSENCE and the topic name as COMPANYCODE, with
			// 10 articles per page.
			property.put("ISESSENCE", ((TopicDetailAdapter)adapter).mTopicSelectionIndex);
			property.put("COMPANYCODE", this.topicName);
			property.put("ENDTIME", super.articleEndTime);
			property.put("PAGRAM_LIMIT", 10);

			ArticleAction articleAction = new ArticleAction(getArticleTaskId(),
					handler);
		
			newTask(articleAction, property);
			result = SUCCESS;
		}
		else
			result = ERROR;

		return result;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_write:// 发表话题
			//友盟统计
			MobclickAgent.onEvent(this, "Enter_Write_Article");				
			
			Intent publishIntent = new Intent(this, PublishActivity.class);
			publishIntent.putExtra("TITLE", "发表讨论");
			// The topic name is wrapped in # signs as the tag. PAGRAM_MINCOUNT 4 and
			// PAGRAM_INSERTBEFORETAG false go to PublishActivity as they are.
			publishIntent.putExtra("TAG", "#" + getPublishTag() + "#");
			publishIntent.putExtra("PAGRAM_MINCOUNT", 4);
			publishIntent.putExtra("PAGRAM_INSERTBEFORETAG", false);

			startActivityForResult(publishIntent, REQUESTCODE_PUBLISH);
			break;
		}
	}

	@Override
	public void exit()
	{
		//添加回传数据
		if (adapter.getTopicDetail() == null)
			setResult(Activity.RESULT_CANCELED);
		else
		{
			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY_FOCUS, adapter.getTopicDetail().getFocusState());
			// -1 when the caller gave no position.
			intent.putExtra(INTENT_KEY_ITEMPOSITION,  itemPosition);
			setResult(Activity.RESULT_OK,intent);
		}
		finish();
	}

	@Override
	public TopicDetailAdapter getArticleAdapter()
	{
		// The adapter starts with null data; articles are added by the list-reply branch.
		return new TopicDetailAdapter(this, handler, lv_content, null , false);
	}

	@Override
	public int getArticleTaskId()
	{
		return TaskInterface.TASK_GETCOMPANYARTICLE;
	}

	@Override
	public String getArticleSaveKey()
	{
		return null;
	}

	@Override
	public String getPublishTag()
	{
		return topicName;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed publish proceeds; the returned text is posted with the topic name as
		// its tag.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case REQUESTCODE_PUBLISH:
				progressDialog.show();

				String content = data
						.getStringExtra("BUNDLE_KEY_CONTENT");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("CONTENT", content);
				params.put("TAGS", topicName);

				PublishAction publishAction = new PublishAction(
						TaskInterface.TASK_PUBLISHBLOG, handler);
				newTask(publishAction, params);
				break;
			}
		}

	}
}
