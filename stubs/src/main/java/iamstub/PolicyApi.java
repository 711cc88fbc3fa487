// Stand-in for the JCS IAM server: user-based policy Actions of the query API, and GetUserSummary.
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * User-based policies (UBP) of an account: CreatePolicy (PolicyDocument), GetPolicy (Id), ListPolicies,
 * UpdatePolicy (Id, PolicyDocument), DeletePolicy (Id), AttachPolicyToUser (PolicyId + UserId, or PolicyName +
 * UserName), DetachPolicyFromUser (PolicyId + UserId), AttachPolicyToGroup / DetachPolicyFromGroup (PolicyId,
 * GroupId), GetPolicySummary (Id); GetUserSummary (Id = user): the user, its groups and its policies.
 * Document: {"name":N,"statement":[{"action":[jrn..],"resource":[jrn..],"effect":"allow"|"deny"}]}.
 * Root of the account, or an IAM user whose policies allow it (Authz). 400 bad document, 404 no such
 * policy/user/group or not attached, 409 policy name taken. Installs PolicyEval as Authz's policy check.
 */
final class PolicyApi
{
	private PolicyApi() {}

	static void register() {
		QueryApi.action("CreatePolicy", PolicyApi::createPolicy);
		QueryApi.action("GetPolicy", PolicyApi::getPolicy);
		QueryApi.action("ListPolicies", PolicyApi::listPolicies);
		QueryApi.action("UpdatePolicy", PolicyApi::updatePolicy);
		QueryApi.action("DeletePolicy", PolicyApi::deletePolicy);
		QueryApi.action("AttachPolicyToUser", PolicyApi::attachPolicyToUser);
		QueryApi.action("DetachPolicyFromUser", PolicyApi::detachPolicyFromUser);
		QueryApi.action("AttachPolicyToGroup", PolicyApi::attachPolicyToGroup);
		QueryApi.action("DetachPolicyFromGroup", PolicyApi::detachPolicyFromGroup);
		QueryApi.action("GetPolicySummary", PolicyApi::getPolicySummary);
		QueryApi.action("GetUserSummary", PolicyApi::getUserSummary);
		Authz.policies = PolicyEval::allowed;
	}

