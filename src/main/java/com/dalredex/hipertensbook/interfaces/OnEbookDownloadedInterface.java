package com.dalredex.hipertensbook.interfaces;

import java.io.File;

/**
 * Reports the end of an ebook download: the file (null when it failed), its file name and a
 * status message (empty on success).
 */
public interface OnEbookDownloadedInterface {
	public void onEbookDownloaded(File file, String fileName, String status);
}
