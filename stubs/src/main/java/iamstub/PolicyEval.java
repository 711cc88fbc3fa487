// Stand-in for the JCS IAM server: JRNs and the evaluation of user-based and resource-based policies.
package iamstub;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * JRNs: action "jrn:jcs:<service>:<Action>", resource "jrn:jcs:<service>:<account>:<type>:<name>"; an empty
 * account means the account of the one asking, and account ids are compared without their leading zeros
 * ("00000000000000000000987654321012" is account 987654321012). Patterns in policies may use '*'.
 *
 * Decisions (decide):
 *  - a resource of the caller's own account: the root user may do everything; an IAM user what the user-based
 *    policies attached to it or to its groups allow (a matching deny wins, nothing matching = not allowed);
 *  - a resource of another account: only what a resource-based policy of that account allows, attached to a
 *    resource covering the one asked for, with the caller as principal (an IAM user also needs its own
 *    user-based policies to allow it).
 */
final class PolicyEval
{
	private PolicyEval() {}

	enum Effect { ALLOW, DENY, NONE }

	/** A parsed resource JRN. */
	static final class Jrn
	{
		String service, account, type, name;

		@Override
		public String toString() {
			return "jrn:jcs:" + service + ":" + account + ":" + type + ":" + name;
		}
	}

	/** jrn:jcs:<service>:<account>:<type>:<name>, or null when it has not that form. */
	static Jrn resource(String jrn) {
		if (jrn == null)
			return null;
		String[] p = jrn.split(":", 6);
		if (p.length != 6 || !"jrn".equals(p[0]) || !"jcs".equals(p[1]) || p[2].isEmpty() || p[4].isEmpty() || p[5].isEmpty())
			return null;
		Jrn j = new Jrn();
		j.service = p[2];
		j.account = p[3];
		j.type = p[4];
		j.name = p[5];
		return j;
	}

	/** { service, Action } of jrn:jcs:<service>:<Action>, or null. */
	static String[] action(String jrn) {
		if (jrn == null)
			return null;
		String[] p = jrn.split(":", -1);
		if (p.length != 4 || !"jrn".equals(p[0]) || !"jcs".equals(p[1]) || p[2].isEmpty() || p[3].isEmpty())
			return null;
		return new String[] { p[2], p[3] };
	}

	/** Account id without leading zeros. */
	static String accNorm(String id) {
		int i = 0;
		while (i < id.length() - 1 && id.charAt(i) == '0')
			i++;
		return id.substring(i);
	}

	static boolean sameAccount(String a, String b) {
		return a != null && b != null && !a.isEmpty() && !b.isEmpty() && accNorm(a).equals(accNorm(b));
	}

	/** The account an account part of a JRN names: empty = defaultAccountId; null when there is no such account. */
	static Store.Account account(Store s, String accPart, String defaultAccountId) {
		if (accPart == null || accPart.isEmpty())
			return s.account(defaultAccountId);
		Store.Account a = s.account(accPart);
		if (a != null)
			return a;
		for (Store.Account x : s.accounts.values())
			if (sameAccount(x.id, accPart))
				return x;
		return null;
	}

	/**
	 * The resource JRN with its account written as the stored account id (empty = defaultAccountId);
	 * null when malformed, ApiError 404 when the account does not exist.
	 */
	static Jrn canonical(Store s, String jrn, String defaultAccountId) {
		Jrn j = resource(jrn);
		if (j == null)
			return null;
		Store.Account a = account(s, j.account, defaultAccountId);
		if (a == null)
			throw ApiError.notFound("No account " + j.account);
		j.account = a.id;
		return j;
	}

