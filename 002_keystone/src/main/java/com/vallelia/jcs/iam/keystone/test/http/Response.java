package com.vallelia.jcs.iam.keystone.test.http;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Status, body and headers of an HTTP response. Header names are matched without regard to case
 * (as HTTP defines them), so getHeaders().get("X-Subject-Token") finds "x-subject-token" too.
 */

public class Response {

	String body;
	int status;
	Map<String, List<String>> headers;

	public Response(String body, int status, Map<String, List<String>> headers) {
		this.body = body;
		this.status = status;
		if (headers != null) {
			this.headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null)
					this.headers.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public String getBody() {
		return body;
	}

	public int getStatus() {
		return status;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return "Response [status=" + status + ", body=" + body + ", headers=" + headers + "]";
	}
}
