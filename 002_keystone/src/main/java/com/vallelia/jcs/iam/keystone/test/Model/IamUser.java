/*
 * Holds one user's ids, login details and token, plus three lists that grow and shrink through the
 * add and remove methods: credentials, URL tokens and preauth tokens. getEncryptedPassword is
 * static and does not use the instance; it produces the encrypted password that goes with a
 * console access key. toString prints only the ids, name and email.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import com.vallelia.jcs.iam.keystone.Log.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * A user of an account as the client knows it: its ids, login, token and credentials.
 */

public class IamUser {

	String accId;
	String accName;
	String name;
	String password;
	String userId;
	String email;
	String token;

	/**
	 * All three lists start empty whichever constructor is used, and there are no setters for
	 * them.
	 */
	List<Credential> credentialList = new ArrayList<Credential>();
	List<String> urlToken = new ArrayList<String>();
	List<String> preauthToken = new ArrayList<String>();

	public IamUser() {
		super();
	}

	public IamUser(String accId, String name, String password, String userId, String email, String token) {
		// Leaves accName null; the seven-argument form takes accName as its fifth argument, after
		// userId.
		this(accId, name, password, userId, null, email, token);
	}

	public IamUser(String accId, String name, String password, String userId, String accName, String email, String token) {
		super();
		this.accId = accId;
		this.name = name;
		this.password = password;
		this.userId = userId;
		this.accName = accName;
		this.email = email;
		this.token = token;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getAccName() {
		return accName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<Credential> getCredentialList() {
		return credentialList;
	}

	public void addCredential(String accessKey, String secretKey, String id) {
		credentialList.add(new Credential(accessKey, secretKey, id));
	}

	/**
	 * Removes only the first credential whose id matches. Credentials with a null id never match,
	 * so passing null always returns false.
	 */
	public boolean removeCredentialById(String id) {
		for (int i = 0; i < credentialList.size(); i++) {
			if (credentialList.get(i).getId() != null && credentialList.get(i).getId().equals(id)) {
				credentialList.remove(i);
				return true;
			}
		}
		return false;
	}

	public List<String> getUrlToken() {
		return urlToken;
	}

	public void addUrlToken(String token) {
		urlToken.add(token);
	}

	public List<String> getPreauthToken() {
		return preauthToken;
	}

	public void addPreauthToken(String token) {
		preauthToken.add(token);
	}

	public boolean deletePreauthToken(String token) {
		// List.remove(Object) drops the first equal token only and returns false when none is
		// found.
		return preauthToken.remove(token);
	}

	/*
	 * Password as sent with a console access key: AES/ECB/PKCS5Padding, key = first 16 bytes of
	 * SHA-256(secretKey), result Base64 (standard) of the cipher text.
	 */
	public static String getEncryptedPassword(String secretKey, String password) {
		try {
			// SHA-256 gives 32 bytes and copyOf keeps the first 16, which makes an AES-128 key.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), 16);
			// ECB uses no IV, so the same key and password always give the same output. PKCS5
			// padding rounds up to 16-byte blocks: a 10-byte password gives 16 bytes of cipher
			// text, or 24 Base64 characters, and a 16-byte password gives 32 bytes, or 44
			// characters.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Any failure, including a NullPointerException from a null secret key or password, is
			// logged and returned as null, so callers must check for null.
			Log.logStackTrace(e);
			return null;
		}
	}

	@Override
	public String toString() {
		// The password, token, account name and the three lists are not printed.
		return "IamUser [accId=" + accId + ", name=" + name + ", userId=" + userId + ", email=" + email + "]";
	}
}
