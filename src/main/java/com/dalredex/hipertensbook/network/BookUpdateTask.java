/*
 * Refreshes book data for a list of book ids, one server request per id, and merges the books from
 * every reply into a single Content. Each request posts the current login and verification from
 * LoginManager with the book id to the server address in XMLDownloaderTask, then parses the XML
 * reply with XMLResolver. After the loop the merged Content goes through
 * LoginManager.updateBooksType and is later passed, with the notify flag, to notifyOnUpdated on
 * the UI thread unless the task was cancelled. A network failure ends the whole batch with null,
 * while a parse failure only adds an empty reply.
 */
package com.dalredex.hipertensbook.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.xml.XMLResolver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BookUpdateTask extends AsyncTask<ArrayList<String>, Void, Content> 
{
	Context ctx = null;
	String book_id = "";	
	/**
	 * Set true when background work starts and false in onPostExecute or onCancelled, so callers
	 * can poll isWorking() to see whether a refresh is running.
	 */
	boolean isWorking = false;
	boolean notify = false;
	/**
	 * Default of 160 is always replaced by the device densityDpi in both constructors and is
	 * handed to each XMLResolver.
	 */
	float density = 160;
		
	public BookUpdateTask(Context ctx)
	{
		this.ctx = ctx;
		this.density = ctx.getResources().getDisplayMetrics().densityDpi;
	}
	
	public BookUpdateTask(Context ctx, boolean notify)
	{
		this.ctx = ctx;
		this.density = ctx.getResources().getDisplayMetrics().densityDpi;
		this.notify = notify;
	}
	
	@Override
	protected Content doInBackground(ArrayList<String>... ids) 
	{
		isWorking = true;
		
		// The merge target starts with exactly one empty shelf because the merge below always adds
		// to shelfs.get(0).
		Content c_main = new Content();
		c_main.shelfs.add(new Shelf());
		
		for(String id :ids[0])
		{
			// Cancellation is checked once per id, so a request already sent finishes first; the
			// partial result still reaches updateBooksType.
			if (isCancelled()) break;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("u", LoginManager.getInstance().login));
	        nameValuePairs.add(new BasicNameValuePair("v", LoginManager.getInstance().verification));
	        nameValuePairs.add(new BasicNameValuePair("b", id));
	        
			Content c;
			try 
	        {	        	
	            HttpParams httpParameters = new BasicHttpParams();	
	            // Per request: 3000 ms to connect and 5000 ms between received data.
	            int timeoutConnection = 3000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            int timeoutSocket = 5000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
	        	
	            HttpClient httpclient = new VMHttpsClient(ctx, httpParameters);
	            HttpPost httppost = new HttpPost(XMLDownloaderTask.url);
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            
	            // The whole reply is read into a string, re-encoded as UTF-8 bytes and read back
	            // through a reader using the platform default charset.
	            String result = EntityUtils.toString(httpclient.execute(httppost).getEntity());
	            InputStream is =  new ByteArrayInputStream(result.getBytes("UTF-8"));
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    		
	    		// The SAX driver property is set before the factory is created on every request.
	    		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
	    		  
	    		SAXParserFactory spfactory = SAXParserFactory.newInstance();
	    		SAXParser sp = spfactory.newSAXParser();
	    		XMLReader xmlIn = sp.getXMLReader();
	    		
	    		xmlIn.setContentHandler(new XMLResolver(density));  
	    		xmlIn.parse(new InputSource(br));
	    		
	    		c = ((XMLResolver)xmlIn.getContentHandler()).getContent();
	        } 
			catch (ClientProtocolException e) {return null;}
	        catch (IOException e) {return null;}
	        catch (ParserConfigurationException e) 
	        {
	        	// A parse failure substitutes a Content with one empty shelf, so this id adds no
	        	// books and the loop goes on.
	        	c = new Content();
	        	c.shelfs.add(new Shelf());
	        }
			catch (SAXException e) 
			{
				c = new Content();
	        	c.shelfs.add(new Shelf());
			}
			
			if (c != null)
			{
				// Flattens every shelf of the reply into shelf 0; replies holding shelves of 2 and
				// 3 books add 5 books, in shelf order.
				for(int i=0;i<c.shelfs.size(); i++)
					for(int j=0;j<c.shelfs.get(i).books.size(); j++) 
						c_main.shelfs.get(0).books.add(c.shelfs.get(i).books.get(j));								
			}
		}
		
		LoginManager.getInstance().updateBooksType(c_main, ctx);
		
		return c_main;
	}	
	
	@Override
    protected void onPostExecute(Content c) 
    {
		isWorking = false;
		
		if (!isCancelled()) LoginManager.getInstance().notifyOnUpdated(c, notify);
    }
		
	@Override
	protected void onCancelled() 
	{
		isWorking = false;
	}
	
	@SuppressLint("NewApi")
	public void run(ArrayList<String>... params)
	{
		// On API 11 and later the thread pool executor lets several tasks run at once instead of
		// queuing on the serial default of those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else
			execute(params);
	}
	
	public boolean isWorking()
	{
		return isWorking;
	}
}
