/*
 * Wraps a single Policy and builds itself from JSON text with Jackson. When the text cannot be
 * read it returns null instead of throwing.
 */
package com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.io.IOException;

public class IncomingPolicy {
	Policy policy;

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public IncomingPolicy(Policy policy) {
		super();
		this.policy = policy;
	}

	/**
	 * Jackson's readValue needs this constructor: it creates the object empty and then sets the
	 * policy property through setPolicy.
	 */
	public IncomingPolicy() {
		super();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IncomingPolicy [policy=").append(policy).append("]");
		return builder.toString();
	}
	
	public static IncomingPolicy fromJson (String json) {
		ObjectMapper m = new ObjectMapper();
		IncomingPolicy iP = null;
		try {
			iP = m.readValue(json, IncomingPolicy.class);
		} catch (IOException e) {
			Log.logStackTrace(e);
			// A read or mapping failure is logged and reported as null, so callers must check the
			// result before using it.
			return null;
		}
		return iP;

	}

}
