/*
 * Lets the user sign in with a phone number, with an email or user name, or through a social
 * account, then routes the result. onClick checks the account field against the current loginType,
 * shows the progress dialog and starts a LoginAction task with platform code 4 (phone) or 5
 * (email/user name). Social buttons hand off to SNSAuth, and onActivityResult passes that login's
 * callback back to it. The task's answer arrives in handlerFunction as message 22: state 3 stores
 * the user and opens MainActivity, state 2 opens ConfirmNickActivity, and any other state shows
 * the returned message. onDestroy ends the whole process only when isExit was set by the back key.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.LoginAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.SNSAuth;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: LoginActivity
 * @Description: 登录界面,默认是手机登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Returned by getTag() for BaseActivity.
     */
    public static String TAG = "LoginActivity";

    private EditText et_account, et_passwd;

    /**
     * Holds one of the two constants below. It starts as phone mode in onCreate and only the
     * ll_acountLogin toggle changes it; comparisons use equals.
     */
    private String loginType;

    private ImageView iv_accountIcon; // 用户标识icon，可能是手机或email

    private ImageView iv_accountLogin; // 点击此按钮可以切换登录类型

    /**
     * Set only in onKeyDown for the back key and read in onDestroy to decide whether to kill the
     * process.
     */
    private boolean isExit;

    private TextView tv_forgetPasswd; // 忘记密码

    /**
     * The launching intent is kept so a successful login can reuse it, with its extras, to start
     * MainActivity.
     */
    private Intent intent;

    /**
     * Created in onCreate, then released and nulled in onDestroy.
     */
    private SNSAuth snsAuth;

    /**
     * These mode markers are only compared with loginType and never sent; the server gets the
     * numeric platform code (4 or 5).
     */
    private String PHONE_ACCOUNT_LOGIN = "PHONE_ACOUNT_LOGIN";

    private String EMAIL_ACCOUNT_LOGIN = "EMAIL_ACOUNT_LOGIN";

    /**
     * Shown before a login task starts, dismissed when message 22 arrives, and dismissed again in
     * onDestroy.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        intent = getIntent();

        TextView tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        et_account = (EditText) findViewById(R.id.et_account);
        et_passwd = (EditText) findViewById(R.id.et_passwd);

        tv_forgetPasswd = (TextView) findViewById(R.id.tv_forgetPasswd);
        tv_forgetPasswd.setOnClickListener(this);

        LinearLayout ll_loginBtn = (LinearLayout) findViewById(R.id.ll_loginBtn);
        ll_loginBtn.setOnClickListener(this);

        // sns帐号登录，如微信、微博、QQ
        LinearLayout ll_snsAuth = (LinearLayout) findViewById(R.id.ll_snsLogin);
        // Every child of the social row gets this activity as its listener, so onClick dispatches
        // on their ids. A child whose id has no case in the switch does nothing.
        for (int i = 0; i < ll_snsAuth.getChildCount(); i++) {
            View v = ll_snsAuth.getChildAt(i);
            v.setOnClickListener(this);
        }

        iv_accountIcon = (ImageView) findViewById(R.id.iv_accountIcon);
        iv_accountLogin = (ImageView) findViewById(R.id.iv_loginAccount);
        // Starts in phone mode; the toggle in onClick switches between the two modes.
        loginType = PHONE_ACCOUNT_LOGIN;

        snsAuth = new SNSAuth(this);
        progressDialog = new CustomProgressDialog(this, false);
        progressDialog.setMessage("请稍候..");
        MobclickAgent.onEvent(this, "Auth_Enter"); // 进入登录页面
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checked for null because the field is cleared right after, so the dialog is not reused
        // once the activity is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        snsAuth.onDestroy();
        snsAuth = null;

        // Only a back-key exit reaches here with isExit true. Analytics is told about the kill
        // before System.exit ends the process.
        if (isExit) {
            MobclickAgent.onKillProcess(getApplicationContext());
            System.exit(0);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register: // 注册帐号
                MobclickAgent.onEvent(this, "Auth_Register_Action"); // 登录页面中的进入注册页面操作
                Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
                break;
            case R.id.tv_forgetPasswd:
                Intent forgetPasswdIntent = new Intent(LoginActivity.this, ForgetPasswdActivity.class);
                startActivity(forgetPasswdIntent);
                break;
            case R.id.ll_loginBtn:
                // String.valueOf turns the field's text into a String; the email branch also
                // rejects the literal text "null".
                String account = String.valueOf(et_account.getText());
                int LoginType = -1;
                if (loginType.equals(PHONE_ACCOUNT_LOGIN)) {
                    // An empty or null result means the number is valid; any other value is the
                    // error text. Showing it and breaking out of the switch means no task is
                    // started.
                    String phoneError = StringUtil.getInstance().checkPhoneFormat(account);
                    if (!TextUtils.isEmpty(phoneError)) {
                        Toast.makeText(LoginActivity.this, phoneError, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    LoginType = 4; // 手机登录
                } else if (loginType.equals(EMAIL_ACCOUNT_LOGIN)) {
                    // Email/user-name mode only checks that the field is not empty; it does not
                    // check the format.
                    if (TextUtils.isEmpty(account) || "null".equals(account)) {
                        Toast.makeText(LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    LoginType = 5; // 邮箱/用户名登录
                }

                // The password is not checked here and is sent as typed.
                String passwd = String.valueOf(et_passwd.getText());
                progressDialog.show();
                Map<String, Object> pagram = new HashMap<String, Object>();
                // The platform code also comes back in the result bundle, where it picks the
                // analytics event on success.
                pagram.put("PLATFORM", LoginType);
                pagram.put("USERNAME", account);
                pagram.put("PASSWORD", passwd);
                // The task reports back through handler as message 22, which is handled in
                // handlerFunction.
                LoginAction loginTask = new LoginAction(TaskInterface.TASK_LOGIN, handler);
                newTask(loginTask, pagram);
                break;
            case R.id.ll_wxLogin:
                // The SNS codes 3, 0 and 1 match the WX, Sina and QQ analytics cases in
                // handlerFunction's success branch.
                snsAuth.loginBySns(3);
                break;
            case R.id.ll_sinaLogin:
                snsAuth.loginBySns(0);
                break;
            case R.id.ll_qqLogin:
                snsAuth.loginBySns(1);
                break;
            // Each mode sets its own icon, hint and input type: numeric for phone, plain text for
            // email. Forgot-password is visible only in phone mode, and the toggle icon shows the
            // mode it will switch to.
            case R.id.ll_acountLogin: // 登录类型切换
                if (loginType.equals(PHONE_ACCOUNT_LOGIN)) {
                    iv_accountIcon.setImageResource(R.drawable.ic_input_account);
                    et_account.setHint("邮箱/用户名");
                    et_account.setInputType(InputType.TYPE_CLASS_TEXT);
                    tv_forgetPasswd.setVisibility(View.GONE);

                    iv_accountLogin.setImageResource(R.drawable.ic_login_phone);
                    loginType = EMAIL_ACCOUNT_LOGIN;
                } else if (loginType.equals(EMAIL_ACCOUNT_LOGIN)) {
                    iv_accountIcon.setImageResource(R.drawable.ic_input_phone);
                    et_account.setHint("手机号码");
                    et_account.setInputType(InputType.TYPE_CLASS_NUMBER);
                    tv_forgetPasswd.setVisibility(View.VISIBLE);

                    iv_accountLogin.setImageResource(R.drawable.ic_login_account);
                    loginType = PHONE_ACCOUNT_LOGIN;
                }
                // Both fields are cleared so text typed in one mode is never submitted in the
                // other.
                et_account.setText("");
                et_passwd.setText("");
                et_account.requestFocus();

                break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = null;
        bundle = msg.getData();
        switch (msg.what) {
            case 22: // 登录任务
                progressDialog.dismiss();
                // The platform code of the finished login, matching the codes sent by the button
                // handlers.
                int loginPlatForm = bundle.getInt("PLATFROM");

                // 登录处理
                int state = bundle.getInt("LoginActionSate");
                if (state == 3) { // 登录注册成功
                    long uid = bundle.getLong("UID");
                    bundle.getString("BUNDLE_KEY_USERNAME");
                    String nick = bundle.getString("NICKNAME");
                    String token = bundle.getString("BUNDLE_KEY_TOKEN");
                    String userPic = bundle.getString("BUNDLE_KEY_USERPIC");

                    // The session is stored before MainActivity starts, so that screen finds a
                    // logged-in user.
                    application.setLoginUser(uid, nick, userPic, token);

                    switch (loginPlatForm) {
                        case 0:
                            MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_Sina");
                            break;
                        case 1:
                            MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_QQ");
                            break;
                        case 3:
                            MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_WX");
                            break;
                        case 4:
                            MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_Phone");
                            break;
                        case 5:
                            MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_Email");
                            break;
                    }

                    // Reusing the launching intent carries its extras to MainActivity; finish()
                    // takes the login screen off the back stack.
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else if (state == 2) { // 需要确认昵称
                    Intent confirmNick = new Intent(LoginActivity.this, ConfirmNickActivity.class);
                    confirmNick.putExtras(bundle);
                    confirmNick.putExtra(ConfirmNickActivity.PARAM_PLATFORM, loginPlatForm);
                    startActivity(confirmNick);
                } else {
                    String errorMessage = bundle.getString("LoginActionMSG");
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }// end switch
    }// end handlerFunction

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets isExit and calls exit(), then returns false. All other keys go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            isExit = true;
            exit();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理第三方登录的回调
        snsAuth.listenActivityResult(requestCode, resultCode, data);
    }
}
