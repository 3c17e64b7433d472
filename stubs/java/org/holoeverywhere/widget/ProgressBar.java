/*
 * Stand-in for HoloEverywhere's ProgressBar (the library is not served): Android's own, usable as a layout tag.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
