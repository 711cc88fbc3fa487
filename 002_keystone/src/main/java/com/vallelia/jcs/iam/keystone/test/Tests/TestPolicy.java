/*
 * Runs end-to-end checks against an IAM-style HTTP API for policies. It creates, reads, lists,
 * updates and deletes them, then attaches and detaches them to users and groups. Execute runs two
 * setup/run/teardown phases in order and stops at the first step that returns false. Each static
 * request helper builds a GET query naming an Action. It authenticates with either a signed
 * access-key query or an X-Auth-Token header, sends the request through HttpProvider and compares
 * the status with the expected one. Successful responses update the policy list kept on the shared
 * RootUser, and later steps pick policies from that list by position, so the order of calls
 * matters.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy.IncomingPolicy;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ActionType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Effect;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.PolicyStatementData;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ResourceType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ServiceType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Statement;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds the root user, the test users and the path prefixes shared by both phases; the static
 * helpers receive every user they need as parameters and read no instance state.
 */
public class TestPolicy extends TestExternalBase {
	
	public static final String TEST_NAME = "TestPolicy";

	@Override
	public String getName() {
		return TEST_NAME;
	}
	
	private static final String protocol = "http://";
	/**
	 * Every helper sends to this base joined with policy_api_path, while the signature is computed
	 * from Constants.host and policy_api_path alone, without the protocol prefix.
	 */
	private static final String hostUrl = protocol + Constants.host + Constants.portStr;
	/**
	 * Built once when the class loads, from the API version path through the inherited QueryPath
	 * helper.
	 */
	private static final String policy_api_path = QueryPath(Constants.api_version_path);
	
	/**
	 * Used by the tests both as the account whose policy list is tracked and as the calling user.
	 */
	RootUser rootUser;
	ArrayList<IamUser> testIamUserList;
	/**
	 * apiPathPrefix is handed to the token and group setup and teardown helpers.
	 */
	String ec2PathPrefix, apiPathPrefix;
	
	/**
	 * consoleUser goes to the base class; the root user and the list are stored by reference, so
	 * changes the helpers make to them are seen by whoever built this test.
	 */
	public TestPolicy(IamUser consoleUser, RootUser rootUser, ArrayList<IamUser> testIamUser, String ec2PathPrefix, String apiPathPrefix) {
		super(consoleUser);
		this.rootUser = rootUser;
		this.testIamUserList = testIamUser;
		this.ec2PathPrefix = ec2PathPrefix;
		this.apiPathPrefix = apiPathPrefix;
	}
	
	/**
	 * Because of the early returns, a failing run step skips its own post step, leaving behind
	 * whatever its pre step created, and phase two never starts after any phase-one failure.
	 */
	@Override
	public boolean Execute() {
		if(!preTest01()) return false;
		if(!RunTest01()) return false;
		if(!postTest01()) return false;
		
		
		if(!preTest02()) return false;
		if(!RunTest02()) return false;
		if(!postTest02()) return false;
		
		return true;
	}