	static String time(long millis) {
		return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static String jrn(Store.Policy p) {
		return Authz.resourceJrn("iam", p.accountId, "Policy", p.name);
	}

	/** {"policy":{id, name, jrn, created_at, statement}} (the keys the client's IncomingPolicy maps, no others). */
	static Object policyJson(Store.Policy p) {
		List<Object> statements = new ArrayList<Object>();
		for (JsonNode st : p.document.path("statement"))
			statements.add(Req.obj("action", st.path("action"), "resource", st.path("resource"), "effect", st.path("effect").asText()));
		return Req.obj("policy", Req.obj("id", p.id, "name", p.name, "jrn", jrn(p), "created_at", time(p.created),
				"statement", statements));
	}

	/** A policy or resource-based policy name: not empty, no '*'. */
	static String checkName(String name) {
		if (name == null || name.isEmpty() || name.contains("*"))
			throw ApiError.badRequest("Invalid policy name " + name);
		return name;
	}

	/** The parsed PolicyDocument parameter, or 400. */
	static JsonNode document(Req r) {
		try {
			JsonNode d = Req.JSON.readTree(r.required("PolicyDocument"));
			if (d == null || !d.isObject())
				throw ApiError.badRequest("PolicyDocument is not a JSON object");
			return d;
		} catch (IOException e) {
			throw ApiError.badRequest("PolicyDocument is not JSON");
		}
	}

	/** Non-empty list of strings each accepted by check; else 400. */
	static void checkList(JsonNode list, String what, java.util.function.Predicate<String> check) {
		if (!list.isArray() || list.size() == 0)
			throw ApiError.badRequest("Statement without " + what);
		for (JsonNode n : list)
			if (!n.isTextual() || !check.test(n.asText()))
				throw ApiError.badRequest("Invalid " + what + " " + n);
	}

	static void checkEffect(JsonNode st) {
		String e = st.path("effect").asText();
		if (!"allow".equals(e) && !"deny".equals(e))
			throw ApiError.badRequest("Invalid effect " + e);
	}

	/** Validates a user-based policy document: name, and statements of action/resource JRNs and an effect. */
	static JsonNode ubpDocument(Req r) {
		JsonNode d = document(r);
		checkName(Req.text(d.path("name")));
		JsonNode sts = d.path("statement");
		if (!sts.isArray() || sts.size() == 0)
			throw ApiError.badRequest("Policy without statement");
		for (JsonNode st : sts) {
			checkList(st.path("action"), "action", a -> PolicyEval.action(a) != null);
			checkList(st.path("resource"), "resource", x -> PolicyEval.resource(x) != null);
			checkEffect(st);
		}
		return d;
	}

	static Store.Policy policyByName(Store s, String accountId, String name) {
		for (Store.Policy p : s.policies.values())
			if (p.accountId.equals(accountId) && p.name.equals(name))
				return p;
		return null;
	}

	/** The policy named by Id / PolicyId (or PolicyName in the caller's account), or 404. */
	static Store.Policy policyParam(Req r, Caller c, String idParam, String nameParam) {
		Store.Policy p;
		if (nameParam != null && r.param(idParam) == null && r.param(nameParam) != null)
			p = policyByName(r.store, c.account.id, r.required(nameParam));
		else
			p = r.store.policies.get(r.required(idParam));
		if (p == null)
			throw ApiError.notFound("No policy " + (r.param(idParam) != null ? r.param(idParam) : r.param(nameParam)));
		return p;
	}

	static void createPolicy(Req r, Caller c) throws Exception {
		JsonNode d = ubpDocument(r);
		String name = d.path("name").asText();
		Authz.require(r, c, "iam", "CreatePolicy", c.account.id, "Policy", name);
		if (policyByName(r.store, c.account.id, name) != null)
			throw ApiError.conflict("Policy " + name + " exists");
		Store.Policy p = new Store.Policy();
		p.id = r.store.newHex32();
		p.accountId = c.account.id;
		p.name = name;
		p.documentText = r.param("PolicyDocument");
		p.document = d;
		r.store.policies.put(p.id, p);
		r.json(200, policyJson(p));
	}

	static void getPolicy(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "Id", null);
		Authz.require(r, c, "iam", "GetPolicy", p.accountId, "Policy", p.name);
		r.json(200, policyJson(p));
	}

	static void listPolicies(Req r, Caller c) throws Exception {
		Authz.require(r, c, "iam", "ListPolicies", c.account.id, "Policy", "*");
		List<Object> l = new ArrayList<Object>();
		for (Store.Policy p : r.store.policies.values())
			if (p.accountId.equals(c.account.id))
				l.add(Req.obj("id", p.id, "name", p.name, "created_at", time(p.created), "attached_users", p.users.size(),
						"attached_groups", p.groups.size(), "attachment_count", p.users.size() + p.groups.size()));
		r.json(200, Req.obj("policies", l));
	}

