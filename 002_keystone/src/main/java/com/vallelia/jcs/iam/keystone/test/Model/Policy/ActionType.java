package com.vallelia.jcs.iam.keystone.test.Model.Policy;

/*
 * The Action tag is used to describe a set of api calls.
 */

public enum ActionType {
	ListUsers, GetUser, CreateGroup, ListBucket, CreateBucket, GetObject, CreateVolume
}
