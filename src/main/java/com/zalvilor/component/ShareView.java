/*
 * A bottom share panel that slides in and out by scrolling its own content, and that turns a
 * tapped platform option into a share request. init() inflates the panel and sets up the platform
 * share clients. It must run before show(), dismiss() or any share call. A tap on an option only
 * sends a SHARE message through the handler given to init(). sharePublish() is the separate entry
 * point that builds and sends the request for the chosen platform. The isShow and isMoving flags
 * are shared by touch handling, show() and dismiss(), so a new slide cannot start while one is
 * still animating.
 */
package com.zalvilor.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.AsyncBitmapLoader;
import com.zalvilor.tools.Constant;
import com.zalvilor.tools.MessageTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ShareView extends RelativeLayout implements View.OnClickListener
{
	private String TAG = "ShareView";
	/**
	 * Message "what" value that onClick sends through the handler when a supported option is
	 * tapped.
	 */
	public static final int SHARE = 60;
	/**
	 * Bundle key under which onClick stores the tapped option's view id, which is the value
	 * sharePublish switches on.
	 */
	public static String BUNDLE_KEY_SHAREID = "SHAREID";
	// 屏幕高度
	private int mScreenHeigh = 0;
	private int mScreenWidth = 0;
	private int downY = 0;
	private int moveY = 0;
	private int scrollY = 0;
	private int upY = 0;
	/**
	 * True while the Scroller is still animating; computeScroll refreshes it each frame, and
	 * show()/dismiss() do nothing while it is set.
	 */
	private Boolean isMoving = false;
	private View view;
	private Scroller mScroller;
	/**
	 * Height of the inflated panel, read after layout; until then it stays 0, so an early show()
	 * or dismiss() animates by 0 pixels.
	 */
	private int viewHeight = 0;
	private boolean isShow = false;
	public boolean mEnabled = true;
	public boolean mOutsideTouchable = true;
	public onStatusListener statusListener;
	
	private Handler handler;
	private Bundle extraDataBundle;
	private int mDuration = 500;
	private Activity mActivity;
	private AsyncBitmapLoader asyncBitmapLoader;
	private IWXAPI mWeixinShareAPI;
	private IWeiboShareAPI mSinaShareAPI;
	private Tencent mQQShareAPI;
	private IUiListener qqShareListener;
	/**
	 * Number of entries in supportArray; indices 0 to 3 are matched by the switch in
	 * getShareSupportOption.
	 */
	private int shareItemCount = 4;
	private boolean[] supportArray;

	public ShareView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ShareView(Context context)
	{
		super(context);
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

	}

	/**
	 * Call this once before using the view; contentView is a layout id whose layout must contain
	 * ll_close, ll_shareOption and the option rows.
	 */
	public void init(Activity activity, Handler handler, int contentView)
	{
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		mScroller = new Scroller(activity);
		mScreenHeigh = Constant.screentHeight;
		mScreenWidth = Constant.screentWidth;
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
		view = LayoutInflater.from(activity).inflate(contentView, null);
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, layoutParams);
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The height is only known after the first layout pass, so it is read in a posted runnable
		// instead of right after addView.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				viewHeight = view.getHeight();
			}
		});
		this.scrollTo(0, mScreenHeigh);
		this.handler = handler;
		mActivity = activity;
		asyncBitmapLoader = new AsyncBitmapLoader();
		mWeixinShareAPI = WXAPIFactory.createWXAPI(mActivity, "YOUR_WEIXIN_APP_ID");	//微信分享接口
		mSinaShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, "YOUR_SINA_APP_KEY");	//新浪微博分享接口
		mQQShareAPI = Tencent.createInstance("YOUR_QQ_APP_ID",mActivity);	//QQ空间分享接口
		// Share results from the QQ SDK: success and error each show a short toast, and cancel is
		// silent.
		qqShareListener = new IUiListener() {
			@Override
			public void onCancel() {
			}
			@Override
			public void onComplete(Object response) {
				Toast.makeText(mActivity, "QQ空间分享成功", 0).show();;
			}
			@Override
			public void onError(UiError e) {
				Toast.makeText(mActivity, "QQ空间分享失败", 0).show();
			}
		};
		// The share clients are created just above, and this method calls methods on them, so it
		// must run after they exist.
		getShareSupportOption();
		LinearLayout ll_close = (LinearLayout) view.findViewById(R.id.ll_close);
		ll_close.setOnClickListener(this);
	}
	
	/**
	 * Builds supportArray, then tags each clickable option with its index. Tagging walks the
	 * LinearLayout children of ll_shareOption and, inside each, its LinearLayout children, in
	 * layout order, numbering them 0, 1, 2 and so on. That order must therefore match the switch
	 * indices: 0 and 1 need WeChat installed, while 2 and 3 are always marked supported.
	 */
	public void getShareSupportOption(){
		supportArray = new boolean[shareItemCount];
		for(int i=0; i<shareItemCount; i++){
			boolean isSupport = false;
			switch (i) {
				case 0:
				case 1: {
					isSupport = mWeixinShareAPI.isWXAppInstalled();
					if (isSupport) {
						mWeixinShareAPI.registerApp("YOUR_WEIXIN_APP_ID");
					}
					break;
				}
				
				// Weibo is marked supported even when its app is absent. registerApp is only
				// called when the app is installed.
				case 2: {
					boolean isSupport_aboveApi18 = mSinaShareAPI.isWeiboAppInstalled();
					if (isSupport_aboveApi18) {
						mSinaShareAPI.registerApp();
					}
					
					isSupport = true;
					break;
				}
	
				case 3:	{
					isSupport = true;
					break;
				}
			}
			supportArray[i]=isSupport;
		}
		int itemPosition = 0;
		LinearLayout ll_shareOpt = (LinearLayout) view.findViewById(R.id.ll_shareOption);
		for(int i=0; i<ll_shareOpt.getChildCount(); i++){						//分享选项根ViewGroup
			View view = ll_shareOpt.getChildAt(i);
			if(view instanceof LinearLayout){
				LinearLayout ll = (LinearLayout)view;
				for(int j=0; j<ll.getChildCount(); j++){
					View childView = ll.getChildAt(j);
					if(childView instanceof LinearLayout){
						childView.setOnClickListener(this);
						// onClick reads this index to look up supportArray, so each tagged view
						// maps to one platform slot.
						childView.setTag(R.id.itemPositionTag, itemPosition);
						itemPosition++;
					}
				}
			}
		}
	}

	/**
	 * 禁止滑动时不拦截触摸事件
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When sliding is disabled, returning false leaves every touch to the child views.
		if (!mEnabled)
		{
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Tracks a vertical drag relative to the ACTION_DOWN point. While the panel is shown, dragging
	 * down follows the finger with a negative scroll. On release, the panel either slides out or
	 * snaps back. The event is always passed on to RelativeLayout afterwards, and its result is
	 * returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean flag = true;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downY = (int) event.getY();
				// When the panel is already shown, the DOWN event is consumed here and never
				// reaches super.onTouchEvent.
				if (isShow)
				{
					return true;
				}

				break;
			case MotionEvent.ACTION_MOVE:
				moveY = (int) event.getY();
				scrollY = moveY - downY;
				if (scrollY > 0)// 向下滑动
				{
					if (isShow)
					{
						this.scrollTo(0, -Math.abs(scrollY));
					}
				}
				else
				{
					if (mScreenHeigh - this.getTop() <= viewHeight && !isShow)
					{
						this.scrollTo(0, (int) Math.abs((viewHeight - scrollY)));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				upY = (int) event.getY();
				if (isShow)
				{
					// Example with viewHeight 400: a release at scrollY -250 passes the -200
					// threshold, so dy is -(400 - 250) = -150 and the panel ends at -400 (hidden).
					// A release at scrollY -100 gives dy 100 and snaps back to 0.
					if (this.getScrollY() <= -(viewHeight / 2))
					{
						startMoveAnim(this.getScrollY(), -(viewHeight + this.getScrollY()), mDuration);
						isShow = false;
						Log.d("isShow", isShow + "");
					}
					else
					{
						startMoveAnim(this.getScrollY(), -(this.getScrollY()), mDuration);
						isShow = true;
						Log.d("isShow", isShow + "");
					}
				}
				Log.d("this.getScrollY()", this.getScrollY() + "");
				// Notifies the listener on every release, even when the state did not change.
				changed();
				break;
		}
		flag = super.onTouchEvent(event);
		return flag;
	}

	/**
	 * Starts a Scroller animation from startY by dy pixels. invalidate() causes a redraw, which
	 * calls computeScroll for each frame.
	 */
	public void startMoveAnim(int startY, int dy, int duration)
	{
		isMoving = true;
		mScroller.startScroll(0, startY, 0, dy, duration);
		invalidate();// 通知UI线程的更新
	}

	/**
	 * Moves the view to the Scroller's current position on each frame and asks for another frame
	 * until the animation ends, then clears isMoving.
	 */
	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			isMoving = true;
		}
		else
		{
			isMoving = false;
		}
		super.computeScroll();
	}

	public void show()
	{
		if (!isShow && !isMoving)
		{
			// Animates from scrollY -viewHeight (content pushed down by its own height) up to 0,
			// where the panel sits in place.
			startMoveAnim(-viewHeight, viewHeight, mDuration);
			isShow = true;
			Log.d("isShow", isShow + "");
			changed();
		}
	}
	
	/**
	 * Stores the bundle so that onClick adds the share id to it and sends it along with the SHARE
	 * message.
	 */
	public void show(Bundle extraData)
	{
		extraDataBundle = extraData;
		show();
	}

	public void dismiss()
	{
		if (isShow && !isMoving)
		{
			// The reverse of show(): slides from 0 down to -viewHeight.
			startMoveAnim(0, -viewHeight, mDuration);
			isShow = false;
			Log.d("isShow", isShow + "");
			changed();
		}
	}

	public boolean isShow()
	{
		return isShow;
	}

	public boolean isSlidingEnabled()
	{
		return mEnabled;
	}

	public void setSlidingEnabled(boolean slidingEnabled)
	{
		this.mEnabled = slidingEnabled;
	}

	public void setOnStatusListener(onStatusListener statusListener)
	{
		this.statusListener = statusListener;
	}

	public void setOutsideTouchable(boolean outsideTouchable)
	{
		this.mOutsideTouchable = outsideTouchable;
	}

	/**
	 * Calls onShow or onDismiss according to the current isShow value; does nothing when no
	 * listener is set.
	 */
	public void changed()
	{
		if (statusListener != null)
		{
			if (isShow)
			{
				statusListener.onShow();
			}
			else
			{
				statusListener.onDismiss();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	public interface onStatusListener
	{
		public void onShow();

		public void onDismiss();
	}
	
	/**
	 * Same as the full overload with isVIP null, so a WeChat share always uses the SNS_FLAG_SHARE
	 * transaction.
	 */
	public void sharePublish(int shareID, String shareTitle, String shareContent, String shareImageUrl, String shareUrl){
		sharePublish(shareID, shareTitle, shareContent, shareImageUrl, shareUrl, null);
	}
	
	/**
	 * 分享信息发布
	 * @param shareID		在本APP所选分享平台的ID
	 * @param shareTitle	QQ空间（网页分享）、微信朋友圈（网页分享）：作为分享标题
	 * 						QQ空间（网页分享）：作为分享页面标题
	 * 						微信会话（网页分享）：作为分享页面标题
	 * @param shareContent	QQ空间（网页分享）：作为分享页面内容
	 * 						微信朋友圈（网页分享）：标题为空时，作为分享标题及描述
	 * 						微信会话（网页分享）：作为分享页面内容/描述
	 * 						新浪微博（图片 + 文字）：作为分享文字内容
	 * @param shareImageUrl	QQ空间（网页分享）：作为分享页面图片
	 * 						微信（网页分享）：作为分享图标；当为空时，图标为默认图标
	 * 						新浪微博（图片 + 文字）：作为分享图片，将用其拉取图片
	 *
	 * @param shareUrl		QQ空间、微信朋友圈、微信会话、新浪微博：作为分享超链接地址
	 * @param isVIP			为"1"时微信分享以VIP标记发送
	 */
	public void sharePublish(int shareID, String shareTitle, String shareContent, String shareImageUrl, String shareUrl,
            String isVIP) {
        switch(shareID) {
            case R.id.ll_weChatFriend:
            case R.id.ll_weChatZone:
            {
				// WeChat Moments sharing needs a minimum API level from the installed app. Below
				// that level, a toast is shown and nothing is sent.
				if(shareID==R.id.ll_weChatZone){
					int shareSupport_int = mWeixinShareAPI.getWXAppSupportAPI();
					if(553779201>shareSupport_int){
						Toast.makeText(mActivity, "手机安装的微信版本不支持分享股友圈，请更新微信", Toast.LENGTH_SHORT).show();
						break;
					}
				}

                WXWebpageObject webObject = new WXWebpageObject();
                webObject.webpageUrl = shareUrl;
                WXMediaMessage wxMedia = new WXMediaMessage(webObject);

                if(shareID==R.id.ll_weChatZone){		//分享到朋友圈
					if(!TextUtils.isEmpty(shareTitle)){	//优先将标题作为分享标题
						wxMedia.title = shareTitle;
					}else{								//当前标题为空时，将内容作为分享标题
						wxMedia.title = shareContent;
						wxMedia.description = shareContent;
					}
                }else{									//分享到会话<好友列表>
					if(!TextUtils.isEmpty(shareTitle))
						wxMedia.title = shareTitle;
					wxMedia.description = shareContent;
                }

                // Uses the cached image at 100x100 when one is found; otherwise falls back to the
                // app icon scaled to 100x100, so the thumbnail is never empty.
                Bitmap shareBitmap = null;
				if(!TextUtils.isEmpty(shareImageUrl)){
					shareBitmap = asyncBitmapLoader.getBitMapFromLocalCache(shareImageUrl,100,100);
					if (shareBitmap !=null)
						Log.e(TAG, "bitmap size:"+shareBitmap.getByteCount()+" byte");
				}
				if(shareBitmap ==null) {
					shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app);
					shareBitmap = Bitmap.createScaledBitmap(shareBitmap, 100, 100, true);
				}
				// Passing true recycles shareBitmap after it is encoded to PNG bytes.
				wxMedia.thumbData = bmpToByteArray(shareBitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = wxMedia;
                req.scene = (shareID == R.id.ll_weChatZone) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				// This overwrites the timestamp set above, so the transaction ends as
				// SNS_FLAG_SHARE, or SNS_FLAG_VIP when isVIP equals "1".
				req.transaction="SNS_FLAG_SHARE";
				if(isVIP != null && isVIP.equals("1")){
					req.transaction = "SNS_FLAG_VIP";
				}
                mWeixinShareAPI.sendReq(req);
                shareBitmap.recycle();
            }
                break;

            case R.id.ll_sinaWeiBo:
            {
                TextObject textObject = new TextObject();
				// shareUrl and shareContent are used through length() here, so both must be
				// non-null on this path.
				int shareUrl_length = shareUrl.length();
				int shareCont_length = shareContent.length()/2;
				// Content counts at half its length. Example: a 40-char URL and 200-char content
				// give 40 + 100 = 140 > 135. cutLength is then min(200, 137 - 40) = 97, so 97
				// chars are kept, followed by "...( url )". When the URL alone exceeds 137, no
				// content is kept.
				if((shareUrl_length+shareCont_length) > 135){
					// 截取长度限制在内容范围内，链接过长时不保留内容
					int cutLength = Math.max(0, Math.min(shareContent.length(), 137-shareUrl_length));
					StringBuffer shareBuffer = new StringBuffer(shareContent.subSequence(0, cutLength));
					shareBuffer.append("...( ").append(shareUrl).append(" )");
					textObject.text = shareBuffer.toString();
				}else{
					textObject.text = new StringBuilder(shareContent).append("...( ").append(shareUrl).append(" )").toString();
				}

				// Newer Weibo clients get a multi-message with the text and, when the cached image
				// exists, a picture. Older ones get only the text object.
				int shareSupport_aboveApi18 = mSinaShareAPI.getWeiboAppSupportAPI();
				if(shareSupport_aboveApi18 >= 10351){
					WeiboMultiMessage multiMessage = new WeiboMultiMessage();
					if(!TextUtils.isEmpty(shareImageUrl)) {
						Bitmap shareBitmap = asyncBitmapLoader.getBitMapFromLocalCache(shareImageUrl, 100, 100);
						if (shareBitmap != null) {
							ImageObject imageObject = new ImageObject();
							imageObject.setImageObject(shareBitmap);
							multiMessage.imageObject = imageObject;
						}
					}
					multiMessage.textObject = textObject;

					SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.multiMessage = multiMessage;
					try{
						mSinaShareAPI.sendRequest(request);
					}catch(Exception e){
						Toast.makeText(mActivity, "新浪分享失败", 0).show();
					}
				}else{
					WeiboMessage message = new WeiboMessage();
					message.mediaObject = textObject;
					SendMessageToWeiboRequest eq = new SendMessageToWeiboRequest();
					eq.transaction = String.valueOf(System.currentTimeMillis());
					eq.message = message;
					try {
						mSinaShareAPI.sendRequest(eq);
					}catch (Exception e){
						Toast.makeText(mActivity, "新浪分享失败", 0).show();
					}
				}
            }
                break;

            // Sends a web-page share to QQ Zone. An empty title is replaced by a fixed default,
            // and the image list is empty when no image URL is given.
            case R.id.ll_qZone:
            {
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
				if(!TextUtils.isEmpty(shareTitle)){
					params.putString("title", shareTitle);	//分享页面标题
				}else{
                	params.putString("title", "分享文章");	//分享页面标题
				}
                params.putString("summary", shareContent);	//分享页面内容
                params.putString("targetUrl", shareUrl);	//分享超链接地址
				ArrayList<String> imgUrl = new ArrayList<String>();
				if(!TextUtils.isEmpty(shareImageUrl)) {
					imgUrl.add(shareImageUrl);									//分享页面图标
				}
                params.putStringArrayList("imageUrl", imgUrl);
                mQQShareAPI.shareToQzone(mActivity, params, qqShareListener);
            }
                break;

        }
    }

	@Override
	public void onClick(View view) {
		// Tapping close skips the share path and only dismisses the panel.
		if(view.getId() != R.id.ll_close){
			int optionIndex = (Integer)view.getTag(R.id.itemPositionTag);
			// An unsupported platform shows a toast and returns early, so the panel stays open.
			if(!supportArray[optionIndex]){
				Toast.makeText(mActivity, "请安装该软件", 0).show();
				return;
			}
			if(extraDataBundle == null){
				extraDataBundle = new Bundle();
			}
			// The bundle from show(Bundle) is reused and gets the share id added. Without one, a
			// new bundle holds only the id.
			extraDataBundle.putInt(BUNDLE_KEY_SHAREID, view.getId());
			MessageTools.getInstance().sendMessage(handler, extraDataBundle, SHARE);
		}
		dismiss();
	}

/**
 * Encodes the bitmap as PNG; PNG is lossless, so the quality value 100 has no effect. The bitmap
 * is recycled before the bytes are returned when needRecycle is true.
 */
private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
    if (needRecycle) {
        bmp.recycle();
    }
    
    byte[] result = output.toByteArray();
    try {
        output.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    return result;
}
}
