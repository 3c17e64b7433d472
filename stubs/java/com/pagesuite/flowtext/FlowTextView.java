/*
 * Stand-in for PageSuite's FlowTextView (the library is not served): a plain text view whose
 * setTextSize(int) takes pixels.
 */
package com.pagesuite.flowtext;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FlowTextView extends TextView {
	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextSize(int px) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}
}
