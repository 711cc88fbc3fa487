/*
 * Jackson fills this type through the no-argument constructor and the setters, using the setter
 * names as keys except created_at, whose annotation sits on both getter and setter so that reading
 * and writing agree. The statements reuse the Statement type of the Policy package, the same one
 * used when building policies.
 */
package com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Statement;

import java.util.List;

/*
 * A user based policy as the server returns it (CreatePolicy, GetPolicy, UpdatePolicy):
 * {"policy":{"id":..,"name":..,"jrn":..,"created_at":..,"statement":[{"action":[..],"resource":[..],"effect":".."}]}}
 * Read with Jackson (IncomingPolicy.fromJson): any other key fails the mapping.
 */

public class Policy {

	String id;
	String name;
	String jrn;
	String createdAt;
	List<Statement> statement;

	public Policy() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJrn() {
		return jrn;
	}

	public void setJrn(String jrn) {
		this.jrn = jrn;
	}

	@JsonProperty("created_at")
	public String getCreatedAt() {
		return createdAt;
	}

	@JsonProperty("created_at")
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public List<Statement> getStatement() {
		return statement;
	}

	public void setStatement(List<Statement> statement) {
		this.statement = statement;
	}

	/**
	 * Prints every field, including each statement through Statement's own toString.
	 */
	@Override
	public String toString() {
		return "Policy [id=" + id + ", name=" + name + ", jrn=" + jrn + ", created_at=" + createdAt
				+ ", statement=" + statement + "]";
	}
}
