/*
 * Callback passing updated Content and whether the update was manual.
 */
package com.dalredex.hipertensbook.interfaces;

import com.dalredex.hipertensbook.model.Content;

public interface OnUpdatedInterface {
	public void onUpdated(Content c, boolean manual);
}
