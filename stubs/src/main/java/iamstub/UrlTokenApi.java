// Stand-in for the JCS IAM server: presigned URL tokens and preauth tokens.
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

/**
 * A user hands out a token that lets the bearer do one action on one resource (optionally one object):
 *  - POST {prefix}/get-presigned-url-token, X-Auth-Token "<token>_<consoleToken>" (the console token is
 *    required: 401 without), body {"action","resource"[,"object_name"][,"duration" seconds]}: 204 + X-Url-Token.
 *    POST {prefix}/url-auth, X-Url-Token, body {"action_resource_list":[{"action","resource"[,"object_name"]}]}:
 *    200 {"user_id","account_id"}; 401 unknown or expired token, 400 an item other than the token's.
 *  - POST {prefix}/preauth-token, X-Auth-Token, body {"action","resource"[,"object_id"][,"duration"]}: 204 +
 *    X-Preauth-Token. DELETE {prefix}/preauth-token, X-Auth-Token + X-Preauth-Token: 204 by its creator or the
 *    root user of its account (also once expired), else 403; 404 unknown. POST {prefix}/preauth-token-auth,
 *    X-Preauth-Token, body as url-auth with "object_id": 204; 404 unknown or expired, 400 an item other than
 *    the token's.
 * Creating a token: 400 without action/resource, 404 resource of an unknown account, 403 when the user may not
 * do it itself (PolicyEval.decide); using one checks the creator still may. Without duration a token does not
 * expire. Resources are compared with their account as stored (empty = the creator's, leading zeros dropped).
 */
final class UrlTokenApi
{
	private UrlTokenApi() {}

	static void register() {
		IamServerStub.route("POST", "/get-presigned-url-token", UrlTokenApi::createUrlToken);
		IamServerStub.route("POST", "/url-auth", UrlTokenApi::urlAuth);
		IamServerStub.route("POST", "/preauth-token", UrlTokenApi::createPreauthToken);
		IamServerStub.route("DELETE", "/preauth-token", UrlTokenApi::deletePreauthToken);
		IamServerStub.route("POST", "/preauth-token-auth", UrlTokenApi::preauthTokenAuth);
	}

	/** A new token of user u for what the creation body asks, once checked; objectKey "object_name" or "object_id". */
	static Store.GrantToken grant(Req r, Store.User u, String objectKey) {
		JsonNode b = r.json();
		Store.GrantToken g = new Store.GrantToken();
		g.id = r.store.newHex32();
		g.userId = u.id;
		g.accountId = u.accountId;
		g.action = Req.text(b.path("action"));
		String resource = Req.text(b.path("resource"));
		if (g.action == null || resource == null || PolicyEval.action(g.action) == null)
			throw ApiError.badRequest("action and resource are required");
		PolicyEval.Jrn j = PolicyEval.canonical(r.store, resource, u.accountId);
		if (j == null)
			throw ApiError.badRequest("Invalid resource " + resource);
		g.resource = j.toString();
		g.object = Req.text(b.path(objectKey));
		JsonNode d = b.path("duration");
		if (!d.isMissingNode() && !d.isNull() && (!d.canConvertToLong() || d.asLong() <= 0))
			throw ApiError.badRequest("Invalid duration " + d);
		g.expires = d.isMissingNode() || d.isNull() ? Long.MAX_VALUE : g.issued + d.asLong() * 1000;
		if (PolicyEval.decide(r.store, u, g.action, g.resource, false) != 200)
			throw ApiError.forbidden("Not allowed: " + g.action + " on " + resource);
		return g;
	}

	/** Checks every item of an auth body against the token's grant; 400 when one differs. */
	static void matches(Req r, Store.GrantToken t, String objectKey) {
		JsonNode list = r.json().path("action_resource_list");
		if (!list.isArray() || list.size() == 0)
			throw ApiError.badRequest("No action_resource_list");
		for (JsonNode item : list) {
			String res = Req.text(item.path("resource"));
			PolicyEval.Jrn j;
			try {
				j = PolicyEval.canonical(r.store, res, t.accountId);
			} catch (ApiError e) {
				j = null;
			}
			if (!Objects.equals(t.action, Req.text(item.path("action"))) || j == null || !t.resource.equals(j.toString())
					|| !Objects.equals(t.object, Req.text(item.path(objectKey))))
				throw ApiError.badRequest("Not what the token was issued for");
		}
	}

	// ---------------------------------------------------------------- presigned URL tokens

	static void createUrlToken(Req r) throws Exception {
		Caller c = Auth.byToken(r, r.header("X-Auth-Token"));
		if (c.consoleToken == null)
			throw ApiError.unauthorized("A console token is required");
		Store.GrantToken t = grant(r, c.user, "object_name");
		r.store.urlTokens.put(t.id, t);
		r.header("X-Url-Token", t.id);
		r.status(204);
	}

	static void urlAuth(Req r) throws Exception {
		String id = r.header("X-Url-Token");
		Store.GrantToken t = id == null ? null : r.store.urlTokens.get(id);
		if (t == null || !t.live()) {
			if (t != null)
				r.store.urlTokens.remove(id);
			throw ApiError.unauthorized("Invalid or expired URL token");
		}
		matches(r, t, "object_name");
		Store.User u = r.store.user(t.userId);
		if (u == null)
			throw ApiError.unauthorized("Invalid URL token");
		if (PolicyEval.decide(r.store, u, t.action, t.resource, false) != 200)
			throw ApiError.forbidden("No longer allowed: " + t.action + " on " + t.resource);
		r.json(200, Req.obj("user_id", u.id, "account_id", u.accountId));
	}

	// ---------------------------------------------------------------- preauth tokens

	static void createPreauthToken(Req r) throws Exception {
		Caller c = Auth.byToken(r, r.header("X-Auth-Token"));
		Store.GrantToken t = grant(r, c.user, "object_id");
		r.store.preauthTokens.put(t.id, t);
		r.header("X-Preauth-Token", t.id);
		r.status(204);
	}

	static void deletePreauthToken(Req r) throws Exception {
		Caller c = Auth.byToken(r, r.header("X-Auth-Token"));
		String id = r.header("X-Preauth-Token");
		Store.GrantToken t = id == null ? null : r.store.preauthTokens.get(id);
		if (t == null)
			throw ApiError.notFound("No preauth token");
		if (!t.userId.equals(c.user.id) && !(c.isRoot() && t.accountId.equals(c.account.id)))
			throw ApiError.forbidden("Only its creator or the account's root user may delete a preauth token");
		r.store.preauthTokens.remove(t.id);
		r.status(204);
	}

	static void preauthTokenAuth(Req r) throws Exception {
		String id = r.header("X-Preauth-Token");
		Store.GrantToken t = id == null ? null : r.store.preauthTokens.get(id);
		Store.User u = t == null ? null : r.store.user(t.userId);
		if (t == null || !t.live() || u == null)
			throw ApiError.notFound("No such preauth token, or expired");
		matches(r, t, "object_id");
		if (PolicyEval.decide(r.store, u, t.action, t.resource, false) != 200)
			throw ApiError.forbidden("No longer allowed: " + t.action + " on " + t.resource);
		r.status(204);
	}
}
