/*
 * Wraps a StockBean with a selection flag that is set at construction and can be changed later,
 * with no link between the two.
 */
package com.zalvilor.bean;

public class MyStockEditBean {
	private StockBean sb;
	private boolean isSelected;
	public MyStockEditBean(StockBean sb,boolean isSelected){
		this.sb = sb;
		this.isSelected = isSelected;
	}
	public StockBean getSb() {
		return sb;
	}
	public void setSb(StockBean sb) {
		this.sb = sb;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}
