/*
 * Posts form parameters to the shared server address, parses the XML reply with XMLResolver into a
 * Content and routes it according to the reply kind chosen at construction. Content replies go to
 * LoginManager.setContent and voucher replies to setVoucher; first-load, login and
 * voucher-accepted replies also start an ImageBackgroundDownloaderTask for the content's image
 * links. This routing runs on the background thread, after which onPostExecute hands the result
 * and reply kind to LoginManager.notifyOnDownloaded. The constants give the request parameter keys
 * and reply kinds used with this server.
 */
package com.dalredex.hipertensbook.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.xml.XMLResolver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLDownloaderTask extends AsyncTask<List<NameValuePair>, Void, Content> 
{
	/**
	 * Also used by BookUpdateTask as its request address.
	 */
	public final static String url = "https://www.m.publisher.example/client.phtml";
	
	/**
	 * Form parameter keys; VOUCHER and CODE_TEXT share "t", and USER, VERIFICATION and BOOK_ID
	 * match the literal keys in BookUpdateTask.
	 */
	public static final String USER = "u";
	public static final String VOUCHER = "t";
	public static final String PASS = "p";
	public static final String NAME = "n";
	public static final String SURNAME = "s";
	public static final String EMAIL = "e";
	public static final String CODE_TEXT = "t";
	public static final String CHECK = "ch";
	public static final String VERIFICATION = "v";
	public static final String VOUCHER_ACCEPT = "r";
	public static final String BOOK_ID = "b";
	public static final String MOBILE_VALIDATION = "a";
	
	/**
	 * Reply kinds; they are compared with == in doInBackground and passed through to
	 * notifyOnDownloaded.
	 */
	public static final int ANS_TYPE_CONTENT = 897601;
	public static final int ANS_TYPE_VOUCHER = 897603;	
	public static final int ANS_TYPE_CONTENT_FIRST = 897605;
	public static final int ANS_TYPE_VOUCHER_ACCEPTED = 897607;	
	public static final int ANS_TYPE_CONTENT_LOGIN = 897609;
	public static final int ANS_TYPE_REGISTER = 897611;
	
	String book_id = "";
	
	Context context = null;
	float density = 160;
	/**
	 * Overwritten by the only constructor.
	 */
	int ans_type = ANS_TYPE_CONTENT;
		
	public XMLDownloaderTask(Context context, int ans_type)
	{
		this.context = context;
		this.ans_type = ans_type;
		this.density = context.getResources().getDisplayMetrics().densityDpi;
	}
	
	@Override
	protected Content doInBackground(List<NameValuePair>... nameValuePairs) 
	{
		// For first and login loads, images stored in the database are copied into memory before
		// the request, so getBitmap later finds them without downloading.
		if (ans_type == XMLDownloaderTask.ANS_TYPE_CONTENT_FIRST || ans_type == XMLDownloaderTask.ANS_TYPE_CONTENT_LOGIN)
			ImageDownloader.getInstance().loadImagesFromDatabase(context);
		
		List<NameValuePair> nvp = nameValuePairs[0];
		Content c;
		try 
        {	        	
            HttpParams httpParameters = new BasicHttpParams();	
            int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
        	
            HttpClient httpclient = new VMHttpsClient(context, httpParameters);
            HttpPost httppost = new HttpPost(XMLDownloaderTask.url);
            // Parameters are encoded explicitly as UTF-8 here.
            httppost.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
            
            String result = EntityUtils.toString(httpclient.execute(httppost).getEntity());
            InputStream is =  new ByteArrayInputStream(result.getBytes("UTF-8"));
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		
    		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
    		  
    		SAXParserFactory spfactory = SAXParserFactory.newInstance();
    		SAXParser sp = spfactory.newSAXParser();
    		XMLReader xmlIn = sp.getXMLReader();
    		
    		xmlIn.setContentHandler(new XMLResolver(density));  
    		xmlIn.parse(new InputSource(br));
    		
    		c = ((XMLResolver)xmlIn.getContentHandler()).getContent();
    		
    		// ANS_TYPE_REGISTER and unknown kinds reach the default branch: nothing is stored, but
    		// the Content is still returned.
    		switch(ans_type)
    		{
    			case XMLDownloaderTask.ANS_TYPE_CONTENT:
    				LoginManager.getInstance().setContent(c, context);
    				break;
    			case XMLDownloaderTask.ANS_TYPE_VOUCHER:
    				LoginManager.getInstance().setVoucher(c);
    				break;
    			case XMLDownloaderTask.ANS_TYPE_CONTENT_FIRST:
    			case XMLDownloaderTask.ANS_TYPE_CONTENT_LOGIN:
    				// The image task starts before setContent, so images load while the rest of
    				// the reply is processed.
    				new ImageBackgroundDownloaderTask(context).run(c.getImageLinks());
					
					LoginManager.getInstance().setContent(c, context);
    				break;
    			case XMLDownloaderTask.ANS_TYPE_VOUCHER_ACCEPTED:
					new ImageBackgroundDownloaderTask(context).run(c.getImageLinks());
					
					LoginManager.getInstance().setContent(c, context);
					break;
    			default: 
    				break;
    		}
        } 
        catch (ClientProtocolException e) {c = null; e.printStackTrace();}
        catch (IOException e) {c = null; e.printStackTrace();}
        catch (ParserConfigurationException e) {c = new Content(); e.printStackTrace();}
        catch (SAXException e) {c = new Content(); e.printStackTrace();} 
		
		return c;
	}
	
	@Override
    protected void onPostExecute(Content c) 
    {
		LoginManager.getInstance().notifyOnDownloaded(c, ans_type);
    }
	
	@SuppressLint("NewApi")
	public void run(List<NameValuePair>... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else
			execute(params);
	}
}
