/*
 * Lists the three HTTP request methods a request can use: POST, GET and DELETE.
 */
package com.vallelia.jcs.iam.keystone.test.http;

public enum ReqType {
	POST,
	GET,
	DELETE
}
