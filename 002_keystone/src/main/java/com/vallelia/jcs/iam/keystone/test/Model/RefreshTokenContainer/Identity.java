/*
 * Identity block of a token re-issue request: the methods list and the Token are written as
 * "methods" and "token", and null fields are left out. It has the same shape as the password
 * identity, except that a Token takes the place of the Password block.
 */
package com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Identity {

	List<String> methods;
	Token token;

	public Identity(List<String> methods, Token token) {
		super();
		this.methods = methods;
		this.token = token;
	}

	public Identity() {
	}

	public List<String> getMethods() {
		return methods;
	}

	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The token is printed through Token.toString, which masks its id.
		builder.append("Identity [methods=").append(methods).append(", token=").append(token).append("]");
		return builder.toString();
	}
}
