// Stand-in for the JCS IAM server: account Actions of the query API (CreateAccount, ResetPassword).
package iamstub;

import java.util.Arrays;
import java.util.List;

/**
 * CreateAccount: AccountName, Password (clear, or encrypted with the console key in AccessKey), AccountType,
 *   BillingType. A console account's root creates "ca" accounts, an isa account's root creates "console" ones.
 *   400 unknown type / billing type / weak password, 403 caller may not create that type, 409 name taken.
 *   200 {"account":{"id","name","type","billing_type"}}; the root user is named after the account.
 * ResetPassword: AccountId, Password (+ AccessKey as above), by a console account: sets the root password
 *   of a customer (ca) account. 204; 400 weak password; 404 no such account; 403 not a console caller / not ca.
 */
final class AccountApi
{
	private AccountApi() {}

	static final List<String> TYPES = Arrays.asList("ca", "console", "csa", "isa");
	static final List<String> BILLING_TYPES = Arrays.asList("internal", "external");

	static void register() {
		QueryApi.action("CreateAccount", AccountApi::createAccount);
		QueryApi.action("ResetPassword", AccountApi::resetPassword);
	}

	/** The account type that may create accounts of the given type (null: none). */
	static String creatorType(String type) {
		switch (type) {
			case "ca": return "console";
			case "console": return "isa";
			default: return null;
		}
	}

	static void createAccount(Req r, Caller c) throws Exception {
		String name = r.required("AccountName");
		String type = r.required("AccountType");
		String sent = r.required("Password");
		if (!TYPES.contains(type))
			throw ApiError.badRequest("Invalid AccountType " + type);
		String billing = r.param("BillingType");
		if (billing == null || !BILLING_TYPES.contains(billing))
			throw ApiError.badRequest("Invalid BillingType " + billing);
		String creator = creatorType(type);
		if (!c.isRoot() || creator == null || !creator.equals(c.account.type))
			throw ApiError.forbidden("Account type " + c.account.type + " cannot create accounts of type " + type);
		String password = Auth.password(r.store, sent, r.param("AccessKey"), 400);
		if (!Auth.passwordAcceptable(password))
			throw ApiError.badRequest("Password does not meet the password rules");
		if (r.store.accountByName(name) != null)
			throw ApiError.conflict("Account name " + name + " exists");
		Store.Account a = r.store.addAccount(null, name, type, billing, null, password, null, c.account.id);
		r.json(200, Req.obj("account", accountJson(a)));
	}

	static Object accountJson(Store.Account a) {
		return Req.obj("id", a.id, "name", a.name, "type", a.type, "billing_type", a.billingType);
	}

	static void resetPassword(Req r, Caller c) throws Exception {
		String accountId = r.required("AccountId");
		String sent = r.required("Password");
		if (!c.isRoot() || !"console".equals(c.account.type))
			throw ApiError.forbidden("Only a console account resets account passwords");
		Store.Account a = r.store.account(accountId);
		if (a == null)
			throw ApiError.notFound("No account " + accountId);
		if (!"ca".equals(a.type))
			throw ApiError.forbidden("Not a customer account");
		String password = Auth.password(r.store, sent, r.param("AccessKey"), 400);
		if (!Auth.passwordAcceptable(password))
			throw ApiError.badRequest("Password does not meet the password rules");
		r.store.rootOf(a).password = password;
		r.status(204);
	}
}
