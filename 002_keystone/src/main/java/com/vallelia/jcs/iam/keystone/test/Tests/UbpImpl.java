/*
 * Drives the policy actions of the IAM query API as test steps and reports each outcome as a
 * Boolean. Each static method builds a query map holding an Action and its parameters, then
 * authenticates it in one of two ways: a V2 HMAC signature over the caller's first access key, or
 * token headers that TestExternalBase adds. It sends the map as a GET to one endpoint and returns
 * true only when the reply status equals the expected one. Create, Get, Update and Delete also
 * check or change the RootUser's local list of user policies, which ListPolicies later compares
 * against the server's count. Any send exception, null response or failed check is logged and
 * gives false.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy.IncomingPolicy;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UbpImpl {

	private static final String protocol = "http://";
	/**
	 * Base URL for every request in this class, with host and port from Constants; the endpoint
	 * path is appended to it at send time.
	 */
	private static final String hostUrl = protocol + Constants.host + Constants.portStr;
	/**
	 * Used both in the request URL and as the path fed into the signature, so the two always
	 * agree; the server's signature check depends on that.
	 */
	private static final String policy_api_path = Constants.api_version_path;

	/**
	 * Creates a policy from the Policy object's JSON and, on a 200 reply, records the server's
	 * returned copy in rootUser. Returns true for a matching non-200 status without reading the
	 * body, so negative tests can expect an error code.
	 */
	public static Boolean CreatePolicy(IamUser consoleUser,RootUser rootUser, IamUser callerUser,Policy policy, Response.Status expectedStatus,boolean useAccessKey, String meta) {
		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "CreatePolicy");
		queryDataMap.add("PolicyDocument", policy.toJson());
		Map<String, String> headerMap = new HashMap<String, String>();
		// Signing branch: every other query parameter must already be in the map before the
		// signature is computed, because the signature covers the map's contents; Signature is
		// added last and is not part of its own input.
		if(useAccessKey) {
			// Uses the first credential only, so callerUser needs at least one; an empty list
			// throws here, outside any try block, and the exception reaches the caller instead of
			// becoming false.
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			// The method string "GET" must match the ReqType used in the send below, or the server
			// computes a different signature.
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			// Token branch: the helper puts the caller's token and the console user's token into
			// headerMap, which the send call passes on; the query map gets no signature parameters
			// here.
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			// meta is passed through to the HTTP layer unchanged.
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "CreatePolicy",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.d("Create policy response : "+response);
			return false;
		}
		// A mismatch fails the step even when the server accepted the call; for example, expecting
		// FORBIDDEN and receiving 200 returns false.
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d("Create policy response : "+response.getStatus());
			return false;
		}
		// The body is parsed only for 200; an expected 4xx that matched has already passed the
		// check above and falls through to true.
		if(response.getStatus()==Response.Status.OK.getStatusCode()) {
			try {
				IncomingPolicy incPolicy =IncomingPolicy.fromJson(response.getBody());
				if(incPolicy==null) {
					Log.e("policy response not mappable to class");
					return false;
				}
				// Storing the parsed reply keeps the server-assigned id in the local list, which
				// GetPolicy, DeletePolicy and UpdatePolicy later look up.
				if(rootUser.addUserPolicy(incPolicy)==false) {
					Log.d("Add User based policy failed");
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
	 * Fetches one policy by id and, on 200, requires the returned policy's id to exist in
	 * rootUser's local list. A policy created without CreatePolicy is not in that list, so
	 * fetching it fails here even though the server returned it.
	 */
	public static Boolean GetPolicy(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String id, Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "GetPolicy");
		queryDataMap.add("Id", id);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "GetPolicy",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.d("Get policy response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d("Get policy response : "+response.getStatus());
			return false;
		}
		if(response.getStatus()==Response.Status.OK.getStatusCode()) {
			try {

				IncomingPolicy incPolicy =IncomingPolicy.fromJson(response.getBody());
				if(incPolicy==null) {
					Log.e("Get policy response not mappable to class");
					return false;
				}
				// Checks the id taken from the response body, not the id that was requested.
				if(rootUser.hasUserPolicyById(incPolicy.getPolicy().getId())==false) {
					Log.e("Policy with user id does not exist for this account"+incPolicy.getPolicy().getId());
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
	 * Lists the caller's policies and, on 200, requires the server's count to equal the number
	 * rootUser has recorded. Each entry must also carry every field read in the loop. The
	 * doPopulate argument is not read.
	 */
	public static Boolean ListPolicies(IamUser consoleUser,RootUser rootUser, IamUser callerUser,Response.Status expectedStatus,boolean useAccessKey,boolean doPopulate, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "ListPolicies");
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "ListPolicies",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("List group response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("List group response : "+response.getStatus());
			return false;
		}
		// Only 200 replies are parsed; the catch below handles JSONException only, which covers a
		// missing "policies" array or missing entry fields.
		if(response.getStatus()==Response.Status.OK.getStatusCode()) {
			try {
				JSONObject responseJson = new JSONObject(response.getBody());
				JSONArray arr = responseJson.getJSONArray("policies");

				// Count check against local state: if three policies were created through
				// CreatePolicy and one deleted through DeletePolicy, the local list has 2 and a
				// reply with 3 entries fails.
				if(rootUser.getUserPolicyList().size()!=arr.length()) {
					Log.e("UserPolicyCountIHave :"+rootUser.getUserPolicyList().size()+" Rxed :"+arr.length());
					return false;
				}

				// read each field so a missing one raises a JSONException
				for(int i=0;i<arr.length();i++) {
					String name = arr.getJSONObject(i).getString("name");
					String createdAt = arr.getJSONObject(i).getString("created_at");
					int attachedGroups = arr.getJSONObject(i).getInt("attached_groups");
					int attachmentCount = arr.getJSONObject(i).getInt("attachment_count");
					int attachedUsers = arr.getJSONObject(i).getInt("attached_users");
					String id = arr.getJSONObject(i).getString("id");

				}

			} catch (JSONException e) {
				Log.logStackTrace(e);
				return false;
			}

		}
		return true;
	}

	/**
	 * Deletes a policy by id. When a 204 No Content was expected, it also removes the policy from
	 * rootUser's local list. Other expected statuses leave the local list untouched.
	 */
	public static Boolean DeletePolicy(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String id, Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "DeletePolicy");
		queryDataMap.add("Id", id);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "DeletePolicy",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("Delete policy response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("Delete policy response : "+response.getStatus());
			return false;
		}
		// The status already matched, so an expected NO_CONTENT means the server really returned
		// 204. The local removal then runs, and it fails the step if the id was never recorded
		// locally.
		if(Response.Status.NO_CONTENT==expectedStatus &&rootUser.removePolicyById(id)==false) {
			Log.e("Could not remove key from Group ");
			return false;
		}


		return true;
	}

	/**
	 * Replaces a policy's document, passed as a raw string so malformed documents can be sent. On
	 * 200 it swaps the local entry for the server's returned version.
	 */
	public static Boolean UpdatePolicy(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId, String policyDocument, Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "UpdatePolicy");
		queryDataMap.add("PolicyDocument", policyDocument);
		queryDataMap.add("Id", policyId);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			// The last argument here is the fixed string "Document" rather than the meta
			// parameter.
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "UpdatePolicy","Document");
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("Update policy document response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("Update policy document response : "+response.getStatus());
			return false;
		}
		if(response.getStatus()==Response.Status.OK.getStatusCode()) {
			try {
				IncomingPolicy incPolicy =IncomingPolicy.fromJson(response.getBody());
				if(incPolicy==null) {
					Log.e("policy response not mappable to class");
					return false;
				}
				// Removal comes before adding so the list holds one entry for this policy; if
				// policyId was not recorded, the add still runs and the local count grows by one.
				// Neither call's result affects the return value.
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
	 * Attaches a policy to a user, identified either by names or by ids. Only the reply status is
	 * checked and the local model is not changed, so attachments are verified later through
	 * GetPolicySummary's entity count.
	 */
	public static Boolean AttachPolicyToUser(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId,String userId, Boolean useName, String policyName, String userName,
			Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "AttachPolicyToUser");
		// Names and ids are exclusive: with useName true, policyId and userId are not sent, and
		// with false, the names are not sent. The comparison unboxes useName, so a null Boolean
		// throws NullPointerException before any request is built.
		if(useName==true) {
			queryDataMap.add("PolicyName", policyName);
			queryDataMap.add("UserName", userName);
		}
		else {
			queryDataMap.add("PolicyId", policyId);
			queryDataMap.add("UserId", userId);

		}
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "AttachPolicyToUser",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("AttachPolicyToUser response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("AttachPolicyToUser response : "+response.getStatus());
			return false;
		}

		return true;
	}

	/**
	 * Detaches a policy from a user by ids; success means only that the status matched, and no
	 * local state changes.
	 */
	public static Boolean DetachPolicyFromUser(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId, String userId,
			Response.Status expectedStatus,boolean useAccessKey, String meta) {
		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "DetachPolicyFromUser");
		queryDataMap.add("PolicyId", policyId);
		queryDataMap.add("UserId", userId);

		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "DetachPolicyFromUser",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("DetachPolicyFromUser response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("DetachPolicyFromUser response : "+response.getStatus());
			return false;
		}

		return true;
	}

	/**
	 * Attaches a policy to a group by ids; like the user variant, it checks only the status and
	 * leaves rootUser unchanged.
	 */
	public static Boolean AttachPolicyToGroup(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId,String groupId,
			Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "AttachPolicyToGroup");
		queryDataMap.add("PolicyId", policyId);
		queryDataMap.add("GroupId", groupId);

		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "AttachPolicyToGroup",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("AttachPolicyToGroup response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("AttachPolicyToGroup response : "+response.getStatus());
			return false;
		}


		return true;
	}


	/**
	 * Detaches a policy from a group by ids; it checks only the status and leaves rootUser
	 * unchanged.
	 */
	public static Boolean DetachPolicyFromGroup(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId,String groupId,
			Response.Status expectedStatus,boolean useAccessKey, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "DetachPolicyFromGroup");
		queryDataMap.add("PolicyId", policyId);
		queryDataMap.add("GroupId", groupId);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "DetachPolicyFromGroup",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.e("DetachPolicyFromGroup response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.e("DetachPolicyFromGroup response : "+response.getStatus());
			return false;
		}

		return true;
	}

	/**
	 * Fetches a policy summary and, on 200, requires the attached entity count to equal
	 * expectedAttachedEntities. Each entry must also carry the fields read for its type. This is
	 * the only place in the class where attach and detach results are verified.
	 */
	public static Boolean GetPolicySummary(IamUser consoleUser,RootUser rootUser, IamUser callerUser,String policyId, Response.Status expectedStatus,boolean useAccessKey, int expectedAttachedEntities, String meta) {

		MultivaluedMap queryDataMap = new MultivaluedMapImpl();
		queryDataMap.add("Action", "GetPolicySummary");
		queryDataMap.add("Id", policyId);
		Map<String, String> headerMap = new HashMap<String, String>();
		if(useAccessKey) {
			queryDataMap.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			queryDataMap.add("SignatureVersion", "2");
			queryDataMap.add("SignatureMethod", "HmacSHA256");
			queryDataMap.add("Version", "2009-03-31");
			queryDataMap.add("Timestamp", Utility.getDateString(new Date()));
			String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryDataMap,callerUser.getCredentialList().get(0).getSecretKey());
			queryDataMap.add("Signature", signature);
		}else {
			TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+policy_api_path, queryDataMap, headerMap, null, ReqType.GET, "GetPolicySummary",meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response==null) {
			Log.d("Get policy response : "+response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d("Get policy response : "+response.getStatus());
			return false;
		}
		// As in the other methods, a matched non-200 status returns true without reading the body.
		if(response.getStatus()==Response.Status.OK.getStatusCode()) {
			try {
				// read each field so a missing one raises an exception
				JSONObject obj = new JSONObject(response.getBody());
				String creationTime = obj.getString("creation_time");
				String policyJrn = obj.getString("policy_jrn");
				String policyDocument = obj.getString("policy_document");
				JSONArray entityArr = obj.getJSONArray("attached_entities");
				// Example: after attaching the policy to one user and one group, the caller passes
				// 2; a reply listing only the user entry has length 1 and fails.
				if(entityArr.length()!=expectedAttachedEntities) {
					Log.e("Expected Attached Entities: "+expectedAttachedEntities+" Rxed:"+entityArr.length());
					return false;
				}
				for(int i=0;i<entityArr.length();i++) {
					String type = entityArr.getJSONObject(i).getString("type");
					String id = entityArr.getJSONObject(i).getString("id");
					// The name field required depends on the type: "user_name" for UserPolicy,
					// "group_name" for GroupPolicy. Any other type needs only type and id.
					if(type.equals("UserPolicy")) {
						String userName = entityArr.getJSONObject(i).getString("user_name");
					}else if(type.equals("GroupPolicy")){
						String groupName = entityArr.getJSONObject(i).getString("group_name");
					}
				}
			} catch (Exception e) {
				Log.logStackTrace(e);
				return false;
			}
		}
		return true;
	}
}
