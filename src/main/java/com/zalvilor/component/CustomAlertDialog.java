/*
 * Builds a one-button alert dialog from a fixed layout, centred on screen. Its width is 80% of the
 * stored screen width, so 1080 gives 864, and its height follows the content. The title, the
 * message text or a custom message view, and the button text are each applied only when a
 * non-empty value is given, otherwise the layout's own values stay. The confirm button simply
 * dismisses the dialog.
 */
package com.zalvilor.component;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.Constant;

public class CustomAlertDialog extends Dialog implements View.OnClickListener {
	public CustomAlertDialog(Context context, boolean cancelable) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_alert_dialog);

		LinearLayout ll_confirmBtn = (LinearLayout) this
				.findViewById(R.id.ll_confirmBtn);
		ll_confirmBtn.setOnClickListener(this);

		// This flag controls only dismissal by touching outside; the back key is not affected
		// here.
		this.setCanceledOnTouchOutside(cancelable);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = (int) (Constant.screentWidth * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
	}

	public void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
			tv_title.setText(title);

			// A non-empty title also makes the title block visible, and nothing in this class
			// hides it again.
			this.findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
		}
	}

	public void setMessage(String message) {
		if (!TextUtils.isEmpty(message)) {
			TextView tv_message = (TextView) this.findViewById(R.id.tv_message);
			tv_message.setText(message);
		}
	}

	public void setMessage(View v) {
		if (v != null) {
			LinearLayout ll_message = (LinearLayout) this
					.findViewById(R.id.ll_message);
			// Existing children of the message area are removed first, so the given view replaces
			// its contents.
			ll_message.removeAllViews();
			ll_message.addView(v);
		}
	}

	public void setConfirmText(String confirmText) {
		if (!TextUtils.isEmpty(confirmText)) {
			TextView tv_confirm = (TextView) this.findViewById(R.id.tv_confirm);
			tv_confirm.setText(confirmText);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_confirmBtn:
			dismiss();
			break;
		}
	}
}
