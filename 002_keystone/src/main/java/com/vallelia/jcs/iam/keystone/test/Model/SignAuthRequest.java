/*
 * Wraps an Ec2Credentials object under "ec2Credentials", named after the getter in camelCase,
 * unlike the snake_case keys inside it. NON_NULL here covers only the wrapper field; null nested
 * fields such as headers are dropped by Ec2Credentials' own annotation. toJson returns null after
 * logging a serialisation failure.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

/*
 * Body of ec2-auth / ec2-auth-ex:
 * {"ec2Credentials":{"access":AK,"host":H,"verb":"GET","params":{..},"path":"/","action_resource_list":[..],
 *  "body_hash":"","signature":SIG}}   ("headers" only when not null)
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SignAuthRequest {

	Ec2Credentials ec2Credentials;

	public SignAuthRequest(Ec2Credentials ec2Credentials) {
		super();
		this.ec2Credentials = ec2Credentials;
	}

	public Ec2Credentials getEc2Credentials() {
		return ec2Credentials;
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
		return "SignAuthRequest [ec2Credentials=" + ec2Credentials + "]";
	}
}
