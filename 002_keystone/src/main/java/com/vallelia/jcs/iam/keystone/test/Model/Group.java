/*
 * Client-side record of one group: its id, account, name, description and the ids of its users. It
 * has no JSON annotations, and only the name and description can be changed after construction.
 */
package com.vallelia.jcs.iam.keystone.test.Model;

import java.util.ArrayList;
import java.util.List;

/*
 * A group of an account and the ids of the users the client assigned to it.
 */

public class Group {

	String id;
	String accountId;
	String name;
	List<String> userIDsAttached;
	String groupDesciption;

	public Group(String id, String accountId, String name, List<String> userIDsAttached, String groupDesciption) {
		super();
		this.id = id;
		this.accountId = accountId;
		this.name = name;
		// A null list becomes a new empty list, so getUserIDsAttached returns a list the caller
		// can add to; a list that is passed in is kept by reference, so changes on either side
		// show in both.
		this.userIDsAttached = (userIDsAttached == null ? new ArrayList<String>() : userIDsAttached);
		this.groupDesciption = groupDesciption;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the stored list itself, so adding or removing ids through it changes the group.
	 */
	public List<String> getUserIDsAttached() {
		return userIDsAttached;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGroupDesciption(String groupDesciption) {
		this.groupDesciption = groupDesciption;
	}

	@Override
	public String toString() {
		return "Group [id=" + id + ", accountId=" + accountId + ", name=" + name + ", userIDsAttached="
				+ userIDsAttached + ", groupDesciption=" + groupDesciption + "]";
	}
}
