package com.dalredex.hipertensbook.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Loads one image URL through the ImageDownloader cache off the UI thread and shows it in an
 * ImageView. The three-argument constructor shows a default drawable at once and restores it when
 * loading fails. A view whose tag names a different URL, as with a reused list row, is left
 * unchanged; untagged views are always updated.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap>
{
	View img;
	String url = "";
	Context context = null;
	Drawable def = null;
	
	public ImageDownloaderTask(View img, Context context)
	{
		this.img = img;
		this.context = context;
	}
	
	public ImageDownloaderTask(ImageView img, Context context, Drawable def)
	{
		this.img = img;
		this.context = context;
		this.def = def;
		
		if (def != null) img.setImageDrawable(def);
	}
	
	@Override
	protected Bitmap doInBackground(String... url) 
	{
		this.url = url[0];
		
		ImageView iv = null;
		// A plain View yields null here and onPostExecute returns without drawing anything.
		if (img instanceof ImageView) iv = (ImageView)img;
		return ImageDownloader.getInstance().getBitmap(context, this.url, iv);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) 
	{
		if (img == null || !(img instanceof ImageView)) return;
		
		if (img.getTag() == null || img.getTag().toString().equals(url))
		{
			if (result != null ) ((ImageView)img).setImageBitmap(result);
			else if (def != null) ((ImageView)img).setImageDrawable(def);
		}
	}
	
	@SuppressLint("NewApi")
	public void run(String... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else
			execute(params);
	}
}
