/*
 * Two list notifications: data invalidated, or data changed.
 */
package com.dalredex.hipertensbook.interfaces;

public interface OnRefreshList {
	public void onInvalidated();
	public void onChanged();
}
