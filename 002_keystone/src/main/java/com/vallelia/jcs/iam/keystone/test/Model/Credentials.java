package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

/*
 * S3 style credentials (as keystone's s3tokens): access key, the HMAC-SHA1 signature and the signed
 * string as URL-safe Base64 ("token"), plus the actions/resources to authorise.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Credentials {

	String access;
	String signature;
	String token;
	List<HashMap<String, String>> actionResourceList;

	public Credentials(String access, String signature, String token, List<HashMap<String, String>> actionResourceList) {
		super();
		this.access = access;
		this.signature = signature;
		this.token = token;
		this.actionResourceList = actionResourceList;
	}

	public String getAccess() {
		return access;
	}

	public String getSignature() {
		return signature;
	}

	public String getToken() {
		return token;
	}

	@JsonProperty("action_resource_list")
	public List<HashMap<String, String>> getActionResourceList() {
		return actionResourceList;
	}

	@Override
	public String toString() {
		return "Credentials [access=" + access + ", signature=" + signature + ", token=" + token
				+ ", action_resource_list=" + actionResourceList + "]";
	}
}
