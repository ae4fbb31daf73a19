/*
 * Loads two topic lists in turn: the user's own topics (reply 66) and then the recommended ones
 * (reply 67), into ChanceTopicAdapter slots 0 and 1. Tapping a topic opens TopicDetailActivity
 * with its list position. A subscribe tap sends a focus task, and reply 56 updates the entry at
 * the stored position. focusPosition links each request to its reply and is overwritten by every
 * new subscribe tap.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvilor.action.TopicAction;
import com.zalvilor.bean.TopicBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ChanceTopicAdapter;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的机会话题：我的话题列表在前，推荐话题在后，可订阅或取消订阅
 */
public class ChanceTopicActivity extends BaseActivity implements View.OnClickListener {
	private final int REQUESTCODE_TOPICDETAIL = 1;

	private ChanceTopicAdapter adapter;
	private CustomProgressDialog progressDialog;
	private int focusPosition;// 正在订阅或取消订阅的话题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chance_topic_main);

		findViewById(R.id.ll_back).setOnClickListener(this);
		ListView lv_content = (ListView) findViewById(R.id.lv_content);
		adapter = new ChanceTopicAdapter(this, handler, lv_content);
		lv_content.setAdapter(adapter);
		// The adapter also receives the list's scroll events.
		lv_content.setOnScrollListener(adapter);

		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		progressDialog.show();
		// Only the user's own list is requested here; the recommended list follows its reply.
		newTask(new TopicAction(TaskInterface.TASK_MYCHANCETOPIC, handler), new HashMap<String, Object>());
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 66:// 我的话题，返回后再取推荐话题
		case 67:// 推荐话题，接在后面
			progressDialog.dismiss();
			if (bundle.getInt(TopicAction.BUNDLE_KEY_STATE) == 2) {
				@SuppressWarnings("unchecked")
				List<TopicBean> topicList = (List<TopicBean>) bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA);
				// Reply 66 fills slot 0 and reply 67 slot 1, so the user's topics stay ahead of
				// the recommended ones whatever order the lists arrive in.
				adapter.setData(msg.what == 66 ? 0 : 1, topicList);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, bundle.getString(TopicAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			}
			// The recommended list is fetched after reply 66 whether it succeeded or failed, so a
			// failed first load still shows recommendations.
			if (msg.what == 66)
				newTask(new TopicAction(TaskInterface.TASK_RECOMMENDCHANCETOPIC, handler), new HashMap<String, Object>());
			break;
		case ChanceTopicAdapter.CLICK_TOPIC:
			Intent topicIntent = new Intent(this, TopicDetailActivity.class);
			topicIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, bundle.getString(ChanceTopicAdapter.BUNDLE_KEY_TOPIC_NAME));
			topicIntent.putExtra(TopicDetailActivity.PARAM_ITEMPOSITION, bundle.getInt(ChanceTopicAdapter.BUNDLE_KEY_ITEMPOSITION));
			startActivityForResult(topicIntent, REQUESTCODE_TOPICDETAIL);
			break;
		case ChanceTopicAdapter.CLICK_SUBSCRIBETOPIC:
			focusPosition = bundle.getInt(ChanceTopicAdapter.BUNDLE_KEY_ITEMPOSITION);
			// The tapped position indexes the adapter's combined data list.
			TopicBean topic = adapter.getData().get(focusPosition);
			Map<String, Object> focusParams = new HashMap<String, Object>();
			focusParams.put(TopicAction.PARAM_IDENTIFY, topic.getName());
			// The topic's current focus state is sent with its name; the state to show comes back
			// in the reply.
			focusParams.put(TopicAction.PARAM_FOCUS, topic.getFocusState());
			progressDialog.show();
			newTask(new TopicAction(TaskInterface.TASK_FOCUSTOPIC, handler), focusParams);
			break;
		case 56:// 订阅或取消订阅返回
			progressDialog.dismiss();
			if (bundle.getInt(TopicAction.BUNDLE_KEY_STATE) == 2) {
				int focus = bundle.getInt(TopicAction.BUNDLE_KEY_FOCUS);
				// Updates the entry at the position stored when the request was sent.
				adapter.getData().get(focusPosition).setFocusState(focus);
				adapter.notifyDataSetChanged();
				// 通知首页刷新机会列表
				sendBroadcast(new Intent(MainActivity.BROCASTACTION_REFRESHCHANCE));
				// A focus value of 1 reads as subscribed; any other value reads as unsubscribed.
				Toast.makeText(this, focus == 1 ? "订阅成功" : "取消订阅成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, bundle.getString(TopicAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 话题详情中订阅状态可能已改变
		if (requestCode == REQUESTCODE_TOPICDETAIL && resultCode == RESULT_OK) {
			// The result carries a list position and a new focus state, which replaces that
			// entry's state before the list is redrawn.
			int position = data.getIntExtra(TopicDetailActivity.INTENT_KEY_ITEMPOSITION, -1);
			adapter.getData().get(position).setFocusState(data.getIntExtra(TopicDetailActivity.INTENT_KEY_FOCUS, -1));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back)
			exit();
	}
}
