/*
 * Drives the token API against the host set in Constants. It builds create and refresh request
 * bodies, sends them through HttpProvider and compares each reply status with an expected one. The
 * static helpers share state through the IamUser passed in: Issue and Refresh store the returned
 * token on it, Delete clears it, and later calls read it back. Refresh and Delete therefore depend
 * on an earlier successful Issue. Every helper returns false at the first mismatch instead of
 * throwing, and TestCreateAccount reuses Issue, Refresh and Delete to get and revoke tokens.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.Account;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.Auth;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.Identity;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.Password;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequestContainer.User;
import com.vallelia.jcs.iam.keystone.test.Model.Credential;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Token;
import com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenRequest;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TestAccountToken extends TestBase{

	public static final String TEST_NAME = "TestAccountToken";
	private static final String protocol = "http://";
	/**
	 * Base URL for every request in this class; each helper appends the result of TokenPath to it.
	 */
	private static final String hostUrl = protocol + Constants.host + Constants.portStr;
	/**
	 * The console user's first credential encrypts the test user's password, and Delete joins its
	 * current token to the token being revoked.
	 */
	IamUser consoleUser;
	IamUser testIamUser;
	/**
	 * Version prefix handed to TokenPath on every call, for example "/v3".
	 */
	String tokenPathPrefix;



