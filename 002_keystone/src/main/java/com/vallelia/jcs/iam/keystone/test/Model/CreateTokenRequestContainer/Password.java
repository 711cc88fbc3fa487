/*
 * Wraps a single User under the "password" key, one level above the user details; when user is
 * null the key is dropped and the block is written as {}.
 */
package com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Password {

	User user;

	public Password(User user) {
		super();
		this.user = user;
	}

	public Password() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Password [user=").append(user).append("]");
		return builder.toString();
	}
}
