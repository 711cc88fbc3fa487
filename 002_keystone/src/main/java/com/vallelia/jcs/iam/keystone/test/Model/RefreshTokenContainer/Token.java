/*
 * Carries the token id under "id". toString masks the id as ****, but Jackson writes through
 * getId, so the JSON still holds the real value.
 */
package com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Token {

	String id;

	public Token(String id) {
		super();
		this.id = id;
	}

	public Token() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Token [id=****]";
	}
}
