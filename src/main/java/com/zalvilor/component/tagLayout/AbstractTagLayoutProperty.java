package com.zalvilor.component.tagLayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout value of one view. It can be calculated once all the values it depends on (its
 * parents) are ready; invalidating it invalidates the values that depend on it.
 */
public abstract class AbstractTagLayoutProperty implements ITagLayoutProperty {

	private View owner;
	private int value;
	private boolean valueReady = false;
	private List<ITagLayoutProperty> parents = new ArrayList<ITagLayoutProperty>();
	private List<ITagLayoutProperty> children = new ArrayList<ITagLayoutProperty>();

	public AbstractTagLayoutProperty(View owner) {
		this.owner = owner;
	}

	protected abstract int calcuateInternal(TagLayoutContext layoutContext);

	@Override
	public void calculate(TagLayoutContext layoutContext) {
		value = calcuateInternal(layoutContext);
		valueReady = true;
	}

	@Override
	public boolean isValueReady() {
		return valueReady;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public boolean canCalcuate() {
		for (ITagLayoutProperty parent : parents) {
			if (!parent.isValueReady()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getOwner() {
		return owner;
	}

	@Override
	public List<ITagLayoutProperty> getParents() {
		return parents;
	}

	@Override
	public List<ITagLayoutProperty> getChildren() {
		return children;
	}

	@Override
	public String getExpression() {
		// No expression here: the value comes from calcuateInternal.
		return null;
	}

	@Override
	public void invalidte() {
		valueReady = false;
		for (ITagLayoutProperty child : children) {
			child.invalidte();
		}
	}
}
