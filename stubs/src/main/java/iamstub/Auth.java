// Stand-in for the JCS IAM server: caller authentication (token or V2 signature) and password checks.
package iamstub;

/**
 * Caller authentication:
 *  - V2 signature when the query has JCSAccessKeyId: credential looked up by access key, HmacSHA256 (or
 *    HmacSHA1 per SignatureMethod) over "GET\nhost\npath\ncanonicalQS" checked with its secret; the path is the
 *    wire path, and for the root path "/" also "" (the client signs an empty path in root-path mode).
 *  - otherwise X-Auth-Token "<userToken>[_<consoleToken>]": the first part must be a live token (the caller);
 *    the second, when present, must be a live token of a console account (or of an isa account, which is the
 *    console of console accounts: the client hands the isa account in as "console" when creating those).
 * Failures are 401.
 */
public final class Auth
{
	private Auth() {}

	/** The caller, or ApiError 401. */
	public static Caller caller(Req r) {
		if (r.param("JCSAccessKeyId") != null)
			return bySignature(r);
		return byToken(r, r.header("X-Auth-Token"));
	}

	/** Authenticates an X-Auth-Token value (joined form allowed). */
	public static Caller byToken(Req r, String header) {
		if (header == null || header.isEmpty())
			throw ApiError.unauthorized("No X-Auth-Token");
		String userPart = header;
		String consolePart = null;
		int us = header.indexOf('_');
		if (us >= 0) {
			userPart = header.substring(0, us);
			consolePart = header.substring(us + 1);
		}
		Store.Token t = r.store.liveToken(userPart);
		if (t == null)
			throw ApiError.unauthorized("Invalid token");
		Store.Token ct = null;
		if (consolePart != null) {
			ct = r.store.liveToken(consolePart);
			Store.Account ca = ct == null ? null : r.store.account(ct.accountId);
			if (ca == null || !isConsoleType(ca))
				throw ApiError.unauthorized("Invalid console token");
		}
		Store.User u = r.store.user(t.userId);
		return new Caller(u, r.store.account(u.accountId), t, ct, null);
	}

	/** Authenticates a V2-signed query (JCSAccessKeyId ... Signature). */
	public static Caller bySignature(Req r) {
		Store.Credential c = r.store.credentialByAccess(r.param("JCSAccessKeyId"));
		if (c == null)
			throw ApiError.unauthorized("Unknown access key");
		String algorithm = "HmacSHA1".equals(r.param("SignatureMethod")) ? "HmacSHA1" : "HmacSHA256";
		if (!Crypto.v2Matches(c.secret, algorithm, r.method, r.host(), r.params, r.param("Signature"), signedPaths(r.path)))
			throw ApiError.unauthorized("Signature does not match");
		Store.User u = r.store.user(c.userId);
		if (u == null)
			throw ApiError.unauthorized("Unknown access key");
		return new Caller(u, r.store.account(u.accountId), null, null, c);
	}

	/** Paths a client may have signed for a wire path: itself, and "" for "/". */
	public static String[] signedPaths(String wirePath) {
		if ("/".equals(wirePath))
			return new String[] { "/", "" };
		return new String[] { wirePath };
	}

	/** Accounts whose keys encrypt passwords and whose tokens may be joined as the console part: console and isa. */
	public static boolean isConsoleType(Store.Account a) {
		return "console".equals(a.type) || "isa".equals(a.type);
	}

	/**
	 * A password as sent: with accessKey, the Base64 AES text made with the secret of that access key, which
	 * must belong to a console (or isa) account (statusOnFailure otherwise); without, the clear password.
	 */
	public static String password(Store store, String sent, String accessKey, int statusOnFailure) {
		if (sent == null)
			return null;
		if (accessKey == null || accessKey.isEmpty())
			return sent;
		Store.Credential c = store.credentialByAccess(accessKey);
		Store.Account a = c == null ? null : store.account(c.accountId);
		if (a == null || !isConsoleType(a))
			throw new ApiError(statusOnFailure, "AccessKey is not a console key");
		String clear = Crypto.decryptPassword(c.secret, sent);
		if (clear == null)
			throw new ApiError(statusOnFailure, "Password does not decrypt");
		return clear;
	}

	/** Password rule applied wherever a password is set: at least 8 chars with upper, lower, digit and special. */
	public static boolean passwordAcceptable(String p) {
		if (p == null || p.length() < 8)
			return false;
		boolean upper = false, lower = false, digit = false, special = false;
		for (char ch : p.toCharArray()) {
			if (Character.isUpperCase(ch)) upper = true;
			else if (Character.isLowerCase(ch)) lower = true;
			else if (Character.isDigit(ch)) digit = true;
			else special = true;
		}
		return upper && lower && digit && special;
	}
}
