/*
 * Converts dp values to whole pixels through a lazily created shared instance, using the display
 * metrics of the Resources passed in.
 */
package com.zalvilor.tools;

import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayUtils {
	private static DisplayUtils instance;
	public static DisplayUtils getInstance(){
		if(instance == null){
			instance = new DisplayUtils();
		}
		return instance;
	}
	
	/**
	 * 根据手机的分辨率把 dp 的值转成 px
	 */
	public int dip2px(Resources res, int dip) {
		// The cast truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
		float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, res.getDisplayMetrics());
		return (int) scale;
	}

}
