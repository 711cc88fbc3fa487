/*
 * Drives an end-to-end check of pre-authorized tokens against a running service over HTTP: a token
 * is created for one action on one object, used to authorize that action, deleted, and then
 * expected to be rejected. Execute runs three phases in a fixed order, and each phase is wrapped
 * by setup and teardown that issue or delete the account tokens its requests need. The three
 * request helpers at the bottom send the create, delete and authorize calls. The create and delete
 * helpers keep each user's local list of preauth tokens in step with the server, and the scenario
 * methods read tokens back from that list. Any step whose status differs from the expected one
 * stops the run with false.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.IncomingPolicy.IncomingPolicy;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ActionType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Effect;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.Policy;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.PolicyStatementData;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ResourceType;
import com.vallelia.jcs.iam.keystone.test.Model.Policy.ServiceType;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Model.TokenAuthRequest;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class TestPreAuthUrl extends TestExternalBase{
	/**
	 * Account owner whose token, IAM user list and policy list every phase reads; its IAM users at
	 * index 0 and 1 play the IAM creator and deleter roles.
	 */
	RootUser rootUser;
	/**
	 * Passed unchanged to every account token and IAM user helper call.
	 */
	String tokenPathPrefix;
	/**
	 * IAM users that preRun2 hands to the user setup helper; teardown passes the root user's own
	 * list instead.
	 */
	List<IamUser> iamUserList;
	
	public static final String TEST_NAME = "TestPreAuthToken";
	
	/**
	 * One path serves both token creation (POST) and token deletion (DELETE).
	 */
	private static final String preauthToken = Constants.api_version_path + "/preauth-token";	
	/**
	 * Path where a preauth token is presented to authorize an action; requests sent here carry no
	 * account token.
	 */
	private static final String preauthTokenAuth = Constants.api_version_path  + "/preauth-token-auth";
	/**
	 * Host and port string are joined directly, with no separator added here.
	 */
	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;
	
	public TestPreAuthUrl(IamUser consoleUser, RootUser rootUser, List<IamUser> iamUserList, String tokenPathPrefix) {
		super(consoleUser);
		this.rootUser = rootUser;
		this.tokenPathPrefix = tokenPathPrefix;
		this.iamUserList = iamUserList;
	}

	@Override
	public String getName() {
		return TEST_NAME;
	}

	@Override
	public boolean Execute() {
		// Phase one exercises the root user alone: its account token is issued first and deleted
		// after Run11 and Run12.
		if (!preRun1()) {
			return false;
		}
				
		if (!Run11()) {
			return false;
		}
		
		if (!Run12()) {
			return false;
		}
		
		if (!postRun1()) {
			return false;
		}
		
		// Phase two creates IAM users and their account tokens, runs the root and IAM scenarios,
		// then removes them again.
		if (!preRun2()) {
			return false;
		}
		
		if (!Run21()) {
			return false;
		}
		
		if (!Run22()) {
			return false;
		}
		
		if (!postRun2()) {
			return false;
		}
		
		// Phase three rebuilds the IAM users with the same setup, runs the user deletion scenario,
		// and tears down again.
		if (!preRun2()) {
			return false;
		}
		
		if (!Run31()) {
			return false;
		}
		
		if (!postRun2()) {
			return false;
		}
				
		return true;
	}
	
	/**
	 * Issues an account token for the root user with the console user's first credential and
	 * expects 201 Created; postRun1 later deletes the token read back through rootUser.getToken().
	 */
	private boolean preRun1() {
		if (!TestAccountToken.Issue(rootUser,
				TestAccountToken.getTokenRequestFromUser(rootUser, getConsoleUser().getCredentialList().get(0), true),
				Status.CREATED, tokenPathPrefix, "")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates IAM users through the shared user setup helper, then issues an account token for
	 * each user in the root user's list except the last.
	 */
	private boolean preRun2() {
		if (!TestIamUsers.preTest01(this, getConsoleUser(), rootUser, rootUser, iamUserList, tokenPathPrefix, true)) {
			return false;
		}
		
		CreateTokenRequest cTR = null;
		// The size() - 1 bound skips the last IAM user; for example, with three users indexes 0
		// and 1 get tokens and index 2 does not. With an empty list the loop does not run.
		for (int i = 0; i < rootUser.getIamUsers().size() - 1; i++) {
			cTR = TestAccountToken.getTokenRequestFromUser(rootUser.getIamUsers().get(i),
					consoleUser.getCredentialList().get(0), true);
			if (!TestAccountToken.Issue(rootUser.getIamUsers().get(i), cTR, Status.CREATED, tokenPathPrefix, "")) {
				Log.e("FAILED");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes the root user's account token issued by preRun1 and expects 204 No Content.
	 */
	private boolean postRun1() {
		if (!TestAccountToken.Delete(getConsoleUser(), rootUser, rootUser.getToken(), Status.NO_CONTENT,
				tokenPathPrefix, "")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Mirrors preRun2 with the same bound: deletes the account tokens of every IAM user but the
	 * last, then removes the users through the shared teardown helper.
	 */
	private boolean postRun2() {
		for (int i = 0; i < rootUser.getIamUsers().size() - 1; i++) {
			if (!TestAccountToken.Delete(consoleUser, rootUser.getIamUsers().get(i),
					rootUser.getIamUsers().get(i).getToken(), Status.NO_CONTENT, tokenPathPrefix, "")) {
				Log.e("FAILED");
				return false;
			}
		}
		
		if (!TestIamUsers.postTest01(this, getConsoleUser(), rootUser, rootUser, rootUser.getIamUsers(), tokenPathPrefix)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Outcome of one TestPreAuthToken scenario, naming the stage that stopped it; callers compare
	 * the value with SUCCESS or DELETE_ERROR.
	 */
	enum PREAUTH_RESULT{
		SUCCESS,
		POST_DELETE_AUTH_ERROR,
		USER_TOKEN_SIZE_NOT_NULL,
		UNKNOWN_ACC_TYPE,
		PRE_DELETE_AUTH_ERROR,
		DELETE_ERROR,
		CREATE_ERROR;
	}
	
	/**
	 * Chooses who plays a role: ROOT is the root user, IAM is one of its IAM users.
	 */
	enum UrlCallerType{
		ROOT,
		IAM;
	}
	
	/**
	 * Chooses how the account part of the resource string is written: the account id prefixed with
	 * twenty zero digits, the bare account id, or an empty segment.
	 */
	enum ResourceAccType{
		User20Zeros,
		Use12DigitAccId,
		UseEmptyAccId;
	}
	
	/**
	 * Runs one create, authorize, delete, re-authorize cycle and returns the first stage that did
	 * not match. deleterUser signs the delete, while creatorUser's local list is the one updated.
	 * When the deleter is refused, the creator removes its own token and the result is
	 * DELETE_ERROR. Only whether duration is zero matters. It must not be null, because the
	 * comparison unboxes it.
	 */
	private PREAUTH_RESULT TestPreAuthToken(ResourceAccType createTokenReqRscType, 
							ResourceAccType authTokenRscType, 
							UrlCallerType creator, 
							UrlCallerType lister, 
							UrlCallerType deleter, 
							Integer duration, 
							Boolean isIamUserSame) {
		IamUser creatorUser = null;
		IamUser listerUser = null;
		IamUser deleterUser = null;
		
		// IAM maps to the first IAM user for both creator and lister.
		switch(creator) {
			case ROOT: creatorUser = rootUser;
			break;
			case IAM: creatorUser = rootUser.getIamUsers().get(0);
			break;
			default:
			break;
		}
		
		switch(lister) {
			case ROOT: listerUser = rootUser;
			break;
			case IAM: listerUser = rootUser.getIamUsers().get(0);
			break;
			default:
			break;	
		}
		
		switch(deleter) {
			case ROOT: deleterUser = rootUser;
			break;
			case IAM: 
				// With isIamUserSame false the deleter is the second IAM user, so someone other
				// than the IAM creator tries the delete.
				if (isIamUserSame) {
					deleterUser = rootUser.getIamUsers().get(0);
				} else {
					deleterUser = rootUser.getIamUsers().get(1);
				}
			break;
			default:
			break;	
		}
		
		
		// Precondition: the creator holds no preauth token, so the token created below lands at
		// index 0 of its list.
		if (creatorUser.getPreauthToken().size() != 0) {
			Log.e("User already having preauth tokens : " + creatorUser.getPreauthToken().size());
			return PREAUTH_RESULT.USER_TOKEN_SIZE_NOT_NULL;
		}
		
		HashMap<String, Object> actionResourceItemCreate = new HashMap<String, Object>();
		actionResourceItemCreate.put("action", "jrn:jcs:dss:GetObject");
		
		// Example with account id A: User20Zeros gives
		// jrn:jcs:dss:00000000000000000000A:Bucket:Bucket123, Use12DigitAccId gives
		// jrn:jcs:dss:A:Bucket:Bucket123, and UseEmptyAccId gives jrn:jcs:dss::Bucket:Bucket123.
		switch (createTokenReqRscType) {
			case User20Zeros:
				actionResourceItemCreate.put("resource",
						"jrn:jcs:dss:00000000000000000000" + creatorUser.getAccId() + ":Bucket:Bucket123");
			break;
			
			case Use12DigitAccId:
				actionResourceItemCreate.put("resource",
						"jrn:jcs:dss:" + creatorUser.getAccId() + ":Bucket:Bucket123");
			break;
			
			case UseEmptyAccId:
				actionResourceItemCreate.put("resource",
						"jrn:jcs:dss::" + "Bucket:Bucket123");
			break;
			
			default:
				return PREAUTH_RESULT.UNKNOWN_ACC_TYPE;
		}
		actionResourceItemCreate.put("object_id", "Object123");
		// Any non-zero duration adds the fixed value 10; a zero duration leaves the key out of the
		// request body.
		if (duration != 0)
			actionResourceItemCreate.put("duration", 10);
		
		// Success is 204 No Content with the token in a response header, which the helper appends
		// to creatorUser's list.
		if (!GetPresignedAuthTokenReq(getConsoleUser(), creatorUser, actionResourceItemCreate, true, Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return PREAUTH_RESULT.CREATE_ERROR;
		}
		
		List<HashMap<String, String>> actionRscMapListAuth = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> actionResourceItemAuth = new HashMap<String, String>();
		
		actionResourceItemAuth.put("action", "jrn:jcs:dss:GetObject");
		
		// The authorize request may name the resource in a different form from the create request;
		// Run21 relies on this to check all nine pairings.
		switch (authTokenRscType) {
			case User20Zeros:
				actionResourceItemAuth.put("resource",
						"jrn:jcs:dss:00000000000000000000" + creatorUser.getAccId() + ":Bucket:Bucket123");
			break;
			
			case Use12DigitAccId:
				actionResourceItemAuth.put("resource",
						"jrn:jcs:dss:" + creatorUser.getAccId() + ":Bucket:Bucket123");
			break;
			
			case UseEmptyAccId:
				actionResourceItemAuth.put("resource",
						"jrn:jcs:dss::" + "Bucket:Bucket123");
			break;
			
			default:
				return PREAUTH_RESULT.UNKNOWN_ACC_TYPE;
		}
		
		actionResourceItemAuth.put("object_id", "Object123");
		actionRscMapListAuth.add(actionResourceItemAuth);
		
		// The new token must authorize the same action and object before deletion is tested.
		if (!SendPreauthAuthReq(creatorUser.getPreauthToken().get(0), actionRscMapListAuth,  Status.NO_CONTENT, "")) {
			Log.e("Presigned URL failed");
			return PREAUTH_RESULT.PRE_DELETE_AUTH_ERROR;
		}
		
		// Kept in a local because a successful delete removes it from the creator's list.
		String token = creatorUser.getPreauthToken().get(0);
		boolean errorDeleting = false;
		if (!DeletePresignedAuthTokenReq(getConsoleUser(), deleterUser, creatorUser, token,  true, 
			Status.NO_CONTENT, "")) {
			Log.i("FAILED");
			errorDeleting = true;
		}
		
		if (errorDeleting) {
			/*
			 * Clean up with the creator so the token does not remain
			 */
			if (!DeletePresignedAuthTokenReq(getConsoleUser(), creatorUser, creatorUser, token,  true, 
					Status.NO_CONTENT, "")) {
				Log.e("FAILED");
			}
			// The result is DELETE_ERROR whether or not the creator's cleanup succeeded.
			return PREAUTH_RESULT.DELETE_ERROR;
		}
		
		// After deletion the same token must be rejected with 404 Not Found.
		if (!SendPreauthAuthReq(token, actionRscMapListAuth,  Status.NOT_FOUND, "")) {
			Log.e("Presigned URL failed");
			return PREAUTH_RESULT.POST_DELETE_AUTH_ERROR;
		}
		return PREAUTH_RESULT.SUCCESS;
	}
	
	/**
	 * Checks IAM user access. Without a policy, the first IAM user is refused with 403. A policy
	 * allowing GetObject on Bucket123 is then attached to the first two IAM users, and four
	 * creator and deleter pairings are run.
	 */
	private boolean Run22() {
		HashMap<String, Object> actionResourceItem01 = new HashMap<String, Object>();
		actionResourceItem01.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItem01.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItem01.put("object_id", "Object123");
		
		// No token is stored on a 403, so the first IAM user's list stays empty for the scenarios
		// below.
		if (!GetPresignedAuthTokenReq(getConsoleUser(), rootUser.getIamUsers().get(0), actionResourceItem01, true, Status.FORBIDDEN, "")) {
			Log.e("FAILED");
			return false;
		}
		
		PolicyStatementData data1 = new PolicyStatementData(ServiceType.dss, 
		 				ResourceType.Bucket, "Bucket123", ActionType.GetObject, Effect.allow, 
		 				rootUser.getAccId());
		 		
		List<PolicyStatementData> list1 = new ArrayList<PolicyStatementData>();
		list1.add(data1);
		
		Policy policy_01 = TestPolicy.GetUbpFrom(rootUser, list1);
		
		// Every later attach, detach and delete call here reads the created policy back as the
		// first entry of the root user's policy list.
		if (!UbpImpl.CreatePolicy(getConsoleUser(), rootUser, rootUser, policy_01, Status.OK, true, "")) {
			Log.e("FAILED");
			return false;
		}
		
		if (!UbpImpl.AttachPolicyToUser(consoleUser, rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), rootUser.getIamUsers().get(0).getUserId(), true,
				rootUser.getUserPolicyList().get(0).getPolicy().getName(), rootUser.getIamUsers().get(0).getName(), Status.NO_CONTENT, false, "")) {
			Log.e("FAILED");
			return false;
		}
		
		if (!UbpImpl.AttachPolicyToUser(consoleUser, rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), rootUser.getIamUsers().get(1).getUserId(), true,
				rootUser.getUserPolicyList().get(0).getPolicy().getName(), rootUser.getIamUsers().get(1).getName(), Status.NO_CONTENT, false, "")) {
			Log.e("FAILED");
			return false;
		}
		
		// An IAM user deletes the token it created itself and is expected to succeed.
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.IAM, UrlCallerType.IAM, UrlCallerType.IAM, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		// The root user is expected to be able to delete a token created by its IAM user.
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.IAM, UrlCallerType.IAM, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		// An IAM user, even with the policy attached, is expected to fail when deleting a token
		// that the root user created.
		if (PREAUTH_RESULT.DELETE_ERROR != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.IAM, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		// With isIamUserSame false, the second IAM user tries to delete the first one's token,
		// which is expected to fail.
		if (PREAUTH_RESULT.DELETE_ERROR != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.IAM, UrlCallerType.IAM, UrlCallerType.IAM, 0, false)) {
			Log.e("FAILED");
			return false;
		}
		
		// The policy is detached from both users before it is deleted.
		if (!UbpImpl.DetachPolicyFromUser(consoleUser, rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), rootUser.getIamUsers().get(0).getUserId(),
				Status.NO_CONTENT, false, "")) {
			return false;
		}
		
		if (!UbpImpl.DetachPolicyFromUser(consoleUser, rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), rootUser.getIamUsers().get(1).getUserId(),
				Status.NO_CONTENT, false, "")) {
			return false;
		}
		
		if (!UbpImpl.DeletePolicy(getConsoleUser(), rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Status.NO_CONTENT, true, "")) {
			Log.e("FAILED");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Creates the same policy, attaches it to the first IAM user, and has that user create a
	 * preauth token. It then deletes the user and the policy without deleting the token or
	 * detaching the policy first.
	 */
	private boolean Run31() {		
		PolicyStatementData data1 = new PolicyStatementData(ServiceType.dss, 
				ResourceType.Bucket, "Bucket123", ActionType.GetObject, Effect.allow, 
				rootUser.getAccId());
		
		List<PolicyStatementData> list1 = new ArrayList<PolicyStatementData>();
		list1.add(data1);
		
		Policy policy_01 = TestPolicy.GetUbpFrom(rootUser, list1);
		
		if (!UbpImpl.CreatePolicy(getConsoleUser(), rootUser, rootUser, policy_01, Status.OK, true, "")) {
			Log.e("FAILED");
			return false;
		}

		if (!UbpImpl.AttachPolicyToUser(consoleUser, rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), rootUser.getIamUsers().get(0).getUserId(), true,
				rootUser.getUserPolicyList().get(0).getPolicy().getName(), rootUser.getIamUsers().get(0).getName(), Status.NO_CONTENT, false, "")) {
			Log.e("FAILED");
			return false;
		}
		
		HashMap<String, Object> actionResourceItem01 = new HashMap<String, Object>();
		actionResourceItem01.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItem01.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItem01.put("object_id", "Object123");
		if (!GetPresignedAuthTokenReq(getConsoleUser(), rootUser.getIamUsers().get(0), actionResourceItem01, true, Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return false;
		}
		
		// Deleting an IAM user that still holds a preauth token is expected to return 204 No
		// Content.
		if (!TestIamUsers.DeleteUser(consoleUser, rootUser, rootUser, rootUser.getIamUsers().get(0), Status.NO_CONTENT, true, false, "")) {
			Log.e("FAILED");
			return false;
		}
			
		if (!UbpImpl.DeletePolicy(getConsoleUser(), rootUser, rootUser, rootUser.getUserPolicyList().get(0).getPolicy().getId(), Status.NO_CONTENT, true, "")) {
			Log.e("FAILED");
			return false;
		}
		
		return true;
	}
	
	/**
	 * The root user creates, authorizes and deletes a token for all nine pairings of resource
	 * forms between the create and authorize requests. SUCCESS is expected for each, so the
	 * service must accept any form at authorization for a token created with any form.
	 */
	private boolean Run21() {
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.UseEmptyAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.Use12DigitAccId, ResourceAccType.User20Zeros, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.UseEmptyAccId, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.UseEmptyAccId, ResourceAccType.UseEmptyAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.UseEmptyAccId, ResourceAccType.User20Zeros, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.User20Zeros, ResourceAccType.Use12DigitAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.User20Zeros, ResourceAccType.UseEmptyAccId, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		if (PREAUTH_RESULT.SUCCESS != TestPreAuthToken(ResourceAccType.User20Zeros, ResourceAccType.User20Zeros, 
				UrlCallerType.ROOT, UrlCallerType.ROOT, UrlCallerType.ROOT, 0, true)) {
			Log.e("FAILED");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks expiry: a token created with a duration of 10 works at once, is rejected after an 11
	 * second wait, and can still be deleted afterwards.
	 */
	private boolean Run12() {

		HashMap<String, Object> actionResourceItem0A1 = new HashMap<String, Object>();
		actionResourceItem0A1.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItem0A1.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItem0A1.put("object_id", "Object123");
		actionResourceItem0A1.put("duration", 10);
		
		
		if (!GetPresignedAuthTokenReq(getConsoleUser(), rootUser, actionResourceItem0A1, true, Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return false;
		}
		
		List<HashMap<String, String>> actionRscMapListA1 = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> actionResourceItemA1 = new HashMap<String, String>();
		actionResourceItemA1.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItemA1.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItemA1.put("object_id", "Object123");
		actionRscMapListA1.add(actionResourceItemA1);
		if (!SendPreauthAuthReq(rootUser.getPreauthToken().get(0), actionRscMapListA1,  Status.NO_CONTENT, "")) {
			Log.e("Presigned URL failed");
			return false;
		}
		
		try {
			// 11 seconds is one second past the requested duration of 10, and the next request
			// expects 404.
			Thread.sleep(11 * 1000);
		} catch (InterruptedException e) {
			Log.logStackTrace(e);
		}
		
		if (!SendPreauthAuthReq(rootUser.getPreauthToken().get(0), actionRscMapListA1,  Status.NOT_FOUND, "")) {
			Log.e("Presigned URL failed");
			return false;
		}
		
		// The expired token is still deleted with 204 No Content, which also clears it from the
		// root user's list before the next scenario.
		if (!DeletePresignedAuthTokenReq(getConsoleUser(), rootUser, rootUser, rootUser.getPreauthToken().get(0), true,
				Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return false;
		}

		return true;
	}
	
	/**
	 * Basic lifecycle for the root user without a duration: create, authorize, delete, then
	 * confirm the token is rejected by the server and gone from the local list.
	 */
	private boolean Run11() {

		HashMap<String, Object> actionResourceItem0A1 = new HashMap<String, Object>();
		actionResourceItem0A1.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItem0A1.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItem0A1.put("object_id", "Object123");
		
		
		if (!GetPresignedAuthTokenReq(getConsoleUser(), rootUser, actionResourceItem0A1, true, Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return false;
		}
		
		List<HashMap<String, String>> actionRscMapListA1 = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> actionResourceItemA1 = new HashMap<String, String>();
		actionResourceItemA1.put("action", "jrn:jcs:dss:GetObject");
		actionResourceItemA1.put("resource", "jrn:jcs:dss:" + rootUser.getAccId() + ":Bucket:Bucket123");
		actionResourceItemA1.put("object_id", "Object123");
		actionRscMapListA1.add(actionResourceItemA1);
		if (!SendPreauthAuthReq(rootUser.getPreauthToken().get(0), actionRscMapListA1,  Status.NO_CONTENT, "")) {
			Log.e("Presigned URL failed");
			return false;
		}
		
		// Saved before the delete, which removes it from the list.
		String token = rootUser.getPreauthToken().get(0);
		if (!DeletePresignedAuthTokenReq(getConsoleUser(), rootUser, rootUser, rootUser.getPreauthToken().get(0), true,
				Status.NO_CONTENT, "")) {
			Log.e("FAILED");
			return false;
		}
		
		if (!SendPreauthAuthReq(token, actionRscMapListA1,  Status.NOT_FOUND, "")) {
			Log.e("Presigned URL failed");
			return false;
		}

		// Confirms the delete helper removed the token locally, so the next scenario starts with
		// an empty list.
		if (rootUser.getPreauthToken().size() != 0) {
			Log.e("User already having preauth tokens : " + rootUser.getPreauthToken().size());
			return false;
		}

		return true;
	}
	
	/**
	 * Posts the action, resource, object and optional duration map as a JSON body to create a
	 * preauth token. The token is recorded on user only when the status is 204, the
	 * X-Preauth-Token header is present, and the status equals the expected one. A null response,
	 * a serialization error or any other status returns false.
	 */
	boolean GetPresignedAuthTokenReq(IamUser consoleUser, IamUser user, HashMap<String, Object> actionRscItem, boolean useConsoleToken, Status expectedStatus, String meta)
	{
		// Example: user token U and console token C give the header value U_C; with
		// useConsoleToken false it is just U.
		Map<String, String> header = new HashMap<String, String>();			
		
		/*
		 * User token and console token are joined by an underscore
		 */
		header.put("X-Auth-Token",user.getToken() + ((useConsoleToken)? "_" + consoleUser.getToken() : ""));
		
		String jsonBody = "";
		try {
			// Jackson writes each map key as a JSON field, and duration stays a number because the
			// map holds Object values.
			jsonBody = new ObjectMapper().writeValueAsString(actionRscItem);
		} catch (JsonGenerationException e) {
			Log.logStackTrace(e);
			return false;
		} catch (JsonMappingException e) {
			Log.logStackTrace(e);
			return false;
		} catch (IOException e) {
			Log.logStackTrace(e);
			return false;
		}
		com.vallelia.jcs.iam.keystone.test.http.Response res  = HttpProvider.send(hostUrl + preauthToken, null, header,  
					jsonBody, ReqType.POST, preauthToken, meta);
		String token = null;
		
		if (res == null)
			return false;		
		Map<String, List<String>> headers = res.getHeaders();
		
		// The lookup uses the exact key X-Preauth-Token, and only the first value of that header
		// is taken.
		if ((res.getStatus() == Status.NO_CONTENT.getStatusCode()) && (headers.get("X-Preauth-Token") != null)) {
			token = headers.get("X-Preauth-Token").get(0);
			Log.i("Rx X-Preauth-Token : " + token);
		}

		if (expectedStatus.getStatusCode() == res.getStatus()) {
			if (token != null) {
				user.addPreauthToken(token);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sends a DELETE to the creation path, authenticated as user, with the token in
	 * X-Preauth-Token. On 204 the token is removed from creatorUser's local list. If the token is
	 * not in that list, the call fails even though the server accepted the delete. Otherwise the
	 * result is whether the status matches the expected one.
	 */
	boolean DeletePresignedAuthTokenReq(IamUser consoleUser, IamUser user, IamUser creatorUser, String preAuthToken, boolean useConsoleToken, Status expectedStatus, String meta)
	{
		Map<String, String> header = new HashMap<String, String>();		
		
		/*
		 * User token and console token are joined by an underscore
		 */
		header.put("X-Auth-Token",user.getToken() + ((useConsoleToken)? "_" + consoleUser.getToken() : ""));
		
		header.put("X-Preauth-Token", preAuthToken);		
		
		// The delete request has no body.
		com.vallelia.jcs.iam.keystone.test.http.Response res  = HttpProvider.send(hostUrl + preauthToken, null, header, 
						null, ReqType.DELETE, preauthToken, meta);
		
		if (res == null) {
			Log.e("Response is null");
			return false;
		}


		if (res.getStatus() == Status.NO_CONTENT.getStatusCode()) {
			Log.i("Deleting: X-Preauth-Token : " + preAuthToken);
			// The token is removed from the creator's list, not the signer's, so a root user
			// deleting an IAM user's token clears the IAM user's list.
			if (!creatorUser.deletePreauthToken(preAuthToken)) {
				Log.e("Cannot delete preauth token : " + preAuthToken);
				return false;
			}
		}

		if (expectedStatus.getStatusCode() == res.getStatus())
			return true;
		else {
			Log.e("Expected:" + expectedStatus.getStatusCode() + " Response:" + res.getStatus());
			return false;
		}

	}
	
	/**
	 * Presents a preauth token without any account token and posts the action and resource list as
	 * a TokenAuthRequest JSON body. Returns true only when the status matches the expected one,
	 * and never changes any user's token list.
	 */
	boolean SendPreauthAuthReq(String urlToken, List<HashMap<String, String>> actionRscMapList, Status expectedStatus, String meta) {
		Map<String, String> header = new HashMap<String, String>();	
		header.put("X-Preauth-Token", urlToken);		
		
		TokenAuthRequest tokenAuthReq = new TokenAuthRequest(actionRscMapList);
		com.vallelia.jcs.iam.keystone.test.http.Response res  = HttpProvider.send(hostUrl + preauthTokenAuth, null, header, tokenAuthReq.toJson(),
							ReqType.POST, preauthTokenAuth, meta);
		
		if (res == null) {
			Log.e("Response is null");
			return false;
		}
		
		if (expectedStatus.getStatusCode() == res.getStatus())
			return true;
		else {
			Log.e("Expected:" + expectedStatus.getStatusCode() + " Response:" + res.getStatus());
			return false;
		}

	}
}
