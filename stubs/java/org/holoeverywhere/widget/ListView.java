/*
 * Stand-in for HoloEverywhere's ListView (the library is not served): Android's own, usable as a layout tag.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
