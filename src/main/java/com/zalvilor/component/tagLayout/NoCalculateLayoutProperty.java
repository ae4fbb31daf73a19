/*
 * Layout property whose calcuateInternal ignores the context and returns a stored default, which
 * is zero until setDefault supplies another value.
 */
package com.zalvilor.component.tagLayout;

import android.view.View;

public class NoCalculateLayoutProperty extends AbstractTagLayoutProperty implements ITagLayoutProperty{
	
	private int defaultValue = 0;
	
	public NoCalculateLayoutProperty(View owner) {
		super(owner);
	}	
	
	public void setDefault(int defaultValue){
		this.defaultValue = defaultValue;
	}
	
	@Override
	protected int calcuateInternal(TagLayoutContext layoutContext) {
		return this.defaultValue;
	}

}
