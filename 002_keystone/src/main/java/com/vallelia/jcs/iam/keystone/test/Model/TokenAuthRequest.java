/*
 * Serializes a list of string maps with Jackson into a JSON object whose single key is
 * action_resource_list, as set on the getter. The class-level NON_NULL rule drops that key when
 * the list is null, so the output is then an empty object.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.util.HashMap;
import java.util.List;

/*
 * Body of token-auth-ex, url-auth and preauth-token-auth:
 * {"action_resource_list":[{"action":"jrn:jcs:..","resource":"jrn:jcs:..", ...}, ...]}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenAuthRequest {

	List<HashMap<String, String>> actionResourceList;

	public TokenAuthRequest(List<HashMap<String, String>> actionResourceList) {
		super();
		this.actionResourceList = actionResourceList;
	}

	@JsonProperty("action_resource_list")
	public List<HashMap<String, String>> getActionResourceList() {
		return actionResourceList;
	}

	/**
	 * A new ObjectMapper is built on each call. A JsonProcessingException is logged and becomes a
	 * null return, so callers must check for null before using the body.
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
		return "TokenAuthRequest [action_resource_list=" + actionResourceList + "]";
	}
}
