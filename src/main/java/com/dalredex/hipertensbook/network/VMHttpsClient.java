package com.dalredex.hipertensbook.network;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * HTTP client for the app's HTTPS server. The server's certificate is checked against the
 * platform's trusted certificates. Null params give the client's defaults.
 */
public class VMHttpsClient extends DefaultHttpClient {

	public VMHttpsClient(Context context, HttpParams params) {
		super(params);
	}
}
