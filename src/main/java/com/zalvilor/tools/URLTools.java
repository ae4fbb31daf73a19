package com.zalvilor.tools;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zalvilor.mystock.WebPageActivity;

/**
 * Span over a web address in a text: a click opens the address in WebPageActivity.
 */
public class URLTools extends ClickableSpan {
	private Context context;
	private String url;

	public URLTools(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtra(WebPageActivity.PAGRAM_URL, url);
		context.startActivity(intent);
	}
}
