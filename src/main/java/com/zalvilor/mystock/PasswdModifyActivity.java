/*
 * Changes the password, or sets a first one when the account never had one. PARAM_HASPASSWD
 * (default true) decides whether the old-password row is shown and checked. On submit, the old
 * password is checked only when one exists; the new one must pass the format check and, when an
 * old one exists, must differ from it. Both values then go to a UserAction TASK_CHANAGEPASSWD
 * task. Reply 59 always shows its message. On state 3 it stores the returned token in the
 * logged-in user and leaves the screen.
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
import com.zalvilor.bean.User;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

public class PasswdModifyActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_oldPassswd;

    private EditText et_oldPasswd;

    private EditText et_newPasswd;

    private TextView tv_separator;

    /**
     * Intent extra read in onCreate; when it is missing, hasPasswd is true.
     */
    public static String PARAM_HASPASSWD = "PARAM_HASPASSWD";

    private boolean hasPasswd; // true表示曾经设置过密码，false表示未设置过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_modify);

        Intent intent = getIntent();
        hasPasswd = intent.getBooleanExtra(PARAM_HASPASSWD, true);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        et_oldPasswd = (EditText) findViewById(R.id.et_oldPasswd);
        et_newPasswd = (EditText) findViewById(R.id.et_newPasswd);

        LinearLayout ll_passwdModify = (LinearLayout) findViewById(R.id.ll_passwdModify);
        ll_passwdModify.setOnClickListener(this);

        ll_oldPassswd = (LinearLayout) findViewById(R.id.ll_oldPasswd);
        tv_separator = (TextView) findViewById(R.id.tv_separator);
        // With no previous password, the old-password row and its separator are hidden.
        if (!hasPasswd) {
            ll_oldPassswd.setVisibility(View.GONE);
            tv_separator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                exit();
                break;
            case R.id.ll_passwdModify:
                // The old password is read even when its row is hidden. Its check result is used
                // only when hasPasswd is true.
                String oldPasswd = String.valueOf(et_oldPasswd.getText());
                String oldPasswdError = StringUtil.getInstance().checkPassWordFormat(oldPasswd);
                if (hasPasswd && !TextUtils.isEmpty(oldPasswdError)) { // 密码格式不对
                    // The error text from checkPassWordFormat gets a prefix marking it as about
                    // the old (旧) password; the new-password error below is marked 新 (new).
                    Toast.makeText(this, "旧" + oldPasswdError, Toast.LENGTH_SHORT).show();
                    break;
                }

                String newPasswd = String.valueOf(et_newPasswd.getText());
                String passwError = StringUtil.getInstance().checkPassWordFormat(newPasswd);
                if (!TextUtils.isEmpty(passwError)) { // 密码格式不对
                    Toast.makeText(this, "新" + passwError, Toast.LENGTH_SHORT).show();
                    break;
                }

                // For example, old "abc123" and new "abc123" are rejected here only when a
                // password already exists.
                if (hasPasswd && newPasswd.equals(oldPasswd)) {
                    Toast.makeText(this, "新密码和旧密码不能一样", Toast.LENGTH_SHORT).show();
                    break;
                }

                Map<String, Object> param = new HashMap<String, Object>();
                // The old value is always sent; when its row is hidden it is whatever the hidden
                // field holds.
                param.put(UserAction.PAGRAM_OLDPASSWD, oldPasswd);
                param.put(UserAction.PAGRAM_NEWPASSWD, newPasswd);

                UserAction chanagePasswd = new UserAction(TaskInterface.TASK_CHANAGEPASSWD, handler);
                newTask(chanagePasswd, param);
                break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 59: // 修改密码
                int modifyState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
                String chanageMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
                Toast.makeText(this, chanageMsg, Toast.LENGTH_SHORT).show();
                // On state 3 the reply's token replaces the one on the logged-in user, which is
                // handed back to the application before the screen exits. Other states leave the
                // screen open so the user can try again.
                if (modifyState == 3) {
                    // 更新token
                    String token = bundle.getString(UserAction.BUNDLE_KEY_TOKEN);
                    User loginUser = application.getLoginUser();
                    loginUser.setToken(token);
                    application.updateUserInfo(loginUser);

                    exit();
                }
                break;
        }
    }

}