	/**
	 * Issues a token for rootUser using the first credential of consoleUser and expects 201
	 * Created; the RunTest01 calls that pass false for useAccessKey send callerUser.getToken(), so
	 * rootUser needs a token before they run.
	 */
	boolean preTest01() {
		if(!TestAccountToken.Issue(rootUser, TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true), 
				Response.Status.CREATED, apiPathPrefix, "")) return false;
		return true;
	}
	
	/**
	 * Deletes the token held by rootUser, expecting 204 No Content; it must run after RunTest01
	 * because the token-authenticated calls there depend on it.
	 */
	boolean postTest01() {
		if(!TestAccountToken.Delete(consoleUser, rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, apiPathPrefix, "")) return false;
		return true;
	}
	
	/**
	 * Builds a single allow statement whose action is jrn:jcs:<svc>:<action> and whose resource is
	 * jrn:jcs:<svc>:<accountId>:<type>:*, each part rendered with toString. A null part becomes an
	 * empty segment, so a null accountId leaves two adjacent colons before the resource type.
	 */
	Policy GetPolicyFrom(ServiceType svcType, ResourceType resourceType, 
			ActionType actionType, String accountId) {
		// The name is the account name followed by the value of Utility.getNext(), so repeated
		// calls in one run yield different names when that value changes.
		String policyName = rootUser.getAccName() + Utility.getNext();
		List<Statement> statementList = new ArrayList<Statement>();
		List<String> action = new ArrayList<String>();
		
		action.add("jrn:jcs:" + 
				(svcType == null ? "" : svcType.toString()) + ":" +
				(actionType == null ? "" : actionType.toString()));
		List<String> resource = new ArrayList<String>();
		resource.add("jrn:jcs:" +
				(svcType == null? "" : svcType.toString()) + ":" + 
				(accountId == null ? "" : accountId) + ":" + 
				(resourceType == null ? "" : resourceType.toString()) + ":" +
				"*");
		// The effect is fixed to allow here, unlike GetUbpFrom, which takes it from each item.
		Statement statement0 = new Statement(action, resource, Effect.allow);
		statementList.add(statement0);
		return new Policy(policyName, statementList);
	}
	
	// One statement per item: action jrn:jcs:<svc>:<action>, resource jrn:jcs:<svc>:<accountId>:<type>:<name>
	public static Policy GetUbpFrom(RootUser rootUser, List<PolicyStatementData> psDataList) {
		String policyName = rootUser.getAccName() + Utility.getNext();
		List<Statement> statementList = new ArrayList<Statement>();
		// Statements keep the order of the input list; an empty list yields a policy with no
		// statements.
		for(PolicyStatementData psData : psDataList) {
			List<String> action = new ArrayList<String>();
			action.add("jrn:jcs:" + 
					(psData.getServiceType() == null ? "" : psData.getServiceType().toString()) + ":" +
					(psData.getActionType() == null ? "" : psData.getActionType().toString()));
			List<String> resource = new ArrayList<String>();
			// A null resource name leaves the last segment empty rather than the wildcard that
			// GetPolicyFrom always appends.
			resource.add("jrn:jcs:" +
					(psData.getServiceType() == null ? "" : psData.getServiceType().toString()) + ":" + 
					(psData.getAccountId() == null ? "" : psData.getAccountId()) + ":" + 
					(psData.getResourceType() == null ? "" : psData.getResourceType().toString()) + ":" +
					(psData.getResourceName() == null ? "" : psData.getResourceName()));
			statementList.add(new Statement(action, resource, psData.getEffect()));
		}
		return new Policy(policyName, statementList);
	}
	
	/**
	 * Exercises the policy lifecycle for one account: two creates, a read of each, a list, an
	 * update of the second policy, deletion of both and a final list. Each step uses the opposite
	 * authentication mode from the one before it in its pair.
	 */
	public Boolean RunTest01() {
		Policy policy_01 = GetPolicyFrom(ServiceType.iam, ResourceType.User, ActionType.ListUsers, rootUser.getAccId());
		// The first create uses the signed access-key path and the second the token path, so both
		// authentication modes are covered for CreatePolicy.
		if(!TestPolicy.CreatePolicy(rootUser, rootUser, policy_01, Response.Status.OK, true, "")) return false;
		
		Policy policy_02 = GetPolicyFrom(ServiceType.iam, ResourceType.User, ActionType.GetUser, rootUser.getAccId());
		if(!CreatePolicy(rootUser, rootUser, policy_02, Response.Status.OK, false, "")) return false;
		
		// Relies on the two policies just created being at positions 0 and 1 of rootUser's policy
		// list, which CreatePolicy fills only when the server answers 200.
		if(!GetPolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Response.Status.OK, 
				false, "")) return false;
		if(!GetPolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), Response.Status.OK, 
				false, "")) return false;
	
		if(!ListPolicies(rootUser, rootUser, Response.Status.OK, false, true, "")) return false;
		
		Policy policy_03 = GetPolicyFrom(ServiceType.iam, ResourceType.Group, ActionType.CreateGroup, rootUser.getAccId());
		// Replaces the document of the policy at position 1 with a CreateGroup statement; on
		// success the local entry is removed and the returned policy added again, which may change
		// its position in the list.
		if(!UpdatePolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), policy_03.toJson(), 
				Response.Status.OK, false, "")) return false;
		
		// A successful DeletePolicy also removes the policy from the local list, so the next
		// call's get(0) picks up the other remaining policy rather than the one just deleted.
		if(!DeletePolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), 
				Response.Status.NO_CONTENT, true, "")) return false;
		
		if(!DeletePolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Response.Status.NO_CONTENT, 
				false, "")) return false;
		
		// Lists again after both deletions so the server is queried once the account's created
		// policies are gone.
		if(!ListPolicies(rootUser, rootUser, Response.Status.OK, false, true, "")) return false;

		return true;
	}
	
	/**
	 * Group setup runs first because RunTest02 reads rootUser's first IAM user and first group, so
	 * this setup must leave both present; the two policies are then created as in RunTest01.
	 */
	boolean preTest02() {
		if(!TestGroups.preTest02(this, consoleUser, rootUser, rootUser, testIamUserList, apiPathPrefix)) return false;

		Policy policy_01 = GetPolicyFrom(ServiceType.iam, ResourceType.User, ActionType.ListUsers, rootUser.getAccId());
		if(!TestPolicy.CreatePolicy(rootUser, rootUser, policy_01, Response.Status.OK, true, "")) return false;
		
		Policy policy_02 = GetPolicyFrom(ServiceType.iam, ResourceType.User, ActionType.GetUser, rootUser.getAccId());
		if(!CreatePolicy(rootUser, rootUser, policy_02, Response.Status.OK, false, "")) return false;
		return true;
	}
	
	/**
	 * Deletes both policies the same way as RunTest01, with get(0) twice because each successful
	 * delete removes the head entry locally, and then tears down the group setup.
	 */
	boolean postTest02() {
		if(!DeletePolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Response.Status.NO_CONTENT, 
				true, "")) return false;
		
		if(!DeletePolicy(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Response.Status.NO_CONTENT, 
				false, "")) return false;
		
		if(!TestGroups.postTest02(this, consoleUser, rootUser, testIamUserList, apiPathPrefix)) return false;
		return true;
	}
	
	/**
	 * Attaches each of the two policies to the first IAM user and detaches them, then repeats the
	 * pattern with the first group. Every call expects 204 No Content, and the first call of each
	 * pair is signed while the second uses the token.
	 */
	public Boolean RunTest02() {

		if(!ListPolicies(rootUser, rootUser, Response.Status.OK, false, true, "")) return false;
		
		if(!AttachPolicyToUser(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), 
				rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, true, "")) return false;
		if(!AttachPolicyToUser(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), 
				rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, false, "")) return false;
		if(!DetachPolicyFromUser(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), 
				rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, true, "")) return false;
		if(!DetachPolicyFromUser(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), 
				rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, false, "")) return false;

		if(!AttachPolicyToGroup(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), 
				rootUser.getGroupList().get(0).getId(), Response.Status.NO_CONTENT, true, "")) return false;
		if(!AttachPolicyToGroup(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), 
				rootUser.getGroupList().get(0).getId(), Response.Status.NO_CONTENT, false, "")) return false;
		if(!DetachPolicyFromGroup(rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), 
				rootUser.getGroupList().get(0).getId(), Response.Status.NO_CONTENT, true, "")) return false;
		if(!DetachPolicyFromGroup(rootUser, rootUser, rootUser.getUserPolicyList().get(1).getPolicy().getId(), 
				rootUser.getGroupList().get(0).getId(), Response.Status.NO_CONTENT, false, "")) return false;
 		return true;
	}
	
	/**
	 * Sends the policy as a JSON PolicyDocument query value. On a 200 response the body is parsed
	 * into an IncomingPolicy and recorded on rootUser. When a different status is expected and
	 * returned, nothing is recorded and true is returned.
	 */
	public static Boolean CreatePolicy(RootUser rootUser, IamUser callerUser, Policy policy,
			Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "CreatePolicy");
		queryParams.add("PolicyDocument", policy.toJson());
		
		Map<String, String> headerMap = new HashMap<String, String>();
		// Signed mode puts the access key, signature version and method, API version and timestamp
		// into the query itself; all of them must be added before the signature is computed
		// because they are part of what gets signed.
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			// Signs the GET request over host, path and every query parameter gathered so far
			// using the caller's first secret key; the Signature parameter is added only
			// afterwards, so it is never part of its own input.
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			// Token mode adds no signing parameters and authenticates only through this header.
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path , queryParams, headerMap, null,  ReqType.GET, "CreatePolicy", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		// A null response is treated as failure; the logged line shows only the null.
		if (response == null) {
			Log.d("Create policy response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d("Create policy response : " + response.getStatus());
			return false;
		}
		// Recording happens only for 200, so a test expecting an error status leaves rootUser's
		// policy list unchanged.
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				IncomingPolicy incPolicy = IncomingPolicy.fromJson(response.getBody());
				if (incPolicy == null) {
					Log.e("policy response not mappable to class");
					return false;
				}
				rootUser.addUserPolicy(incPolicy);
			} catch (Exception e) {
				Log.logStackTrace(e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Requests one policy by id and, on 200, requires that the returned policy's id is one
	 * rootUser already tracks; a policy created without being recorded therefore fails this check.
	 */
	public static Boolean GetPolicy(RootUser rootUser, IamUser callerUser,
			String id, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "GetPolicy");
		queryParams.add("Id", id);
		Map<String, String> headerMap = new HashMap<String, String>();
		
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "GetPolicy", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.d("Get policy response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d("Get policy response : " + response.getStatus());
			return false;
		}
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				IncomingPolicy incPolicy = IncomingPolicy.fromJson(response.getBody());
				if (incPolicy == null) {
					Log.e("Get policy response not mappable to class");
					return false;
				}
				// The id checked comes from the response body, not the id that was asked for.
				if (!rootUser.hasUserPolicyById(incPolicy.getPolicy().getId())) {
					Log.e("Policy with user id does not exist for this account" + incPolicy.getPolicy().getId());
					return false;
				}
			} catch (Exception e) {
				Log.logStackTrace(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Lists the account's policies and, on 200, reads several fields from each entry of the
	 * policies array. A missing field or malformed body raises a JSONException that is only
	 * logged, so the method still returns true once the status matched.
	 */
	public static Boolean ListPolicies(RootUser rootUser, IamUser callerUser,
			Response.Status expectedStatus, boolean useAccessKey, boolean doPopulate, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "ListPolicies");
		Map<String, String> headerMap = new HashMap<String, String>();
		
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "ListPolicy", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("List group response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("List group response : " + response.getStatus());
			return false;
		}
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				JSONObject body = new JSONObject(response.getBody());
				
				JSONArray arr = body.getJSONArray("policies");
				// Each entry must carry name, created_at, attachment counts, deleted_at and id, or
				// getString and getInt throw and stop the loop.
				for (int i = 0; i < arr.length(); i++) {
					String policyName = arr.getJSONObject(i).getString("name");
					String createTime = arr.getJSONObject(i).getString("created_at");
					int groupCount = arr.getJSONObject(i).getInt("Attached Groups");
					int attachCount = arr.getJSONObject(i).getInt("attachment_count");
					int userCount = arr.getJSONObject(i).getInt("Attached Users");
					String deleteTime = arr.getJSONObject(i).getString("deleted_at");
					String policyId = arr.getJSONObject(i).getString("id");
				}
			} catch (JSONException e) {
				Log.logStackTrace(e);
			}
		}
		return true;
	}

	/**
	 * Deletes a policy by id and then removes it from rootUser's tracked list. The removal runs
	 * whenever the status matched the expectation, so even a call expecting an error status
	 * returns false unless the id is tracked locally.
	 */
	public static Boolean DeletePolicy(RootUser rootUser, IamUser callerUser,
			String id, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeletePolicy");
		queryParams.add("Id", id);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "DeletePolicy", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("Delete policy response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("Delete policy response : " + response.getStatus());
			return false;
		}
		// The local list is updated only after the server confirmed the expected status, which
		// keeps later positional lookups in step with the server.
		if (!rootUser.removePolicyById(id)) {
			Log.e("Could not remove key from Group ");
			return false;
		}
		return true;
	}

	/**
	 * Replaces a policy's document by id; unlike the other helpers it passes the fixed string
	 * Document to HttpProvider instead of the meta argument.
	 */
	public static Boolean UpdatePolicy(RootUser rootUser, IamUser callerUser,
			String policyId, String policyDocument, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "UpdatePolicy");
		queryParams.add("PolicyDocument", policyDocument);
		queryParams.add("Id", policyId);
		Map<String, String> headerMap = new HashMap<String, String>();
		
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "UpdatePolicy", "Document");
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("Update policy document response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("Update policy document response : " + response.getStatus());
			return false;
		}
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				IncomingPolicy incPolicy = IncomingPolicy.fromJson(response.getBody());
				if (incPolicy == null) {
					Log.e("policy response not mappable to class");
					return false;
				}
				// The result of the removal is ignored, so an id that was not tracked still ends
				// with the returned policy added to the list.
				rootUser.removePolicyById(policyId);
				rootUser.addUserPolicy(incPolicy);
			} catch (Exception e) {
				Log.logStackTrace(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Links a policy to a user by id; only the status is checked and no local state is changed, so
	 * rootUser's lists do not reflect attachments.
	 */
	public static Boolean AttachPolicyToUser(RootUser rootUser, IamUser callerUser,
			String policyId, String userId, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "AttachPolicyToUser");
		queryParams.add("PolicyId", policyId);
		queryParams.add("UserId", userId);

		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "AttachPolicyToUser", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("AttachPolicyToUser response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("AttachPolicyToUser response : " + response.getStatus());
			return false;
		}
		return true;
	}

	/**
	 * Reverse of AttachPolicyToUser with the same request shape; only the status is compared and
	 * nothing is tracked locally.
	 */
	public static Boolean DetachPolicyFromUser(RootUser rootUser, IamUser callerUser,
			String policyId, String userId, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DetachPolicyFromUser");
		queryParams.add("PolicyId", policyId);
		queryParams.add("UserId", userId);
		
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "DetachPolicyFromUser", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("DetachPolicyFromUser response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("DetachPolicyFromUser response : " + response.getStatus());
			return false;
		}
		return true;
	}

	/**
	 * Links a policy to a group by id; as with users, success is judged by the status code alone
	 * and nothing on rootUser changes.
	 */
	public static Boolean AttachPolicyToGroup(RootUser rootUser, IamUser callerUser,
			String policyId, String groupId, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "AttachPolicyToGroup");
		queryParams.add("PolicyId", policyId);
		queryParams.add("GroupId", groupId);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "AttachPolicyToGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("AttachPolicyToGroup response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("AttachPolicyToGroup response : " + response.getStatus());
			return false;
		}
		return true;
	}

	/**
	 * Reverse of AttachPolicyToGroup; a mismatched or missing response returns false after
	 * logging, and otherwise true with no local change.
	 */
	public static Boolean DetachPolicyFromGroup(RootUser rootUser, IamUser callerUser,
			String policyId, String groupId, Response.Status expectedStatus, boolean useAccessKey, String meta) {
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DetachPolicyFromGroup");
		queryParams.add("PolicyId", policyId);
		queryParams.add("GroupId", groupId);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET",
					queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "DetachPolicyFromGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		if (response == null) {
			Log.e("DetachPolicyFromGroup response : " + response);
			return false;
		}
		if (response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("DetachPolicyFromGroup response : " + response.getStatus());
			return false;
		}
		return true;
	}

}
