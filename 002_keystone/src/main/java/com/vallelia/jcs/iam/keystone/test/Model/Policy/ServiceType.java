package com.vallelia.jcs.iam.keystone.test.Model.Policy;

/*
 * Service tag indicates at which service policies and access permission should be valid.
 */


public enum ServiceType {
	iam, compute, vpc, dss, rds, sbs
}