@Override
	public String getName() {
		return TEST_NAME;
	}

	public TestAccountToken(IamUser consoleUser, IamUser testIamUser, String tokenPathPrefix){
		this.consoleUser = consoleUser;
		this.testIamUser = testIamUser;
		this.tokenPathPrefix = tokenPathPrefix;
	}

	// Token API path under a version prefix ("/v3", "" or "/")
	static String TokenPath(String prefix) {
		// A trailing slash is dropped so the join never doubles it. "/v3/" and "/v3" both give
		// "/v3/auth/tokens", while "" and "/" both give "/auth/tokens".
		return (prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix) + "/auth/tokens";
	}

	@Override
	public boolean Execute() {
		Boolean result = false;
		// The console user must hold at least one credential. The request names the test user and
		// carries its password encrypted with that credential's secret key.
		CreateTokenRequest cTR = getTokenRequestFromUser(testIamUser, consoleUser.getCredentialList().get(0), true);
		result = Issue_Validate_Delete_Validate(consoleUser, testIamUser, cTR, tokenPathPrefix);
		if(!result) return result;
		
		return result;
	}

	/**
	 * Runs issue, validate, refresh, validate, revoke, validate in that order and stops at the
	 * first failing step. token keeps the first-issued value the whole time. After Refresh
	 * replaces the user's token, the second Validate still checks the original token. Delete then
	 * revokes the refreshed token read from user.getToken(), and the last step expects the
	 * original token to get 401.
	 */
	public static Boolean Issue_Validate_Delete_Validate(IamUser consoleUser, IamUser user, CreateTokenRequest req, String tokenPathPrefix) {
		String token;
		if(!Issue(user, req, Response.Status.CREATED, tokenPathPrefix, "")) 	return false;
		token = user.getToken();

		if (!Validate(user, Response.Status.OK, "VALIDATE_VALID_TOKEN", token, tokenPathPrefix))                         return false;
		if (!Refresh(user, Response.Status.CREATED, "REFRESH_TOKEN", tokenPathPrefix))                                 return false;
		if (!Validate(user, Response.Status.OK, "VALIDATE_VALID_TOKEN", token, tokenPathPrefix))                         return false;
		if (!Delete(consoleUser, user, user.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, "DELETE_VALID_TOKEN"))                         return false;
		if (!Validate(user, Response.Status.UNAUTHORIZED, "VALIDATE_INVALID_TOKEN", token, tokenPathPrefix)) return false;
		return true;
	}

	/**
	 * Nests the user's name, account id and plain password as User inside Password, then Identity
	 * with the method list ["password"], then Auth, and finally CreateTokenRequest.
	 */
	public static CreateTokenRequest getTokenRequestFromUser(IamUser testUser){

		Account account = new Account(testUser.getAccId());
		User user = new User (testUser.getName(), account, testUser.getPassword());
		Password password = new Password(user);
		List <String> methods = new ArrayList<String>();
		methods.add("password");
		Identity identity = new Identity(methods,password);
		Auth auth = new Auth(identity);
		return new CreateTokenRequest(auth);
	}

	// Name only when useName (else the root user of the account); password encrypted with the console
	// credential's secret key, whose access key is sent along
	public static CreateTokenRequest getTokenRequestFromUser(IamUser testUser, Credential consoleCred, boolean useName){

		Account account = new Account(testUser.getAccId());
		User user = new User (useName ? testUser.getName() : null, account,
				IamUser.getEncryptedPassword(consoleCred.getSecretKey(), testUser.getPassword()), consoleCred.getAccessKey());
		// The nesting is the same as in the plain-password overload; only the User fields differ.
		Password password = new Password(user);
		List <String> methods = new ArrayList<String>();
		methods.add("password");
		Identity identity = new Identity(methods,password);
		Auth auth = new Auth(identity);
		return new CreateTokenRequest(auth);
	}

	/**
	 * Builds a request with the single method "token" from the token currently stored on the user,
	 * so a token must already be stored. The RefreshTokenContainer Identity and Auth share simple
	 * names with the imported create-token types, which is why they are written with full names.
	 */
	public static RefreshTokenRequest getRefreshTokenRequestFromUser(IamUser testUser){
		List <String> methods = new ArrayList<String>();
		methods.add("token");
		Token token = new Token(testUser.getToken());
		com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Identity identity = new com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Identity(methods, token);
		com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Auth auth = new com.vallelia.jcs.iam.keystone.test.Model.RefreshTokenContainer.Auth(identity);
		return new RefreshTokenRequest(auth);
	}

	/*Create Token
	 * POST
	 * /v3/auth/tokens  CreateToken
	 * Description: Create authentication token and associate it with the caller
	 */	
	public static Boolean Issue (IamUser callerUser, CreateTokenRequest req, Response.Status expectedStatus, String tokenPathPrefix, String meta) {

		String url = hostUrl + TokenPath(tokenPathPrefix);
		ObjectMapper mapper = new ObjectMapper();
		String jsonInString = "";
		com.vallelia.jcs.iam.keystone.test.http.Response response;
		try {
			// If Jackson cannot serialize the request, the call returns false before any request
			// is sent.
			jsonInString = mapper.writeValueAsString(req);
		} catch (JsonProcessingException e) {
			Log.logStackTrace(e);
			return false;
		}
		try {
			// Any exception from the send is logged and turned into false instead of being passed
			// on.
			response = HttpProvider.send(url, null, null, jsonInString, ReqType.POST, TokenPath(tokenPathPrefix), meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response == null) {
			Log.d ("Create token response : " +  response);
			return false;
		}
		// The status must equal expectedStatus exactly. For example, expecting CREATED (201) and
		// getting OK (200) fails here, even though both are later read for a token.
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d ("Create token response : " +  response.getStatus());
			return false;
		}
		// For example, expecting and receiving 401 returns true at this point and leaves the
		// caller's stored token unchanged.
		if(response.getStatus() != Response.Status.CREATED.getStatusCode() && response.getStatus() != Response.Status.OK.getStatusCode()) {
			return true; // the expected refusal carries no token
		}

		Map<String,List<String>> headers = response.getHeaders();
		String token = null;

		if (headers.get("X-Subject-Token") != null) { // if the header is present, take the token from it
			// Only the first value of the header is used.
			token = headers.get("X-Subject-Token").get(0);
		}

		Log.d ("Token : " + token);

		// A missing or empty header fails the call even though the status matched.
		if (token != null && !token.isEmpty()) {

			// Only a 200 reply has its body checked. On 201 the token is accepted without
			// comparing user_id.
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {

				JSONObject respObj;

				try {
					respObj = new JSONObject(response.getBody());
					String rxUserId = respObj.getString("user_id");
					// The user_id in the body must equal the caller's stored id. If the field is
					// missing, getString throws JSONException, which is handled below as false.
					if (!rxUserId.equals(callerUser.getUserId())) {
						Log.d("Invalid user id");  
						return false;
					}    
				} catch (JSONException e) {
					Log.logStackTrace(e);
					return false;
				} 
			}

			// The token is stored only after every check passes, so a failed issue leaves any
			// earlier token in place.
			callerUser.setToken(token);
			return true;

		} 

		else {
			Log.d("Empty token received");
			return false;
		}
	}


	/* Refresh/Reissue Token
	 * POST
	 * /v3/auth/tokens - IssueToken
	 * Usage: Reissues a token for the caller using its current token
	 */
	static Boolean Refresh(IamUser callerUser, 
			Response.Status expectedStatus, 
			String meta, String tokenPathPrefix) {            
		// The request is built from the token stored on callerUser, so Issue must have succeeded
		// before this call.
		RefreshTokenRequest req = getRefreshTokenRequestFromUser(callerUser);  
		String url = hostUrl + TokenPath(tokenPathPrefix);
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;

		try{
			response = HttpProvider.send(url, null, null, req.toJson(), ReqType.POST, TokenPath(tokenPathPrefix), meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response == null) {
			Log.d ("Refresh token response : " + response);
			return false;
		}

		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d ("Refresh token response : " + response.getStatus());
			return false;
		}

		// A matched status other than 200 or 201 is an expected refusal; it skips this block and
		// returns true without touching the stored token.
		if (response.getStatus() == Response.Status.OK.getStatusCode() || response.getStatus() == Response.Status.CREATED.getStatusCode()) {

			String newToken = response.getHeaders().get("X-Subject-Token").get(0);
			// The reissued token must differ from the one sent, otherwise the call fails. The new
			// token is stored before the user_id check, so if that check then fails, the new token
			// stays stored.
			if (newToken.equals(callerUser.getToken())) { // The same token received.
				Log.e ("Same token reissued");
				return false;

			} else {
				callerUser.setToken(newToken);
			}

			JSONObject respObj;             
			try {
				// Unlike Issue, both 200 and 201 replies here must carry a body with a matching
				// user_id.
				respObj = new JSONObject(response.getBody());
				String rxUserId = respObj.getString("user_id");
				if (!rxUserId.equals(callerUser.getUserId())) {
					Log.d("Invalid user id");
					return false;
				}
			} catch (JSONException e) {
				Log.logStackTrace(e);
				return false;
			} 
		}

		return true;
	}




	/* Validate
	 * GET
	 * /v3/auth/tokens - ValidateToken 
	 *  The token to validate is sent in the X-Auth-Token header
	 */


	private static Boolean Validate(IamUser callerUser, 
			Response.Status expectedStatus, String meta, String tokenVal, String tokenPathPrefix) {
		// The token comes in as a parameter rather than from the user, so an older or revoked
		// token can be checked. callerUser is used only for the user_id comparison.
		String url = hostUrl + TokenPath(tokenPathPrefix);
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("X-Auth-Token", tokenVal);
		try {
			response = HttpProvider.send(url, null, headerMap, null, ReqType.GET, TokenPath(tokenPathPrefix), meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response == null) {
			Log.d ("Validate token response : " + response);
			return false;
		}
		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d ("Validate token response : " + response.getStatus());
			return false;
		}

		// Only a 200 reply is checked for user_id. An expected 401 passes without reading the
		// body.
		if (response.getStatus() == Response.Status.OK.getStatusCode()) {

			JSONObject respObj;
			try {
				respObj = new JSONObject(response.getBody());
				String rxUserId = respObj.getString("user_id");
				if (!rxUserId.equals(callerUser.getUserId())) {
					Log.d("Invalid user id");
					return false;
				}
			} catch (JSONException e) {
				Log.logStackTrace(e);
				return false;
			}
		}

		return true;
	}

	/* Delete
	 * DELETE
	 * /v3/auth/tokens - Revoke Token
	 * Usage: Revokes the caller's current token
	 */

	// Revokes token (the caller's) with the console user's token joined as "<token>_<console token>"
	public static Boolean Delete(IamUser consoleUser, IamUser callerUser, String token, Response.Status expectedStatus, String tokenPathPrefix, String meta) {

		String url = hostUrl + TokenPath(tokenPathPrefix);
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;

		Map<String, String> headerMap = new HashMap<String, String>();

		// A null token fails before any request is made, for example when no token was issued or
		// an earlier Delete cleared it.
		if(token == null){
			Log.e("Delete token Token is null for UserId " + callerUser.getUserId());
			return false; 
		}

		headerMap.put("X-Auth-Token", token + "_" + consoleUser.getToken());
		try {
			response = HttpProvider.send(url, null, headerMap, null, ReqType.DELETE, TokenPath(tokenPathPrefix), meta);
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}

		if(response == null) {
			Log.d ("Delete token response : " + response);
			return false;
		}

		// The token is cleared on any 204, before the expected-status check. So a 204 clears it
		// even when a different status was expected and false is returned.
		if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
			callerUser.setToken(null);
		}


		if(response.getStatus() != expectedStatus.getStatusCode()) {
			Log.d ("Delete token response : " + response.getStatus());
			return false;
		}

		return true;
	}
}
