/*
 * Top level of a token re-issue request: it holds the Auth object under "auth", and NON_NULL drops
 * that key when auth is null. toJson serialises the whole tree with a new ObjectMapper on each
 * call.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Auth;

/*
 * POST {prefix}/auth/tokens (token method, re-issue):
 * {"auth":{"identity":{"methods":["token"],"token":{"id":TOKEN}}}}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RefreshTokenRequest {

	Auth auth;

	public RefreshTokenRequest(Auth auth) {
		super();
		this.auth = auth;
	}

	public RefreshTokenRequest() {
	}

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	/**
	 * If Jackson throws JsonProcessingException, the stack trace is logged and null is returned
	 * instead, so the caller must check for null before sending.
	 */
	public String toJson() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Log.logStackTrace(e);
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RefreshTokenRequest [auth=").append(auth).append("]");
		return builder.toString();
	}
}
