package com.zalvilor.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

/**
 * A menu panel that slides up from the bottom. A tap on an item posts CLICK_MENU with the item's
 * number and dismisses the menu.
 */
public class BlogPopMenu extends RelativeLayout implements View.OnClickListener {

	public static final int CLICK_MENU = 88;
	public static String BUNDLE_KEY_MENU_INDEX = "BUNDLE_KEY_MENU_INDEX";
	public boolean isShow = false;
	private ViewGroup menuView;
	private Handler handler;
	private onStatusListener statusListener;

	public BlogPopMenu(Context context) {
		super(context);
	}

	public BlogPopMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, Handler handler, int contentView) {
		this.handler = handler;
		menuView = (ViewGroup) LayoutInflater.from(activity).inflate(contentView, this, false);
		addView(menuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// As in ShareView, the LinearLayout children of the menu are its items, numbered in
		// layout order; anything else (separators) is not an item.
		int itemPosition = 0;
		for (int i = 0; i < menuView.getChildCount(); i++) {
			View child = menuView.getChildAt(i);
			if (child instanceof LinearLayout) {
				child.setTag(R.id.itemPositionTag, itemPosition++);
				child.setOnClickListener(this);
			}
		}
		setVisibility(View.GONE);
	}

	public void show() {
		if (!isShow) {
			isShow = true;
			// The listener sets up the items before they are seen.
			if (statusListener != null) {
				statusListener.onShow(menuView);
			}
			setVisibility(View.VISIBLE);
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(300);
			menuView.startAnimation(animation);
		}
	}

	public void dismiss() {
		if (isShow) {
			isShow = false;
			setVisibility(View.GONE);
			if (statusListener != null) {
				statusListener.onDismiss();
			}
		}
	}

	public boolean isShow() {
		return isShow;
	}

	public void setOnStatusListener(onStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_MENU_INDEX, (Integer) v.getTag(R.id.itemPositionTag));
		MessageTools.getInstance().sendMessage(handler, bundle, CLICK_MENU);
		dismiss();
	}

	public interface onStatusListener {

		public void onShow(ViewGroup menuView);

		public void onDismiss();
	}
}
