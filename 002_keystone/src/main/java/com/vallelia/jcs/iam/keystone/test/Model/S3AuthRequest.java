/*
 * Wraps a Credentials object under "credentials"; NON_NULL here covers only that field, while null
 * fields inside are dropped by Credentials' own annotation. toJson uses a new ObjectMapper and
 * returns null after logging if serialisation fails.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

/*
 * Body of sign-auth / sign-auth-ex (and the old token-auth):
 * {"credentials":{"access":AK,"signature":SIG,"token":B64URL(stringToSign),"action_resource_list":[..]}}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3AuthRequest {

	Credentials credentials;

	public S3AuthRequest(Credentials credentials) {
		super();
		this.credentials = credentials;
	}

	public Credentials getCredentials() {
		return credentials;
	}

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
		return "S3AuthRequest [credentials=" + credentials + "]";
	}
}
