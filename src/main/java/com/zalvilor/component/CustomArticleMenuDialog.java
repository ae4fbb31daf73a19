/*
 * Provides a menu dialog holding a ListView, built through createDialog. That method applies the
 * menu style and layout, centres the window at 80% of the stored screen width, allows dismissal by
 * an outside touch and removes the list's dividers.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;

public class CustomArticleMenuDialog extends Dialog {
	private ListView lv_articleMenu;
	/**
	 * A public identifier taken from Constant, the same for every instance.
	 */
	public int id = Constant.CustomArticleMenuDialogID;

	/**
	 * Builds a bare dialog with no content view and no list; only createDialog fills those in.
	 */
	public CustomArticleMenuDialog(Context context) {
		super(context);
	}

	public CustomArticleMenuDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomArticleMenuDialog createDialog(Context context) {
		CustomArticleMenuDialog customArticleMenuDialog = new CustomArticleMenuDialog(context,
				R.style.CustomArticleMenuDialog);
		customArticleMenuDialog.setContentView(R.layout.comment_menu);
		
		Window dialogWindow = customArticleMenuDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = (int) (Constant.screentWidth * 0.8);
		dialogWindow.setAttributes(lp);
		
		customArticleMenuDialog.setCanceledOnTouchOutside(true);
		
		// The list is looked up after setContentView, because the view does not exist before it;
		// its divider height is then set to 0.
		customArticleMenuDialog.lv_articleMenu = (ListView) customArticleMenuDialog
				.findViewById(R.id.lv_articleMenuList);
		customArticleMenuDialog.lv_articleMenu.setDividerHeight(0);

		return customArticleMenuDialog;
	}

	/**
	 * Returns the list of this dialog, set when it was built by createDialog.
	 */
	public ListView getLv_articleMenu() {
		return lv_articleMenu;
	}
}
