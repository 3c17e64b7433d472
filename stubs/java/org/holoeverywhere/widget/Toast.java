/*
 * Stand-in for HoloEverywhere's Toast (the library is not served): it shows Android's toast.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast {
	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	private final android.widget.Toast toast;

	private Toast(android.widget.Toast toast) {
		this.toast = toast;
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return new Toast(android.widget.Toast.makeText(context, text, duration));
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return new Toast(android.widget.Toast.makeText(context, resId, duration));
	}

	public void show() {
		toast.show();
	}
}
