/*
 * Stand-in for HoloEverywhere's GridView (the library is not served): Android's own, usable as a layout tag.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridView extends android.widget.GridView {
	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
