/*
 * Prepares an HttpsURLConnection entirely in the constructor. It forces the URL to https, appends
 * URL-encoded query parameters, logs the request, opens the connection and sets its method.
 * Failures are logged, not thrown, so the connection field can stay unset.
 */
package com.vallelia.jcs.iam.keystone.test.http;

import com.vallelia.jcs.iam.keystone.Log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.MultivaluedMap;

public class HttpGetRequest implements HttpInterface {
	
	String url;
	MultivaluedMap<String, String> queryParams;
	Map<String, String> header;
	String reqBody;
	ReqType reqType;
	HttpsURLConnection con;

	public HttpGetRequest(String url, MultivaluedMap<String, String> queryParams, Map<String, String> header, String reqBody, ReqType reqType, boolean isInsecureSsl){

		// Making it secure URL by default
		if(url.startsWith("http:")){
			url = "https:" + url.substring(5);
		}
		
		// Appending query params
		if(queryParams != null){
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = queryParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				List<String> valList = queryParams.get(key);
				for(String value : valList){
					if(sb.length() > 0){
						sb.append("&");
					}
					sb.append(key);
					sb.append("=");
					try {
						// Values are encoded but keys are not. A space becomes +, and a key with
						// two values yields two key=value pairs.
						sb.append(URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Log.logStackTrace(e);
						// UTF-8 is a charset every Java platform must support, so this branch is
						// not expected to run. If it did, the constructor would return with no
						// field set.
						return;
					}
				}
			}
			
			String urlParameters = sb.toString();
			// A null map, or one with no values, adds no ? to the URL.
			if(!urlParameters.isEmpty()){
				url = url + "?" + urlParameters;
			}
		}
		
		this.url = url;
		this.queryParams = queryParams;
		this.header = header;
		this.reqBody = reqBody;
		this.reqType = reqType;
		Log.logRequest(url, queryParams, header, reqBody, reqType.toString());
		URL urlObj = null;
		try {
			if(isInsecureSsl){
				SSLUtilities.trustAllHttpsCertificates();
			}
			urlObj = new URL(url);
			con = (HttpsURLConnection) urlObj.openConnection();
			if(con == null){
				Log.d("Connection is null");
			}

			switch (reqType) {
			case POST:
				con.setRequestMethod("POST");
				break;
			case GET:
				con.setRequestMethod("GET");
				break;
			case DELETE:
				con.setRequestMethod("DELETE");
				break;
			default:
				break;
			}
		} catch (MalformedURLException e) {
			Log.logStackTrace(e);
		} catch (IOException e) {
			Log.logStackTrace(e);
		}
	}

	public Response send(String api, String meta) {
		return null;
	}
}
