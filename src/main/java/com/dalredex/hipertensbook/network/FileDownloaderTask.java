/*
 * Downloads one e-book file over HTTPS GET into a folder on external storage, reporting percent
 * progress while it writes. The stored login and verification are appended to the given URL as
 * query parameters. The task first checks free space against the reported or expected size, then
 * streams the body to disk; on any failure or cancellation the partial file is deleted and status
 * holds a localized error message. The outcome is reported to LoginManager.notifyOnEbookDownloaded
 * from onPostExecute or onCancelled, and progress reaches FileManager only for the book it is
 * currently tracking.
 */
package com.dalredex.hipertensbook.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("DefaultLocale")
public class FileDownloaderTask extends AsyncTask<String, Integer, File> 
{
	/**
	 * Prepended to the stored last login to form the "u" parameter.
	 */
	private final static String USER_PREFIX = "client_";
	
	/**
	 * Empty means success; the first error message assigned is kept, because the catch block only
	 * fills in connError while status is still empty.
	 */
	private String status = "";	
	
	private String connError = "";
	private String storageError = "";
	private String cancelError = "";
	
	private String fileName;
	
	/**
	 * Expected size in kilobytes, used only when the server reports no usable length.
	 */
	int fileSizeFromXML = -1;
	List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
	
	Context c;
	
	public FileDownloaderTask(String fileName, int fileSize, Context c) 
	{
		this.fileName = fileName;
		this.fileSizeFromXML = fileSize;
		this.c = c;	
		
    	// Messages are resolved here on the constructing thread so the background code only
    	// assigns strings.
    	connError = c.getResources().getString(R.string.service_conn_err);
		storageError = c.getResources().getString(R.string.service_no_memory);
		cancelError = c.getResources().getString(R.string.service_canceled);
		
		loginParams.add(new BasicNameValuePair("u", USER_PREFIX + StoringManager.getLastLogin(c)));
    	loginParams.add(new BasicNameValuePair("v", StoringManager.getVerification(c)));
	}

	@Override
	protected File doInBackground(String... url) 
	{		
		String usedRootFolder = FileManager.getRootFolder(fileName);
		try 
		{
			// The folder path from FileManager is concatenated straight onto the external storage
			// path; mkdir creates only the last level.
			File root = new File(Environment.getExternalStorageDirectory() + usedRootFolder);
			if (root.exists() && root.isDirectory()) {}
			else root.mkdir();
									
			HttpParams httpParameters = new BasicHttpParams();	
			int timeoutConnection = 3000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 5000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
			
			VMHttpsClient client = new VMHttpsClient(this.c, httpParameters);
	        // getQuery output begins with "&", so the login parameters are appended as further
	        // parameters to the given URL.
	        HttpGet httpget = new HttpGet( new URI(url[0] + getQuery(loginParams)) );
	        HttpEntity entity = client.execute(httpget).getEntity();
	        
	        StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());	        
	        // Computed in double so blocks times block size cannot overflow an int on large cards.
	        double avail_sd_space = (double) stat_fs.getAvailableBlocks() * (double) stat_fs.getBlockSize();
	        
	        // A length above Integer.MAX_VALUE leaves 0; an unknown length of -1 falls back to the
	        // XML size, e.g. 2048 KB gives 2,097,152 bytes.
	        int contentLength = 0;
	        if (entity.getContentLength() > Integer.MAX_VALUE) {}
	        else contentLength = (int) entity.getContentLength();	    
	        if (contentLength < 0) contentLength = fileSizeFromXML * 1024;
		    
	        // Needs strictly more than the length plus 1024 bytes free: for 2,097,152 bytes, more
	        // than 2,098,176. Nothing has been written yet, so returning here leaves no file.
	        if (avail_sd_space <= contentLength + 1024)
	        {
	        	status = storageError;
	        	
	        	return null;
	        }
	        
	        File newFile = new File(root.getPath(), fileName);
	        FileOutputStream f = new FileOutputStream(newFile);
	        
	        InputStream in = entity.getContent();
	        byte[] buffer = new byte[1024];
	        int currLength = 0; int sumLength = 0;
	         
	        // Reads in 1024-byte chunks until read returns 0 or -1.
	        while ((currLength = in.read(buffer)) > 0) 
	        {
	        	if (isCancelled()) break;
	        	
	            f.write(buffer, 0, currLength);
	            
	            // Percent uses the bytes written before the current chunk: 524,288 of 2,097,152
	            // bytes gives 25.
	            double ratio = (double)sumLength / (double)contentLength;
	            int asPercentInt = (int) (ratio * 100);
	            
	            publishProgress(asPercentInt);
	            
	            sumLength += currLength;
	        }
	        
	        f.close();
	        
	        // Cancellation is routed through the catch block so the partial file is deleted;
	        // status already holds cancelError, so the catch keeps it.
	        if (isCancelled()) 
	        {
	        	status = cancelError;
	        	
	        	throw new Exception();
	        }
	        
	        return new File(root.getPath(), fileName);
		}
		catch (Exception e) 
		{
			// The path is rebuilt from the same folder and name because the file objects from the
			// try block are out of scope here.
			File newFile = new File(Environment.getExternalStorageDirectory() + usedRootFolder, fileName);
			if (newFile.exists()) newFile.delete();
			
			if (status.length() == 0) status = connError;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(File downloadedFile) 
	{
		LoginManager.getInstance().notifyOnEbookDownloaded(downloadedFile, fileName, status);
	}
	
	@Override
	protected void onCancelled() 
	{
		// Reports a null file with the cancel message no matter what status holds; AsyncTask calls
		// this instead of onPostExecute after cancel.
		LoginManager.getInstance().notifyOnEbookDownloaded(null, fileName, cancelError);
	}
	
	@SuppressLint("NewApi")
	public void run(String... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else
			execute(params);
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	protected void onProgressUpdate(Integer... args)
	{
		super.onProgressUpdate(args);
		
		// The book id is the text before the first underscore, e.g. "123_book.pdf" gives "123",
		// compared case-insensitively with FileManager's current id.
		String bookId = fileName.split("_")[0];
		if (bookId.toLowerCase().equals(FileManager.getInstance().getDI_bookId().toLowerCase()))
		{
			String type = ""; 
			// Only names ending in pdf, epub or mobi produce a notification; any other ending
			// leaves type empty.
			if (fileName.endsWith("pdf")) type = "pdf";
			else if (fileName.endsWith("epub")) type = "epub";
			else if (fileName.endsWith("mobi")) type = "mobi";
			
			if (type.length() > 0)
				FileManager.getInstance().notifyDownloadingInterface(args[0], type);
		}
	}
	
	/**
	 * Encodes each name and value as UTF-8 and prefixes every pair with "&", e.g.
	 * "&u=client_name&v=code".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
	    for (NameValuePair pair : params)
	    {
	        result.append("&");
	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	    return result.toString();
	}
	
	public String getCurrentBookId()
	{
		// Uses the same underscore rule as onProgressUpdate; a name without an underscore is
		// returned whole, and a null name gives "".
		if (fileName == null) return "";
		if (fileName.contains("_")) return fileName.split("_")[0];
		else return fileName;
	}
}
