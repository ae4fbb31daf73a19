/*
 * Sends GET and form-encoded POST requests to the server and returns each reply body as UTF-8
 * text, carrying a session cookie and an app token on every call. doGet and doPost follow the same
 * steps: set timeouts, add headers, execute, then on status 200 ask redirect2Login whether the
 * server reports a logged-out state before taking JSESSIONID from the client's cookie store and
 * reading the body through doResponse. Each call builds its own client, so the session survives
 * between calls only through the JSESSIONID field of the one instance handed out by getInstance.
 */
package com.zalvilor.services;

import android.text.TextUtils;
import android.util.Log;

import com.zalvilor.mystock.StockApplication;
import com.zalvilor.tools.Constant;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class HttpService {
	private String TAG = "httpService";
	/**
	 * Session id copied from the cookie store after each accepted 200 reply; null until the first
	 * one, and while null no Cookie header is sent.
	 */
	private String  JSESSIONID = null;
	private static HttpService instance;
	public static String REQ_RESULT_NETERROR = "REQ_RESULT_NETERROR";
	/**
	 * Returned in place of a body when redirect2Login reports a logged-out state, so callers must
	 * test for this value before parsing the result.
	 */
	public static String REQ_RESULT_LOGINREDICT = "REQ_RESULT_LOGINREDICT";
	
	/**
	 * Created on first use; every caller shares this instance and with it the stored session id.
	 */
	public static HttpService getInstance(){
		if(instance == null){
			instance = new HttpService();
		}
		return instance;
	}
	
	/**
	 * Returns the decoded body for a 200 reply, REQ_RESULT_LOGINREDICT when the server reports a
	 * logged-out state, and null for any other status or any exception such as a bad URI, a
	 * timeout or an I/O failure.
	 */
	public String doGet(String requestUrl) {
		String response = null;
		
		//请求超时  
	    HttpParams httpParams = new BasicHttpParams();  
	    HttpConnectionParams.setConnectionTimeout(httpParams, Constant.REQUEST_TIMEOUT);  
	    HttpConnectionParams.setSoTimeout(httpParams, Constant.SO_TIMEOUT);	
	    // A new client per request starts with an empty cookie store, which is why the session id
	    // has to be replayed by hand from JSESSIONID.
	    DefaultHttpClient client = new DefaultHttpClient(httpParams);
		
		HttpGet httpRequest = new HttpGet();
		
		// Both encodings are advertised because doResponse can undo either of them.
		httpRequest.addHeader("accept-encoding", "gzip, deflate");
		httpRequest.addHeader(Constant.HTTP_HEADER_USER_AGENT, Constant.HTTP_HEADER_ANDROID_FLAG);
		if (JSESSIONID != null) {
			// setHeader replaces any earlier Cookie header, so exactly one is sent.
			httpRequest.setHeader("Cookie", "JSESSIONID="+JSESSIONID);
		}	

		if(!TextUtils.isEmpty(StockApplication.token)){
			httpRequest.setHeader("token", StockApplication.token);
		}
		try {
			
			httpRequest.setURI(new URI(requestUrl));
			HttpResponse result = client.execute(httpRequest);
			if (result.getStatusLine().getStatusCode() == 200) {
				// The login check runs before cookies are read, so a logged-out reply leaves the
				// stored session id unchanged.
				if(redirect2Login(requestUrl, result.getAllHeaders())){
					response =REQ_RESULT_LOGINREDICT;
					return response;
				}
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies(); 
				// If the store holds several JSESSIONID cookies, the last one in store order wins.
				for(int i = 0;i < cookies.size(); i++)
				{
					if ("JSESSIONID".equals(cookies.get(i).getName())) {    
						JSESSIONID = cookies.get(i).getValue(); 
					}
				}
				response = doResponse(result);
				
			}	
			
		} catch (Exception e) {	
			e.printStackTrace();
			return null;
		} finally{
			// Runs on every path, the early login return included; the body has already been read
			// inside the try, before the connection manager is shut down.
			client.getConnectionManager().shutdown(); 
		}
		
		return response;
	}
	
	/**
	 * Same flow and results as doGet, but param is sent as a UTF-8 form body; a null map sends an
	 * empty form, and an exception yields null through the unset response.
	 */
	public String doPost(String requestUrl, Map<String, String> param){
		String response = null;
		
		 //请求超时  
        HttpParams httpParams = new BasicHttpParams();  
        HttpConnectionParams.setConnectionTimeout(httpParams, Constant.REQUEST_TIMEOUT);  
        HttpConnectionParams.setSoTimeout(httpParams, Constant.SO_TIMEOUT);		
		
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpPost httpRequest = new HttpPost();
		
		httpRequest.addHeader("accept-encoding", "gzip, deflate");
		httpRequest.addHeader(Constant.HTTP_HEADER_USER_AGENT, Constant.HTTP_HEADER_ANDROID_FLAG);
		if (JSESSIONID != null) {
			httpRequest.setHeader("Cookie", "JSESSIONID="+JSESSIONID);
		}	
		if(!TextUtils.isEmpty(StockApplication.token)){
			httpRequest.setHeader("token", StockApplication.token);
		}
		
		try {
			httpRequest.setURI(new URI(requestUrl));
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		    
			if(param != null){
			    for (String key : param.keySet()) {
			    	// The map's iteration order decides the order of fields in the body.
			    	postParameters.add(new BasicNameValuePair(key, param.get(key)));
			    }
			}
			
		    UrlEncodedFormEntity formEntiry;  				

			// Encodes pairs as key=value joined by '&', with a space becoming '+', so a map
			// holding a to "x y" is sent as a=x+y.
			formEntiry = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
            httpRequest.setEntity(formEntiry);
            
			HttpResponse result = client.execute(httpRequest);
			
			if (result.getStatusLine().getStatusCode() == 200) {
				if(redirect2Login(requestUrl, result.getAllHeaders())){
					response =REQ_RESULT_LOGINREDICT;
					return response;
				}
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies(); 
				for(int i = 0;i < cookies.size(); i++)
				{
					if ("JSESSIONID".equals(cookies.get(i).getName())) {    
						JSESSIONID = cookies.get(i).getValue(); 
					}
				}
				response = doResponse(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			client.getConnectionManager().shutdown(); 
		}
		
		return response;
	}
	
	/**
	 * True only when url contains Constant.host and the first header named loginState has a value
	 * other than "1"; "0" gives true and "1" gives false, while an empty url, a foreign host or a
	 * missing header all give false.
	 */
	private boolean redirect2Login(String url,Header[] headers){
		if(TextUtils.isEmpty(url) || headers == null || headers.length == 0){
			return false;
		}
		if(url.indexOf(Constant.host) == -1){
			return false;
		}
		for (Header header : headers) {
			String name = header.getName();
			if(TextUtils.isEmpty(name)){
				continue;
			}
			if("loginState".equals(name)){
				if(!"1".equals(header.getValue())){
					Log.e(TAG, "doPost:relogin");
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the whole entity into memory and decodes it as UTF-8; any failure, including a reply
	 * with no entity, is logged and yields null, and bytes already read are dropped.
	 */
	private String doResponse(HttpResponse result){
		String res = null;
		InputStream gis = null;
		
		try {
			// The buffered wrapper supplies the mark and reset needed for the two-byte probe
			// below.
			InputStream in = new BufferedInputStream(result.getEntity().getContent());
			Header enc = result.getEntity().getContentEncoding();
			// A gzip body is known by its first two bytes, since replies carry no Content-Encoding
			// for it; deflate is read only when the header names it, and anything else as is.
			in.mark(2);
			// The && stops after one byte when the first is not 0x1f, and an empty body reads -1
			// and is passed through as plain.
			boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
			in.reset();
			if (gzip) {
				gis = new GZIPInputStream(in);
			} else if (enc != null && "deflate".equalsIgnoreCase(enc.getValue())) {
				gis = new InflaterInputStream(in);
			} else {
				gis = in;
			}
			
        	ByteArrayBuffer baf = new ByteArrayBuffer(4096);

			byte[] buf = new byte[1024];

			int len = 0;

			// read returns -1 at end of stream, which ends the loop.
			while ((len = gis.read(buf)) > 0) {

				baf.append(buf, 0, len);

			}
			
			byte[] dealbuf = baf.toByteArray();
			// Bytes are gathered before decoding so that a multi-byte UTF-8 character split across
			// two 1024-byte reads still decodes correctly.
			res = new String(dealbuf, "utf-8");
			
		} catch (Exception e) {
			Log.e(TAG, "do response error:" + e.getMessage());
		}finally{
			try {
				if (gis != null) {
					// gis is either the buffered stream or a wrapper around it, so this one close
					// also closes the entity stream.
					gis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
}
