package com.vallelia.jcs.iam.keystone.test.Model;

/*
 * An access key / secret key pair of a user; id is the credential id the server returned (may be null).
 */

public class Credential {

	String accessKey;
	String secretKey;
	String id;

	public Credential(String accessKey, String secretKey, String id) {
		super();
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.id = id;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Credential [accessKey=" + accessKey + ", id=" + id + "]";
	}
}
