// Stand-in for the JCS IAM server: the authorisation endpoints (ec2-auth, sign-auth, token-auth and their -ex forms).
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A service asks whether the sender of a request it received may do the listed actions on the listed resources
 * ("action_resource_list": [{"action","resource"[,"implicit_allow":"True"|"False"]}..]).
 *  - POST {prefix}/ec2-auth, ec2-auth-ex: {"ec2Credentials":{access, host, verb, path, params, signature, ..}}:
 *    the V2 signature (HmacSHA256, or HmacSHA1 per params.SignatureMethod) of verb\nhost\npath\ncanonical(params)
 *    checked with the secret of the access key;
 *  - POST {prefix}/sign-auth, sign-auth-ex: {"credentials":{access, signature, token, ..}}: token = URL-safe
 *    Base64 of the string that was signed, signature = Base64 HmacSHA1 of it with the secret of the access key;
 *  - POST {prefix}/token-auth: the sign-auth body, sent with the sender's X-Auth-Token (which must be the key
 *    owner's); token-auth-ex: X-Auth-Token alone ("<token>[_<consoleToken>]"), body {"action_resource_list":..}.
 * 401 when the signature or token does not hold, 403 when an item is not allowed (PolicyEval.decide), else
 * 200 {"token_id","user_id","account_id"}: the signature forms issue a token for the sender (usable as
 * X-Auth-Token), token-auth answers with the token it was given.
 */
final class AuthApi
{
	private AuthApi() {}

	static void register() {
		IamServerStub.route("POST", "/ec2-auth", AuthApi::ec2Auth);
		IamServerStub.route("POST", "/ec2-auth-ex", AuthApi::ec2Auth);
		IamServerStub.route("POST", "/sign-auth", AuthApi::signAuth);
		IamServerStub.route("POST", "/sign-auth-ex", AuthApi::signAuth);
		IamServerStub.route("POST", "/token-auth", AuthApi::tokenAuth);
		IamServerStub.route("POST", "/token-auth-ex", AuthApi::tokenAuth);
	}

	static Store.Credential credential(Req r, String access) {
		Store.Credential c = r.store.credentialByAccess(access);
		if (c == null || r.store.user(c.userId) == null)
			throw ApiError.unauthorized("Unknown access key");
		return c;
	}

	static void ec2Auth(Req r) throws Exception {
		JsonNode ec2 = r.json().path("ec2Credentials");
		Store.Credential cred = credential(r, Req.text(ec2.path("access")));
		Map<String, String> params = new LinkedHashMap<String, String>();
		ec2.path("params").fields().forEachRemaining(e -> params.put(e.getKey(), e.getValue().asText()));
		String algorithm = "HmacSHA1".equals(params.get("SignatureMethod")) ? "HmacSHA1" : "HmacSHA256";
		String path = ec2.path("path").asText();
		if (!Crypto.v2Matches(cred.secret, algorithm, ec2.path("verb").asText("GET"), ec2.path("host").asText(), params,
				Req.text(ec2.path("signature")), path.isEmpty() ? "/" : path))
			throw ApiError.unauthorized("Signature does not match");
		answer(r, r.store.user(cred.userId), ec2.path("action_resource_list"), null);
	}

	/** The S3 form: the signed string travels as token, its HmacSHA1 as signature. The key's owner, or 401. */
	static Store.User s3User(Req r, JsonNode creds) {
		Store.Credential cred = credential(r, Req.text(creds.path("access")));
		String token = Req.text(creds.path("token"));
		String signature = Req.text(creds.path("signature"));
		if (token == null || signature == null)
			throw ApiError.unauthorized("No signature");
		byte[] signed;
		try {
			signed = Base64.getUrlDecoder().decode(token);
		} catch (IllegalArgumentException e) {
			throw ApiError.unauthorized("Token is not URL-safe Base64");
		}
		String expected;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(cred.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			expected = Base64.getEncoder().encodeToString(mac.doFinal(signed));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
			throw ApiError.unauthorized("Signature does not match");
		return r.store.user(cred.userId);
	}

	static void signAuth(Req r) throws Exception {
		JsonNode creds = r.json().path("credentials");
		answer(r, s3User(r, creds), creds.path("action_resource_list"), null);
	}

	static void tokenAuth(Req r) throws Exception {
		Caller c = Auth.byToken(r, r.header("X-Auth-Token"));
		JsonNode body = r.json();
		JsonNode list = body.path("action_resource_list");
		if (body.has("credentials")) {
			if (!s3User(r, body.path("credentials")).id.equals(c.user.id))
				throw ApiError.unauthorized("Signature is not of the token's user");
			list = body.path("credentials").path("action_resource_list");
		}
		answer(r, c.user, list, c.token);
	}

	/** 403 unless the user may do every item of the list; else 200 with the user, its account and a token. */
	static void answer(Req r, Store.User u, JsonNode list, Store.Token token) throws Exception {
		checkItems(r.store, u, list);
		Store.Token t = token != null ? token : r.store.issueToken(u, "ec2");
		r.json(200, Req.obj("token_id", t.id, "user_id", u.id, "account_id", u.accountId));
	}

	/** Every item {"action","resource"[,"implicit_allow"]} must be allowed: 400 malformed or none, 403 not allowed. */
	static void checkItems(Store s, Store.User u, JsonNode list) {
		if (!list.isArray() || list.size() == 0)
			throw ApiError.badRequest("No action_resource_list");
		for (JsonNode item : list) {
			String action = Req.text(item.path("action"));
			String resource = Req.text(item.path("resource"));
			boolean implicitAllow = "true".equalsIgnoreCase(item.path("implicit_allow").asText());
			int status = PolicyEval.decide(s, u, action, resource, implicitAllow);
			if (status == 400)
				throw ApiError.badRequest("Invalid action or resource " + action + " " + resource);
			if (status != 200)
				throw ApiError.forbidden("Not allowed: " + action + " on " + resource);
		}
	}
}
