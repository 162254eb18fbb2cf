/*
 * HTTP client that fetches a JSON reply from one URL with Basic authentication. It sends a GET, or
 * a form-encoded POST once setPost has added a field. fetchJSONthread runs fetchJSON on a new
 * thread and the result lands in alljson. parsingComplete is true until a result or failure is in
 * and is then set false, so a caller waits on that flag and then calls getAll. The reply must be
 * an object whose "json" key holds an array.
 */
package org.cydeto;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydeto.instellingen.Instellingen;

public class JSONClient {
	
	protected Instellingen settings;
	private String urlString=null;
    private String username=null;
    private String password=null;
	private Boolean post = false ;
	private StringBuilder postData = new StringBuilder();
	/**
	 * volatile so that a clear done on the fetch thread is seen by a caller polling on another
	 * thread. It starts true and nothing here sets it back, so one client serves one fetch.
	 */
	public volatile boolean parsingComplete = true;
	public JSONArray alljson ;
	private Thread thread ;


	public JSONClient(String url, String user, String pass){
		this.urlString = url;
		this.username = user;
		this.password = pass;
	}
	
	/**
	 * Each call appends one key=value pair, both URL-encoded as UTF-8 and joined with &. Example:
	 * ("a","x y") then ("b","1") gives a=x+y&b=1. A null value is sent as the text null.
	 */
	public void setPost(String key, String value){
		post = true;
		if ( postData.length() != 0 ) postData.append('&') ;
		try {
			postData.append(URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		postData.append('=');
		try {
			postData.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}				
	}

    public JSONArray getAll()
    {
        return alljson;
    }

    private void trustEveryone() {
    }	
    
    /**
     * Any failure, including a missing "json" key, is caught and replaced by a one-element message
     * array, so callers always find alljson set after this returns.
     */
    public void readAndParseJSON(String in) throws JSONException {
        try 
        {
            JSONObject jsonOb = new JSONObject(in);            
            alljson = jsonOb.getJSONArray("json");
            parsingComplete = false;
        }
        catch (Exception e)
        {
           alljson = new JSONArray();
           JSONObject entry = new JSONObject();
           entry.put("message", "Something went wrong please try again. If the problem persists please contact the developer." );
           alljson.put(entry);
           parsingComplete = false;
        }
    }	    
    
    public void fetchJSONthread() {
        thread = new Thread(new Runnable(){
            public void run() {
            	fetchJSON();
            }
        });
        thread.start();    	
    }
    
    public void fetchJSON() {
        String payload;
    	InputStream stream ;

        try {
			URL url = new URL(urlString);
			Log.e("urlstring", urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Waits 90 s to connect and 60 s for each read.
			conn.setReadTimeout(60*1000 /* milliseconds */);
			conn.setConnectTimeout(90*1000/* milliseconds */);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Output is enabled only for POST; without setPost the request is a plain GET.
			conn.setDoOutput(post);
			conn.setUseCaches(false);
			if ( ! post ){
				conn.setRequestMethod("GET");
			} else {
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Host","www.cydeto.nl");
			}
			conn.setDoInput(true);
     
			//Basic Authorization				
			String userpassword = username + ":" + password;

			// NO_WRAP keeps the Base64 text on one line, as a header value must be.
			String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP );
			conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);

			if ( username.equals("")) trustEveryone();

			// The form body is written after connect and before the response is read, since
			// getInputStream sends the request and waits for the reply.
			conn.connect();	
			if ( post ) {
				byte[] data = postData.toString().getBytes("UTF-8");
				conn.getOutputStream().write(data);
			}

			stream = conn.getInputStream();
			payload = convertStreamToString(stream);
			
			Log.d("Antwoord: ", payload);
			
				readAndParseJSON(payload);

				stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared on failure as well, so a waiting caller stops. For a POST (an upload) alljson
			// gets the same one-element "message" array as a failed parse; for a GET (a download) it
			// stays null, so the download fails instead of storing that array as a row.
			try {
				if ( post ) readAndParseJSON("");
			} catch (JSONException ignore) {
			}
			parsingComplete=false;
		}
    }
    
    
    // Reads the whole stream into a String.
    static String convertStreamToString(InputStream stream) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream yields "".
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
}
