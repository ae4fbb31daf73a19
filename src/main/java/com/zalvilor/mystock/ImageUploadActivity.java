/*
 * Displays one image passed by path in the intent and, in upload mode, lets the user send it
 * through an ImageAction task. onCreate reads the path and the mode and shows the submit bar only
 * in upload mode. It loads a local image with AsyncBitmapLoader, showing a placeholder and
 * disabling submit if no bitmap comes back. Tapping submit disables the bar and starts the task
 * with the activity's handler. handlerFunction gets the reply, finishing with RESULTCODE_UPLOAD on
 * success or enabling submit again on failure. Back, by button or key, finishes with
 * RESULTCODE_CLOSE.
 */
package com.zalvilor.mystock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.action.ImageAction;
import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.DragImageView;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.TaskInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * description:图片预查看或上传界面
 * 流程终点，处理结果后应finish()
 */
public class ImageUploadActivity extends BaseActivity implements View.OnClickListener{

	public final static int RESULTCODE_UPLOAD=1;
	public final static int RESULTCODE_CLOSE=2;
	
	public static String PAGRAM_KEY_IMAGESRC="IMAGESRC";
	public static String PAGRAM_KEY_ISUPLOAD="ISUPLOAD";
	private DragImageView iv_review;
	private ImageView iv_nosources;
	private TextView tv_submit;
	
	private AsyncBitmapLoader asyncBitmapLoader;
	
	private boolean isLocalImage;
	
	/**
	 * False by default when the intent carries no ISUPLOAD extra, which gives preview mode.
	 */
	private boolean isUpload;
	private String imageSrc;
	private LinearLayout ll_submit;
	
	private String TAG = ImageUploadActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_selected);
		
		//参数加载
		ll_submit = (LinearLayout)findViewById(R.id.ll_submit);
		tv_submit = (TextView)findViewById(R.id.tv_submit);
		TextView tv_activityName = (TextView)findViewById(R.id.tv_activityName);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		iv_review = (DragImageView)findViewById(R.id.iv_review);
		iv_nosources =(ImageView)findViewById(R.id.iv_nosources);
		
		asyncBitmapLoader = new AsyncBitmapLoader();
		
		Intent intent = getIntent();
		imageSrc= intent.getStringExtra(PAGRAM_KEY_IMAGESRC);
		isUpload=intent.getBooleanExtra(PAGRAM_KEY_ISUPLOAD, false);
		
		// A null or empty path becomes "", so the indexOf check below never runs on null.
		if (TextUtils.isEmpty(imageSrc)){
			imageSrc="";
		}
		if(imageSrc.indexOf("http://")>0){
			isLocalImage=false;
		}else{
			isLocalImage=true;
		}
		
		// Preview mode hides the whole submit bar, so only the back action is left.
		if(!isUpload){
			tv_activityName.setText(getString(R.string.appName_imagePreview));
			ll_submit.setVisibility(View.GONE);
		}else {
			tv_activityName.setText(getString(R.string.appName_upLoadImage));
			
			ll_submit = (LinearLayout)findViewById(R.id.ll_submit);
			ll_submit.setVisibility(View.VISIBLE);
			ll_submit.setOnClickListener(this);
		}
		
		//execute
		if (isLocalImage){
			// The callback decides between the image and the placeholder, depending on whether a
			// bitmap was produced.
			asyncBitmapLoader.downloadImage(imageSrc, iv_review, new AsyncBitmapLoader.ImageCallBack() {
				
				@Override
				public void imageLoad(String imageUrl, ImageView imageView, Bitmap bitmap) {
					if (bitmap!=null){
						iv_review.setImageBitmap(bitmap);
						iv_nosources.setVisibility(View.GONE);
						iv_review.setVisibility(View.VISIBLE);
						Log.e(TAG, "load finish:"+(bitmap!=null));
					}else{
						// The bar stays visible but cannot be tapped, and the label says why.
						tv_submit.setText("选取操作不可用");
						ll_submit.setClickable(false);
						
						iv_nosources.setVisibility(View.VISIBLE);
						iv_review.setVisibility(View.GONE);
						
						Toast.makeText(ImageUploadActivity.this, "无法获取到图片", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	@Override
	public void handlerFunction(Message msg) {
		// the upload's reply: on success the flow ends here, else the picture can be sent again
		if (msg.what == TaskInterface.TASK_UPLOADBITMAP) {
			Bundle bundle = msg.getData();
			if (ImageAction.UPLOADSUCCESS.equals(bundle.getString(ImageAction.BUNDLE_KEY_STATE))) {
				setResult(RESULTCODE_UPLOAD);
				finish();
			} else {
				// Shows the task's own message, then undoes the hiding done on submit so the user
				// can retry.
				Toast.makeText(this, bundle.getString(ImageAction.BUNDLE_KEY_MSG), Toast.LENGTH_SHORT).show();
				tv_submit.setVisibility(View.VISIBLE);
				ll_submit.setClickable(true);
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			setResult(RESULTCODE_CLOSE);
			finish();
			break;
		case R.id.ll_submit:
			//点击后禁用防止连点
			ll_submit.setClickable(false);
			tv_submit.setVisibility(View.GONE);
			// The task reads the file path under PAGRAM_FILESRC.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(ImageAction.PAGRAM_FILESRC, imageSrc);
			// The task's reply comes back through the handler to handlerFunction as
			// TASK_UPLOADBITMAP.
			newTask(new ImageAction(TaskInterface.TASK_UPLOADBITMAP, handler), param);
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Gives the same result as the back button, so the caller treats both the same way.
			setResult(RESULTCODE_CLOSE);
			finish();
			break;
			
		default:
			// Keys other than back are left to the default handling.
			b=super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}
	
}
