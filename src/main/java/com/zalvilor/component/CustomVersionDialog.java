/*
 * Shows an app update prompt with a normal mode and a forced mode. The negative button posts
 * CLICK_NEGATIVE_BTN (80) with the stored tag under BUNDLE_KEY_NEGATIVETAG, then closes. In normal
 * mode the positive button hands the URL to NotificationTools and closes. In forced mode it swaps
 * the buttons for a progress panel and runs a SystemAction download whose reports go to the
 * handler. The caller must pass those reports to updateForceProgress, which moves the bar and, on
 * success, opens the package installer; on failure it brings the buttons back with a retry prompt.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.action.SystemAction;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;
import com.zalvilor.tools.NotificationTools;
import com.zalvilor.tools.TaskInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CustomVersionDialog extends Dialog implements View.OnClickListener {

	private String TAG = "CustomVersionDialog";
	
	private LinearLayout ll_configure;//configure 布局
	
	private RelativeLayout ll_title;//标题栏布局
	
	private TextView tv_title;//标题文本控件
	
	private TextView tv_message;//消息文本控件
	
	private TextView tv_negative;//取消按钮
	
	private TextView tv_positive;//确定按钮
	
	private LinearLayout ll_negative;//取消按钮父控件
	
	private LinearLayout ll_positive;//确定按钮父控件
	
	private LinearLayout ll_forceUpdate;//强制更新

	private TextView tv_updateTip;//更新提示文本
	
	private TextView tv_progress;//进度文本
	
	private ProgressBar pb_progress;//进度条
		
	private Context context;
	
	private Handler handler;
	
	private NotificationTools mNotification;//消息通知类

	/**
	 * Once set, the dialog ignores keys and the positive button downloads in place instead of in
	 * the background.
	 */
	private boolean forceShow;//标记是否强制更新
	
	private String downloadUrl;
	
	private String negativeTag;
	
	/**
	 * Prevents a second finished report from opening the installer again for the same download.
	 */
	private boolean isInstalling;
	
	/**negative标签**/
	public static String BUNDLE_KEY_NEGATIVETAG = "NEGATIVETAG";
	
	/**点击退出按钮**/
	public static final int CLICK_NEGATIVE_BTN = 80;
	
	
	public CustomVersionDialog(Context context) {
		// This constructor and the next only call the superclass: no layout or views are bound, so
		// the other methods need the handler constructor.
		super(context);
	}

	public CustomVersionDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomVersionDialog(Context context, Handler handler) {
		
		super(context, R.style.Dialog);
		setContentView(R.layout.version_dialog);
		
		/** init component **/
		ll_configure = (LinearLayout)findViewById(R.id.ll_configure);
		ll_title = (RelativeLayout)findViewById(R.id.ll_title);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_message = (TextView)findViewById(R.id.tv_message);
		
		tv_negative = (TextView)findViewById(R.id.tv_negative);
		tv_positive = (TextView)findViewById(R.id.tv_positive);
		ll_negative = (LinearLayout)findViewById(R.id.ll_negative);
		ll_positive = (LinearLayout)findViewById(R.id.ll_positive);
		// The title bar stays hidden until setTitle receives a non-empty title.
		ll_title.setVisibility(View.GONE);
		ll_negative.setOnClickListener(this);
		ll_positive.setOnClickListener(this);
		
		/** force update **/
		ll_forceUpdate = (LinearLayout)findViewById(R.id.ll_forceUpdate);
		tv_updateTip = (TextView)findViewById(R.id.tv_updateTip);
		tv_progress = (TextView)findViewById(R.id.tv_progress);
		pb_progress = (ProgressBar)findViewById(R.id.pb_progress);
		
		this.context = context;
		this.handler = handler;
		mNotification = new NotificationTools(context);
		// Outside taps never close this dialog, whatever the mode.
		setCanceledOnTouchOutside(false);
		forceShow = false;
		
		tv_message.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	}

	/**
	 * @Description：设置标题文本内容
	 */
	public void setTitle(String title){
		if(!TextUtils.isEmpty(title)){
			ll_title.setVisibility(View.VISIBLE);
			tv_title.setText(title);
		}
	}
	
	/**
	 * @Description：设置显示文本内容
	 */
	public void setMessage(String msg){
		if(!TextUtils.isEmpty(msg)){
			tv_message.setText(msg);
		}
	}
	
	/**
	 * @Description：更改确定按钮文本内容
	 */
	public void setPositiveText(String  text){
		if(!TextUtils.isEmpty(text)){
			tv_positive.setText(text);
		}
	}
	
	/**
	 * @Description：更改取消按钮文本内容
	 */
	public void setNegativeText(String  text,String tag){
		if(!TextUtils.isEmpty(text)){
			tv_negative.setText(text);
		}
		// The tag is stored even when the text is empty, and may be null; it is sent back with the
		// negative click.
		negativeTag = tag;
	}
	
	public void setDownloadUrl(String url){
		downloadUrl = url;
	}
	
	/**
	 * @Description：设置是否强制显示,如果为true,则不允许取消下载
	 */
	public void setForceShow(boolean enable){
		
		// Passing false does nothing, so once forced mode is on it cannot be turned off.
		if(enable){
			forceShow = true;
			setCanceledOnTouchOutside(false);
		}
	}


	@Override
	public void onClick(View v) {
		
		
		
		switch (v.getId()) {
		case R.id.ll_negative:
			
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_NEGATIVETAG, negativeTag);
			// Posted before dismiss, and in both modes, so the negative button stays a way out
			// even during a forced update.
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_NEGATIVE_BTN);
			dismiss();
			break;
		case R.id.ll_positive:
			
			// Without a URL the dialog closes and nothing is posted to the handler.
			if(TextUtils.isEmpty(downloadUrl)){
				dismiss();
				Log.e(TAG, "empty download Url");
				return;	
			}
			
			if(forceShow){/**force update**/
				isInstalling = false;//每次进行下载或者重新下载时,否设置为未安装
				ll_configure.setVisibility(View.GONE);
				ll_forceUpdate.setVisibility(View.VISIBLE);
				Map<String, Object> param = new HashMap<String, Object>();
				param.put(SystemAction.PAGRAM_APPURL, downloadUrl);
				// Progress reports arrive on the handler; this class sees them only through
				// updateForceProgress.
				SystemAction downloadTask = new SystemAction(TaskInterface.TASK_DOWNLOADAPP,handler);
				downloadTask.execute(param);
			}else{/**非强制更新**/				
				mNotification.startDownLoadTask(downloadUrl);//开始下载任务
				dismiss();
			}
			break;
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, including back, as unhandled while forced mode is on.
		if (forceShow) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * @Description：更新强制更新的文本显示 
	 */
	public void updateForceProgress(Bundle bundle){
		// States: 1 starts, 2 carries DOWNLOADPROGRESS, 3 carries FILEURL, 4 is failure. A missing
		// key reads as 0 and any other value matches no case.
		int state = bundle.getInt("DOWNLOADSTATE");
		switch (state) {
		case 1://开始下载
			
			tv_updateTip.setText("正在下载,请稍后..");
			pb_progress.setProgress(0);
			tv_progress.setText(String.valueOf(0)+"%");
			
			break;
		case 2://下载中
			
			int progress = bundle.getInt("DOWNLOADPROGRESS");
			pb_progress.setProgress(progress);
			// For example, progress 42 sets the bar to 42 and shows "42%".
			tv_progress.setText(String.valueOf(progress)+"%");
			break;
		case 3://下载结束
		case 4://下载失败
			
			if(state == 3){/**下载成功**/
				
				if(isInstalling){
					return;
				}
				
				Uri installUri=null;
				String url = bundle.getString("FILEURL");
				if(!TextUtils.isEmpty(url)){
					File file = new File(url);
					// A zero-length file is deleted and installUri stays null, so a finished
					// download with no content takes the failure branch.
					if(file!=null && file.length()>0 ){
						installUri = Uri.fromFile(file);
					}else{
						try{
							file.delete();
						}catch(Exception e){
							Log.e(TAG, "del new version apk error:"+e.getMessage());
						}
					}
				}
				
				if(installUri!=null){
					Intent install = new Intent(Intent.ACTION_VIEW); 
					// The APK MIME type makes the system open its package installer for the file.
					install.setDataAndType(installUri, "application/vnd.android.package-archive"); 
					context.startActivity(install);
					
					isInstalling=true;
					
					// The button panel comes back after the installer opens, so the prompt is
					// shown again if the user returns.
					ll_configure.setVisibility(View.VISIBLE);
					ll_forceUpdate.setVisibility(View.GONE);
				}else{/**下载失败**/
					ll_configure.setVisibility(View.VISIBLE);
					ll_forceUpdate.setVisibility(View.GONE);
					// Because downloadUrl and forceShow are unchanged, tapping the positive button
					// again repeats the forced download.
					tv_message.setText("新版本下载失败,是否重新下载?");
					tv_positive.setText("重新下载");
				}
				
			}else{/**下载失败**/
				
				ll_configure.setVisibility(View.VISIBLE);
				ll_forceUpdate.setVisibility(View.GONE);
				tv_message.setText("新版本下载失败,是否重新下载?");
				// A reported failure shows the same retry prompt as an empty or missing file.
				tv_positive.setText("重新下载");
			}
			
			break;
		}
	}
}
