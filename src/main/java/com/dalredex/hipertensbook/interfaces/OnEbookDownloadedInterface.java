package com.dalredex.hipertensbook.interfaces;

import java.io.File;

/**
 * Reports a downloaded ebook file together with its book id and type.
 */
public interface OnEbookDownloadedInterface {
	public void onEbookDownloaded(File file, String id, String type);
}
