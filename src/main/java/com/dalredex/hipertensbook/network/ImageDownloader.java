/*
 * Keeps one process-wide, URL-keyed cache of bitmaps in memory, backed by the database through
 * StoringManager. getBitmap answers from memory when it can, otherwise downloads with a POST,
 * decodes the image and stores it in both memory and the database. loadImagesFromDatabase copies
 * every stored image into memory so later lookups avoid the network. The static map is only
 * created inside getInstance, so all access goes through the singleton.
 */
package com.dalredex.hipertensbook.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.dalredex.hipertensbook.other.StoringManager;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader 
{
	/***
	 * Singleton
	 */
	static ImageDownloader instance = null;
	public static synchronized ImageDownloader getInstance() 
	{
		if (instance == null) 
		{
			instance = new ImageDownloader();
			// The map is wrapped as synchronized because tasks on pool threads read and write it
			// at the same time.
			images = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		}
		
		return instance;
	}
	
	static Map<String, Bitmap> images;
	
	public Bitmap getStoredBitmap(String url)
	{
		if (images.containsKey(url)) return images.get(url);
		else return null;
	}
	
	public Bitmap getBitmap(Context ctx, String url, ImageView imgView)
    {
		// A URL that fails URLUtil.isValidUrl returns null without touching the cache or the
		// network.
		if (!URLUtil.isValidUrl(url)) return null;
		
        if (images.containsKey(url)) return images.get(url);
        else return downloadBitmap(ctx, url);
    }
	
	public void putBitmap(String url, Bitmap b)
    {
        images.put(url, b);
    }
	
	public void clearBitmaps()
	{
		images.clear();
	}
	
	/** Download a bitmap from a URL and cache it in memory and in the database
	 */
    private Bitmap downloadBitmap(Context ctx, String url)
    {
    	Bitmap b = null;
        try
        {
        	HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            
            // decodeStream gives null for data that is not a decodable image; nothing is cached
            // then, so the next call downloads again.
            b = BitmapFactory.decodeStream(is);
            
            if (b != null)
            {
            	images.put(url, b);
            	StoringManager.getInstance(ctx).insertImage(url, b, null);
            }
        }
        catch (Exception e) {}
        
        return b;
    }
    
    public void loadImagesFromDatabase(Context ctx)
    {
    	HashMap<String, Bitmap> map = StoringManager.getInstance(ctx).getAllImages();
    	
    	Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
    	
		while (it.hasNext()) 
		{
			Map.Entry<String, Bitmap> pair = it.next();
			
			images.put(pair.getKey(), pair.getValue());
			// Removing each entry after copying empties the map returned by StoringManager.
			it.remove();
		}
    }
}
