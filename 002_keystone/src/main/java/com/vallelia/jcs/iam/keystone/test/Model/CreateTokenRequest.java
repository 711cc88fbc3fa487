/*
 * Top level of a password token request: it holds the Auth object that Jackson writes under
 * "auth", and NON_NULL leaves that key out when auth is null. The no-argument constructor and the
 * setter let Jackson or a caller build it step by step.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.Auth;

/*
 * POST {prefix}/auth/tokens (password method):
 * {"auth":{"identity":{"methods":["password"],"password":{"user":{"name":..,"account":{"id":..},"password":..,"access_key":..}}}}}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateTokenRequest {

	Auth auth;

	public CreateTokenRequest(Auth auth) {
		super();
		this.auth = auth;
	}

	public CreateTokenRequest() {
	}

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CreateTokenRequest [auth=").append(auth).append("]");
		return builder.toString();
	}
}
