/*
 * Stand-in for HoloEverywhere's ColorDrawable (the library is not served): Android's own.
 */
package org.holoeverywhere.drawable;

public class ColorDrawable extends android.graphics.drawable.ColorDrawable {
	public ColorDrawable(int color) {
		super(color);
	}
}
