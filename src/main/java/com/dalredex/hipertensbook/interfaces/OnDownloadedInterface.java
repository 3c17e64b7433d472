/*
 * Callback receiving a parsed server answer and its answer type.
 */
package com.dalredex.hipertensbook.interfaces;

import com.dalredex.hipertensbook.model.Content;

public interface OnDownloadedInterface {
	public void onDownloaded(Content response, int ans_type); 
}
