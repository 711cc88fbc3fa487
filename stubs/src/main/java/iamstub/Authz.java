// Stand-in for the JCS IAM server: authorisation of an authenticated caller.
package iamstub;

/**
 * Who may do what:
 *  - nobody acts on another account's entities through the query API (403);
 *  - the root user of an account may do everything on its account;
 *  - an IAM user may do what its policies allow: the decision comes from {@link #policies}, which
 *    PolicyApi installs (none installed: an IAM user is allowed nothing here).
 * Self-service exceptions (an IAM user changing its own password) are decided by the handler before calling.
 */
public final class Authz
{
	private Authz() {}

	/** Policy evaluation for IAM users: true = allowed. action e.g. "jrn:jcs:iam:GetUser", resource e.g. "jrn:jcs:iam:<acc>:User:<name>". */
	public interface PolicyCheck
	{
		boolean allowed(Store store, Caller caller, String actionJrn, String resourceJrn);
	}

	/** Installed by PolicyApi; null = no policies evaluated. */
	public static volatile PolicyCheck policies;

	public static String actionJrn(String service, String action) {
		return "jrn:jcs:" + service + ":" + action;
	}

	public static String resourceJrn(String service, String accountId, String type, String name) {
		return "jrn:jcs:" + service + ":" + accountId + ":" + type + ":" + name;
	}

	/**
	 * 403 unless the caller may do service:action on the resource (type, name) of account accountId.
	 * Example: require(r, c, "iam", "GetUser", u.accountId, "User", u.name).
	 */
	public static void require(Req r, Caller c, String service, String action, String accountId, String type, String name) {
		if (!c.account.id.equals(accountId))
			throw ApiError.forbidden("Not allowed on another account");
		if (c.isRoot())
			return;
		PolicyCheck p = policies;
		if (p != null && p.allowed(r.store, c, actionJrn(service, action), resourceJrn(service, accountId, type, name)))
			return;
		throw ApiError.forbidden("User is not authorized to perform " + service + ":" + action);
	}
}
