/*
 * Contract for a layout value tied to an owner View: it is computed against a TagLayoutContext,
 * reports readiness and value, and links parent and child properties.
 */
package com.zalvilor.component.tagLayout;

import android.view.View;

import java.util.List;

public interface ITagLayoutProperty{
	
	public void calculate(TagLayoutContext layoutContext);
	
	public boolean isValueReady();
		
	public int getValue();
	
	public boolean canCalcuate();
	
	public View getOwner();	
	
	public List<ITagLayoutProperty> getParents();

	public List<ITagLayoutProperty> getChildren();
	
	public String getExpression();
	
	public void invalidte();
	
}
