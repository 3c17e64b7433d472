package com.dalredex.hipertensbook.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

/**
 * Pre-fetches images for a list of URLs by asking ImageDownloader for each one without a view,
 * which downloads and caches any image not already in memory; the result is always null and
 * nothing happens on completion.
 */
public class ImageBackgroundDownloaderTask extends AsyncTask<ArrayList<String>, Void, Bitmap>
{
	Context ctx = null;
	
	public ImageBackgroundDownloaderTask(Context ctx)
	{
		this.ctx = ctx;
	}
	
	@Override
	protected Bitmap doInBackground(ArrayList<String>... urls) 
	{
		for(String url : urls[0])
		{
			ImageDownloader.getInstance().getBitmap(ctx, url, null);					
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Bitmap result) 
    {
		
    }
	
	public void run(ArrayList<String>... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else
			execute(params);
	}
}
