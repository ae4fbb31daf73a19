package com.zalvilor.tools;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zalvilor.mystock.R;
import com.zalvilor.mystock.TopicDetailActivity;

/**
 * Span over a #topic# in a text: a click opens that topic. The name comes without the '#'s.
 */
public class TopicSpan extends ClickableSpan {
	private Context context;
	private String topicName;

	public TopicSpan(Context context, String topicName) {
		this.context = context;
		this.topicName = topicName;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(context, TopicDetailActivity.class);
		intent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicName);
		context.startActivity(intent);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(context.getResources().getColor(R.color.headBackGround));
	}
}