	static void updatePolicy(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "Id", null);
		JsonNode d = ubpDocument(r);
		String name = d.path("name").asText();
		Authz.require(r, c, "iam", "UpdatePolicy", p.accountId, "Policy", p.name);
		Store.Policy other = policyByName(r.store, p.accountId, name);
		if (other != null && other != p)
			throw ApiError.conflict("Policy " + name + " exists");
		p.name = name;
		p.documentText = r.param("PolicyDocument");
		p.document = d;
		r.json(200, policyJson(p));
	}

	static void deletePolicy(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "Id", null);
		Authz.require(r, c, "iam", "DeletePolicy", p.accountId, "Policy", p.name);
		r.store.policies.remove(p.id);
		r.status(204);
	}

	/** The user named by UserId (or UserName in the caller's account), or 404. */
	static Store.User userParam(Req r, Caller c) {
		Store.User u = r.param("UserId") == null && r.param("UserName") != null
				? r.store.userByName(c.account.id, r.param("UserName")) : r.store.user(r.required("UserId"));
		if (u == null)
			throw ApiError.notFound("No user " + (r.param("UserId") != null ? r.param("UserId") : r.param("UserName")));
		return u;
	}

	/** Policy and user or group must be of one account. */
	static void sameAccount(Store.Policy p, String accountId) {
		if (!p.accountId.equals(accountId))
			throw ApiError.notFound("Policy " + p.id + " is not in account " + accountId);
	}

	static void attachPolicyToUser(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "PolicyId", "PolicyName");
		Store.User u = userParam(r, c);
		Authz.require(r, c, "iam", "AttachPolicyToUser", p.accountId, "Policy", p.name);
		sameAccount(p, u.accountId);
		p.users.add(u.id);
		r.status(204);
	}

	static void detachPolicyFromUser(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "PolicyId", "PolicyName");
		Store.User u = userParam(r, c);
		Authz.require(r, c, "iam", "DetachPolicyFromUser", p.accountId, "Policy", p.name);
		if (!p.users.remove(u.id))
			throw ApiError.notFound("Policy " + p.id + " is not attached to user " + u.id);
		r.status(204);
	}

	static void attachPolicyToGroup(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "PolicyId", null);
		Store.Group g = GroupApi.groupParam(r, "GroupId");
		Authz.require(r, c, "iam", "AttachPolicyToGroup", p.accountId, "Policy", p.name);
		sameAccount(p, g.accountId);
		p.groups.add(g.id);
		r.status(204);
	}

	static void detachPolicyFromGroup(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "PolicyId", null);
		Store.Group g = GroupApi.groupParam(r, "GroupId");
		Authz.require(r, c, "iam", "DetachPolicyFromGroup", p.accountId, "Policy", p.name);
		if (!p.groups.remove(g.id))
			throw ApiError.notFound("Policy " + p.id + " is not attached to group " + g.id);
		r.status(204);
	}

	static void getPolicySummary(Req r, Caller c) throws Exception {
		Store.Policy p = policyParam(r, c, "Id", null);
		Authz.require(r, c, "iam", "GetPolicySummary", p.accountId, "Policy", p.name);
		List<Object> entities = new ArrayList<Object>();
		for (String uid : p.users) {
			Store.User u = r.store.user(uid);
			if (u != null)
				entities.add(Req.obj("type", "UserPolicy", "id", u.id, "user_name", u.name));
		}
		for (String gid : p.groups) {
			Store.Group g = r.store.group(gid);
			if (g != null)
				entities.add(Req.obj("type", "GroupPolicy", "id", g.id, "group_name", g.name));
		}
		r.json(200, Req.obj("id", p.id, "name", p.name, "creation_time", time(p.created), "policy_jrn", jrn(p),
				"policy_document", p.documentText, "attached_entities", entities));
	}

	static void getUserSummary(Req r, Caller c) throws Exception {
		Store.User u = UserApi.userParam(r, "Id");
		Authz.require(r, c, "iam", "GetUserSummary", u.accountId, "User", u.name);
		List<Object> groups = new ArrayList<Object>();
		for (Store.Group g : r.store.groupsForUser(u.id))
			groups.add(Req.obj("id", g.id, "name", g.name));
		List<Object> policies = new ArrayList<Object>();
		for (Store.Policy p : r.store.policies.values())
			if (p.users.contains(u.id))
				policies.add(Req.obj("id", p.id, "name", p.name, "jrn", jrn(p)));
		r.json(200, Req.obj("user", UserApi.userJson(u), "groups", groups, "policies", policies));
	}
}
