/*
 * A named resource based policy with its statements, built once through the constructor and read
 * through getters. It has no NON_NULL annotation, so a null name or statement list is written as
 * null. toJson serialises with a new ObjectMapper and returns null after logging if that fails.
 */
package com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.util.List;

/*
 * A resource based policy document (PolicyDocument of CreateResourceBasedPolicy / UpdateResourceBasedPolicy):
 * {"name":NAME,"statement":[{"action":[..],"effect":"allow","principle":[..]}]}
 */

public class Policy {

	String name;
	List<Statement> statement;

	public Policy(String name, List<Statement> statement) {
		super();
		this.name = name;
		this.statement = statement;
	}

	public String getName() {
		return name;
	}

	public List<Statement> getStatement() {
		return statement;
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
		return "Policy [name=" + name + ", statement=" + statement + "]";
	}
}
