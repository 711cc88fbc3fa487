/*
 * Runs the server's presigned URL token flow end to end against a live host: it issues an account
 * token for the root user, requests URL tokens for action and resource grants, then spends those
 * tokens on url-auth calls and checks each HTTP status. Execute runs preRun, Run and postRun in
 * that order and stops at the first false, so a failing step in Run also skips the token deletion
 * in postRun. Each URL token the server returns is appended to the root user's list, and Run reads
 * that list by position, so the order of successful token requests matters.
 * GetPresignedUrlTokenReq and SendUrlAuthReq return true only when the response status equals the
 * expected one.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Model.TokenAuthRequest;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TestPreSignedUrl extends TestExternalBase{
	/**
	 * Account whose token signs every request here; the URL tokens it receives are collected on it
	 * and read back by index in Run.
	 */
	RootUser rootUser;
	/**
	 * Passed unchanged to TestAccountToken when the root token is issued and deleted.
	 */
	String tokenPathPrefix;

	public static final String TEST_NAME = "TestPreSignedUrl"; 

	public TestPreSignedUrl(IamUser consoleUser, RootUser user, String tokenPathPrefix) {
		super(consoleUser);
		this.rootUser = user;
		this.tokenPathPrefix = tokenPathPrefix;
	}

	private static final String pathPresign = Constants.api_version_path + "/get-presigned-url-token";
	private static final String pathUrlAuth = Constants.api_version_path + "/url-auth";

	/**
	 * Both endpoint paths are appended to this base to form the full request URL, and are also
	 * passed on their own to HttpProvider.send.
	 */
	private static final String hostUrl= "http://" + Constants.host + Constants.portStr;

	public String getName() {
		return TEST_NAME;
	}

	@Override
	public boolean Execute() {
		if(preRun() ==false) return false;
		if(Run() ==false) return false;    
		if(postRun() ==false) return false;
		return true;
	}

	private boolean preRun() { 
		// Issues the root user's account token with the console user's first credential and
		// expects 201 Created; Run and postRun both depend on the token this stores on rootUser.
		if(TestAccountToken.Issue(rootUser, TestAccountToken.getTokenRequestFromUser(rootUser, getConsoleUser().getCredentialList().get(0), true), Response.Status.CREATED , tokenPathPrefix,"") ==false){
			return false;
		}
		return true;
	}

	private boolean postRun() {
		// Deletes the token issued in preRun and expects 204 No Content.
		if(TestAccountToken.Delete(getConsoleUser(),rootUser, rootUser.getToken(), Response.Status.NO_CONTENT , tokenPathPrefix, "") ==false){
			return false;
		} 
		return true;
	}

	private boolean Run(){

		HashMap<String, Object> actionResourceItem0A = new HashMap<String, Object>();
		actionResourceItem0A.put("action","jrn:jcs:iam:DeleteGroup");
		actionResourceItem0A.put("resource","jrn:jcs:iam:" + this.rootUser.getAccId() + ":Group:*");
		actionResourceItem0A.put("duration", 10);
		// A grant scoped to the root user's own account id is expected to succeed with 204.
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem0A,true, Response.Status.NO_CONTENT ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		HashMap<String, Object> actionResourceItem0B = new HashMap<String, Object>();
		actionResourceItem0B.put("action","jrn:jcs:iam:DeleteGroup");
		// The account id with twenty leading zeros is still expected to be accepted with 204.
		actionResourceItem0B.put("resource","jrn:jcs:iam:" + "00000000000000000000" + this.rootUser.getAccId() + ":Group:*");
		actionResourceItem0B.put("duration", 10);
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem0B,true, Response.Status.NO_CONTENT ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		
		HashMap<String, Object> actionResourceItem0C = new HashMap<String, Object>();
		actionResourceItem0C.put("action","jrn:jcs:iam:DeleteGroup");
		actionResourceItem0C.put("resource","jrn:jcs:iam:" + "123446" + ":Group:*");
		actionResourceItem0C.put("duration", 10);
		// An account id that is not the root user's is expected to return 404 Not Found.
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem0C,true, Response.Status.NOT_FOUND ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		
		
		// The earlier successful requests may have added URL tokens, so clearing here makes index
		// 0 the token from actionResourceItem1 and index 1 the object-bound token requested later.
		this.rootUser.getUrlToken().clear();

		HashMap<String, Object> actionResourceItem1 = new HashMap<String, Object>();
		actionResourceItem1.put("action","jrn:jcs:iam:DeleteGroup");
		// Leaves the account segment empty, unlike the three grants above.
		actionResourceItem1.put("resource","jrn:jcs:iam::Group:*");
		actionResourceItem1.put("duration", 10);
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem1,true, Response.Status.NO_CONTENT ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		/* 
		 * Perform CreateGroup and DeleteGroup 
		 * with the first URL token
		 */
		
		List<HashMap<String,String>> actionRscMapList2 = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> actionResourceItem21 = new HashMap<>();
        actionResourceItem21.put("action", "jrn:jcs:iam:CreateGroup");
        actionResourceItem21.put("resource", "jrn:jcs:iam::" + "Group:*");
        actionRscMapList2.add(actionResourceItem21);
		// CreateGroup was not part of the grant, so the server is expected to reject it with 400.
		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(0), actionRscMapList2, Response.Status.BAD_REQUEST,"") == false){
			Log.e("Presigned URL failed");
			return false;
		}
		
		List<HashMap<String,String>> actionRscMapList = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> actionResourceItem11 = new HashMap<>();
        actionResourceItem11.put("action", "jrn:jcs:iam:DeleteGroup");
        actionResourceItem11.put("resource", "jrn:jcs:iam::" + "Group:*");
        actionRscMapList.add(actionResourceItem11);
		// Matches the granted action and resource exactly; the expected 200 also makes
		// SendUrlAuthReq validate the user and account ids in the body.
		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(0), actionRscMapList, Response.Status.OK,"") == false){
			Log.e("Presigned URL failed");
			return false;
		}
		
		List<HashMap<String,String>> actionRscMapList13 = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> actionResourceItem13 = new HashMap<>();
        actionResourceItem13.put("action", "jrn:jcs:iam:DeleteGroup");
        actionResourceItem13.put("resource", "jrn:jcs:iam::" + "Group:ABCD");
        actionRscMapList13.add(actionResourceItem13);
		// A named group instead of the granted wildcard is expected to be rejected with 400.
		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(0), actionRscMapList13, Response.Status.BAD_REQUEST,"") == false){
			Log.e("Presigned URL failed");
			return false;
		}
				

		// Waits 10000 ms so that the next call, using the token requested with duration 10,
		// expects 401; if interrupted, the wait is cut short and the test goes on.
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			Log.logStackTrace(e1);
		}

		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(0), actionRscMapList, Response.Status.UNAUTHORIZED,"") == false){
			Log.e("Presigned URL failed");
			return false;
		}

		/* The same user now holds a second URL token,
		 * this one bound to an object name
		 */
		HashMap<String, Object> actionResourceItem15 = new HashMap<String, Object>();
		actionResourceItem15.put("action","jrn:jcs:iam:DeleteGroup");
		actionResourceItem15.put("resource","jrn:jcs:iam::Group:*");
		// Binds this token to an object name, which the url-auth requests below must repeat.
		actionResourceItem15.put("object_name","BucketAbcd");
		actionResourceItem15.put("duration", 10);
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem15,true, Response.Status.NO_CONTENT ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		List<HashMap<String,String>> actionRscMapList25 = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> actionResourceItem25 = new HashMap<>();
        actionResourceItem25.put("action", "jrn:jcs:iam:DeleteGroup");
        actionResourceItem25.put("resource", "jrn:jcs:iam::" + "Group:*");
        actionResourceItem25.put("object_name","BucketAbcd");
        actionRscMapList25.add(actionResourceItem25);
		// Index 1 is the object-bound token because the list held only one token after the clear.
		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(1), actionRscMapList25, Response.Status.OK,"") == false){
			Log.e("Presigned URL failed");
			Log.e("FAILED");
			return false;
		}
		
		List<HashMap<String,String>> actionRscMapList26 = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> actionResourceItem26 = new HashMap<>();
        actionResourceItem26.put("action", "jrn:jcs:iam:DeleteGroup");
        actionResourceItem26.put("resource", "jrn:jcs:iam::" + "Group:*");
        actionResourceItem26.put("object_name","BucketAbcdMod");
        actionRscMapList26.add(actionResourceItem26);
		// Same action and resource but a different object name, so 400 is expected.
		if(SendUrlAuthReq(this.rootUser.getUrlToken().get(1), actionRscMapList26, Response.Status.BAD_REQUEST,"") == false){
			Log.e("Presigned URL failed");
			return false;
		}
		
		
		Log.i("GetPresignedUrlTokenReq without console token should be unauthorized");
		// With useConsoleToken false the header carries only the root token, which this endpoint
		// is expected to refuse with 401.
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem1,false, Response.Status.UNAUTHORIZED ,"") ==false){
			Log.e("FAILED");
			return false;
		}


		// An empty map serializes to an empty JSON object, so the request has neither action nor
		// resource.
		HashMap<String, Object> actionResourceItem2 = new HashMap<String, Object>();
		//No resource and no action

		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem2,true, Response.Status.BAD_REQUEST ,"") ==false){
			Log.e("FAILED");
			return false;
		}

		Log.i("GetPresignedUrlTokenReq without console token should be unauthorized");
		// Without the console token, 401 is expected even for the empty body.
		if( GetPresignedUrlTokenReq(getConsoleUser(), this.rootUser,actionResourceItem2,false, Response.Status.UNAUTHORIZED ,"") ==false){
			Log.e("FAILED");
			return false;
		}


		return true;
	}

	/**
	 * Builds the X-Auth-Token header from the user's token, optionally joined to the console token
	 * with an underscore; for tokens abc and xyz it is abc_xyz. The map is serialized with Jackson
	 * and posted to the presign path. Returns false when serialization fails, the response is null
	 * or the status differs from expectedStatus.
	 */
	boolean GetPresignedUrlTokenReq(IamUser consoleUser, IamUser user, HashMap<String, Object> actionRscItem, boolean useConsoleToken, Response.Status expectedStatus, String meta){

		Map<String, String> header = new HashMap<String, String>();
		header.put("X-Auth-Token",  user.getToken() + 
				(useConsoleToken == true ? "_" + consoleUser.getToken() : ""));

		ObjectMapper mapper = new ObjectMapper();
		String jsonBody = "";
		try {
			jsonBody = mapper.writeValueAsString(actionRscItem);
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
		com.vallelia.jcs.iam.keystone.test.http.Response res = HttpProvider.send(hostUrl + pathPresign, null, header,
				jsonBody, ReqType.POST, pathPresign, meta);
		if (res == null)
			return false;
      	    
		Map<String, List<String>> map = res.getHeaders();		
		
		String urlToken = null;
		// A URL token is read only from a 204 response; only the first value of the header is
		// kept.
		if (res.getStatus() == Response.Status.NO_CONTENT.getStatusCode() && map.get("X-Url-Token") != null) {
			urlToken = map.get("X-Url-Token").get(0);
			Log.i("Rx X-Url-Token");
		}
		// The token is stored on the user only when the status also matches, so a 204 that was not
		// expected adds nothing to the list.
		if (expectedStatus.getStatusCode() == res.getStatus()) {
			if (urlToken != null)
				user.addUrlToken(urlToken);
			return true;
		}

		return false;
	}


	/**
	 * Posts the action and resource list, wrapped in TokenAuthRequest, to the url-auth path with
	 * the URL token in its own header. A 200 must also carry valid user_id and account_id fields,
	 * so a 200 with bad ids fails even when 200 is expected.
	 */
	boolean SendUrlAuthReq(String urlToken, List<HashMap<String,String>> actionRscMapList, Response.Status expectedStatus, String meta){

		Map<String, String> header = new HashMap<String, String>();
		header.put("X-Url-Token", urlToken);
		TokenAuthRequest tokenAuthReq = new TokenAuthRequest(actionRscMapList);
		com.vallelia.jcs.iam.keystone.test.http.Response res = HttpProvider.send(hostUrl + pathUrlAuth, null, header,
				tokenAuthReq.toJson(), ReqType.POST, pathUrlAuth, meta);
		if (res == null)
			return false;


		// The body is checked only on 200; for other statuses the result rests on the status
		// alone.
		if (res.getStatus() == Response.Status.OK.getStatusCode()) {
			try {
				JSONObject resp = new JSONObject(res.getBody());
				String userId = resp.getString("user_id");
				String accountId = resp.getString("account_id");
				if (Utility.IsValidAccountIdForService(accountId) == false) {
					Log.e("Not a valid account id : " + accountId);
					return false;
				}
				if (Utility.IsValidUserIdForService(userId) == false) {
					Log.e("Not a valid user id : " + userId);
					return false;
				}
			} catch (JSONException e) {
				// A missing user_id or account_id field or an unparsable body lands here and fails
				// the call.
				Log.logStackTrace(e);
				return false;
			}
		}
		if (expectedStatus.getStatusCode() == res.getStatus()) {
			return true;
		}

		return false;
	}

}
