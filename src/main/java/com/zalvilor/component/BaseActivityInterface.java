/*
 * One callback, refresh, taking a task ID and any number of objects.
 */
package com.zalvilor.component;

public interface BaseActivityInterface {

	public void refresh(int taskID, Object... objects);
}
