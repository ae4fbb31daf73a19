/*
 * Callback interface that receives the index a view reports as selected.
 */
package com.zalvilor.component;

public interface OnViewChangeListener {

	public void OnViewChange(int selectedIndex);
}
