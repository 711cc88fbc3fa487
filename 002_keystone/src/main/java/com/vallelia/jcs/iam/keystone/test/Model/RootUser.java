package com.vallelia.jcs.iam.keystone.test.Model;

import com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy.IncomingPolicy;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Incoming;

import java.util.ArrayList;
import java.util.List;

/*
 * The root user of an account, with what the client holds of the account: its IAM users, groups,
 * user based policies and resource based policies.
 */

public class RootUser extends IamUser {

	List<IamUser> iamUsers = new ArrayList<IamUser>();
	List<Group> groupList = new ArrayList<Group>();
	List<IncomingPolicy> userPolicyList = new ArrayList<IncomingPolicy>();
	List<Incoming> rscPolicyList = new ArrayList<Incoming>();

	public RootUser() {
		super();
	}

	public RootUser(String accId, String accName, String name, String password, String userId, String email, String token) {
		super(accId, name, password, userId, accName, email, token);
	}

	/* The root user logs in with the account name: without a separate one, its name is the account name */
	@Override
	public String getAccName() {
		return accName != null ? accName : name;
	}

	public List<IamUser> getIamUsers() {
		return iamUsers;
	}

	public void addUser(IamUser user) {
		iamUsers.add(user);
	}

	public boolean removeUserById(String userId) {
		for (int i = 0; i < iamUsers.size(); i++) {
			if (iamUsers.get(i).getUserId() != null && iamUsers.get(i).getUserId().equals(userId)) {
				iamUsers.remove(i);
				return true;
			}
		}
		return false;
	}

	public List<Group> getGroupList() {
		return groupList;
	}

	public Group getGroupById(String id) {
		for (Group group : groupList) {
			if (group.getId() != null && group.getId().equals(id))
				return group;
		}
		return null;
	}

	public void addGroup(Group group) {
		groupList.add(group);
	}

	public boolean removeGroupById(String id) {
		for (int i = 0; i < groupList.size(); i++) {
			if (groupList.get(i).getId() != null && groupList.get(i).getId().equals(id)) {
				groupList.remove(i);
				return true;
			}
		}
		return false;
	}

	public List<IncomingPolicy> getUserPolicyList() {
		return userPolicyList;
	}

	/* false when the policy has no id or one with the same id is held already */
	public boolean addUserPolicy(IncomingPolicy policy) {
		if (policy == null || policy.getPolicy() == null || policy.getPolicy().getId() == null)
			return false;
		if (hasUserPolicyById(policy.getPolicy().getId()))
			return false;
		userPolicyList.add(policy);
		return true;
	}

	public boolean hasUserPolicyById(String id) {
		for (IncomingPolicy policy : userPolicyList) {
			if (policy.getPolicy().getId().equals(id))
				return true;
		}
		return false;
	}

	public boolean removePolicyById(String id) {
		for (int i = 0; i < userPolicyList.size(); i++) {
			if (userPolicyList.get(i).getPolicy().getId().equals(id)) {
				userPolicyList.remove(i);
				return true;
			}
		}
		return false;
	}

	public List<Incoming> getRscPolicyList() {
		return rscPolicyList;
	}

	/* false when the policy has no id or one with the same id is held already */
	public boolean addResourceBasedPolicy(Incoming policy) {
		if (policy == null || policy.getId() == null)
			return false;
		if (hasResourceBasedPolicyById(policy.getId()))
			return false;
		rscPolicyList.add(policy);
		return true;
	}

	public boolean hasResourceBasedPolicyById(String id) {
		for (Incoming policy : rscPolicyList) {
			if (policy.getId().equals(id))
				return true;
		}
		return false;
	}

	public boolean removeResourceBasedPolicyById(String id) {
		for (int i = 0; i < rscPolicyList.size(); i++) {
			if (rscPolicyList.get(i).getId().equals(id)) {
				rscPolicyList.remove(i);
				return true;
			}
		}
		return false;
	}
}
