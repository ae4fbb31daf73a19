/*
 * Shows either the users a given user follows or the users who follow them, chosen by the TYPE and
 * UID intent extras. The list is fetched once in onCreate through a UserAction task, and the
 * reply's users are appended to a RelationAdapter. The adapter posts row taps (0) and follow
 * toggles (1) to the shared handler. handlerFunction turns a toggle into a follow or unfollow task
 * that carries the row position, so the reply (24 or 23) can update that row's status. A progress
 * dialog covers each toggle request and is dismissed when its reply arrives.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.PullToRefreshListView;
import com.zalvilor.component.RelationAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注/被关注列表
 * 
 */
public class RelationshipActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Intent extra keys callers use to pass the list type (one of the RelationType constants) and
	 * the uid of the user whose list is shown.
	 */
	public static String PAGRAM_TYPE = "TYPE";
	public static String PAGRAM_UID = "UID";

	public static final int RelationType_Follow = 1; // 关注
	public static final int RelationType_Befollow = 2; // 被关注

	private PullToRefreshListView pv_relationList;
	private ListView lv_relationList;
	private RelationAdapter relationAdapter;

	private int type;// 关注或被关注
	private long uid; // 当前页面所展示用户的uid
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.relationship_main);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing UID extra gives -1, and a missing TYPE gives 0, which matches neither case
		// below and leaves the title empty.
		uid = intent.getLongExtra(PAGRAM_UID, -1);
		type = intent.getIntExtra(PAGRAM_TYPE, 0);
		String activityName = "";
		switch (type) {
		case RelationType_Follow:
			activityName = getResources().getString(R.string.followActivityName);
			break;
		case RelationType_Befollow:
			activityName = getResources().getString(R.string.befollowActivityName);
			break;

		default:
			break;
		}

		// 操作栏
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		TextView tv_activityName = (TextView) findViewById(R.id.tv_activityName);
		tv_activityName.setText(activityName);

		// 初始化数据列表
		pv_relationList = (PullToRefreshListView) findViewById(R.id.pv_relationList);
		// Pull refresh and pull load are both off, so the list is filled only by the single
		// request at the end of onCreate.
		pv_relationList.setPullRefreshEnabled(false);
		pv_relationList.setPullLoadEnabled(false);
		lv_relationList = pv_relationList.getRefreshableView();
		// The adapter gets the logged-in user's uid, not the displayed user's. It also gets the
		// handler and the list view, and it doubles as the scroll listener below.
		relationAdapter = new RelationAdapter(this, handler, application
				.getLoginUser().getUid(), lv_relationList);
		lv_relationList.setAdapter(relationAdapter);
		lv_relationList.setOnScrollListener(relationAdapter);
		lv_relationList.setDividerHeight(0);

		// 初始化请求提示
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候...");

		// 加载数据
		Map<String, Object> pagram = new HashMap<String, Object>();
		pagram.put(UserAction.PAGRAM_UID, uid);
		pagram.put(UserAction.PAGRAM_RELATIONSHIPTYPE, type);
		UserAction getRelationship = new UserAction(
				TaskInterface.TASK_GETRELATIONSHIP, handler);
		newTask(getRelationship, pagram);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// UID and ITEMPOSITION are read for every message. Messages without them get 0 from the
		// Bundle getters, which the reply cases do not use.
		long fuid = bundle.getLong("UID");
		int itemPosition = bundle
				.getInt("ITEMPOSITION");

		switch (msg.what) {
		case 0:// 查看用户
			Intent userInfoIntent = new Intent(this, UserInfoActivity.class);
			userInfoIntent.putExtra("UID", fuid);
			startActivity(userInfoIntent);
			break;

		case 1:// 关注/取消关注
			int relationType = bundle
					.getInt("RELATIONTYPE");
			Map<String, Object> pagram = new HashMap<String, Object>();
			int TaskId ;
			// RELATIONTYPE 0 asks to unfollow; any other value asks to follow.
			if (relationType == 0) {
				TaskId = TaskInterface.TASK_UNFOLLOWUSER;
				pagram.put(UserAction.PAGRAM_UNFOLLOWUID, fuid);
			}else{
				TaskId = TaskInterface.TASK_FOLLOWUSER;
				pagram.put(UserAction.PAGRAM_FOLLOWUID, fuid);
			}
			// The row position travels with the task so the reply can find the row to update.
			pagram.put(UserAction.PAGRAM_ITEMPOSITION, itemPosition);

			UserAction changeRelationship = new UserAction(
					TaskId, handler);
			newTask(changeRelationship, pagram);
			progressDialog.show();
			break;

		case 23:// 取消关注返回
			int unfollowResult = bundle
					.getInt(UserAction.BUNDLE_KEY_UNFOLLOWRESULT);
			// Only result 2 counts as success. On success the row at the returned position is set
			// to status -1 and redrawn.
			if (unfollowResult == 2) {
				int unFollowItemPosition = bundle
						.getInt(UserAction.BUNDLE_KEY_ITEMPOSITION);
				relationAdapter.getItem(unFollowItemPosition).setStatus(
						-1);
				relationAdapter.notifyDataSetChanged();
				Toast.makeText(this, "取消关注成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "取消关注失败", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
			break;

		case 24:// 增加关注返回
			int followResult = bundle
					.getInt(UserAction.BUNDLE_KEY_FOLLOWRESULT);
			if (followResult == 2) {
				int followItemPosition = bundle
						.getInt(UserAction.BUNDLE_KEY_ITEMPOSITION);
				// On a successful follow, the row takes whatever follow status the reply supplies
				// rather than a fixed value.
				relationAdapter.getItem(followItemPosition).setStatus(
						bundle.getInt(UserAction.BUNDLE_KEY_FOLLOWSTATUS));
				relationAdapter.notifyDataSetChanged();
				Toast.makeText(this, "关注成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "关注失败", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
			break;

		case 28:// 获取列表返回
			int getState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String getMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			if (getState == 2) {
				@SuppressWarnings("unchecked")
				List<User> relationList = (List<User>) bundle
						.getSerializable(UserAction.BUNDLE_KEY_RELATIONSHIPLIST);
				// Returned users are appended to the adapter's existing list rather than replacing
				// it.
				relationAdapter.getRelationList().addAll(relationList);
				relationAdapter.notifyDataSetChanged();
			} else {
				// On failure the server's message is shown and the list is left as it was.
				Toast.makeText(this, getMsg, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog before the activity goes away keeps an open dialog from outliving
		// its window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
