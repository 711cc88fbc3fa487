/*
 * Signed-request credentials that can only be built through the constructor and read through
 * getters, with no setters or no-argument constructor. Jackson writes them through the getters:
 * action_resource_list and body_hash are renamed, and the rest keep their field names. NON_NULL
 * drops any null field, so for example a null headers map leaves no "headers" key.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

/*
 * EC2 style credentials (as keystone's ec2tokens): the signed request (host, verb, path, params
 * without Signature, headers, body_hash) and its V2 signature, plus the actions/resources to authorise.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Ec2Credentials {

	String access;
	String host;
	String verb;
	/**
	 * The map is stored as passed, not copied, so changes the caller makes before serialisation
	 * appear in the JSON.
	 */
	HashMap<String, String> params;
	String path;
	List<HashMap<String, String>> actionResourceList;
	HashMap<String, String> headers;
	/**
	 * An empty body hash is still written as "", because NON_NULL removes only nulls.
	 */
	String bodyHash;
	String signature;

	/**
	 * host, verb and path are all Strings, as are bodyHash and signature, so arguments given in
	 * the wrong order still compile; the order must follow this parameter list.
	 */
	public Ec2Credentials(String access, String host, String verb, HashMap<String, String> params, String path,
			List<HashMap<String, String>> actionResourceList, HashMap<String, String> headers, String bodyHash,
			String signature) {
		super();
		this.access = access;
		this.host = host;
		this.verb = verb;
		this.params = params;
		this.path = path;
		this.actionResourceList = actionResourceList;
		this.headers = headers;
		this.bodyHash = bodyHash;
		this.signature = signature;
	}

	public String getAccess() {
		return access;
	}

	public String getHost() {
		return host;
	}

	public String getVerb() {
		return verb;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public String getPath() {
		return path;
	}

	@JsonProperty("action_resource_list")
	public List<HashMap<String, String>> getActionResourceList() {
		return actionResourceList;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	@JsonProperty("body_hash")
	public String getBodyHash() {
		return bodyHash;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		// Unlike the user and token types, this toString prints the signature.
		return "Ec2Credentials [access=" + access + ", host=" + host + ", verb=" + verb + ", params=" + params
				+ ", path=" + path + ", action_resource_list=" + actionResourceList + ", headers=" + headers
				+ ", body_hash=" + bodyHash + ", signature=" + signature + "]";
	}
}
