/*
 * Screen where the user binds a phone number. Requesting a code validates the number, remembers
 * it, and starts a UserAction task whose reply (message 57) stores the server's code and starts a
 * one-second countdown that keeps the request button disabled. Binding compares the typed code
 * with the stored one locally and checks that the number is unchanged. On success, exit returns
 * the phone and code to the caller with result code -1 (Activity.RESULT_OK).
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 手机绑定界面逻辑类
 */
public class BindPhoneActivity extends BaseActivity implements OnClickListener {
    /**
     * Extra keys under which exit places the phone number and code in the result Intent.
     */
    public static String BUNDLE_KEY_PHONE = "BUNDLE_KEY_PHONE";
    public static String BUNDLE_KEY_CONFIRMCODE = "BUNDLE_KEY_CONFIRMCODE";

    private EditText et_phone; // 手机号文本框
    private EditText et_confirmCode; // 手机验证码文本框

    // 短信验证码模块
    private LinearLayout ll_confirmCodeBtn; // 获取验证码按钮
    private TextView tv_confirmCode; // 获取验证码按钮上的文本信息
    /**
     * Counted in whole seconds; the timer decrements it, and the button unlocks when it reaches
     * zero.
     */
    private long smsRemainTime; // 短信验证码剩余时间
    private Runnable smsRemainTimer; // 短信验证码计时器
    /**
     * Stays null until a successful message 57, so its emptiness tells the bind step that no code
     * has been requested yet.
     */
    private String confirmCode; // 保存服务器端传过来的验证码信息

    /**
     * The number the code was sent for; binding is refused if the text field no longer matches it.
     */
    private String phone; // 保存电话号码
    private LinearLayout ll_bindPhone;

    /**
     * Stays 0 (Activity.RESULT_CANCELED) unless binding succeeds and sets -1; exit reads it to
     * choose which result to return.
     */
    public int result_code;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone_main);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_confirmCode = (EditText) findViewById(R.id.et_confirmCode);
        ll_confirmCodeBtn = (LinearLayout) findViewById(R.id.ll_confirmCodeBtn);
        tv_confirmCode = (TextView) findViewById(R.id.tv_confirmCode);
        ll_bindPhone = (LinearLayout) findViewById(R.id.ll_bindPhone);
        ll_confirmCodeBtn.setOnClickListener(this);
        ll_bindPhone.setOnClickListener(this);

        // 短信验证码剩余时间计时器
        smsRemainTime = 0;
        // Each run first decrements, then either reschedules itself one second later or resets the
        // button. For example, starting at 3: runs show "2秒" and "1秒", and the third run reaches 0
        // and restores the button.
        smsRemainTimer = new Runnable() {

            @Override
            public void run() {
                smsRemainTime--;
                if (smsRemainTime > 0) {
                    tv_confirmCode.setText(smsRemainTime + "秒");
                    handler.postDelayed(this, 1000L);
                } else {
                    tv_confirmCode.setText("获取验证码");
                    ll_confirmCodeBtn.setClickable(true);
                    ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_code_btn_border);
                }
            }
        };

        // 初始化
        progressDialog = new CustomProgressDialog(this, true);
        progressDialog.setMessage("请稍候..");

        result_code = 0;
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();

        switch (msg.what) {
        // 获取验证码
            case 57:
                progressDialog.dismiss();

                String confirmCodeMsg;
                int confirmCodeState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
                if (confirmCodeState == 2) {
                    confirmCodeMsg = "验证码已下发到手机，请注意查收";
                    confirmCode = bundle.getString(UserAction.BUNDLE_KEY_DATA);
                    // Integer division of milliseconds into seconds: for example, 60000 gives 60
                    // and 59999 gives 59.
                    smsRemainTime = Constant.SMS_OVER_TIME / 1000;
                    tv_confirmCode.setText(smsRemainTime + "秒");
                    ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_background);
                    ll_confirmCodeBtn.setClickable(false);
                    // The first tick comes one second after the initial label is set, so the
                    // starting value is shown for a full second.
                    handler.postDelayed(smsRemainTimer, 1000L);
                } else {
                    // On failure confirmCode keeps its earlier value, and no countdown starts, so
                    // the button stays usable.
                    confirmCodeMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
                }
                Toast.makeText(this, confirmCodeMsg, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // 退出按钮--取消修改手机号的操作
            case R.id.ll_back:
                exit();
                break;

            // 获取验证码
            case R.id.ll_confirmCodeBtn:
                // This local variable shadows the field; the field is updated only after the
                // format check passes.
                String phone = String.valueOf(et_phone.getText());

                String errorMsg = StringUtil.getInstance().checkPhoneFormat(phone);
                if (!TextUtils.isEmpty(errorMsg)) { // 错误提示
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    this.phone = phone;
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put(UserAction.PAGRAM_PHONE, phone);
                    param.put(UserAction.PAGRAM_CONFIRMCODETYPE, UserAction.CONFIRMCODE_TYPE_BIND);

                    UserAction getConfirmCode = new UserAction(TaskInterface.TASK_GETCONFIRM_CODE, handler);
                    newTask(getConfirmCode, param);

                    progressDialog.show();
                }
                break;

            // 绑定
            case R.id.ll_bindPhone:
                String inputconfirmCode = String.valueOf(et_confirmCode.getText());

                // TextUtils.isEmpty covers both null (never requested) and an empty code from the
                // server.
                if (TextUtils.isEmpty(confirmCode)) {
                    Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 验证码不匹配
                if (!confirmCode.equals(inputconfirmCode)) {
                    Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
                    return;
                }

                String inputPhone = String.valueOf(et_phone.getText());

                String phoneErrorMsg = StringUtil.getInstance().checkPhoneFormat(inputPhone);
                if (!TextUtils.isEmpty(phoneErrorMsg)) { // 错误提示
                    Toast.makeText(this, phoneErrorMsg, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Guards against the user editing the number after requesting a code. The
                    // typed code is cleared, but confirmCode is kept, so re-entering the original
                    // number with the same code still binds.
                    if (!inputPhone.equals(this.phone)) {
                        Toast.makeText(this, "手机号已改变,请重新获取验证码", Toast.LENGTH_SHORT).show();
                        et_confirmCode.setText(""); // 清空验证码输入框
                        return;
                    }

                    // Marks success so that exit attaches the phone and code to the result.
                    result_code = -1;
                    exit();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void exit() {

        // The back button also ends here; with result_code still 0, the caller gets a cancel
        // result without extras.
        if (result_code == -1) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(BUNDLE_KEY_CONFIRMCODE, confirmCode);
            resultIntent.putExtra(BUNDLE_KEY_PHONE, phone);
            setResult(result_code, resultIntent);
        } else {
            setResult(result_code);
        }
        this.finish();
    }

}
