/*
 * Stand-in for HoloEverywhere's LinearLayout (the library is not served): Android's own, usable as a layout tag.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout {
	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
