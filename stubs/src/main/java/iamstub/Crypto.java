// Stand-in for the JCS IAM server: signature and password cryptography shared with the client.
package iamstub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto
{
	private Crypto() {}

	/** enc(key)=enc(value) joined by '&', keys in Java String order. */
	public static String canonicalize(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		return sb.toString();
	}

	public static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** Base64(HMAC(data UTF-8)) with the key's UTF-8 bytes; algorithm HmacSHA256 or HmacSHA1. */
	public static String hmac(String algorithm, String key, String data) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** V2 string to sign: verb \n host \n path \n canonical query (all params except Signature). */
	public static String v2StringToSign(String verb, String host, String path, Map<String, String> params) {
		Map<String, String> p = new TreeMap<String, String>(params);
		p.remove("Signature");
		return verb + "\n" + host + "\n" + path + "\n" + canonicalize(p);
	}

	/** True when signature is the V2 signature of the request for one of the given paths. */
	public static boolean v2Matches(String secret, String algorithm, String verb, String host, Map<String, String> params, String signature, String... paths) {
		if (signature == null)
			return false;
		for (String path : paths) {
			String expected = hmac(algorithm, secret, v2StringToSign(verb, host, path, params));
			if (MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
				return true;
		}
		return false;
	}

	/**
	 * Reverses IamUser.getEncryptedPassword(secretKey, password): AES/ECB/PKCS5Padding, key = first 16 bytes of
	 * SHA-256(secretKey), Base64 of the cipher text. Null when it does not decrypt.
	 */
	public static String decryptPassword(String secretKey, String b64) {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
