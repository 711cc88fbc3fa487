// Stand-in for the JCS IAM server: user and credential Actions of the query API, and /no-ops.
package iamstub;

import java.util.ArrayList;
import java.util.List;

/**
 * CreateCredential without UserId is for the caller itself.
 * Users: CreateUser (Name, Password, Email), DeleteUser (Id), UpdateUser (Id, Password and/or Email),
 * GetUser (Id), ListUsers. Credentials: CreateCredential (UserId), GetUserCredential (UserId),
 * DeleteCredential (UserId, Id). Passwords are clear, or encrypted with the console key named by AccessKey.
 * The root user may do all of it in its account; an IAM user may change its own password, the rest needs
 * a policy (Authz). 404 no such user/credential, 409 user name taken, 400 missing params / weak password.
 */
final class UserApi
{
	private UserApi() {}

	static void register() {
		QueryApi.action("CreateUser", UserApi::createUser);
		QueryApi.action("DeleteUser", UserApi::deleteUser);
		QueryApi.action("UpdateUser", UserApi::updateUser);
		QueryApi.action("GetUser", UserApi::getUser);
		QueryApi.action("ListUsers", UserApi::listUsers);
		QueryApi.action("CreateCredential", UserApi::createCredential);
		QueryApi.action("GetUserCredential", UserApi::getUserCredential);
		QueryApi.action("DeleteCredential", UserApi::deleteCredential);
		IamServerStub.route("GET", "/no-ops", r -> r.status(200));
	}

	static Object userJson(Store.User u) {
		return Req.obj("account_id", u.accountId, "enabled", u.enabled, "expiry", u.expiry,
				"id", u.id, "email", u.email, "name", u.name);
	}

	/** The user named by the parameter, or 404. */
	static Store.User userParam(Req r, String param) {
		Store.User u = r.store.user(r.required(param));
		if (u == null)
			throw ApiError.notFound("No user " + r.param(param));
		return u;
	}

	static void createUser(Req r, Caller c) throws Exception {
		String name = r.required("Name");
		String sent = r.required("Password");
		Authz.require(r, c, "iam", "CreateUser", c.account.id, "User", name);
		String password = Auth.password(r.store, sent, r.param("AccessKey"), 400);
		if (!Auth.passwordAcceptable(password))
			throw ApiError.badRequest("Password does not meet the password rules");
		if (r.store.userByName(c.account.id, name) != null)
			throw ApiError.conflict("User " + name + " exists");
		Store.User u = r.store.addUser(c.account.id, null, name, password, r.param("Email"), false);
		r.json(200, Req.obj("user", userJson(u)));
	}

	static void deleteUser(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "Id");
		Authz.require(r, c, "iam", "DeleteUser", u.accountId, "User", u.name);
		if (u.root)
			throw ApiError.badRequest("The root user cannot be deleted");
		r.store.deleteUser(u);
		r.status(204);
	}

	static void updateUser(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "Id");
		String sentPassword = r.param("Password");
		String email = r.param("Email");
		if (sentPassword == null && email == null)
			throw ApiError.badRequest("Nothing to update");
		boolean ownPasswordOnly = u.id.equals(c.user.id) && email == null;
		if (!ownPasswordOnly)
			Authz.require(r, c, "iam", "UpdateUser", u.accountId, "User", u.name);
		if (sentPassword != null) {
			String password = Auth.password(r.store, sentPassword, r.param("AccessKey"), 400);
			if (!Auth.passwordAcceptable(password))
				throw ApiError.badRequest("Password does not meet the password rules");
			u.password = password;
		}
		if (email != null)
			u.email = email;
		r.json(200, Req.obj("user", userJson(u)));
	}

	static void getUser(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "Id");
		Authz.require(r, c, "iam", "GetUser", u.accountId, "User", u.name);
		r.json(200, Req.obj("user", userJson(u)));
	}

	static void listUsers(Req r, Caller c) throws Exception {
		Authz.require(r, c, "iam", "ListUsers", c.account.id, "User", "*");
		List<Object> l = new ArrayList<Object>();
		for (Store.User u : r.store.iamUsersOf(c.account.id))
			l.add(userJson(u));
		r.json(200, Req.obj("users", l));
	}

	static Object credentialJson(Store.Credential cr) throws Exception {
		String blob = Req.JSON.writeValueAsString(Req.obj("access", cr.access, "secret", cr.secret));
		return Req.obj("id", cr.id, "user_id", cr.userId, "account_id", cr.accountId, "type", cr.type, "blob", blob);
	}

	static void createCredential(Req r, Caller c) throws Exception {
		Store.User u = r.param("UserId") == null ? c.user : userParam(r, "UserId");
		Authz.require(r, c, "iam", "CreateCredential", u.accountId, "User", u.name);
		r.json(200, credentialJson(r.store.addCredential(u, null, null)));
	}

	static void getUserCredential(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "UserId");
		Authz.require(r, c, "iam", "GetUserCredential", u.accountId, "User", u.name);
		List<Object> l = new ArrayList<Object>();
		for (Store.Credential cr : r.store.credentialsOf(u.id))
			l.add(credentialJson(cr));
		r.json(200, Req.obj("credentials", l));
	}

	static void deleteCredential(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "UserId");
		Authz.require(r, c, "iam", "DeleteCredential", u.accountId, "User", u.name);
		Store.Credential cr = r.store.credentials.get(r.required("Id"));
		if (cr == null || !cr.userId.equals(u.id))
			throw ApiError.notFound("No credential " + r.param("Id") + " for user " + u.id);
		r.store.credentials.remove(cr.id);
		r.status(204);
	}
}
