/*
 * Runs an end-to-end check of resource based policies across two root accounts. rootUser1 owns
 * policies whose principal is a user in rootUser2's account, and rootUser2 then sends
 * authorization requests against rootUser1's buckets. Execute runs three rounds, each made of a
 * setup step, a test step and a teardown step. It stops at the first step that returns false, so a
 * failure leaves tokens and policies in place. The steps share the two root-user objects: later
 * steps read their tokens and cached policy lists after remote calls and index into lists that
 * earlier steps filled. preTest02 and postTest02 run twice, once around RunTest02 and once around
 * RunTestIsAuthorize, each time creating and then deleting four resource based and four user based
 * policies.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ActionType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Effect;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.PolicyStatementData;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ResourceType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ServiceType;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Policy;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Resource;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Statement;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

public class TestResourceBasedPolicy extends TestExternalBase  {
	public static final String TEST_NAME = "TestResourceBasedPolicy";
	public String getName() {return TEST_NAME;}
	
	/**
	 * rootUser1 owns every resource based policy created here, and rootUser2 is the principal
	 * those policies name and the sender of the authorization requests.
	 */
	RootUser rootUser1,rootUser2;
	/**
	 * testIamUserList1 is handed to TestGroups in the round-two setup and teardown.
	 */
	ArrayList<IamUser> testIamUserList1,  testIamUserList2;
	/**
	 * ec2PathPrefix is used only for Ec2AuthEx requests; apiPathPrefix is used for every other
	 * remote call.
	 */
	String ec2PathPrefix,apiPathPrefix;
	
	
	/**
	 * Keeps the references it is given rather than copies, so updates that steps make to the users
	 * and lists are visible to the caller.
	 */
	public TestResourceBasedPolicy(IamUser consoleUser,
			RootUser rootUser1, 
			RootUser rootUser2,
			ArrayList<IamUser> testIamUser1,
			ArrayList<IamUser> testIamUser2,
			String ec2PathPrefix,
			String apiPathPrefix) {
		super(consoleUser);
		this.rootUser1 = rootUser1;
		this.rootUser2 = rootUser2;
		testIamUserList1 = testIamUser1;
		testIamUserList2 = testIamUser2;
		this.ec2PathPrefix = ec2PathPrefix;
		this.apiPathPrefix = apiPathPrefix;
	}

	@Override
	public boolean Execute() {
		// Execute relies on this order: tokens are issued before any policy call, and the same
		// setup and teardown wrap both round-two tests. A false result skips every later step,
		// including the teardown that would delete what earlier steps created.
		if(!preTest01())/*this is not a test; this just issues token for 2 rootuser*/
			return false;
		
		if(!RunTest01())
			return false;
		
		if(!postTest01())/*this is not a test; this just delete tokens for rootuser 1 & 2*/
			return false;
		
		if(!preTest02())
			return false;
		
		if(!RunTest02())
			return false;
		
		if(!postTest02())
			return false;
		
		if(!preTest02())
			return false;
		
		if(!RunTestIsAuthorize(ec2PathPrefix, apiPathPrefix))
			return false;
		
		if(!postTest02())
			return false;
		
		return true;
	}
	
	boolean preTest01()
	{
		// Builds the token request from the console user's first credential, so an empty
		// credential list throws before any request is sent. Both issues are passed CREATED as the
		// expected status.
		if(!TestAccountToken.Issue(rootUser1, TestAccountToken.getTokenRequestFromUser(rootUser1,getConsoleUser().getCredentialList().get(0),true), Response.Status.CREATED,apiPathPrefix,""))
		{
			Log.e("Token issue for rootUser1 failed");
			return false;//do not clear created policy
		}
		
		if(!TestAccountToken.Issue(rootUser2, TestAccountToken.getTokenRequestFromUser(rootUser2,getConsoleUser().getCredentialList().get(0),true), Response.Status.CREATED,apiPathPrefix,""))
		{
			Log.e("Token issue for rootUser2 failed");
			return false;//do not clear created policy
		}
		
		return true;
	}
	
	/**
	 * Repeats the rootUser2 half of preTest01, so round two issues only rootUser2's token;
	 * clearUser02 is its counterpart.
	 */
	boolean prepareUser02()
	{
		if(!TestAccountToken.Issue(rootUser2, TestAccountToken.getTokenRequestFromUser(rootUser2,getConsoleUser().getCredentialList().get(0),true), Response.Status.CREATED,apiPathPrefix,""))
		{
			Log.e("Token issue for rootUser2 failed");
			return false;//do not clear created policy
		}
		return true;
	}
	
	boolean postTest01()
	{
		// Reads each user's token back through getToken, so it depends on the Issue calls in
		// preTest01 having stored one on the user objects.
		if(!TestAccountToken.Delete(getConsoleUser(),rootUser1, rootUser1.getToken(), Response.Status.NO_CONTENT,apiPathPrefix,""))
		{
			Log.e("Token delete for rootUser1 failed");
			return false;
		}
		
		if(!TestAccountToken.Delete(getConsoleUser(),rootUser2, rootUser2.getToken(), Response.Status.NO_CONTENT,apiPathPrefix,""))
		{
			Log.e("Token delete for rootUser2 failed");
			return false;
		}	
		
		return true;	
	}
	
	boolean clearUser02()
	{
		if(!TestAccountToken.Delete(getConsoleUser(),rootUser2, rootUser2.getToken(), Response.Status.NO_CONTENT,apiPathPrefix,""))
		{
			Log.e("Token delete for rootUser2 failed");
			return false;
		}	
		
		return true;	
	}

	/**
	 * Builds a policy holding a single allow statement, with one action and one principal. The
	 * action is "jrn:jcs:" + service + ":" + action, where a null service or action becomes an
	 * empty segment; for example, a null service with ListBucket gives "jrn:jcs::" followed by the
	 * action text. The principal is an iam User path in the form "jrn:jcs:iam:" + account +
	 * ":User:" + userName. A null AccountId leaves that segment empty. userName has no null check,
	 * so a null name is appended as the text "null". Callers pass "*" as userName in several
	 * places.
	 */
	Policy
	GetRbpFrom(ServiceType svcType,
			ActionType actionType,
			String AccountId,
			String userName,
			String policyName)
	{
		List<Statement> statementList = new ArrayList<Statement>();
		
		List<String> action = new ArrayList<String>();
		action.add("jrn:jcs:"
				+(svcType==null?"":svcType.toString())+":"
			+(actionType==null?"":actionType.toString()));
		
		List<String> principle = new ArrayList<String>();
		ServiceType svcIamType = ServiceType.iam;
		ResourceType resourceType = ResourceType.User;
		principle.add("jrn:jcs:"
				+(svcIamType==null?"":svcIamType.toString())+":"
				+(AccountId==null?"":AccountId)+":"
				+(resourceType==null?"":resourceType.toString())+":"
				+(userName));
		
		Statement statement0 = new Statement(action, Effect.allow, principle);
		statementList.add(statement0);
		
		return new Policy(policyName, statementList);
	}
	
	public Boolean RunTest01()
	{
		// The loop below reads rootUser1's cached resource policy list, which this listing call is
		// relied on to fill.
		if(!RbpImpl.ListPolicies(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}	
		
		// Removes every existing policy, always deleting whatever is at index 0. The loop ends
		// only if each successful delete shrinks rootUser1's cached list. A failed delete returns
		// false and leaves the remaining policies behind.
		while(rootUser1.getRscPolicyList().size() >0 )
		{
			if(!RbpImpl.DeletePolicy(
					getConsoleUser(),
					rootUser1,
					rootUser1,
					rootUser1.getRscPolicyList().get(0).getId(),
					Response.Status.NO_CONTENT,
					true, 
					""))
			{
				Log.e("FAILED");
				return false;//do not clear created policy
			}	
		}	
		
		// policy name ending with '*' is rejected
		{		
			// A name made of the user name and the next Utility value, with a trailing '*'. The
			// create call is passed BAD_REQUEST as its expected status.
			String policyName20 = "RbpPn-"+rootUser1.getName()+Utility.getNext()+"*";
			Policy policy_20 = GetRbpFrom(ServiceType.dss,ActionType.ListBucket,rootUser2.getAccId(),rootUser2.getName(),policyName20);
			if(!RbpImpl.CreatePolicy(
					getConsoleUser(),
					rootUser1,
					rootUser1,
					policy_20,
					Response.Status.BAD_REQUEST,
					true, 
					""))
			{
				Log.e("Create resource based policy failed");
				return false;//do not clear created policy
			}
		}
				
		//1.1 creating RBP as root user1 for another root user 2
		String policyName1 = "RbpPn-"+rootUser1.getName()+Utility.getNext();
		// This is the valid case: a dss ListBucket policy naming rootUser2 by account and name,
		// passed OK as its expected status. Step 1.3 reuses its name, policyName1.
		Policy policy_01 = GetRbpFrom(ServiceType.dss,ActionType.ListBucket,rootUser2.getAccId(),rootUser2.getName(),policyName1);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_01,
				Response.Status.OK,
				true, 
				""))
		{
			Log.e("Create resource based policy failed");
			return false;//do not clear created policy
		}

		//1.2 creating RBP as root user1 for same caller
		String policyName3 = "RbpPn-"+rootUser1.getName()+Utility.getNext();
		// The principal is in rootUser1's own account with user name "*", and the call is passed
		// BAD_REQUEST, as its log message describes.
		Policy policy_1_1 = GetRbpFrom(ServiceType.dss,ActionType.ListBucket,rootUser1.getAccId(),"*",policyName3);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_1_1,
				Response.Status.BAD_REQUEST,
				false, 
				""))
		{
			Log.e("Create resource based policy error as not expected as we tried rbp for same account  as caller");
			return false;//do not clear created policy
		}

		//1.2 creating RBP as root user1 with different service
		String policyName4 = "RbpPn-"+rootUser1.getName()+Utility.getNext();
		// Even with a principal in the other account, a compute CreateVolume action is passed
		// BAD_REQUEST.
		Policy policy_03 = GetRbpFrom(ServiceType.compute,ActionType.CreateVolume,rootUser2.getAccId(),"*",policyName4);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_03,
				Response.Status.BAD_REQUEST,
				false, 
				""))
		{
			Log.e("Create resource based policy error as not expected as we tried rbp for different compute service on action CreateVolume");
			return false;//do not clear created policy
		}
		
		
		// get(0) throws IndexOutOfBoundsException if the cached list is empty at this point.
		if(!RbpImpl.GetPolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.OK,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}
		
		if(!RbpImpl.ListPolicies(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}	
	
		//1.3 update the rbp with another action, keeping the same policy name
		Policy policy_04 = GetRbpFrom(ServiceType.dss,ActionType.CreateBucket,rootUser2.getAccId(),rootUser2.getName(),policyName1);
		// Addresses the policy by the id at index 0 and sends the rebuilt JSON, which keeps
		// policyName1 but switches the action to CreateBucket. The call is passed OK.
		if(!RbpImpl.UpdatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				policy_04.toJson(),
				Response.Status.OK,
				false, 
				""))
		{
			Log.e("Update resource based policy failed for same policy name");
			return false;//do not clear created policy
		}

		// The id is captured before the delete, because after a successful delete index 0 may no
		// longer hold this policy.
		String p1Id = rootUser1.getRscPolicyList().get(0).getId();
		
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.NO_CONTENT,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}	
		
		// Deleting the same id a second time is passed NOT_FOUND, so the step requires the earlier
		// delete to have really removed the policy.
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				p1Id,
				Response.Status.NOT_FOUND,
				true, 
				""))
		{
			Log.e("Failed");
			return false;//do not clear created policy
		}	
		
		if(!RbpImpl.ListPolicies(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
			
		return true;
	}
	
	boolean preTest02()
	{
		// Setup order is token, then groups, then policies; postTest02 undoes them in reverse, so
		// the group setup can rely on rootUser2's token.
		if(!prepareUser02())
		{
			Log.e("FAILED");
			return false;
		}
		if(!TestGroups.preTest02(this, getConsoleUser(), rootUser1, rootUser1, testIamUserList1,apiPathPrefix))
		{
			Log.e("FAILED");
			return false;
		}
		
		// Creates four resource based policies under rootUser1: ListBucket, CreateBucket and
		// GetObject naming rootUser2 by name, and a fourth ListBucket using "*" as the user name
		// in rootUser2's account. The tests later index entries 0 to 3, which requires all four to
		// exist.
		String policyName1 = "rbp-"+rootUser1.getName()+Utility.getNext();
		Policy policy_01 = GetRbpFrom(ServiceType.dss,ActionType.ListBucket,rootUser2.getAccId(),rootUser2.getName(),policyName1);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_01,
				Response.Status.OK,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}
		
		String policyName2 = "rbp-"+rootUser1.getName()+Utility.getNext();
		Policy policy_02 = GetRbpFrom(ServiceType.dss,ActionType.CreateBucket,rootUser2.getAccId(),rootUser2.getName(),policyName2);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_02,
				Response.Status.OK,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}
		
		String policyName3 = "rbp-"+rootUser1.getName()+Utility.getNext();
		Policy policy_03 = GetRbpFrom(ServiceType.dss,ActionType.GetObject,rootUser2.getAccId(),rootUser2.getName(),policyName3);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_03,
				Response.Status.OK,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}
		
		String policyName4 = "rbp-"+rootUser1.getName()+Utility.getNext();
		Policy policy_04 = GetRbpFrom(ServiceType.dss,ActionType.ListBucket,rootUser2.getAccId(),"*",policyName4);
		if(!RbpImpl.CreatePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				policy_04,
				Response.Status.OK,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}
		
		// Four user based policies for rootUser2 follow. This first one passes an empty string as
		// the last PolicyStatementData argument, where the other three pass rootUser2's account
		// id.
		List<PolicyStatementData> psDataList_1 = new ArrayList<PolicyStatementData>();
		PolicyStatementData psData_1_1 = new PolicyStatementData(
				ServiceType.dss,
				ResourceType.Bucket,
				"*",
				ActionType.ListBucket,
				Effect.allow,
				"");
		
		psDataList_1.add(psData_1_1);
		
		com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy ubp_1 = TestPolicy.GetUbpFrom(rootUser2, psDataList_1);
		
		if(!UbpImpl.CreatePolicy(getConsoleUser(),rootUser2,rootUser2,
				ubp_1,
				Response.Status.OK,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		List<PolicyStatementData> psDataList_2 = new ArrayList<PolicyStatementData>();
		PolicyStatementData psData_2_1 = new PolicyStatementData(
				ServiceType.dss,
				ResourceType.Bucket,
				"*",
				ActionType.CreateBucket,
				Effect.allow,
				rootUser2.getAccId());
		psDataList_2.add(psData_2_1);
		
		// ubp_2 and ubp_3 are built from identical statement data, and both creates are passed OK,
		// so a duplicate policy body is expected to be accepted.
		com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy ubp_2 = TestPolicy.GetUbpFrom(rootUser2, psDataList_2);
		
		if(!UbpImpl.CreatePolicy(getConsoleUser(),rootUser2,rootUser2,
				ubp_2,
				Response.Status.OK,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		List<PolicyStatementData> psDataList_3 = new ArrayList<PolicyStatementData>();
		PolicyStatementData psData_3_1 = new PolicyStatementData(
				ServiceType.dss,
				ResourceType.Bucket,
				"*",
				ActionType.CreateBucket,
				Effect.allow,
				rootUser2.getAccId());
		psDataList_3.add(psData_3_1);
		
		com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy ubp_3 = TestPolicy.GetUbpFrom(rootUser2, psDataList_3);
		
		if(!UbpImpl.CreatePolicy(getConsoleUser(),rootUser2,rootUser2,
				ubp_3,
				Response.Status.OK,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		
		List<PolicyStatementData> psDataList_4 = new ArrayList<PolicyStatementData>();
		PolicyStatementData psData_4_1 = new PolicyStatementData(
				ServiceType.dss,
				ResourceType.Bucket,
				"*",
				ActionType.ListBucket,
				Effect.allow,
				rootUser2.getAccId());
		psDataList_4.add(psData_4_1);
		
		com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy ubp_4 = TestPolicy.GetUbpFrom(rootUser2, psDataList_4);
		
		if(!UbpImpl.CreatePolicy(getConsoleUser(),rootUser2,rootUser2,
				ubp_4,
				Response.Status.OK,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		return true;
	}
	
	boolean postTest02()
	{
		// Deletes four user based policies, always taking index 0. This matches the four created
		// in preTest02 and depends on each successful delete shrinking rootUser2's cached list;
		// with fewer than four entries, get(0) throws.
		if(!UbpImpl.DeletePolicy(getConsoleUser(),
				rootUser2, rootUser2,
				rootUser2.getUserPolicyList().get(0).getPolicy().getId(),
				Response.Status.NO_CONTENT,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		if(!UbpImpl.DeletePolicy(getConsoleUser(),
				rootUser2, rootUser2,
				rootUser2.getUserPolicyList().get(0).getPolicy().getId(),
				Response.Status.NO_CONTENT,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}	
		if(!UbpImpl.DeletePolicy(getConsoleUser(),
				rootUser2, rootUser2,
				rootUser2.getUserPolicyList().get(0).getPolicy().getId(),
				Response.Status.NO_CONTENT,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}	
		if(!UbpImpl.DeletePolicy(getConsoleUser(),
				rootUser2, rootUser2,
				rootUser2.getUserPolicyList().get(0).getPolicy().getId(),
				Response.Status.NO_CONTENT,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}	
		
		// Deletes the four resource based policies the same way, each time taking the head of
		// rootUser1's cached list.
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.NO_CONTENT,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.NO_CONTENT,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.NO_CONTENT,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.DeletePolicy(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				Response.Status.NO_CONTENT,
				false, 
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		// Group and token teardown run last, in the reverse of preTest02's order, after the policy
		// deletes.
		if(!TestGroups.postTest02(this, getConsoleUser(), rootUser1, testIamUserList1,apiPathPrefix))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!clearUser02())
		{
			Log.e("FAILED");
			return false;
		}

		return true;
	}
	
	//set policy on resource test
	public Boolean RunTest02()
	{
		// Lists first so that the cached list holds the policies from preTest02 before indices 0
		// and 1 are read.
		if(!RbpImpl.ListPolicies(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false, 
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created policy
		}

		List<String> resource0 = new ArrayList<String>();
		// Resource paths use the form "jrn:jcs:" + service + ":" + account + ":" + type + ":" +
		// name; this one is bucket Bucket1111 in rootUser1's account.
		resource0.add("jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket1111");
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				new Resource(resource0),
				Response.Status.NO_CONTENT,
				false,
				true, 
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}

		List<String> resource1 = new ArrayList<String>();
		// An sbs Volume wildcard is attached to a policy from preTest02. All four of those
		// policies are dss policies, and the call is passed BAD_REQUEST.
		resource1.add("jrn:jcs:sbs:"+rootUser1.getAccId()+":Volume:*");
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getId(),
				new Resource(resource1),
				Response.Status.BAD_REQUEST,
				false,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}

		if(!TestIamUsers.GetUserSummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				true,
				true,
				0,
				0,
				null))
		{
			Log.e("FAILED");
			return false;
		}

		// policy summary test
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				1,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}

		if(!RbpImpl.DetachPolicyFromResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				new Resource(resource0),
				Response.Status.NO_CONTENT,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}

		// Detaching a resource that was never attached is passed BAD_REQUEST.
		if(!RbpImpl.DetachPolicyFromResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getId(),
				new Resource(resource1),
				Response.Status.BAD_REQUEST,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		return true;	
	}
	
	/**
	 * Returns a new one-element list holding a map with the keys action, resource and
	 * implicit_allow. implicit_allow is always set to the string "False", and a new list is built
	 * on each call, so callers can overwrite their variable with no shared state.
	 */
	private static
	List<HashMap<String,String>> GetActionResourceList(String action,String rscName)
	{
		List<HashMap<String,String>> actionRscMapList = new ArrayList<HashMap<String,String>>();
		
		HashMap<String, String> actionResourceItem = new HashMap<String, String>();
		actionResourceItem.put("action", action);
		actionResourceItem.put("resource",rscName);
		actionResourceItem.put("implicit_allow","False");
		actionRscMapList.add(actionResourceItem);
		
		return actionRscMapList;
	}
	
	public Boolean RunTestIsAuthorize(String ec2PathPrefix,String apiPathPrefix)
	{
		// Lists again because the cached list is filled afresh by the second preTest02, and
		// indices 0 to 3 are read below.
		if(!RbpImpl.ListPolicies(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false,
				true,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		List<String> resource0 = new ArrayList<String>();
		resource0.add("jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket1111");
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				new Resource(resource0),
				Response.Status.NO_CONTENT,
				false,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		List<String> resource1 = new ArrayList<String>();
		resource1.add("jrn:jcs:sbs:"+rootUser1.getAccId()+":Volume:*");
		// Entries 1 to 3 are addressed through getName while entry 0 uses getId. As in RunTest02,
		// attaching an sbs Volume resource to a dss policy is passed BAD_REQUEST.
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getName(),
				new Resource(resource1),
				Response.Status.BAD_REQUEST,
				true,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}

		List<String> resource2 = new ArrayList<String>();
		resource2.add("jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket2222");
		// Bucket2222 is attached to entry 2 and a Bucket wildcard in rootUser1's account to entry
		// 3. Both attaches are passed NO_CONTENT.
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(2).getName(),
				new Resource(resource2),
				Response.Status.NO_CONTENT,
				true,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}

		List<String> resource3 = new ArrayList<String>();
		resource3.add("jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:*");
		if(!RbpImpl.AttachPolicyToResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(3).getName(),
				new Resource(resource3),
				Response.Status.NO_CONTENT,
				true,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		/*==================================================================================================
    		User2 performs GetObject on Bucket2222 belonging to User1.
    		The resource based policy attached to Bucket2222 allows GetObject for user2 ---> hence this does pass.
    	===================================================================================================*/
		List<HashMap<String,String>> actionRscMapList = GetActionResourceList("jrn:jcs:dss:GetObject","jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket2222");
		// Each case is sent through three request paths: Ec2AuthEx with ec2PathPrefix, S3AuthEx
		// with apiPathPrefix, and TokenAuthEx twice, once with true and once with false for its
		// fourth argument. All are passed the same expected status.
		if(!Ec2AuthEx.SendReq(
				rootUser2,
				rootUser2, 
				actionRscMapList,
				Response.Status.OK,
				ec2PathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!S3AuthEx.SendReq(
				rootUser2,
				rootUser2,
				actionRscMapList,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				true,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				false,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		// ListBucket on Bucket2222 is checked only through S3AuthEx and is passed OK.
		actionRscMapList = GetActionResourceList("jrn:jcs:dss:ListBucket","jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket2222");
		if(!S3AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		/*==================================================================================================
    		User2 performs GetObject on Bucket1111 belonging to User1.
    		No resource based policy allows GetObject on Bucket1111 and user2 does not have an inline policy which can
    		authorize this request. hence this does not pass.
    	===================================================================================================*/
		actionRscMapList = GetActionResourceList("jrn:jcs:dss:GetObject","jrn:jcs:dss:"+rootUser1.getAccId()+":Bucket:Bucket1111");
		if(!Ec2AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.FORBIDDEN,
				ec2PathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!S3AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				true,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				false,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		/*==================================================================================================
		Same checks with the resource account id padded by leading zeros.
    	===================================================================================================*/
		actionRscMapList = GetActionResourceList("jrn:jcs:dss:GetObject",
				"jrn:jcs:dss:"+"00000000000000000000"+rootUser1.getAccId()+":Bucket:Bucket2222");
		// The resource account id is prefixed with twenty '0' characters, so an id "123" becomes
		// the zeros followed by "123". Bucket2222 is still passed OK here and Bucket1111 FORBIDDEN
		// below, so the padded id must be matched the same way as the plain one.
		if(!Ec2AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.OK,
				ec2PathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!S3AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				true,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				false,
				Response.Status.OK,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		actionRscMapList = GetActionResourceList("jrn:jcs:dss:GetObject","jrn:jcs:dss:"+"00000000000000000000"+rootUser1.getAccId()+":Bucket:Bucket1111");
		if(!Ec2AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.FORBIDDEN,
				ec2PathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!S3AuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}

		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				true,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!TokenAuthEx.SendReq(
				getConsoleUser(),
				rootUser2,
				actionRscMapList,
				false,
				Response.Status.FORBIDDEN,
				apiPathPrefix,
				""))
		{
			Log.e("FAILED");
			return false;
		}
		
		
		if(!TestIamUsers.GetUserSummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				Response.Status.OK,
				false,
				true,
				0,
				0,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		// Before detaching, entries 0 and 2, which had successful attaches, are passed 1, and
		// entry 1, whose attach was rejected, is passed 0.
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				1,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(2).getId(),
				1,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		// Detaches only entries 0, 2 and 3, whose attaches succeeded. Entry 1 has nothing
		// attached.
		if(!RbpImpl.DetachPolicyFromResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				new Resource(resource0),
				Response.Status.NO_CONTENT,
				true,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		if(!RbpImpl.DetachPolicyFromResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(2).getId(),
				new Resource(resource2),
				Response.Status.NO_CONTENT,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		if(!RbpImpl.DetachPolicyFromResource(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(3).getId(),
				new Resource(resource3),
				Response.Status.NO_CONTENT,
				false,
				""))
		{
			Log.e("FAILED");
			return false;//do not clear created resource
		}
		
		// After the detaches, all four entries are passed 0. postTest02 then deletes the policies
		// themselves.
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(0).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(1).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(2).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}
		
		if(!RbpImpl.GetPolicySummary(
				getConsoleUser(),
				rootUser1,
				rootUser1,
				rootUser1.getRscPolicyList().get(3).getId(),
				0,
				Response.Status.OK,
				true,
				null))
		{
			Log.e("FAILED");
			return false;
		}

		return true;
	}
}
