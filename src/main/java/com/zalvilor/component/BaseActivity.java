package com.zalvilor.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalvilor.action.UserAction;
import com.zalvilor.mystock.ActivityManager;
import com.zalvilor.mystock.LoginActivity;
import com.zalvilor.mystock.MainActivity;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.PushService;
import com.zalvilor.tools.Task;
import com.zalvilor.tools.TaskInterface;

import java.util.Map;

/**
 * Every message posted to handler, task results included, reaches handlerFunction. The screen is
 * listed in ActivityManager from onCreate to onDestroy, and Back calls exit().
 */
public abstract class BaseActivity extends Activity {

	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR = "ERROR";
	protected String TAG = getClass().getSimpleName();
	protected StockApplication application;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TaskInterface.TASK_LOGINREDICT:
				// MainActivity stays and takes the user to the login screen.
				ActivityManager.getInstance().clearActivityExTag(MainActivity.TAG);
				Intent redirect = new Intent(MainActivity.BROCASTACTION_LOGINREDIRECT);
				redirect.setPackage(getPackageName());
				sendBroadcast(redirect);
				break;
			case TaskInterface.TASK_NETERROR:
				Toast.makeText(BaseActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
			handlerFunction(msg);
		}
	};

	private BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetworkState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (StockApplication) getApplication();
		ActivityManager.getInstance().addActivity(this);
		checkNetworkState();
		registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(netStateReceiver);
		ActivityManager.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public abstract void handlerFunction(Message msg);

	public String getTag() {
		return TAG;
	}

	public void exit() {
		finish();
	}

	/**
	 * Runs the task; its results go to the handler the task was built with.
	 */
	@SuppressWarnings("unchecked")
	public void newTask(Task task, Map<String, Object> param) {
		task.execute(param);
	}

	/**
	 * The logout result comes to a handler of its own, since what 39 means other things on the
	 * screens. The local login is cleared only after the request, which still needs the token.
	 */
	protected void logOut() {
		UserAction logoutAction = new UserAction(TaskInterface.TASK_LOGOUT, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TaskInterface.TASK_LOGOUT) {
					application.logout();
					PushService.actionStop(getApplicationContext());
					startActivity(new Intent(BaseActivity.this, LoginActivity.class));
					ActivityManager.getInstance().clearAllActivity();
				}
			}
		});
		newTask(logoutAction, null);
	}

	private void checkNetworkState() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Constant.networkState = Constant.NETWORK_TYPE.NONE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			Constant.networkState = Constant.NETWORK_TYPE.WIFI;
		} else {
			Constant.networkState = Constant.NETWORK_TYPE.MOBILE;
		}
	}
}
