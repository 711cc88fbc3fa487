/*
 * User part of a password token request. Jackson takes the property names from the getters, so
 * only the access key needs @JsonProperty, placed on both getter and setter so that writing and
 * reading both use "access_key". Because of NON_NULL, fields left null do not appear in the JSON.
 */
package com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * name left out (null): the root user of the account. access_key present: the password is encrypted
 * with the secret key of that (console) access key, see IamUser.getEncryptedPassword.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {

	String name;
	Account account;
	String password;
	String accessKey;

	/**
	 * Passes a null access key, so JSON built with this constructor has no access_key entry.
	 */
	public User(String name, Account account, String password) {
		this(name, account, password, null);
	}

	public User(String name, Account account, String password, String accessKey) {
		super();
		this.name = name;
		this.account = account;
		this.password = password;
		this.accessKey = accessKey;
	}

	public User() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@JsonProperty("access_key")
	public String getAccessKey() {
		return accessKey;
	}

	@JsonProperty("access_key")
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The password field is not printed; name, account and access key are.
		builder.append("User [name=").append(name).append(", account=").append(account)
				.append(", access_key=").append(accessKey).append("]");
		return builder.toString();
	}
}
