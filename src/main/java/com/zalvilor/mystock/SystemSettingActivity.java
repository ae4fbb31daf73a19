/*
 * Settings screen linking to gender, refresh, SNS binding, password change, about and logout.
 * Binding and password change each reuse one progress dialog and start a UserAction. Replies 60
 * and 63 reach handlerFunction, which dismisses the dialog and either opens the next screen or
 * shows the returned message. resultType starts as RESULTCODE_NORMAL and becomes
 * RESULTCODE_CLEARCACHE after the gender screen returns 1. exit() hands it to setResult so the
 * caller learns whether to clear its cache.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zalvilor.action.UserAction;
import com.zalvilor.bean.SnsBean;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.tools.TaskInterface;

import java.io.Serializable;
import java.util.List;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
	public static int RESULTCODE_NORMAL=0;
	public static int RESULTCODE_CLEARCACHE=1;
	/**
	 * Request code that onActivityResult matches to treat the reply as coming from the gender
	 * screen.
	 */
	private final int REQUESTCODE_GENDERSETTING=1;
	
	private LinearLayout ll_accountSetting;
	private TextView tv_exit;
	private TextView tv_aboutSparator;
	private CustomProgressDialog progressDialog;
	/**
	 * Result code delivered to the caller by exit(); it can only move from normal to clear-cache.
	 */
	private int resultType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.system_setting_main);
		
		LinearLayout ll_back=(LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		TextView tv_gender=(TextView) findViewById(R.id.tv_gender);
		tv_gender.setOnClickListener(this);
		TextView tv_refreshSet=(TextView) findViewById(R.id.tv_refreshSet);
		tv_refreshSet.setOnClickListener(this);
		
		ll_accountSetting=(LinearLayout) findViewById(R.id.ll_accountSetting);
		TextView tv_bindSns=(TextView) findViewById(R.id.tv_bindSns);
		tv_bindSns.setOnClickListener(this);
		TextView tv_chanagePasswd=(TextView) findViewById(R.id.tv_chanagePasswd);
		tv_chanagePasswd.setOnClickListener(this);
		ll_accountSetting.setVisibility(View.VISIBLE);
		
		TextView tv_about=(TextView) findViewById(R.id.tv_about);
		tv_about.setOnClickListener(this);
		tv_aboutSparator=(TextView) findViewById(R.id.tv_aboutSparator);
		
		tv_exit=(TextView) findViewById(R.id.tv_exit);
		tv_exit.setVisibility(View.VISIBLE);
		tv_exit.setOnClickListener(this);
		progressDialog=new CustomProgressDialog(this, false);
		// The dialog is shared by several actions, so each click sets its own message before
		// showing it.
		progressDialog.setMessage("退出中,请梢候..");
		
		resultType=RESULTCODE_NORMAL;
		MobclickAgent.onEvent(this, "Enter_Settings");
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing on destroy keeps the dialog from outliving the activity's window; the null
		// check guards a repeated call.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	@Override
	public void exit() {
		// setResult must come before finish for the caller to receive resultType.
		setResult(resultType);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			v.setClickable(false);
			// Back goes through exit() rather than finish() so the clear-cache result is not lost.
			exit();
			break;
		case R.id.tv_gender:
			Intent genderIntent=new Intent(this,GenderSettingActivity.class);
			startActivityForResult(genderIntent, REQUESTCODE_GENDERSETTING);
			break;
		case R.id.tv_refreshSet:
			Intent RefreshSetting=new Intent(this,RefreshSettingActivity.class);
			startActivity(RefreshSetting);
			break;
		case R.id.tv_bindSns:
			progressDialog.setMessage("正在查询绑定列表,请稍候..");
			progressDialog.show();
			UserAction getSnsList=new UserAction(TaskInterface.TASK_GETSNSLIST, handler);
			newTask(getSnsList, null);
			break;
		case R.id.tv_chanagePasswd:
			progressDialog.setMessage("正在查询账号状态,请稍候..");
			progressDialog.show();
			UserAction checkPasswd=new UserAction(TaskInterface.Task_HASPASSWD, handler);
			newTask(checkPasswd, null);
			break;
		case R.id.tv_about:
			Intent aboutIntent=new Intent(this,AboutSettingActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.tv_exit:
			progressDialog.setMessage("退出中,请梢候..");
			progressDialog.show();
			v.setClickable(false);
			// Hiding the exit entry and its separator removes the logout control while logout
			// runs.
			tv_exit.setVisibility(View.GONE);
			tv_aboutSparator.setVisibility(View.GONE);
			logOut();
			break;

		default:
			break;
		}
	}	
	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		switch (msg.what) {
		// State 2 means success. Any other state shows the returned message and leaves the
		// bundle's list unread.
		case 60:
			progressDialog.dismiss();
			int getSnsState=bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String getSnsMsg=bundle.getString(UserAction.BUNDLE_KEY_MSG);
			if(getSnsState!=2){
				Toast.makeText(this,getSnsMsg, Toast.LENGTH_SHORT).show();
				break;
			}
			boolean hasPasswd=bundle.getBoolean(UserAction.BUNDLE_KEY_HASPASSWD);
			@SuppressWarnings("unchecked")
			List<SnsBean> accountList=(List<SnsBean>) bundle.getSerializable(UserAction.BUNDLE_KEY_DATA);
			Intent bindSnsIntent=new Intent(this,BindSnsActivity.class);
			bindSnsIntent.putExtra(BindSnsActivity.PARAM_SNSLIST, (Serializable) accountList);
			bindSnsIntent.putExtra(BindSnsActivity.PARAM_HASPASSWD, hasPasswd);
			startActivity(bindSnsIntent);
			break;
		case 63:
			progressDialog.dismiss();
			int checkState=bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// Same success rule as case 60: state 2 opens the password screen, anything else shows
			// the message.
			if(checkState==2){
				boolean isHasPasswd=bundle.getBoolean(UserAction.BUNDLE_KEY_HASPASSWD);
				Intent modifyPasswdIntent=new Intent(this,PasswdModifyActivity.class);
				modifyPasswdIntent.putExtra(PasswdModifyActivity.PARAM_HASPASSWD, isHasPasswd);
				startActivity(modifyPasswdIntent);
			}else{
				String checkMsg=bundle.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this,checkMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		switch (requestCode) {
		case REQUESTCODE_GENDERSETTING:
			//修改性别返回后
			//判断清除缓存
			if(resultCode==1){
				resultType=RESULTCODE_CLEARCACHE;
			}
			break;

		default:
			break;
		}
	}
}
