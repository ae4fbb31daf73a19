package com.zalvilor.mystock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.component.BaseActivity;
import com.zalvilor.component.CustomProgressDialog;
import com.zalvilor.component.ShareView;

import java.util.Locale;

/**
 * 显示网页的Activity
 */
public class WebPageActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Intent extra key under which the caller passes the address to open.
	 */
	public static String PAGRAM_URL = "URL";
	/**
	 * Result code handed back to the caller when exit finishes this activity.
	 */
	public static int RESULTCODE_CLOSE = 1;
	
	private CustomProgressDialog progressDialog;
	private TextView tv_articleTitle;
	private WebView wv_content;
	private String articleUrl;
	private ShareView sharePanel;
	private View view_mark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.web_page_main);
		
		tv_articleTitle=(TextView)findViewById(R.id.tv_articleTitle);
		LinearLayout ll_back=(LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		this.progressDialog=new CustomProgressDialog(this, true);
		this.progressDialog.setMessage("正在请求,请稍候..");
		
		LinearLayout ll_more=(LinearLayout)findViewById(R.id.ll_more);
		ll_more.setOnClickListener(this);
		
		wv_content=(WebView)findViewById(R.id.wv_content);
		WebSettings webSettings=this.wv_content.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv_content.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap)
			{
				super.onPageStarted(view, url, bitmap);
				if(progressDialog != null && progressDialog.isShowing() == false)
				{
					progressDialog.show();
				}
				// The WebView stays hidden from page start until onPageFinished shows it again, so
				// only the progress dialog is visible while a page loads.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				progressDialog.dismiss();
				Toast.makeText(WebPageActivity.this, "加载页面失败", Toast.LENGTH_SHORT).show();
			}
		});
		
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				// This header text is also what handlerFunction shares, so it stays empty until
				// the page reports a title.
				tv_articleTitle.setText(title);
			}
		};
		wv_content.setWebChromeClient(wvcc);
		
		Intent intent = getIntent();
		articleUrl=intent.getStringExtra(PAGRAM_URL);
		
		// With no address nothing loads, and the arrow, refresh, mask and share setup below is
		// skipped, which leaves sharePanel and view_mark null.
		if(TextUtils.isEmpty(articleUrl))
		{
			Toast.makeText(this, "url为空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			char[] httpPrexArray="http://".toCharArray();
			StringBuilder strBuilder=new StringBuilder(articleUrl);
			StringBuilder strBuilder2=new StringBuilder(articleUrl.toLowerCase(Locale.CHINA));
			
			/*确保url以http://开头,https地址保持不变*/
			if(!strBuilder2.toString().startsWith("https://"))
			{
				char temp;
				for(int i=0;i<httpPrexArray.length;i++)
				{
					temp=i < strBuilder2.length() ? strBuilder2.charAt(i) : '\0';
					if(temp == httpPrexArray[i])
					{
						if(strBuilder.charAt(i) != httpPrexArray[i])
						{
							strBuilder.delete(i, i+1);
							strBuilder.insert(i, httpPrexArray[i]);
						}
					}
					else
					{
						strBuilder.insert(i, httpPrexArray[i]);
						strBuilder2.insert(i, httpPrexArray[i]);
					}
				}
			}
			
			findViewById(R.id.ll_leftArrow).setOnClickListener(this);
			findViewById(R.id.ll_rightArrow).setOnClickListener(this);
			findViewById(R.id.ll_refresh).setOnClickListener(this);
			
			view_mark = findViewById(R.id.view_mask);
			// The mask is shown and hidden by the share panel's status listener below, so it
			// covers the page only while the panel is open.
			view_mark.setOnClickListener(this);
			/*初始新化分享面版*/
			sharePanel = (ShareView) findViewById(R.id.sharePanel);
			// The panel is given the activity's handler, and handlerFunction below reacts to
			// messages with what 60 that carry a share ID.
			sharePanel.init(this, handler, R.layout.webpage_share_view);
			sharePanel.setEnabled(true);
			sharePanel.setOnStatusListener(new ShareView.onStatusListener() {
				
				@Override
				public void onShow() {
					view_mark.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onDismiss() {
					view_mark.setVisibility(View.GONE);
				}
			});
			// Loads the prefixed address, while articleUrl keeps the address as received, and that
			// is the value that gets shared.
			wv_content.loadUrl(strBuilder.toString());
		}
	}
	
	@Override
	public void exit()
	{
		// Loading is stopped on every call, even when the call only closes an overlay.
		wv_content.stopLoading();
		
		// Each call closes only the first open layer: first the progress dialog, then the share
		// panel. The activity finishes only when neither is showing.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		else if(sharePanel !=null && sharePanel.isShow())
		{
			sharePanel.dismiss();
		}
		else
		{
			progressDialog = null;
			sharePanel = null;
			setResult(RESULTCODE_CLOSE);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
			case R.id.ll_back:
				exit();
				break;
			case R.id.view_mask:
				if(sharePanel.isShow())
				{
					sharePanel.dismiss();
				}
				break;
			case R.id.ll_refresh:
				wv_content.reload();
				break;
			case R.id.ll_more:
				// sharePanel is null when the intent gave no address.
				if(sharePanel == null) break;
				if(sharePanel.isShow())
				{
					sharePanel.dismiss();
				}
				else
				{
					sharePanel.show();
				}
				break;
			case R.id.ll_leftArrow:
				wv_content.stopLoading();
				wv_content.goBack();
				break;
			case R.id.ll_rightArrow:
				wv_content.stopLoading();
				wv_content.goForward();
				break;
		}
	}
	
	@Override
	public void handlerFunction(Message msg) {
		
		Bundle bundle=msg.getData();
		// Only what 60 is handled; any other message is ignored.
		switch (msg.what)
		{
			case 60:
				int shareID=bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
				// The title comes from onReceivedTitle; before the page reports one, sharing is
				// refused with a toast.
				String title=String.valueOf(tv_articleTitle.getText());
				if(TextUtils.isEmpty(title))
				{
					Toast.makeText(this, "获取文章标题失败", Toast.LENGTH_SHORT).show();
				}
				else
				{
					sharePanel.sharePublish(shareID, "分享文章:"+title, "分享文章:"+title, null, articleUrl);
				}
				break;
		}
	}
	
}
