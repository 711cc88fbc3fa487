/*
 * Builds and sends one HTTPS request with the Apache HTTP client, and returns the body, status
 * code and headers as a Response. The constructor switches the scheme to https, logs the request,
 * puts the encoded query into the URL and creates a POST, GET or DELETE object for the ReqType.
 * send adds the headers and any JSON body, runs the request, logs how long it took and collects
 * the reply. send relies on the request object that the constructor created.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpsRequest implements HttpInterface {

		String url ;
		/**
		 * Kept apart from url because send rebuilds the query from these values.
		 */
		MultivaluedMap<String, String> queryParams;
		Map<String, String> header;
		String reqBody;
		ReqType reqType;
		
		HttpRequestBase httpRequest;
		DefaultHttpClient httpClient;

		public HttpsRequest(String url, MultivaluedMap<String, String> queryParams,
				Map<String, String> header, String reqBody, ReqType reqType) {
			if(url.startsWith("http:")){
				url = "https:" + url.substring(5);
			}
			Log.logRequest(url, queryParams, header, reqBody, reqType.toString());
			
			//Append query params to the URL if they exist
			String urlParameters ="";
			if (queryParams != null) {
				StringBuilder stringBuilder = new StringBuilder();
				// Each value adds one pair, joined by "&". Values are URL-encoded and keys are
				// not, so a=[1,2] and b=["x y"] give "a=1&a=2&b=x+y".
				for (String key : queryParams.keySet()) {
					List<String> valList = queryParams.get(key);
					for (String value : valList) {
						if (stringBuilder.length() > 0) {
							stringBuilder.append("&");
						}
						stringBuilder.append(key);
						stringBuilder.append("=");
						try {
							stringBuilder.append(URLEncoder.encode(value,
									"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							Log.logStackTrace(e);
							// Returning here leaves every field unassigned.
							return;
						}
					}
				}
				urlParameters = stringBuilder.toString();
				if(!urlParameters.isEmpty())
					url = url + "?" + urlParameters;
			}
			this.url=url;
			this.queryParams = queryParams;
			this.header = header;
			this.reqBody = reqBody;
			this.reqType = reqType;
			Log.d("url:" + url);
			
			//Initialize Https client
			httpClient = new DefaultHttpClient();
			if(httpClient==null)
				Log.d("httpClient is null");
			
			//create request object depending upon reqType
			switch(reqType){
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

		@Override
		public Response send(String api, String meta) {
			//add request header
			httpRequest.addHeader("User-Agent", "Mozilla/5.0");
			
			// The query already in the URI is dropped and rebuilt from queryParams, so each
			// parameter is sent once. URIBuilder encodes the keys and values itself.
			URIBuilder uriBuilder = new URIBuilder(httpRequest.getURI()).removeQuery();
			//Adding parameters to the query
			if (this.queryParams != null && this.queryParams.size() > 0) {
				for (String key : this.queryParams.keySet()) {
					List<String> valueList = this.queryParams.get(key);
					for (String value : valueList) {
						uriBuilder.addParameter(key, value);
					}
				}
			}
			URI uri =null;
			try {
				uri = uriBuilder.build();
			} catch (URISyntaxException e) {
				Log.logStackTrace(e);
				// A URI that cannot be built comes back as a 404 Response with no body or headers,
				// and the server is never contacted.
				return new Response(null, 404, null);
			}
			httpRequest.setURI(uri);

			// add header
			if (this.header != null) {
				for (String key : this.header.keySet()) {
					String value = this.header.get(key);
					httpRequest.addHeader(key, value);
				}
			}
			
			//Adding body for Post
			if(reqType==ReqType.POST && reqBody!=null && !reqBody.isEmpty()){
				httpRequest.setHeader("Content-Type","application/json");
				
				//Setting string entity as Json
				StringEntity jsonEntity=null;
				try {
					jsonEntity = new StringEntity(this.reqBody);
				} catch (UnsupportedEncodingException e) {
					Log.logStackTrace(e);
				}
				
				((HttpPost) httpRequest).setEntity(jsonEntity);
			}

			HttpResponse response = null;
			try {
				
				//Execute request and measure time for getting response
				Date startDate = new Date();
				// Only execute is timed. The body is read after the time is logged, so the
				// download is left out.
				response = httpClient.execute(httpRequest);
				
				KpiSet.logResponseTime(reqType.toString(), api, new Date().getTime()-startDate.getTime(), meta);
				
				StringBuffer result = new StringBuffer();
				if (response.getEntity() != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = "";
					// readLine drops the line endings, so a body with several lines comes back
					// joined into one line.
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
				}
				
				Header[] headers = response.getAllHeaders();
				Map<String, List<String>> responseHeadersMap = new HashMap<String, List<String>>();
				// Headers with the same name are grouped under one key in the order they arrive.
				// For example, two Set-Cookie headers give one list of two values.
				for (Header header : headers){
					if(!responseHeadersMap.containsKey(header.getName())){
						List<String> valueList = new ArrayList<String>();
						valueList.add(header.getValue());
						responseHeadersMap.put(header.getName(), valueList);
					}
					else
						responseHeadersMap.get(header.getName()).add(header.getValue());
				}
				Log.logResponse(headers, result.toString(), response.getStatusLine().getStatusCode());
				return new Response(result.toString(),
						response.getStatusLine().getStatusCode(), responseHeadersMap);
			} catch (ClientProtocolException e) {
				Log.d("ClientProtocolException:" + e.getLocalizedMessage());
				Log.logStackTrace(e);
			} catch (IOException e) {
				Log.d("IOException:" + e.getLocalizedMessage());
				Log.logStackTrace(e);
			}
			// Reached only after a protocol or I/O failure, so callers get null instead of a
			// Response and must check for it.
			return null;
		}
}
