// Stand-in for the JCS IAM server: the token API on {prefix}/auth/tokens (issue, re-issue, validate, revoke).
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * POST   issue: methods ["password"] (user name optional = root user of auth.identity.password.user.account.id;
 *        password in clear, or encrypted with a console key named by access_key) or ["token"] (re-issue from a
 *        live token; the old one stays valid, in the same chain). 201, header X-Subject-Token, body {"user_id","account_id"}.
 * GET    validate the token in X-Subject-Token (caller in X-Auth-Token) or, without it, the X-Auth-Token itself:
 *        200 {"user_id","account_id","expires_at"} / 401.
 * DELETE revoke likewise, with every token of its re-issue chain: 204; a user may revoke its own tokens, a root user those of its account's users.
 * X-Auth-Token may be "<token>_<consoleToken>" (Auth.byToken).
 */
final class TokenApi
{
	private TokenApi() {}

	static void register() {
		IamServerStub.route("POST", "/auth/tokens", TokenApi::issue);
		IamServerStub.route("GET", "/auth/tokens", TokenApi::validate);
		IamServerStub.route("DELETE", "/auth/tokens", TokenApi::revoke);
	}

	static void issue(Req r) throws Exception {
		JsonNode identity = r.json().path("auth").path("identity");
		JsonNode methods = identity.path("methods");
		Store.User u;
		Store.Token old = null;
		String method;
		if (contains(methods, "password")) {
			u = passwordUser(r, identity.path("password").path("user"));
			method = "password";
		} else if (contains(methods, "token")) {
			old = r.store.liveToken(Req.text(identity.path("token").path("id")));
			if (old == null)
				throw ApiError.unauthorized("Invalid token");
			u = r.store.user(old.userId);
			method = "token";
		} else {
			throw ApiError.badRequest("Unsupported authentication method");
		}
		Store.Token t = r.store.issueToken(u, method);
		if (old != null)
			t.chain = old.chain;
		r.header("X-Subject-Token", t.id);
		r.json(201, tokenBody(t));
	}

	/** The user a password identity names, or 401. */
	static Store.User passwordUser(Req r, JsonNode user) {
		if (!user.isObject())
			throw ApiError.badRequest("No password user");
		Store.Account a = r.store.account(Req.text(user.path("account").path("id")));
		if (a == null)
			throw ApiError.unauthorized("Invalid account");
		String name = Req.text(user.path("name"));
		Store.User u = name == null ? r.store.rootOf(a) : r.store.userByName(a.id, name);
		if (u == null || !u.enabled)
			throw ApiError.unauthorized("Invalid user or password");
		String sent = Req.text(user.path("password"));
		if (sent == null)
			throw ApiError.unauthorized("Invalid user or password");
		String clear = Auth.password(r.store, sent, Req.text(user.path("access_key")), 401);
		if (!clear.equals(u.password))
			throw ApiError.unauthorized("Invalid user or password");
		return u;
	}

	/** The token a GET/DELETE is about, and checks the caller may see it. */
	private static Store.Token subject(Req r) {
		Caller c = Auth.byToken(r, r.header("X-Auth-Token"));
		String subjectId = r.header("X-Subject-Token");
		if (subjectId == null || subjectId.isEmpty())
			return c.token;
		Store.Token t = r.store.liveToken(subjectId);
		if (t == null)
			throw ApiError.notFound("Token not found");
		if (!t.userId.equals(c.user.id) && !(c.isRoot() && t.accountId.equals(c.account.id)))
			throw ApiError.forbidden("Not allowed on this token");
		return t;
	}

	static void validate(Req r) throws Exception {
		r.json(200, tokenBody(subject(r)));
	}

	static void revoke(Req r) throws Exception {
		Store.Token t = subject(r);
		r.store.tokens.values().removeIf(x -> x.chain.equals(t.chain));
		r.status(204);
	}

	static Object tokenBody(Store.Token t) {
		return Req.obj("user_id", t.userId, "account_id", t.accountId,
				"expires_at", java.time.Instant.ofEpochMilli(t.expires).toString());
	}

	static boolean contains(JsonNode array, String s) {
		if (array.isArray())
			for (JsonNode n : array)
				if (s.equals(n.asText()))
					return true;
		return false;
	}
}
