/*
 * Stand-in for the AdWhirl ad SDK's AdWhirlLayout, which no package registry serves.
 * It is a plain, empty view that the layouts can hold; it shows no ad.
 */
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This ignores the width; AdWhirl limits the ad to it.
	 */
	public void setMaxWidth(int width) {
	}

	public void setMaxHeight(int height) {
	}
}
