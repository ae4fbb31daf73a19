/*
 * Lists the users the logged-in user follows, grouped by first letter, and opens a private chat
 * when one is tapped. onCreate requests the follow list through a UserAction task. handlerFunction
 * sorts the returned list by first-letter spelling and hands it to ContactAdapter. It also
 * receives the adapter's CLICK_USER messages, whose uid, nickname and avatar URL are passed on to
 * ChatActivity.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.ContactAdapter;
import com.zalvilor.tools.TaskInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人：我关注的用户，按首字母分组，点击进入私信；可进入用户搜索
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {
	private ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_main);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);
		ListView lv_content = (ListView) findViewById(R.id.lv_content);
		// The adapter gets the activity's handler, so row clicks come back as messages to
		// handlerFunction; it is also registered as the list's scroll listener.
		adapter = new ContactAdapter(this, handler, lv_content);
		// Letter headers only make sense because handlerFunction sorts the list before handing it
		// over.
		adapter.setDisplayFirstCharacter(true);
		lv_content.setAdapter(adapter);
		lv_content.setOnScrollListener(adapter);

		// 关注列表
		Map<String, Object> pagram = new HashMap<String, Object>();
		pagram.put(UserAction.PAGRAM_UID, application.getLoginUser().getUid());
		// Asks for the follow relationship of the logged-in user's own uid, so the list holds the
		// people this user follows.
		pagram.put(UserAction.PAGRAM_RELATIONSHIPTYPE, RelationshipActivity.RelationType_Follow);
		newTask(new UserAction(TaskInterface.TASK_GETRELATIONSHIP, handler), pagram);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case ContactAdapter.CLICK_USER:
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtra(ChatActivity.PAGRAM_OTHERUID, bundle.getLong(ContactAdapter.BUNDLE_KEY_UID));
			chatIntent.putExtra(ChatActivity.PAGRAM_OTHERNICK, bundle.getString(ContactAdapter.BUNDLE_KEY_NICK));
			chatIntent.putExtra(ChatActivity.PAGRAM_OTHERUSERPIC, bundle.getString(ContactAdapter.BUNDLE_KEY_FACE_URL));
			startActivity(chatIntent);
			break;
		case 28:
			// Message 28 with state 2 takes the list path; any other state only shows the server's
			// message.
			if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 2) {
				@SuppressWarnings("unchecked")
				List<User> contactList = (List<User>) bundle.getSerializable(UserAction.BUNDLE_KEY_RELATIONSHIPLIST);
				// 同一首字母的联系人需相邻
				Collections.sort(contactList, new Comparator<User>() {
					@Override
					public int compare(User lhs, User rhs) {
						// String compareTo orders by character value, so equal spellings compare
						// as 0 and end up next to each other.
						return lhs.getFirstCharacterSpelling().compareTo(rhs.getFirstCharacterSpelling());
					}
				});
				// The sorted list is set before notifyDataSetChanged so that the redraw sees it.
				adapter.setData(0, contactList);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, bundle.getString(UserAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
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
			exit();
			break;
		case R.id.ll_search:
			startActivity(new Intent(this, SearchFromNet.class));
			break;
		}
	}
}
