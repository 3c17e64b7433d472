/*
 * Loading switch; setLoading takes START_LOADING (1) or STOP_LOADING (-1).
 */
package com.dalredex.hipertensbook.interfaces;

public interface LoadingInterface {
	public final static int START_LOADING = 1;
	public final static int STOP_LOADING = -1;
	public void setLoading(int loading);
}
