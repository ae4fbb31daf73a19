/*
 * Finds its input, button and emotion grid once inflated, and fills the grid from the
 * application's shared emotion list. The grid's position indexes that list, so a tap resolves to
 * that emotion's tag. The tag text is run through the emotion filter and inserted at the cursor.
 * Visibility of the grid is changed only by toggleFaceView and hideFaceView.
 */
package com.zalvilor.component;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvilor.bean.Emotion;
import com.zalvilor.mystock.R;
import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.DisplayUtils;
import com.zalvilor.tools.Filter;

import java.util.List;

/**
 * The chat input bar: the input, the emotion button and the emotion panel, which starts hidden.
 * A tapped emotion goes in at the cursor as its tag, drawn as its image.
 */
public class EmotionRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

	public EditText et_sendmessage;
	public ImageView iv_emotionBtn;
	private GridView gv_emotion;
	private List<Emotion> emotionList;

	public EmotionRelativeLayout(Context context) {
		super(context);
	}

	public EmotionRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		et_sendmessage = (EditText) findViewById(R.id.et_inputMessage);
		iv_emotionBtn = (ImageView) findViewById(R.id.iv_emotionBtn);
		gv_emotion = (GridView) findViewById(R.id.gv_emotion);
		// The grid's adapter and click handler index this same list, so the grid positions match
		// it.
		emotionList = ((StockApplication) getContext().getApplicationContext()).getEmotionList();
		gv_emotion.setAdapter(new EmotionAdapter());
		gv_emotion.setOnItemClickListener(this);
		gv_emotion.setVisibility(View.GONE);
	}

	public void hideFaceView() {
		gv_emotion.setVisibility(View.GONE);
	}

	public void toggleFaceView() {
		gv_emotion.setVisibility(gv_emotion.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SpannableStringBuilder emotion = Filter.getInstance().filterEmotion(
				new SpannableStringBuilder(emotionList.get(position).getTag()), getContext());
		// getSelectionStart gives -1 when the input has no selection, so the insert then goes at
		// the start.
		int start = Math.max(et_sendmessage.getSelectionStart(), 0);
		et_sendmessage.getText().insert(start, emotion);
	}

	private class EmotionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emotionList.size();
		}

		@Override
		public Object getItem(int position) {
			return emotionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their 32 dp size. Only the image is set again.
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(getContext());
				int size = DisplayUtils.getInstance().dip2px(getResources(), 32);
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			}
			iv.setImageResource(emotionList.get(position).getSrcID());
			return iv;
		}
	}
}
