/*
 * Holds one fixed lookup table that pairs each permission action name with the service and
 * resource type it belongs to. The code is only data in a public static field, so no methods or
 * call order are involved here. Each row has three strings in a fixed column order: service type,
 * resource type, action name. Rows are grouped by service, and every action string has the form
 * jrn:jcs:<service>:<Action>, where the service segment matches the row's first column.
 */
package com.vallelia.jcs.iam;

/**
 * Any reader of svc_rsc_action_map sees the same static array, so a change made to it anywhere is
 * seen everywhere. Each service group (dss, sbs, compute, iam, rds, vpc) has a closing row whose
 * resource is "*" and action is jrn:jcs:<service>:*. The very first row is "*", "*", "jrn:jcs:*",
 * covering all services. Action names are not unique: jrn:jcs:compute:RunInstances appears in six
 * rows (Image, Instancetype, KeyPair, Volume, SecurityGroup, Subnet), so looking up one action can
 * match several resource types. jrn:jcs:compute:CreateVolume and jrn:jcs:sbs:CreateVolume are
 * different actions because their service prefixes differ.
 */
public class Config {
    // Service Type | Resource Type| Action Name |
    public static String svc_rsc_action_map[][] = {
            { "*",			"*",				"jrn:jcs:*" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:AbortMultipartUpload" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:CreateBucket" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:DeleteBucket" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:ListAllMyBuckets" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:ListBucket" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:ListBucketMultipartUploads" },
            { "dss", 		"Bucket",			"jrn:jcs:dss:ListMultipartUploadParts" },
            { "dss", 		"Object",			"jrn:jcs:dss:GetObject" },
            { "dss", 		"Object",			"jrn:jcs:dss:PutObject" },
            { "dss", 		"Object",			"jrn:jcs:dss:DeleteObject" },
            { "dss", 		"*",				"jrn:jcs:dss:*" },

            { "sbs",		"Volume",			"jrn:jcs:sbs:CreateVolume" },
            { "sbs", 		"Volume",			"jrn:jcs:sbs:DeleteVolume" },
            { "sbs", 		"Volume",			"jrn:jcs:sbs:DescribeVolumes" },
            { "sbs", 		"Volume",			"jrn:jcs:sbs:AttachVolume" },
            { "sbs", 		"Volume",			"jrn:jcs:sbs:DetachVolume" },

            { "sbs",		"Snapshot",			"jrn:jcs:sbs:CreateSnapshot" },
            { "sbs", 		"Snapshot",			"jrn:jcs:sbs:DeleteSnapshot" },
            { "sbs", 		"Snapshot",			"jrn:jcs:sbs:DescribeSnapshots" },

            { "sbs",		"*",				"jrn:jcs:sbs:*" },


            { "compute", 	"Image",			"jrn:jcs:compute:DescribeImages" },
            { "compute", 	"Image",			"jrn:jcs:compute:RunInstances" },
            { "compute",	"Image",			"jrn:jcs:compute:CreateVolume"},

            { "compute", 	"Instance",			"jrn:jcs:compute:DescribeInstances" },
            { "compute", 	"Instance",			"jrn:jcs:compute:StartInstances" },
            { "compute", 	"Instance",			"jrn:jcs:compute:StopInstances" },
            { "compute", 	"Instance",			"jrn:jcs:compute:RebootInstances" },
            { "compute", 	"Instance",			"jrn:jcs:compute:TerminateInstances" },

            { "compute",	 "Instancetype",	"jrn:jcs:compute:DescribeInstanceTypes" },
            { "compute", 	"Instancetype",		"jrn:jcs:compute:RunInstances" },


            { "compute",	"KeyPair",			"jrn:jcs:compute:CreateKeyPair" },
            { "compute", 	"KeyPair",			"jrn:jcs:compute:DeleteKeyPair" },
            { "compute", 	"KeyPair",			"jrn:jcs:compute:ImportKeyPair" },
            { "compute", 	"KeyPair",			"jrn:jcs:compute:DescribeKeyPairs" },
            { "compute", 	"KeyPair",			"jrn:jcs:compute:RunInstances"},

            { "compute",	"Volume",			"jrn:jcs:compute:RunInstances" },
            { "compute", 	"Volume",			"jrn:jcs:compute:CreateVolume"},
            { "compute", 	"SecurityGroup",	"jrn:jcs:compute:RunInstances" },
            { "compute",	"Subnet",			"jrn:jcs:compute:RunInstances"},
            { "compute", 	"*",				"jrn:jcs:compute:*" },

            { "iam",	"Account",			"jrn:jcs:iam:CreateAccount" },
            {	"iam", 	"User",					"jrn:jcs:iam:CreateUser" },
            {	"iam", 	"User",					"jrn:jcs:iam:UpdateUser" },
            {	"iam", 	"User",					"jrn:jcs:iam:DeleteUser" },
            {	"iam", 	"User",					"jrn:jcs:iam:GetUser" },
            {	"iam", 	"User",					"jrn:jcs:iam:ListUsers" },
            {	"iam", 	"User",					"jrn:jcs:iam:GetUserSummary" },

            {	"iam", "Group",				"jrn:jcs:iam:CreateGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:GetGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:UpdateGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:DeleteGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:ListUsersInGroup" },
            {   "iam", "Group",             "jrn:jcs:iam:ListGroupsForUser" },
            {	"iam", "Group",				"jrn:jcs:iam:AssignUserToGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:RemoveUserFromGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:CheckUserInGroup" },
            {	"iam", "Group",				"jrn:jcs:iam:ListGroups" },
            {	"iam", "Group",				"jrn:jcs:iam:GetGroupSummary" },

            {	"iam", "User",				"jrn:jcs:iam:CreateCredential" },
            {	"iam", "User",				"jrn:jcs:iam:GetUserCredential" },
            {	"iam", "User",				"jrn:jcs:iam:DeleteCredential" },
            {	"iam", "User",				"jrn:jcs:iam:ListCredentials" },

            {	"iam", "Policy",			"jrn:jcs:iam:CreatePolicy" },
            {	"iam", "Policy",			"jrn:jcs:iam:GetPolicy" },
            {	"iam", "Policy",			"jrn:jcs:iam:UpdatePolicy" },
            {	"iam", "Policy",			"jrn:jcs:iam:DeletePolicy" },
            {	"iam", "Policy",			"jrn:jcs:iam:ListPolicies" },
            {	"iam", "Policy",			"jrn:jcs:iam:AttachPolicyToUser" },
            {	"iam", "Policy",			"jrn:jcs:iam:DetachPolicyFromUser" },
            {	"iam", "Policy",			"jrn:jcs:iam:AttachPolicyToGroup" },
            {	"iam", "Policy",			"jrn:jcs:iam:DetachPolicyFromGroup" },
            {	"iam", "Policy",			"jrn:jcs:iam:GetPolicySummary" },

            {	"iam",	"*",				"jrn:jcs:iam:*" },


            { "rds", "Policy", "jrn:jcs:rds:CreateDBInstance" },
            { "rds", "Policy", "jrn:jcs:rds:DeleteDBInstance" },
            { "rds", "Policy", "jrn:jcs:rds:ModifyDBInstance" },
            { "rds", "Policy", "jrn:jcs:rds:DescribeDBInstances" },
            { "rds", "Policy", "jrn:jcs:rds:CreateDBSnapshot" },
            { "rds", "Policy", "jrn:jcs:rds:DeleteDBSnapshot" },
            { "rds", "Policy", "jrn:jcs:rds:DescribeDBSnapshots" },
            { "rds", "Policy", "jrn:jcs:rds:RestoreDBInstanceFromSnapshot" },
            { "rds", "*", "jrn:jcs:rds:*" },


            {"vpc",	"Vpc",			"jrn:jcs:vpc:CreateVpc"},
            {"vpc",	"Vpc",			"jrn:jcs:vpc:DeleteVpc"},
            {"vpc",	"Vpc",			"jrn:jcs:vpc:DescribeVpcs"},

            {"vpc",	"Subnet",		"jrn:jcs:vpc:CreateSubnet"},
            {"vpc",	"Subnet",		"jrn:jcs:vpc:DeleteSubnet"},
            {"vpc",	"Subnet",		"jrn:jcs:vpc:DescribeSubnets"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:CreateRouteTable"},
            {"vpc",	"Subnet",		"jrn:jcs:vpc:AssociateRouteTable"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:DisassociateRouteTable"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:DescribeRouteTables"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:DeleteRouteTable"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:CreateRoute"},
            {"vpc",	"RouteTable",	"jrn:jcs:vpc:DeleteRoute"},

            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:CreateSecurityGroup"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:DeleteSecurityGroup"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:DescribeSecurityGroup"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:AuthorizeSecurityGroupEgress"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:AuthorizeSecurityGroupIngress"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:RevokeSecurityGroupEgress"},
            {"vpc",	"SecurityGroup",	"jrn:jcs:vpc:RevokeSecurityGroupIngress"},
            {"vpc",	"*",				"jrn:jcs:vpc:*"}

    };
}
