/*
 * Adapts a fixed array to WheelViewAdapter by building one centered, single-line, black 16-size
 * TextView for each requested index.
 */
package com.zalvilor.component.WheelView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each array item's toString() as a line of text.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private Context context;
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A passed TextView is restyled and reused; anything else, including the null WheelView
		// passes, gets a new TextView.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		tv.setSingleLine();
		tv.setText(String.valueOf(items[index]));
		return tv;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// No placeholder view is offered for empty positions; callers get null.
		return null;
	}

	/** The items never change, so there is nothing to tell an observer. */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
