/*
 * Collects a nickname and submits a registration request carrying it, together with whatever
 * phone, password or third-party login extras the launching Intent holds. onCreate pre-fills the
 * nickname field, onClick validates the nickname and starts a UserAction task, and handlerFunction
 * receives the reply. On state 3 it stores the logged-in user, finishes the activities stacked
 * above the first one and opens MainActivity; on any other state it shows the returned message.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvilor.action.LoginAction;
import com.zalvilor.action.UserAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 确认昵称后注册：手机注册(PARAM_PHONE、PARAM_PASSWD)，
 * 或第三方帐号首次登录(登录返回的 OPENID、NICKNAME、ACCESSTOKEN、EXPIRESIN)
 */
public class ConfirmNickActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys read by onClick; when the platform extra is absent, onClick falls back to
	 * 4.
	 */
	public static String PARAM_PLATFORM = "PARAM_PLATFORM";
	public static String PARAM_PHONE = "PARAM_PHONE";
	public static String PARAM_PASSWD = "PARAM_PASSWD";

	private EditText et_nick;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_nick_main);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_confirm).setOnClickListener(this);
		et_nick = (EditText) findViewById(R.id.et_nick);
		// 第三方帐号带来的昵称作为默认值
		et_nick.setText(getIntent().getStringExtra(LoginAction.BUNDLE_KEY_NICKNAME));

		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// Only messages with what equal to 38 are handled; for any other message the dialog shown
		// in onClick stays up.
		if (msg.what != 38)
			return;
		progressDialog.dismiss();
		if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 3) {
			long uid = bundle.getLong(UserAction.BUNDLE_KEY_UID);
			// The avatar path is built from the new uid, so uid 1024 gives Constant.userPicPrex +
			// "1024.jpg".
			application.setLoginUser(uid, bundle.getString(UserAction.BUNDLE_KEY_NICKNAME),
					Constant.userPicPrex + uid + ".jpg", bundle.getString(UserAction.BUNDLE_KEY_TOKEN));
			// 关闭登录注册页面后进入首页
			List<BaseActivity> activityList = ActivityManager.getInstance().getActivityList();
			// Walks the list from the last entry down to index 1, so the activity at index 0 is
			// kept and every one above it is finished.
			for (int i = activityList.size() - 1; i > 0; i--) {
				activityList.get(i).finish();
			}
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			Toast.makeText(this, bundle.getString(UserAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_confirm:
			String nick = String.valueOf(et_nick.getText()).trim();
			if (TextUtils.isEmpty(nick)) {
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = getIntent();
			Map<String, Object> param = new HashMap<String, Object>();
			// Extras the Intent does not carry are stored as null, so the same map serves both the
			// phone flow and the third-party flow.
			param.put(UserAction.PAGRAM_PLATFORM, intent.getIntExtra(PARAM_PLATFORM, 4));
			param.put(UserAction.PAGRAM_NICKNAME, nick);
			param.put(UserAction.PAGRAM_PHONE, intent.getStringExtra(PARAM_PHONE));
			param.put(UserAction.PAGRAM_PASSWD, intent.getStringExtra(PARAM_PASSWD));
			param.put(UserAction.PAGRAM_OPENID, intent.getStringExtra(LoginAction.BUNDLE_KEY_OPENID));
			param.put(UserAction.PAGRAM_ACCESSTOKEN, intent.getStringExtra(LoginAction.BUNDLE_KEY_ACCESSTOKEN));
			param.put(UserAction.PAGRAM_EXPIRESIN, intent.getStringExtra(LoginAction.BUNDLE_KEY_EXPIRESIN));
			// The dialog is dismissed in handlerFunction once the reply arrives.
			progressDialog.show();
			newTask(new UserAction(TaskInterface.TASK_REGISTERUSER, handler), param);
			break;
		}
	}
}
