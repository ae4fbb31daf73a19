package com.zalvilor.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalvilor.mystock.UserInfoActivity;

/**
 * An AtSpan whose uid is already known (a reply's "uid:nick"), so a click opens the user's page
 * without looking the nick up first.
 */
public class UserPage extends AtSpan {
	private Context context;
	private long uid;

	public UserPage(Context context, long uid) {
		super(context, null);
		this.context = context;
		this.uid = uid;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(context, UserInfoActivity.class);
		intent.putExtra(UserInfoActivity.PAGRAM_UID, uid);
		context.startActivity(intent);
	}
}
