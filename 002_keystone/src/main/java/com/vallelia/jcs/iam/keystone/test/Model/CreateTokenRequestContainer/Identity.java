/*
 * Identity block of a password token request: the methods list and the Password block are written
 * as "methods" and "password", and null fields are left out. The constructor keeps the caller's
 * list itself rather than a copy, so later edits to that list show up in the JSON.
 */
package com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Identity {

	List<String> methods;
	Password password;

	public Identity(List<String> methods, Password password) {
		super();
		this.methods = methods;
		this.password = password;
	}

	public Identity() {
	}

	public List<String> getMethods() {
		return methods;
	}

	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The password part is printed through Password and then User, and User's toString does
		// not include the password string.
		builder.append("Identity [methods=").append(methods).append(", password=").append(password).append("]");
		return builder.toString();
	}
}
