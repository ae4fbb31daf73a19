/*
 * Shows a settings screen with a toggle for loading images only on Wi-Fi and a cache-clearing
 * action behind a confirmation dialog, then returns a result code to the caller. initUI reads the
 * stored flag from the application's preferences and draws the matching icon; each tap on the row
 * flips the flag, saves it and redraws. The dialog is built with the activity's handler, so its
 * confirmation arrives in handlerFunction as message 70. That message clears the cache and
 * switches resultType to RESULTCODE_CLEARCACHE. exit passes resultType to setResult, dismisses the
 * dialog and finishes.
 */
package com.zalvilor.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomConfigureDialog;

/**
 * description:通用配置setting 页会退出场景：
 * 触发场景如下：图片加载配置、缓存清理（有对话框）；
 * 退出场景：点击返回，
 * 返回值说明：普通退出：0
 * 清理缓存：1
 */
public class GenderSettingActivity extends BaseActivity implements View.OnClickListener{

	public static final int RESULTCODE_NORMAL=0;
	public static final int RESULTCODE_CLEARCACHE=1;
	private CustomConfigureDialog cfgDialog;
	
	private ImageView iv_loadImageOnWifi;
	
	private boolean onlyLoadImageOnWifi;
	
	/**
	 * Starts as RESULTCODE_NORMAL in initUI and becomes RESULTCODE_CLEARCACHE once a clear is
	 * confirmed, whether or not the clear succeeds.
	 */
	private int resultType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_setting);
		
		initUI();
		
	}
	private void initUI() {
		LinearLayout ll_back =  (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		RelativeLayout ll_loadImageOnWifi  =  (RelativeLayout) findViewById(R.id.ll_loadImageOnWifi);
		ll_loadImageOnWifi.setOnClickListener(this);
		
		iv_loadImageOnWifi = (ImageView)findViewById(R.id.iv_loadImageOnWifi);
		// Defaults to false when nothing is stored yet; the key must match the one written in
		// onClick or the saved choice would not be read back.
		onlyLoadImageOnWifi=application.getDataFromPref("LOAGINIMAGEONWIFI", false);
		setLoadImageSettingUI();
		
		TextView tv_clearLocalCache = (TextView)findViewById(R.id.tv_clearLocalCache);
		tv_clearLocalCache.setOnClickListener(this);
		
		// The handler is what routes the dialog's confirm message back into handlerFunction.
		cfgDialog= new CustomConfigureDialog(this, true, handler);
		cfgDialog.setMessage("是否清空缓存?");
		cfgDialog.setTitle("缓存清空");
		
		resultType = GenderSettingActivity.RESULTCODE_NORMAL;
	}

	
	@Override
	public void exit() {
		// The result must be set before finish so the calling screen receives it.
		setResult(resultType); 
		if (cfgDialog!=null){
			cfgDialog.dismiss();
		}
		cfgDialog =null;
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Disabling the back view stops a second tap from running exit again while the screen
			// is finishing.
			v.setClickable(false);
			exit();
			break;
		case R.id.ll_loadImageOnWifi:
			// Inverts the flag, so false becomes true and true becomes false; it is saved at once
			// so the choice persists.
			onlyLoadImageOnWifi=!onlyLoadImageOnWifi?true:false;
			application.saveData2Pref("LOAGINIMAGEONWIFI", onlyLoadImageOnWifi);
			setLoadImageSettingUI();
			break;
		case R.id.tv_clearLocalCache:
			cfgDialog.show();
			break;

		default:
			break;
		}
	}
	
	private void setLoadImageSettingUI() {
		if (onlyLoadImageOnWifi){
			iv_loadImageOnWifi.setImageResource(R.drawable.ic_show_image_on_wifi_lighted);
		}else{
			iv_loadImageOnWifi.setImageResource(R.drawable.ic_show_image_on_wifi);
		}
	}
	@Override
	public void handlerFunction(Message msg) {
		switch (msg.what) {
		case 70: //对话框确认清空缓存
			//更改返回值
			resultType = GenderSettingActivity.RESULTCODE_CLEARCACHE;
			// resultType is already changed above, so the caller sees 1 even when this reports
			// failure.
			if(application.clearLocalCache()){
				Toast.makeText(GenderSettingActivity.this, "清除完毕", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(GenderSettingActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
}
