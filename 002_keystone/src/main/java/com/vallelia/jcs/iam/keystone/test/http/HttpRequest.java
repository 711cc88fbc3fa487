/*
 * Wraps Apache HttpClient for the test calls. The constructor logs the request, builds a client
 * with a connect timeout, and picks the request object from the request type. send adds query
 * parameters, headers and a JSON body, then executes, times and logs the call, and returns the
 * status, body and grouped headers. Errors during execution are logged and produce a null return,
 * which the auth checks treat as a failure.
 */
package com.vallelia.jcs.iam.keystone.test.http;

import com.vallelia.jcs.iam.keystone.Log.KpiSet;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpRequest implements HttpInterface {
	
	String url;
	MultivaluedMap<String, String> queryParams;
	Map<String, String> header;
	String reqBody;
	HttpClient client;
	ReqType reqType;
	HttpRequestBase httpRequest;
	public HttpRequest(String url, MultivaluedMap<String, String> queryParams, Map<String, String> header, String reqBody, ReqType reqType){
		this.url = url;
		Log.logRequest(this.url, queryParams, header, reqBody, reqType.toString());
		this.queryParams = queryParams;
		this.header = header;
		this.reqBody = reqBody;
		// Only the connect timeout is set, to 10000 ms. Reading the response uses the client
		// default.
		RequestConfig requestConfig = RequestConfig.custom()
				  .setConnectTimeout(10000)
				  .build();
		client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		this.reqType = reqType;
		switch (reqType) {
		case POST:
			httpRequest = new HttpPost(url);
			break;
		case GET:
			httpRequest = new HttpGet(url);
			break;
		case DELETE:
			httpRequest = new HttpDelete(url);
			break;
		default:
			break;
		}
	}

	public Response send(String api, String meta) {
		// add request header
		httpRequest.addHeader("User-Agent", "Mozilla/5.0");
		
		// Adding query param
		URIBuilder uriBuilder = new URIBuilder(httpRequest.getURI());
		if(queryParams != null && queryParams.size() > 0){
			Iterator<String> it = queryParams.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				List<String> valueList = queryParams.get(key);
				for(String value : valueList){
					uriBuilder.addParameter(key, value);
				}
			}
		}
		URI uri = null;
		try {
			uri = uriBuilder.build();
		} catch (URISyntaxException e) {
			Log.logStackTrace(e);
			// A URI that cannot be built is reported as a 404 Response with no body or headers,
			// not as null.
			return new Response(null, 404, null);
		}
		httpRequest.setURI(uri);
		
		// Adding headers
        if (this.header != null) {
        	Iterator<String> it = this.header.keySet().iterator();
        	while(it.hasNext()) {
        		String key = it.next();
        		String value = this.header.get(key);
        		httpRequest.addHeader(key, value);       
        	}
        }
		
		// Adding request body (for post only)
		if(reqType == ReqType.POST && reqBody != null && !reqBody.isEmpty()){
			
			// setHeader replaces any Content-Type from the header map, because those headers were
			// added just above.
			httpRequest.setHeader("Content-Type", "application/json");
			StringEntity jsonEntity = null;
			try {
				jsonEntity = new StringEntity(reqBody);
			} catch (UnsupportedEncodingException e) {
				Log.logStackTrace(e);
			}
			((HttpPost) httpRequest).setEntity(jsonEntity);
		}

		// Executing the request		
		HttpResponse response = null;
		try {
			Date startTime = new Date();
			response = client.execute(httpRequest);
			// The elapsed milliseconds cover only execute, not the reading of the body below.
			KpiSet.logResponseTime(reqType.toString(), api, ( new Date().getTime() - startTime.getTime()), meta);
			
			// Fetching the response body
			StringBuffer responseBody = new StringBuffer();
			if (response.getEntity() != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					// Lines are joined without their line breaks, so a multi-line body comes back
					// as a single line.
					responseBody.append(line);
				}
			}

			// Fetching the response headers
			Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				// Repeated header names are grouped under one key. For example, two Set-Cookie
				// headers give one key with a list of two values.
				if(!headerMap.containsKey(header.getName())){
					List<String> valueList = new ArrayList<String>();
					valueList.add(header.getValue());
					headerMap.put(header.getName(), valueList);
				}else{
					headerMap.get(header.getName()).add(header.getValue());
				}
			}
			
			Log.logResponse(headers, responseBody.toString(), response.getStatusLine().getStatusCode());
			return new Response(responseBody.toString(), response.getStatusLine().getStatusCode(), headerMap);
		} catch (ClientProtocolException e) {
			Log.d("ClientProtocolException:" + e.getLocalizedMessage());
			Log.logStackTrace(e);
		}catch (IOException e) {
			Log.d("IOException:" + e.getLocalizedMessage());
			Log.logStackTrace(e);
		}
		// This line is reached only after an exception. The null return differs from the 404
		// Response returned for a bad URI.
		return null;

	}
}
