/*
 * Declares one send operation that takes an api and a meta string and returns a Response.
 */
package com.vallelia.jcs.iam.keystone.test.http;

public interface HttpInterface {
	public Response send(String api, String meta);
}
