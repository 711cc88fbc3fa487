// Stand-in for the JCS IAM server: resource-based policy Actions of the query API.
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource-based policies (RBP) of an account: CreateResourceBasedPolicy (PolicyDocument),
 * GetResourceBasedPolicy (Id), ListResourceBasedPolicies, UpdateResourceBasedPolicy (Id, PolicyDocument),
 * DeleteResourceBasedPolicy (Id), AttachPolicyToResource / DetachPolicyFromResource (PolicyId or PolicyName,
 * Resource = {"resource":[jrn..]}), GetResourceBasedPolicySummary (Id).
 * Document: {"name":N,"statement":[{"action":["jrn:jcs:dss:<Action>"..],"effect":"allow"|"deny",
 * "principle":["jrn:jcs:iam:<other account>:User:<name|*>"..]}]}: only dss actions, principals of another
 * existing account (400 otherwise); a policy goes only on resources of its account whose service is the
 * service of its actions (400). Detaching from a resource it is not attached to: 400. PolicyEval decides
 * with them for principals of other accounts.
 */
final class ResourcePolicyApi
{
	private ResourcePolicyApi() {}

	/** The services whose actions a resource-based policy may grant. */
	static final String[] SERVICES = { "dss" };

	static void register() {
		QueryApi.action("CreateResourceBasedPolicy", ResourcePolicyApi::create);
		QueryApi.action("GetResourceBasedPolicy", ResourcePolicyApi::get);
		QueryApi.action("ListResourceBasedPolicies", ResourcePolicyApi::list);
		QueryApi.action("UpdateResourceBasedPolicy", ResourcePolicyApi::update);
		QueryApi.action("DeleteResourceBasedPolicy", ResourcePolicyApi::delete);
		QueryApi.action("AttachPolicyToResource", ResourcePolicyApi::attach);
		QueryApi.action("DetachPolicyFromResource", ResourcePolicyApi::detach);
		QueryApi.action("GetResourceBasedPolicySummary", ResourcePolicyApi::summary);
	}

	static String jrn(Store.ResourcePolicy p) {
		return Authz.resourceJrn("iam", p.accountId, "ResourceBasedPolicy", p.name);
	}

	static Object policyJson(Store.ResourcePolicy p) {
		return Req.obj("id", p.id, "name", p.name, "jrn", jrn(p), "created_at", PolicyApi.time(p.created),
				"attachment_count", p.resources.size());
	}

	static boolean rbpService(String service) {
		for (String s : SERVICES)
			if (s.equals(service))
				return true;
		return false;
	}

	/** Validates a resource-based policy document of the caller's account; 400 when it does not hold. */
	static JsonNode rbpDocument(Req r, Caller c) {
		JsonNode d = PolicyApi.document(r);
		PolicyApi.checkName(Req.text(d.path("name")));
		JsonNode sts = d.path("statement");
		if (!sts.isArray() || sts.size() == 0)
			throw ApiError.badRequest("Policy without statement");
		for (JsonNode st : sts) {
			PolicyApi.checkList(st.path("action"), "action", a -> {
				String[] sa = PolicyEval.action(a);
				return sa != null && rbpService(sa[0]);
			});
			PolicyApi.checkList(st.path("principle"), "principle", p -> {
				PolicyEval.Jrn j = PolicyEval.resource(p);
				if (j == null || !"iam".equals(j.service) || !"User".equals(j.type) || j.account.isEmpty())
					return false;
				Store.Account a = PolicyEval.account(r.store, j.account, c.account.id);
				return a != null && !a.id.equals(c.account.id);
			});
			PolicyApi.checkEffect(st);
		}
		return d;
	}

	static Store.ResourcePolicy byName(Store s, String accountId, String name) {
		for (Store.ResourcePolicy p : s.resourcePolicies.values())
			if (p.accountId.equals(accountId) && p.name.equals(name))
				return p;
		return null;
	}

	/** The policy named by idParam, or by PolicyName in the caller's account; 404 when none. */
	static Store.ResourcePolicy policyParam(Req r, Caller c, String idParam) {
		Store.ResourcePolicy p;
		if (r.param(idParam) == null && r.param("PolicyName") != null)
			p = byName(r.store, c.account.id, r.param("PolicyName"));
		else
			p = r.store.resourcePolicies.get(r.required(idParam));
		if (p == null)
			throw ApiError.notFound("No resource based policy " + (r.param(idParam) != null ? r.param(idParam) : r.param("PolicyName")));
		return p;
	}

