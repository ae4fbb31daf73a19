/*
 * Resets a password by phone. One button requests an SMS code and the other submits phone, code
 * and new password, each as a UserAction task whose reply returns to handlerFunction. The phone
 * number is checked before either request is sent. A successful code request starts a countdown on
 * the code button. The countdown is driven by the smsRemainTimer Runnable posted to the shared
 * handler, and it keeps the button disabled until the count reaches zero.
 */
package com.zalvilor.mystock;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码：手机获取验证码后设置新密码
 */
public class ForgetPasswdActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_phone;
	private EditText et_confirmCode;
	private EditText et_passwd;
	private LinearLayout ll_confirmCodeBtn;
	private TextView tv_confirmCode;
	private long smsRemainTime;// 短信验证码剩余时间
	/**
	 * Reposts itself every second while time remains; it is only started from handlerFunction
	 * after a code is sent.
	 */
	private Runnable smsRemainTimer;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_passwd_main);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_resetPasswd).setOnClickListener(this);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_confirmCode = (EditText) findViewById(R.id.et_confirmCode);
		et_passwd = (EditText) findViewById(R.id.et_passwd);
		ll_confirmCodeBtn = (LinearLayout) findViewById(R.id.ll_confirmCodeBtn);
		ll_confirmCodeBtn.setOnClickListener(this);
		tv_confirmCode = (TextView) findViewById(R.id.tv_confirmCode);

		smsRemainTimer = new Runnable() {
			@Override
			public void run() {
				// Decrements before checking, so with a start of 60 the label shows 60 at once,
				// then 59 a second later, and the button is restored on the tick that reaches 0,
				// sixty seconds after the start.
				smsRemainTime--;
				if (smsRemainTime > 0) {
					tv_confirmCode.setText(smsRemainTime + "秒");
					handler.postDelayed(this, 1000L);
				} else {
					tv_confirmCode.setText("获取验证码");
					// Re-enabling the button here is the only thing that allows a new code request
					// after a successful one.
					ll_confirmCodeBtn.setClickable(true);
					ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_code_btn_border);
				}
			}
		};

		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 57:// 获取验证码
			progressDialog.dismiss();
			String confirmCodeMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 2) {
				confirmCodeMsg = "验证码已下发到手机，请注意查收";
				// SMS_OVER_TIME is divided by 1000, matching the 1000 ms tick, to give whole
				// seconds for the countdown.
				smsRemainTime = Constant.SMS_OVER_TIME / 1000;
				tv_confirmCode.setText(smsRemainTime + "秒");
				ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_background);
				// Disabling the button blocks repeat code requests until the timer reaches zero.
				ll_confirmCodeBtn.setClickable(false);
				handler.postDelayed(smsRemainTimer, 1000L);
			}
			Toast.makeText(this, confirmCodeMsg, Toast.LENGTH_SHORT).show();
			break;
		case 58:// 重置密码
			progressDialog.dismiss();
			Toast.makeText(this, bundle.getString(UserAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
			// Only state 3 closes the page; on any other state the user stays and can correct the
			// input and retry.
			if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 3)
				exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back) {
			exit();
			return;
		}
		// Both request buttons need a valid phone, so it is checked before branching; a non-empty
		// error string from checkPhoneFormat stops the click.
		String phone = String.valueOf(et_phone.getText());
		String phoneError = StringUtil.getInstance().checkPhoneFormat(phone);
		if (!TextUtils.isEmpty(phoneError)) {
			Toast.makeText(this, phoneError, Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(UserAction.PAGRAM_PHONE, phone);
		switch (v.getId()) {
		case R.id.ll_confirmCodeBtn:
			param.put(UserAction.PAGRAM_CONFIRMCODETYPE, UserAction.CONFIRMCODE_TYPE_FINDPW);
			newTask(new UserAction(TaskInterface.TASK_GETCONFIRM_CODE, handler), param);
			break;
		case R.id.ll_resetPasswd:
			String confirmCode = String.valueOf(et_confirmCode.getText());
			// The code is only checked for being non-empty here; the server reply decides whether
			// it matches.
			if (TextUtils.isEmpty(confirmCode)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			String passwd = String.valueOf(et_passwd.getText());
			String passwdError = StringUtil.getInstance().checkPassWordFormat(passwd);
			if (!TextUtils.isEmpty(passwdError)) {
				Toast.makeText(this, passwdError, Toast.LENGTH_SHORT).show();
				return;
			}
			param.put(UserAction.PAGRAM_CONFIRMCODE, confirmCode);
			param.put(UserAction.PAGRAM_PASSWD, passwd);
			newTask(new UserAction(TaskInterface.TASK_RESETPASSED, handler), param);
			break;
		}
		// Reached only after a task was started, because every validation failure above returns
		// before the dialog is shown.
		progressDialog.show();
	}
}
