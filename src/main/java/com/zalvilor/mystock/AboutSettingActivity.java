/*
 * Screen that shows the app name and version, opens the welcome screen, and checks for a newer
 * version. A tap on the version row shows a progress dialog and starts a SystemAction task that
 * reports back to the shared handler. handlerFunction then reads message 50 to decide between an
 * update dialog and a toast, and message 43 to forward download progress to that dialog. The
 * version row stays disabled from the tap until the result message arrives, so only one check runs
 * at a time.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.SystemAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.CustomVersionDialog;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.StringUtil;
import com.zalvilor.tools.TaskInterface;

/**
 * 关于界面逻辑类
 */
public class AboutSettingActivity extends BaseActivity implements OnClickListener {
    /**
     * Created on first use in showVersionDialog and reused for later checks; it stays null until
     * an update dialog has been shown.
     */
    private CustomVersionDialog versionDialog;
    private CustomProgressDialog cpd;
    private RelativeLayout ll_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_setting);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        TextView tv_welcome = (TextView) findViewById(R.id.tv_welcome);
        tv_welcome.setOnClickListener(this);

        ll_version = (RelativeLayout) findViewById(R.id.ll_version);
        ll_version.setOnClickListener(this);

        TextView tv_appNameAndVersion = (TextView) findViewById(R.id.tv_appNameAndVersion);
        tv_appNameAndVersion.setText(String.valueOf(Constant.appName + Constant.appVersion));

        TextView tv_version = (TextView) findViewById(R.id.tv_versionNumber);
        tv_version.setText(String.valueOf(Constant.appVersion));

        // Built once here and reused for every check: shown on the version-row tap and dismissed
        // when message 50 arrives.
        cpd = new CustomProgressDialog(this, true);
        cpd.setMessage("正在检测版本..");
    }

    @Override
    public void onDestroy() {
        // Both dialogs are dismissed and released before the activity is torn down, so neither
        // outlives its window.
        if (versionDialog != null) {
            versionDialog.dismiss();
        }
        versionDialog = null;

        if (cpd != null) {
            cpd.dismiss();
        }
        cpd = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_welcome:
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                startActivity(welcomeIntent);
                break;

            // 检测版本
            case R.id.ll_version:
                // Re-enabled only in the message 50 branch, so a second tap cannot start a
                // parallel check while one is pending.
                v.setClickable(false);
                cpd.show();
                // The task reports through handler, so its result arrives later in handlerFunction
                // rather than as a return value; no parameters are passed.
                SystemAction checkNewVerSion = new SystemAction(TaskInterface.TASK_FORCEUPDATE, handler);
                newTask(checkNewVerSion, null);
                break;

            case R.id.ll_back:
                // Disabled so repeated taps during finishing do nothing further.
                v.setClickable(false);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();

        switch (msg.what) {
            // 强制更新下载进度
            case 43:
                // Progress is delivered to the dialog that showVersionDialog created with this
                // same handler, so versionDialog is set only after that method has run.
                versionDialog.updateForceProgress(bundle);
                break;

            // 检测版本结果
            case 50:
                // Runs before the state check, so the spinner closes and the row is re-enabled on
                // both success and failure.
                cpd.dismiss();
                ll_version.setClickable(true);

                int state = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
                // Only state 2 is treated as a usable reply; any other state gives the failure
                // toast.
                if (state == 2) {
                    // 判断是否有最新版本
                    String version = bundle.getString(SystemAction.BUNDLE_KEY_VERSION);
                    boolean isForce = bundle.getBoolean(SystemAction.BUNDLE_KEY_FORCEUPDATE);

                    // A forced update always shows the dialog; otherwise only a versionCompare
                    // result of exactly 1 does, and 0, -1 or any other value gives the up-to-date
                    // toast.
                    boolean showDialog = false;
                    if (isForce) {
                        showDialog = true;
                    } else {
                        int result = StringUtil.versionCompare(version, Constant.appVersion);
                        if (result == 1) {
                            showDialog = true;
                        }
                    }

                    if (showDialog) {// 版本较新
                        String brief = bundle.getString(SystemAction.BUNDLE_KEY_VERSIONINTRODUCTION);
                        String url = bundle.getString(SystemAction.BUNDLE_KEY_URL);
                        this.showVersionDialog(version, brief, url, isForce);
                    } else {
                        Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "获取版本失败", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 版本信息提示框
     * 
     * @param version
     * @param brief
     * @param url
     * @param isForce
     */
    private void showVersionDialog(String version, String brief, String url, boolean isForce) {
        if (versionDialog == null) {
            // Passing handler lets the dialog send download-progress messages (code 43) back to
            // this activity.
            versionDialog = new CustomVersionDialog(AboutSettingActivity.this, handler);
        }
        versionDialog.setTitle(Constant.appName + version); // 设置标题
        versionDialog.setMessage(brief); // 设置明细
        versionDialog.setDownloadUrl(url); // 设置版本更新连接
        // The two branches differ only in the force flag and the negative button label; isForce is
        // also passed to the negative button as the text "true" or "false".
        if (isForce) {
            versionDialog.setForceShow(true);
            versionDialog.setPositiveText("升级");
            versionDialog.setNegativeText("退出", String.valueOf(isForce));
        } else {
            versionDialog.setForceShow(false);
            versionDialog.setPositiveText("升级");
            versionDialog.setNegativeText("取消", String.valueOf(isForce));
        }
        versionDialog.show();
    }
}
