/*
 * Progress callbacks, in percent, separately for PDF, EPUB and MOBI downloads.
 */
package com.dalredex.hipertensbook.interfaces;

public interface DownloadingInterface {
	public void progressPdf(int percent);
	public void progressEpub(int percent);
	public void progressMobi(int percent);
}
