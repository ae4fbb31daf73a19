package com.zalvilor.component.WheelView;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called after the scrolling has just started;
 * user touch the wheel and start scrolling the wheel.
 * <p>The onScrollingFinished() method is called after the scrolling has just finished;
 * user stop touch the wheel, and the wheel stop scrolling.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
