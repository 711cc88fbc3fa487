package com.vallelia.jcs.iam.keystone.test.Model.Policy;

/*
 * Resources indicates objects on which the activities are expected to be done.
 */

public enum ResourceType {
	  User, Policy, Group, Bucket;
}