	/** '*' matches any run of characters. */
	static boolean glob(String pattern, String value) {
		if (pattern == null || value == null)
			return false;
		if (!pattern.contains("*"))
			return pattern.equals(value);
		StringBuilder re = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				re.append(".*");
			re.append(java.util.regex.Pattern.quote(parts[i]));
		}
		return value.matches(re.toString());
	}

	/** Does the policy resource pattern (empty account = ownerAccountId) cover the resource? */
	static boolean covers(String pattern, String ownerAccountId, Jrn res) {
		Jrn p = resource(pattern);
		if (p == null || !glob(p.service, res.service) || !glob(p.type, res.type) || !glob(p.name, res.name))
			return false;
		String acc = p.account.isEmpty() ? ownerAccountId : p.account;
		return "*".equals(acc) || sameAccount(acc, res.account);
	}

	static boolean anyText(JsonNode array, java.util.function.Predicate<String> test) {
		if (array == null)
			return false;
		if (array.isTextual())
			return test.test(array.asText());
		for (JsonNode n : array)
			if (test.test(n.asText()))
				return true;
		return false;
	}

	static Effect combine(Effect a, String effect) {
		if (a == Effect.DENY || "deny".equalsIgnoreCase(effect))
			return Effect.DENY;
		return "allow".equalsIgnoreCase(effect) ? Effect.ALLOW : a;
	}

	/** User-based policies that apply to a user: attached to it, or to a group it belongs to. */
	static List<Store.Policy> policiesOf(Store s, Store.User u) {
		List<Store.Policy> l = new ArrayList<Store.Policy>();
		List<Store.Group> groups = s.groupsForUser(u.id);
		for (Store.Policy p : s.policies.values()) {
			if (p.users.contains(u.id)) {
				l.add(p);
				continue;
			}
			for (Store.Group g : groups)
				if (p.groups.contains(g.id)) {
					l.add(p);
					break;
				}
		}
		return l;
	}

	/** What the user's own policies say about actionJrn on res (res.account is a stored account id). */
	static Effect ubp(Store s, Store.User u, String actionJrn, Jrn res) {
		Effect e = Effect.NONE;
		for (Store.Policy p : policiesOf(s, u))
			for (JsonNode st : p.document.path("statement"))
				if (anyText(st.path("action"), a -> glob(a, actionJrn))
						&& anyText(st.path("resource"), r -> covers(r, p.accountId, res)))
					e = combine(e, st.path("effect").asText());
		return e;
	}

	/** Is the user a principal "jrn:jcs:iam:<account>:User:<name|*>" names? */
	static boolean isPrincipal(String principal, Store.User u) {
		Jrn p = resource(principal);
		return p != null && "iam".equals(p.service) && "User".equals(p.type)
				&& sameAccount(p.account, u.accountId) && glob(p.name, u.name);
	}

	/** What the resource-based policies of res's account, attached to resources covering res, say for the user. */
	static Effect rbp(Store s, Store.User u, String actionJrn, Jrn res) {
		Effect e = Effect.NONE;
		for (Store.ResourcePolicy rp : s.resourcePolicies.values()) {
			if (!rp.accountId.equals(res.account))
				continue;
			boolean attached = false;
			for (String r : rp.resources)
				attached |= covers(r, rp.accountId, res);
			if (!attached)
				continue;
			for (JsonNode st : rp.document.path("statement"))
				if (anyText(st.path("action"), a -> glob(a, actionJrn))
						&& anyText(st.path("principle"), p -> isPrincipal(p, u)))
					e = combine(e, st.path("effect").asText());
		}
		return e;
	}

	/**
	 * May the user do actionJrn on resourceJrn? 200 yes, 403 no, 400 malformed JRN, 404 no such account.
	 * implicitAllow: a request nothing speaks about is allowed (an explicit deny still refuses it).
	 */
	static int decide(Store s, Store.User u, String actionJrn, String resourceJrn, boolean implicitAllow) {
		Jrn res;
		try {
			res = canonical(s, resourceJrn, u.accountId);
		} catch (ApiError e) {
			return e.status;
		}
		if (res == null || action(actionJrn) == null)
			return 400;
		Effect e;
		if (res.account.equals(u.accountId)) {
			e = u.root ? Effect.ALLOW : ubp(s, u, actionJrn, res);
		} else {
			e = rbp(s, u, actionJrn, res);
			if (e == Effect.ALLOW && !u.root)
				e = ubp(s, u, actionJrn, res);
		}
		if (e == Effect.ALLOW || (e == Effect.NONE && implicitAllow))
			return 200;
		return 403;
	}

	/** Authz hook for IAM users of the query API: their user-based policies must allow it. */
	static boolean allowed(Store s, Caller c, String actionJrn, String resourceJrn) {
		Jrn res = resource(resourceJrn);
		Store.Account a = res == null ? null : account(s, res.account, c.account.id);
		if (a == null)
			return false;
		res.account = a.id;
		return ubp(s, c.user, actionJrn, res) == Effect.ALLOW;
	}
}
