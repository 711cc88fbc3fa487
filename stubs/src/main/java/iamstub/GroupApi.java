// Stand-in for the JCS IAM server: group Actions of the query API.
package iamstub;

import java.util.ArrayList;
import java.util.List;

/**
 * CreateGroup (Name, Description), GetGroup (Id), ListGroups, DeleteGroup (Id), UpdateGroup (Id, Name and/or
 * Description), AssignUserToGroup / RemoveUserFromGroup / CheckUserInGroup (GroupId, UserId),
 * ListUserInGroup (Id = group), ListGroupsForUser (Id = user). Root of the account, or a policy (Authz).
 * 404 no such group/user or not a member, 409 group name taken.
 */
final class GroupApi
{
	private GroupApi() {}

	static void register() {
		QueryApi.action("CreateGroup", GroupApi::createGroup);
		QueryApi.action("GetGroup", GroupApi::getGroup);
		QueryApi.action("ListGroups", GroupApi::listGroups);
		QueryApi.action("DeleteGroup", GroupApi::deleteGroup);
		QueryApi.action("UpdateGroup", GroupApi::updateGroup);
		QueryApi.action("AssignUserToGroup", GroupApi::assignUserToGroup);
		QueryApi.action("RemoveUserFromGroup", GroupApi::removeUserFromGroup);
		QueryApi.action("CheckUserInGroup", GroupApi::checkUserInGroup);
		QueryApi.action("ListUserInGroup", GroupApi::listUserInGroup);
		QueryApi.action("ListGroupsForUser", GroupApi::listGroupsForUser);
	}

	static Object groupJson(Store.Group g) {
		return Req.obj("id", g.id, "account_id", g.accountId, "name", g.name, "description", g.description);
	}

	/** The group named by the parameter, or 404. */
	static Store.Group groupParam(Req r, String param) {
		Store.Group g = r.store.group(r.required(param));
		if (g == null)
			throw ApiError.notFound("No group " + r.param(param));
		return g;
	}

	static Store.User userParam(Req r, String param) {
		return UserApi.userParam(r, param);
	}

	static void createGroup(Req r, Caller c) throws Exception {
		String name = r.required("Name");
		Authz.require(r, c, "iam", "CreateGroup", c.account.id, "Group", name);
		if (r.store.groupByName(c.account.id, name) != null)
			throw ApiError.conflict("Group " + name + " exists");
		Store.Group g = new Store.Group();
		g.id = r.store.newHex32();
		g.accountId = c.account.id;
		g.name = name;
		g.description = r.param("Description") == null ? "" : r.param("Description");
		r.store.groups.put(g.id, g);
		r.json(200, Req.obj("group", groupJson(g)));
	}

	static void getGroup(Req r, Caller c) throws Exception {
		Store.Group g = groupParam(r, "Id");
		Authz.require(r, c, "iam", "GetGroup", g.accountId, "Group", g.name);
		r.json(200, Req.obj("group", groupJson(g)));
	}

	static void listGroups(Req r, Caller c) throws Exception {
		Authz.require(r, c, "iam", "ListGroups", c.account.id, "Group", "*");
		List<Object> l = new ArrayList<Object>();
		for (Store.Group g : r.store.groupsOf(c.account.id))
			l.add(groupJson(g));
		r.json(200, Req.obj("groups", l));
	}

	static void deleteGroup(Req r, Caller c) throws Exception {
		Store.Group g = groupParam(r, "Id");
		Authz.require(r, c, "iam", "DeleteGroup", g.accountId, "Group", g.name);
		r.store.deleteGroup(g);
		r.status(204);
	}

	static void updateGroup(Req r, Caller c) throws Exception {
		Store.Group g = groupParam(r, "Id");
		String name = r.param("Name");
		String description = r.param("Description");
		if (name == null && description == null)
			throw ApiError.badRequest("Nothing to update");
		Authz.require(r, c, "iam", "UpdateGroup", g.accountId, "Group", g.name);
		if (name != null && !name.equals(g.name)) {
			if (name.isEmpty())
				throw ApiError.badRequest("Empty Name");
			if (r.store.groupByName(g.accountId, name) != null)
				throw ApiError.conflict("Group " + name + " exists");
			g.name = name;
		}
		if (description != null)
			g.description = description;
		r.json(200, Req.obj("group", groupJson(g)));
	}

	/** Group and user of a membership call; both of the caller's account (404 otherwise). */
	private static Object[] membership(Req r, Caller c, String action) {
		Store.Group g = groupParam(r, "GroupId");
		Store.User u = userParam(r, "UserId");
		Authz.require(r, c, "iam", action, g.accountId, "Group", g.name);
		if (!u.accountId.equals(g.accountId))
			throw ApiError.notFound("No user " + u.id + " in this account");
		return new Object[] { g, u };
	}

	static void assignUserToGroup(Req r, Caller c) throws Exception {
		Object[] gu = membership(r, c, "AssignUserToGroup");
		((Store.Group) gu[0]).members.add(((Store.User) gu[1]).id);
		r.status(204);
	}

	static void removeUserFromGroup(Req r, Caller c) throws Exception {
		Object[] gu = membership(r, c, "RemoveUserFromGroup");
		if (!((Store.Group) gu[0]).members.remove(((Store.User) gu[1]).id))
			throw ApiError.notFound("User is not in the group");
		r.status(204);
	}

	static void checkUserInGroup(Req r, Caller c) throws Exception {
		Object[] gu = membership(r, c, "CheckUserInGroup");
		if (!((Store.Group) gu[0]).members.contains(((Store.User) gu[1]).id))
			throw ApiError.notFound("User is not in the group");
		r.status(204);
	}

	static void listUserInGroup(Req r, Caller c) throws Exception {
		Store.Group g = groupParam(r, "Id");
		Authz.require(r, c, "iam", "ListUserInGroup", g.accountId, "Group", g.name);
		List<Object> l = new ArrayList<Object>();
		for (String id : g.members) {
			Store.User u = r.store.user(id);
			if (u != null)
				l.add(UserApi.userJson(u));
		}
		r.json(200, Req.obj("users", l));
	}

	static void listGroupsForUser(Req r, Caller c) throws Exception {
		Store.User u = userParam(r, "Id");
		Authz.require(r, c, "iam", "ListGroupsForUser", u.accountId, "User", u.name);
		List<Object> l = new ArrayList<Object>();
		for (Store.Group g : r.store.groupsForUser(u.id))
			l.add(groupJson(g));
		r.json(200, Req.obj("groups", l));
	}
}
