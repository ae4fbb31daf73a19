/*
 * Registers a user by phone number or starts sign-in through a social platform. Requesting a
 * password checks the phone and runs a UserAction task. Its reply comes to handlerFunction, which
 * stores the returned phone and password and starts a one-second countdown that keeps the request
 * button disabled. The register button then compares the typed password with the stored one and
 * opens ConfirmNickActivity. Social sign-in goes through SNSAuth, which gets activity results
 * forwarded here; its outcome arrives as message 22 and either logs the user in and opens
 * MainActivity or asks for a nickname.
 */
package com.zalvilor.mystock;

import android.content.Intent;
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
import com.zalvilor.tools.SNSAuth;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	private static String TAG = "RegisterActivity";
    private EditText et_phone;
    private EditText et_passwd;
    private LinearLayout ll_registerBtn;
    private LinearLayout ll_getPasswdBtn;
    private TextView tv_getPass;

    private SNSAuth snsAuth;
    private CustomProgressDialog progressDialog;
    private String phone;
    private String passwd;

    /**
     * Seconds left before a password can be requested again; the reply handler sets it and the
     * timer counts it down.
     */
    private long smsRemainTime;
	private Runnable smsRemainTimer;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_main);
      
        smsRemainTime=0;
        // Counts down the wait before a new password can be requested, once per second
        smsRemainTimer = new Runnable() {
			@Override
			public void run() {
				// Decrements before showing the count and reschedules itself only while above
				// zero; at zero the button text, clickability and background are restored.
				smsRemainTime--;
				if(smsRemainTime>0){
					tv_getPass.setText(smsRemainTime+"秒");
					handler.postDelayed(this, 1000);
				}else{
					tv_getPass.setText("获取密码");
					ll_getPasswdBtn.setClickable(true);
					ll_getPasswdBtn.setBackgroundResource(R.drawable.confirm_background_light);
				}
			}
		};
        TextView tv_login=(TextView)this.findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        ll_getPasswdBtn= (LinearLayout)this.findViewById(R.id.ll_getPasswdBtn);
        ll_getPasswdBtn.setOnClickListener(this);
        tv_getPass =(TextView)this.findViewById(R.id.tv_getpasswd);
        et_phone = (EditText)this.findViewById(R.id.et_phone);
        et_passwd = (EditText)this.findViewById(R.id.et_passwd);
        ll_registerBtn=(LinearLayout)this.findViewById(R.id.ll_registerBtn);
        ll_registerBtn.setOnClickListener(this);
        LinearLayout ll_snsLogin=(LinearLayout)this.findViewById(R.id.ll_snsRegister);
        // Every child of the social row gets this listener; onClick tells them apart by id.
        for(int i=0;i<ll_snsLogin.getChildCount();i++){
        	View  v = ll_snsLogin.getChildAt(i);
        	v.setOnClickListener(this);
        }
        snsAuth = new SNSAuth(this);
        progressDialog = new CustomProgressDialog(RegisterActivity.this, false);
		progressDialog.setMessage("请稍候..");
    }
	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 22:
			progressDialog.dismiss();
			// State 3 logs in and clears the stack, state 2 needs a nickname first, and any other
			// state shows the returned message.
			int state = bundle.getInt("LoginActionSate");
			if(state==3){
				application.setLoginUser(bundle.getLong("UID"), bundle.getString("NICKNAME"),
						bundle.getString("BUNDLE_KEY_USERPIC"), bundle.getString("BUNDLE_KEY_TOKEN"));
				List<BaseActivity> activityList = ActivityManager.getInstance().getActivityList();
				// Finishes activities from the end of the list down, stopping before index 0, so
				// the first entry stays alive; this activity is then finished explicitly.
				for(int i=activityList.size()-1;i>0;i--){
					BaseActivity baseActivity = activityList.get(i);
					baseActivity.finish();
				}
				Intent mainIntent = new Intent(RegisterActivity.this,MainActivity.class);
				RegisterActivity.this.startActivity(mainIntent);
				RegisterActivity.this.finish();
			}else if(state==2){
				int loginPlatForm = bundle.getInt("PLATFROM");
				Intent confirmNick = new Intent(RegisterActivity.this, ConfirmNickActivity.class);
				confirmNick.putExtras(bundle);
				// The whole reply bundle is forwarded, plus the platform under the key
				// ConfirmNickActivity reads.
				confirmNick.putExtra(ConfirmNickActivity.PARAM_PLATFORM, loginPlatForm);
				RegisterActivity.this.startActivity(confirmNick);
			} else {
				String errorMessage = bundle.getString("LoginActionMSG");
				Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			break;
		case 57:
			progressDialog.dismiss();
			int getPasswdState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String getPasswdMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			// Only state 2 stores the phone and password and starts the countdown; otherwise the
			// returned message is shown as it is.
			if(getPasswdState==2){
				phone=bundle.getString(UserAction.BUNDLE_KEY_PHONE);
				passwd=bundle.getString(UserAction.BUNDLE_KEY_DATA);
				getPasswdMsg="密码将通过短信发送到手机.";
				// Divided by 1000 to get the number of one-second ticks; e.g. 60000 gives 60, so
				// the button stays disabled for about a minute.
				smsRemainTime=Constant.SMS_OVER_TIME/1000;
				tv_getPass.setText(smsRemainTime+"秒");
				ll_getPasswdBtn.setBackgroundResource(R.drawable.confirm_background);
				ll_getPasswdBtn.setClickable(false);
				// The first tick runs one second later, so the starting count stays on screen for
				// a full second.
				handler.postDelayed(smsRemainTimer, 1000);
				
			}
			Toast.makeText(RegisterActivity.this, getPasswdMsg, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.tv_login:
				exit();
				break;
			case R.id.ll_getPasswdBtn:
				// This local phone shadows the field; the field is set only from the server reply,
				// and that is what registration passes on.
				String phone = String.valueOf(et_phone.getText());
				String phoneError = StringUtil.getInstance().checkPhoneFormat(phone);
				if(!TextUtils.isEmpty(phoneError)){
					Toast.makeText(RegisterActivity.this, phoneError, Toast.LENGTH_SHORT).show();
					break;
				}
				
				// The dialog is dismissed when the reply arrives as message 57.
				progressDialog.show();
				
				Map<String ,Object> param = new HashMap<String, Object>();
				param.put(UserAction.PAGRAM_PHONE, phone);
		    	param.put(UserAction.PAGRAM_CONFIRMCODETYPE,UserAction.CONFIRMCODE_TYPE_PASSWD);
				UserAction  getPasswd = new UserAction(TaskInterface.TASK_GETCONFIRM_CODE, handler);
				newTask(getPasswd, param);
				break;
			case R.id.ll_registerBtn:
				// passwd stays null until a password request succeeds, so registering before that
				// is refused.
				if(TextUtils.isEmpty(passwd)){
					Toast.makeText(RegisterActivity.this, "请先获取密码", Toast.LENGTH_SHORT).show();
					break;
				}
				String inputPasswd = String.valueOf(et_passwd.getText());
				if(!passwd.equals(inputPasswd)){
					Toast.makeText(RegisterActivity.this, "输入的密码有误", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent confirmNickIntent = new Intent(this,ConfirmNickActivity.class);
				confirmNickIntent.putExtra(ConfirmNickActivity.PARAM_PHONE, String.valueOf(this.phone));
				confirmNickIntent.putExtra(ConfirmNickActivity.PARAM_PASSWD, String.valueOf(passwd));
				confirmNickIntent.putExtra(ConfirmNickActivity.PARAM_PLATFORM, 4);
				this.startActivity(confirmNickIntent);
				break;
			case R.id.ll_wxRegister:
				snsAuth.loginBySns(3);
				break;
			case R.id.ll_sinaRegister:
				snsAuth.loginBySns(0);
				break;
			case R.id.ll_qqRegister:
				snsAuth.loginBySns(1);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so SNSAuth can complete a platform login that returns through an activity
		// result.
		snsAuth.listenActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Dismisses any open dialog and drops the reference, then notifies SNSAuth.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		snsAuth.onDestroy();
	}

	@Override
	public String getTag(){
		return TAG;
	}
}
