/*
 * Holds the account id that sits under the user in a token request; with NON_NULL a null id drops
 * the key, so the account is written as {}.
 */
package com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Account {

	String id;

	public Account(String id) {
		super();
		this.id = id;
	}

	public Account() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Account [id=").append(id).append("]");
		return builder.toString();
	}
}
