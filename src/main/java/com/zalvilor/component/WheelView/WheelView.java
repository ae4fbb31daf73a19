/*
 * A picker that paints adapter items itself instead of holding them as children. Each draw asks
 * the adapter for new views, measures and lays them out at a fixed item height, and paints them
 * shifted by the current drag. Touch moves add to scrollingOffset, and once it passes half an item
 * setCurrentItem clamps the index and notifies listeners. Releasing the finger drops any leftover
 * offset, so the wheel settles on the current item.
 */
package com.zalvilor.component.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvilor.tools.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows VISIBLE_ITEMS adapter items, the current one in the middle between two lines. Dragging
 * moves the current item one step for every item height; each change of the current item, by
 * drag or by setCurrentItem, is reported to the changing listeners at once.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int itemHeight;
	/**
	 * Pixels the items are shifted up by the drag in progress; positive means dragged toward later
	 * items. setCurrentItem and release both reset it to zero.
	 */
	private int scrollingOffset = 0;
	private float lastY;
	// 作为条目视图的父布局
	private LinearLayout itemsLayout;
	private Paint linePaint;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = DisplayUtils.getInstance().dip2px(context.getResources(), 36);
		itemsLayout = new LinearLayout(context);
		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
	}

	/**
	 * A new adapter starts at its first item.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		scrollingOffset = 0;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		// Clamps into 0..count-1; with 10 items, setCurrentItem(15) selects 9 and
		// setCurrentItem(-2) selects 0.
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		// Listeners hear only real changes, but the offset reset and redraw below run even when
		// the index stays the same.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		scrollingOffset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps five item heights unless the height spec is exact or smaller; the
		// width takes what the parent offers.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		// Top of the middle slot; a 180px view with 36px items gives 72.
		int centerTop = (getHeight() - itemHeight) / 2;
		if (viewAdapter != null) {
			// One item beyond the two shown on each side is drawn so a partial item can slide in
			// during a drag; current 5 draws 2..8.
			int first = Math.max(0, currentItem - VISIBLE_ITEMS / 2 - 1);
			int last = Math.min(viewAdapter.getItemsCount() - 1, currentItem + VISIBLE_ITEMS / 2 + 1);
			for (int i = first; i <= last; i++) {
				// convertView is always null here, so the adapter builds a new view for every item
				// on every draw.
				View item = viewAdapter.getItem(i, null, itemsLayout);
				item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				item.layout(0, 0, width, itemHeight);
				canvas.save();
				// Item i sits (i - currentItem) item heights from the middle slot, moved up by the
				// drag offset.
				canvas.translate(0, centerTop + (i - currentItem) * itemHeight - scrollingOffset);
				item.draw(canvas);
				canvas.restore();
			}
		}
		canvas.drawLine(0, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an adapter the view takes no touch, so the gesture can go elsewhere.
		if (viewAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += (int) (lastY - event.getY());
			lastY = event.getY();
			int count = viewAdapter.getItemsCount();
			// Half an item past the middle makes the next item current.
			int steps = (scrollingOffset + (scrollingOffset > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
			// With 36px items, an offset of 20 gives (20+18)/36 = 1 step, and -20 gives
			// (-20-18)/36 = -1 by truncation; the target is then clamped to the list.
			int target = Math.max(0, Math.min(currentItem + steps, count - 1));
			if (target != currentItem) {
				// Keeps the remainder of the drag relative to the new item, because setCurrentItem
				// zeroes the offset; offset 20 moving one item leaves -16.
				int offset = scrollingOffset - (target - currentItem) * itemHeight;
				setCurrentItem(target);
				scrollingOffset = offset;
			}
			// The ends do not scroll past the middle.
			if ((currentItem == 0 && scrollingOffset < 0) || (currentItem == count - 1 && scrollingOffset > 0)) {
				scrollingOffset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the partial drag is dropped and the item already current stays selected.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		// Returning true, including for ACTION_DOWN, claims the whole gesture so the move events
		// arrive here.
		return true;
	}
}
