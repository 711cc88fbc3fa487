/*
 * Sends one request through either an HTTPS or a plain HTTP request class, builds it from the same
 * URL, query parameters, headers, body and request type, and returns its Response between two
 * separator log lines.
 */
package com.vallelia.jcs.iam.keystone.test.http;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class HttpProvider {
	public static Response send(String url, MultivaluedMap<String, String> queryParams, Map<String, String> header, String reqBody, ReqType reqType, String api, String meta){
		Log.nf("++++++++++++++++++++++++++++++++++++++++++++++++");
		Response response = null;
		// The static Constants.useSecure flag is read on every call, so changing it switches the
		// transport for later sends.
		if(Constants.useSecure){
			HttpsRequest request = new HttpsRequest(url, queryParams, header, reqBody, reqType);
			response = request.send(api, meta);
		}else{
			HttpRequest request = new HttpRequest(url, queryParams, header, reqBody, reqType);
			response = request.send(api, meta);
		}
		Log.nf("++++++++++++++++++++++++++++++++++++++++++++++++");
		return response;
	}
}