	static void create(Req r, Caller c) throws Exception {
		JsonNode d = rbpDocument(r, c);
		String name = d.path("name").asText();
		Authz.require(r, c, "iam", "CreateResourceBasedPolicy", c.account.id, "ResourceBasedPolicy", name);
		if (byName(r.store, c.account.id, name) != null)
			throw ApiError.conflict("Resource based policy " + name + " exists");
		Store.ResourcePolicy p = new Store.ResourcePolicy();
		p.id = r.store.newHex32();
		p.accountId = c.account.id;
		p.name = name;
		p.documentText = r.param("PolicyDocument");
		p.document = d;
		r.store.resourcePolicies.put(p.id, p);
		r.json(200, Req.obj("policy", policyJson(p)));
	}

	static void get(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "Id");
		Authz.require(r, c, "iam", "GetResourceBasedPolicy", p.accountId, "ResourceBasedPolicy", p.name);
		r.json(200, Req.obj("policy", policyJson(p)));
	}

	static void list(Req r, Caller c) throws Exception {
		Authz.require(r, c, "iam", "ListResourceBasedPolicies", c.account.id, "ResourceBasedPolicy", "*");
		List<Object> l = new ArrayList<Object>();
		for (Store.ResourcePolicy p : r.store.resourcePolicies.values())
			if (p.accountId.equals(c.account.id))
				l.add(policyJson(p));
		r.json(200, Req.obj("policies", l));
	}

	static void update(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "Id");
		Authz.require(r, c, "iam", "UpdateResourceBasedPolicy", p.accountId, "ResourceBasedPolicy", p.name);
		JsonNode d = rbpDocument(r, c);
		String name = d.path("name").asText();
		Store.ResourcePolicy other = byName(r.store, p.accountId, name);
		if (other != null && other != p)
			throw ApiError.conflict("Resource based policy " + name + " exists");
		for (String res : p.resources)
			checkResourceService(d, PolicyEval.resource(res));
		p.name = name;
		p.documentText = r.param("PolicyDocument");
		p.document = d;
		r.json(200, Req.obj("policy", policyJson(p)));
	}

	static void delete(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "Id");
		Authz.require(r, c, "iam", "DeleteResourceBasedPolicy", p.accountId, "ResourceBasedPolicy", p.name);
		r.store.resourcePolicies.remove(p.id);
		r.status(204);
	}

	/** 400 unless the resource's service is the service of every action of the document. */
	static void checkResourceService(JsonNode document, PolicyEval.Jrn res) {
		for (JsonNode st : document.path("statement"))
			for (JsonNode a : st.path("action")) {
				String[] sa = PolicyEval.action(a.asText());
				if (sa == null || !sa[0].equals(res.service))
					throw ApiError.badRequest("Resource " + res + " is not of the service of " + a.asText());
			}
	}

	/** The resources of the Resource parameter, in the policy's account (stored account id); 400 otherwise. */
	static List<String> resources(Req r, Store.ResourcePolicy p) {
		JsonNode list;
		try {
			list = Req.JSON.readTree(r.required("Resource")).path("resource");
		} catch (IOException e) {
			throw ApiError.badRequest("Resource is not JSON");
		}
		if (!list.isArray() || list.size() == 0)
			throw ApiError.badRequest("No resource");
		List<String> l = new ArrayList<String>();
		for (JsonNode n : list) {
			PolicyEval.Jrn j = PolicyEval.resource(n.asText());
			if (j == null)
				throw ApiError.badRequest("Invalid resource " + n.asText());
			Store.Account a = PolicyEval.account(r.store, j.account, p.accountId);
			if (a == null || !a.id.equals(p.accountId))
				throw ApiError.badRequest("Resource " + n.asText() + " is not in account " + p.accountId);
			j.account = a.id;
			checkResourceService(p.document, j);
			l.add(j.toString());
		}
		return l;
	}

	static void attach(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "PolicyId");
		Authz.require(r, c, "iam", "AttachPolicyToResource", p.accountId, "ResourceBasedPolicy", p.name);
		for (String res : resources(r, p))
			if (!p.resources.contains(res))
				p.resources.add(res);
		r.status(204);
	}

	static void detach(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "PolicyId");
		Authz.require(r, c, "iam", "DetachPolicyFromResource", p.accountId, "ResourceBasedPolicy", p.name);
		List<String> l = resources(r, p);
		for (String res : l)
			if (!p.resources.contains(res))
				throw ApiError.badRequest("Policy " + p.id + " is not attached to " + res);
		p.resources.removeAll(l);
		r.status(204);
	}

	static void summary(Req r, Caller c) throws Exception {
		Store.ResourcePolicy p = policyParam(r, c, "Id");
		Authz.require(r, c, "iam", "GetResourceBasedPolicySummary", p.accountId, "ResourceBasedPolicy", p.name);
		List<Object> entities = new ArrayList<Object>();
		for (String res : p.resources)
			entities.add(Req.obj("resource_id", res, "resource_type", PolicyEval.resource(res).type));
		r.json(200, Req.obj("id", p.id, "name", p.name, "creation_time", PolicyApi.time(p.created), "policy_jrn", jrn(p),
				"policy_document", p.documentText, "attached_entities", entities));
	}
}
