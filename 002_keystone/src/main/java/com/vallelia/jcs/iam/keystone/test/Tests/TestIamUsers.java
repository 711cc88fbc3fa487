/*
 * Runs an end-to-end scenario against an IAM user API over HTTP and supplies static request
 * helpers that other tests can reuse. RunTest01 uses preTest01 to issue a root token and create
 * two IAM users and their credentials. It then checks reads, listings, password and email updates,
 * and token issue and delete against expected status codes, and tears everything down through
 * postTest01. Each request helper builds an Action query and authenticates either with a version-2
 * HmacSHA256 signature over the query or with the caller's token. It then sends a GET to hostUrl
 * plus path and compares the returned status with the expected one. Successful creates and deletes
 * keep the root user's list of IAM users in step with the server, and every sequence stops at the
 * first failed step and returns false.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.Validators;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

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
 * Holds the root user, the IAM users under test and the token path prefix for one run. The console
 * user goes to the base class and supplies the first credential used in every token request, plus
 * the extra token sent in console-token mode.
 */
public class TestIamUsers extends TestExternalBase {
	
	public static final String TEST_NAME = "TestIamUsers";
	
	@Override
	public String getName() {
		return TEST_NAME;
	}
	RootUser rootUser;
	/**
	 * Must hold at least two users, because RunTest01 and preTest01 read indexes 0 and 1 directly.
	 */
	List<IamUser> subjectUserList;
	String tokenPathPrefix;
	
	public TestIamUsers(IamUser consoleUser, RootUser rootUser, List<IamUser> subjectUserList, String tokenPathPrefix) {
		super(consoleUser);
		this.rootUser = rootUser;
		this.subjectUserList = subjectUserList;
		this.tokenPathPrefix = tokenPathPrefix;
	}

	@Override
	public boolean Execute() {
		// Runs the single scenario; its boolean is the test's pass or fail result.
		return RunTest01(hostUrl);
	}

	private Boolean RunTest01(String url) 
	{
		// Reused for every token issue below, each time rebuilt from the user whose token is
		// wanted.
		CreateTokenRequest cTR = null;
		
		// Execute precondition
		if(!preTest01( this, consoleUser, rootUser,  rootUser,  subjectUserList, tokenPathPrefix, true))
		{
			return false;
		}
		
		// Get root user details using root user
		Log.d(getName() + " : Getting root user details using root user AK/Signature method");
		// Root reads its own record using its access key; GetUser then checks that the returned
		// account id and user id match the subject's.
		if(!GetUser(rootUser, rootUser, Response.Status.OK, true, ""))
		{
			return false;
		}
		
		// Get IAM user 0 details using the root user
		Log.d(getName() + " : Getting iam user 0 user details using root user AK/Signature method");
		Log.d("TestIamUsers : 08");
		if(!GetUser(rootUser, subjectUserList.get(0), Response.Status.OK, true, ""))
		{
			return false;
		}
		
		
		// Get root user details using the IAM user 0
		Log.d(getName() + " : Getting root user details using iam user AK/Signature method");
		// An IAM user reading the root record must be refused with 403. GetUser returns true when
		// the refusal arrives as expected, and skips body checks for non-OK statuses.
		if(!GetUser(subjectUserList.get(0), rootUser, Response.Status.FORBIDDEN, true, ""))
		{
			return false;
		}

		// List users using the root user
		Log.d(getName() + " : Listing users using root account user AK/Signature method");
		// Root lists users; ListUser requires every entry to carry account_id, id and name.
		if(!ListUser(rootUser, rootUser, Response.Status.OK, true, ""))
		{
			return false;
		}
		
		// List users using the IAM user 0
		Log.d(getName() + " : Listing users using iam user 0 user AK/Signature method");
		// The first argument only supplies the expected user count; the caller here is IAM user 0,
		// which must get 403.
		if(!ListUser(rootUser, subjectUserList.get(0), Response.Status.FORBIDDEN, true, ""))
		{
			return false;
		}
		
		
		// ----------------
		// Change password for any one of them
		// ---------------
		
		// Change password using root
		Log.i(getName() + " : Changing iam user 0 user password using root user AK signature method NOT implemented");
		String newPassword01 = Utility.generateRandomPassword(12);
		// On a matching status, ChangePassword stores the new password on the user object, so the
		// token request built next is built from a user that already holds it.
		if(!ChangePassword(rootUser, subjectUserList.get(0), Response.Status.OK, true, newPassword01, ""))
		{
			return false;
		}
		
		// Issue token for IAM user 0
		Log.d(getName() + " : Create token for iam user 0");
		// The token request combines IAM user 0 with the console user's first credential.
		cTR = TestAccountToken.getTokenRequestFromUser(subjectUserList.get(0), consoleUser.getCredentialList().get(0), true);
		if(!TestAccountToken.Issue(subjectUserList.get(0), cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			return false;
		}
		
		// Delete token using token of root
		Log.d(getName() + " : Delete token for iam user 0");
		// Deletes the root user's current token, with the root user as caller; a fresh root token
		// is issued after the email change below.
		if(!TestAccountToken.Delete(consoleUser, rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			return false;
		}
		
		// -----------------------------------
		
		// Change email of root user using rootuser AK / Signature method
		Log.d(getName() + " : Change email for root account using root account using AK/Signature method");
		String seed = Utility.getNext();
		String newEmail01 = rootUser.getName() + seed + "@corp.example";
		// Because the subject is a RootUser, ChangeEmail also stores the new address on the local
		// object after success.
		if(!ChangeEmail(rootUser, rootUser, Response.Status.OK, true, newEmail01, ""))
		{
			return false;
		}
		
		// Create token using root user token
		Log.d(getName() + " : Issue token using root account");
		cTR = TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true);
		// Re-issues a root token so that root again holds one, which postTest01 deletes at the
		// end.
		if(!TestAccountToken.Issue(rootUser, cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			return false;
		}
		
		// Delete token using iam 0 user token
		Log.d(getName() + " : Delete token for iam user 0");
		// Removes the token just issued for IAM user 0, with that user as both caller and token
		// owner.
		if(!TestAccountToken.Delete(consoleUser, subjectUserList.get(0), subjectUserList.get(0).getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			return false;
		}
		
		// ----------------
		
		Log.d("TestIamUsers : 19");
		// A second password change for IAM user 0, followed by a token issue that uses the updated
		// local password.
		String newPassword02 = Utility.generateRandomPassword(12);
		if(!ChangePassword(rootUser, subjectUserList.get(0), Response.Status.OK, true, newPassword02, ""))
		{
			return false;
		}
		
		Log.d("TestIamUsers : 20");
		// Create token using that password
		cTR = TestAccountToken.getTokenRequestFromUser(subjectUserList.get(0), consoleUser.getCredentialList().get(0), true);
		if(!TestAccountToken.Issue(subjectUserList.get(0), cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			return false;
		}
		
		Log.d("TestIamUsers : 21");
		// Delete token of IAM user 0
		if(!TestAccountToken.Delete(consoleUser, subjectUserList.get(0), subjectUserList.get(0).getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			return false;
		}
		
		//-------------
		
		Log.d("TestIamUsers : 23");
		String newPassword03 = Utility.generateRandomPassword(12);
		// IAM user 1 changes its own password using the access key of its own first credential,
		// and must succeed.
		if(!ChangePassword(subjectUserList.get(1), subjectUserList.get(1), Response.Status.OK, true, newPassword03, ""))
		{
			return false;
		}
		
		Log.d("TestIamUsers : 24");
		// Create token using that password
		cTR = TestAccountToken.getTokenRequestFromUser(subjectUserList.get(1), consoleUser.getCredentialList().get(0), true);
		if(!TestAccountToken.Issue(subjectUserList.get(1), cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			return false;
		}
		
		Log.d("TestIamUsers : 25");
		// Delete token of IAM user 1
		if(!TestAccountToken.Delete(consoleUser, subjectUserList.get(1), subjectUserList.get(1).getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			return false;
		}
		
		// Change email using AK/SK
		Log.d("ROOT user changing mail for iam user");
		seed = Utility.getNext();
		String email02 = subjectUserList.get(1).getName() + seed + "@corp.example";
		// Root changes IAM user 1's email. The subject is not a RootUser, so the local object
		// keeps its previous email.
		if(!ChangeEmail(rootUser, subjectUserList.get(1), Response.Status.OK, true, email02, ""))
		{
			return false;
		}
		
		// Check with IAM user itself
		if(!TemporaryDisable)
		{	
			Log.d("IAM user changing mail for itself");
			seed = Utility.getNext();
			String email03 = subjectUserList.get(1).getName() + seed + "@corp.example";
			if(!ChangeEmail(subjectUserList.get(1), subjectUserList.get(1), Response.Status.FORBIDDEN, true, email03, ""))
			{
				return false;
			}
		}
		
		// Execute postcondition
		if(!postTest01(this, consoleUser, rootUser, rootUser, subjectUserList, tokenPathPrefix))
		{
			return false;
		}
		
		return true;
		
	}

	/**
	 * Gates the IAM user's self email-change check in RunTest01; while this is true, that step is
	 * skipped.
	 */
	Boolean TemporaryDisable = true;

	
	/**
	 * Sets up the shared fixture: a root token, IAM users 0 and 1, and one credential each.
	 * callerUser authenticates only the token-mode creation of user 0, and useConsoleToken is
	 * passed through to that call and to the token-mode credential call.
	 */
	public static boolean preTest01(TestBase testBase, IamUser consoleUser, RootUser rootUser, IamUser callerUser, List<IamUser> subjectUserList,
			String tokenPathPrefix, boolean useConsoleToken)
	{
		CreateTokenRequest cTR;
		
		// Create token using root user
		Log.d(testBase.getName() + " : Create token for root user");
		// Issued first because the token-mode create calls that follow authenticate with a token
		// rather than with a signature.
		cTR = TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true);
		if(!TestAccountToken.Issue(rootUser, cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			return false;
		}

		// Create an IAM users using root user
		Log.d(testBase.getName() + " : Create an IAM user 0 using root user using token");
		// Token mode (useAccessKey false): the caller's token, plus the console token when
		// useConsoleToken is set, goes in the headers.
		if(!CreateUser(consoleUser, rootUser, callerUser, subjectUserList.get(0), Response.Status.OK, false, useConsoleToken, ""))
		{
			return false;
		}

		Log.d(testBase.getName() + " : Create an IAM user 0 again with same user name using root user using token");
		// Repeating the same name must return 409. CreateUser neither parses that body nor adds
		// the user to the root's list again, so the list holds user 0 once.
		if(!CreateUser(consoleUser, rootUser, callerUser, subjectUserList.get(0), Response.Status.CONFLICT, false, useConsoleToken, ""))
		{
			return false;
		}
			
		Log.d(testBase.getName() + " : Create an IAM user 1 using root user using Access Key / Signature");
		// Access-key mode: signs with the root user's first credential and fails before sending if
		// its access key or secret key is null or empty.
		if(!CreateUser(rootUser, rootUser, subjectUserList.get(1), Response.Status.OK, true, ""))
		{
			return false;
		}
			
		// Create users' credentials using root user
		
		Log.d(testBase.getName() + " : Create credential for IAM user 0 using root user using root user token method");
		if(!TestCredential.CreateCredential(consoleUser, rootUser, subjectUserList.get(0), false, Response.Status.OK, useConsoleToken, true, ""))
		{
			return false;
		}

		Log.d(testBase.getName() + " : Create credential for IAM user 1 using root user using root user AK/Signature method");
		if(!TestCredential.CreateCredential(rootUser, subjectUserList.get(1), Response.Status.OK, true, ""))
		{
			return false;
		}
		
		return true;
	}
	// subjectUserList may be the root user's own list, from which DeleteUser removes: with one user left, only that one is cleaned up
	public static boolean postTest01(TestBase testBase, IamUser consoleUser, RootUser rootUser, IamUser callerUser, List<IamUser> subjectUserList,
			String tokenPathPrefix)
	{
		Log.d(testBase.getName() + " : Delete iam 0 credential using root");
		if(!TestCredential.DeleteCredential(rootUser, subjectUserList.get(0), Response.Status.NO_CONTENT, true, ""))
		{
			return false;
		}

		Log.d(testBase.getName() + " : Delete iam 1 credential using root");
		// The size check lets the same teardown serve a list with a single user; the && skips the
		// delete entirely in that case.
		if(subjectUserList.size() > 1 && !TestCredential.DeleteCredential(rootUser, subjectUserList.get(1), Response.Status.NO_CONTENT, true, ""))
		{
			return false;
		}
		
		// Delete IAM users using root user
		Log.d(testBase.getName() + " : Delete iam 1 user using root");
		// Token mode with the console token appended, using root as caller.
		if(subjectUserList.size() > 1 && !DeleteUser(consoleUser, rootUser, rootUser, subjectUserList.get(1), Response.Status.NO_CONTENT, false, true, ""))
		{
			return false;
		}
		

		Log.d(testBase.getName() + " : Delete iam 0 user using root");
		if(!DeleteUser(consoleUser, rootUser, rootUser, subjectUserList.get(0), Response.Status.NO_CONTENT, true, true, ""))
		{
			return false;
		}
		
		Log.d(testBase.getName() + " : Delete root user token");
		// Deletes whichever root token is current, so preTest01 or a later re-issue must have left
		// one on rootUser.
		if(!TestAccountToken.Delete(consoleUser, rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			return false;
		}
	
		Log.d("TestIamUsers : 34");
		return true;
	}
	
	/**
	 * Base URL built from the configured host and port string; every helper appends path to it
	 * when sending.
	 */
	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;
	/**
	 * Computed once when the class loads; the same path is both the request target and part of
	 * each version-2 signature.
	 */
	private static final String path = QueryPath(Constants.api_version_path);
	
	/**
	 * Passes a null console user with useConsoleToken false, so the console token is never read in
	 * token mode.
	 */
	public static Boolean CreateUser(RootUser rootUser, IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String meta)
	{
		return CreateUser(null, rootUser, callerUser, subjectUser, expectedStatus, useAccessKey, false, meta);
	}
	
	// useConsoleToken: token mode sends "<caller token>_<console token>"
	public static Boolean CreateUser(IamUser consoleUser, RootUser rootUser, IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, Boolean useConsoleToken, String meta)
	{
		// The query holds the action and the new user's name and password; authentication
		// parameters are appended to it below.
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "CreateUser");
		queryParams.add("Name", subjectUser.getName());
		queryParams.add("Password", subjectUser.getPassword());
		
		// The Email parameter is sent only when it passes validation. The response email is still
		// compared with the subject's stored email afterwards.
		if(Validators.IsValidEmail(subjectUser.getEmail()))
			queryParams.add("Email", subjectUser.getEmail());
		
		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			// Access-key mode always signs with the caller's first credential; an empty list would
			// throw here rather than return false.
			String accessKey = callerUser.getCredentialList().get(0).getAccessKey();
			
			if(accessKey == null || accessKey.isEmpty())
			{
				Log.e("Empty access key");
				return false;
			}
			
			String secretKey = callerUser.getCredentialList().get(0).getSecretKey();
			
			if(secretKey == null || secretKey.isEmpty())
			{
				Log.e("Empty access key");
				return false;
			}
			
			queryParams.add("JCSAccessKeyId", accessKey);
			
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			// Stamped with the current time for each request, so two signatures of otherwise
			// identical queries differ.
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
			
			// Signed over every parameter added so far, with the same host, path and GET method
			// that the send below uses. Signature must therefore be added last, because anything
			// added after it would not be covered.
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, secretKey);
			queryParams.add("Signature", signature);
		}
		else { 
			headerMap = new HashMap<String, String>();
			// Token mode sends no signing parameters; AddGeneralQueryParams fills the header map
			// from the caller's token and, when useConsoleToken is set, the console user's token.
			AddGeneralQueryParams(Constants.host, path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false,
					useConsoleToken ? consoleUser.getToken() : null);
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "CreateUser", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Create user response : " + res);
			return false;
		}
		 
		// Any status other than the expected one fails, including an unexpected 200 when 409 was
		// expected.
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Create user response : " + res.getStatus());
			return false;
		}
		
		// Only a 200 body is parsed; any other expected status passes without body checks and
		// leaves the local lists unchanged.
		if(res.getStatus() == Response.Status.OK.getStatusCode())
		{
			try {
				// A missing "user" object, or any missing field read below, throws JSONException,
				// which the catch turns into false.
				JSONObject respUser = new JSONObject(res.getBody()).getJSONObject("user");
				
				String accId = respUser.getString("account_id");
				// Read only to check that the fields are present
				respUser.getBoolean("enabled");
				respUser.getString("expiry");
				String id = respUser.getString("id");
				String email = respUser.getString("email");
				String name = respUser.getString("name");
				
				// The new user must belong to the caller's account, and its name and email must
				// echo what was requested.
				if(!accId.equals(callerUser.getAccId()))
				{
					Log.d("Account Id dont match");
					return false;
				}
				
				if(!email.equals(subjectUser.getEmail()))
				{
					Log.d("Email dont match");
					return false;
				}
				
				if(!name.equals(subjectUser.getName()))
				{
					Log.d("Name dont match");
					return false;
				}
				
				// Stores the server-assigned id, which the Id parameter of every later call on
				// this user depends on.
				subjectUser.setUserId(id);
				
				// Registers the user on the root's list, which ListUser uses as its expected count
				// and DeleteUser removes from.
				rootUser.addUser(subjectUser);
				
				Log.d("Success creating user");
				return true;
			} catch (Exception e) {
				Log.logStackTrace(e);
				return false;
			}
		}
		
		// Reached when a non-200 status matched the expected one, such as the 409 for a duplicate
		// name.
		return true;
	}
	
	
	public static Boolean DeleteUser(RootUser rootUser, IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String meta)
	{
		// Same console-token defaults as the CreateUser overload.
		return DeleteUser(null, rootUser, callerUser, subjectUser, expectedStatus, useAccessKey, false, meta);
	}
	
	// useConsoleToken: token mode sends "<caller token>_<console token>"
	public static Boolean DeleteUser(IamUser consoleUser, RootUser rootUser, IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, Boolean useConsoleToken, String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteUser");
		// Addresses the user by the id that CreateUser stored; a user never created here has
		// whatever id its object already holds.
		queryParams.add("Id", subjectUser.getUserId());
	
		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			// Appending an empty string turns a null access key into the text "null", so the
			// request is still signed and sent.
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
			
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
		
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else
		{
			headerMap = new HashMap<String, String>();
			AddGeneralQueryParams(Constants.host, path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false,
					useConsoleToken ? consoleUser.getToken() : null);
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "DeleteUser", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Delete user response : " + res);
			return false;
		}
		
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Delete user response status: " + res.getStatus());
			return false;
		}
		
		// Runs on any matching status, so an expected refusal also drops the user from the root's
		// local list.
		rootUser.removeUserById(subjectUser.getUserId());
		
		return true;
	}
	
	
	public static Boolean ChangePassword(IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String newPassword,String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "UpdateUser");
		queryParams.add("Id", subjectUser.getUserId());
		
		// Action and Id are already in the query, but an empty or null password returns true
		// without sending anything.
		if(newPassword == null || newPassword.isEmpty())
		{
			return true;
		}
			
		queryParams.add("Password", newPassword);

		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
	
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap = new HashMap<String, String>();
			// Unlike CreateUser, token mode here puts the caller's token straight into
			// X-Auth-Token, with no console token.
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "ChangePassword", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Change Password response : " + res);
			return false;
		}
		 
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Change Password response : " + res.getStatus());
			return false;
		}
		
		// Keeps the local password in step with the server whenever the status matched, even an
		// expected refusal, so later token requests built from this user use it.
		if(newPassword != null && !newPassword.isEmpty())
			subjectUser.setPassword(newPassword);
		
		return true;
	}
	
	public static Boolean ChangeEmail(IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String newEmail, String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "UpdateUser");
		queryParams.add("Id", subjectUser.getUserId());
			
		// An empty or invalid address returns true without a request, so a malformed address never
		// reaches the server.
		if(newEmail == null || newEmail.isEmpty() || !Validators.IsValidEmail(newEmail))
		{
			return true;
		}
			
		queryParams.add("Email", newEmail);

		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
						
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
	
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap = new HashMap<String, String>();
			// Token mode uses X-Auth-Token only, as in ChangePassword.
			headerMap.put("X-Auth-Token", callerUser.getToken()); 
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "ChangeEmail", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Change Email response : " + res);
			return false;
		}
		 
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Change Email response : " + res.getStatus());
			return false;
		}
		
		if(newEmail != null && !newEmail.isEmpty() && Validators.IsValidEmail(newEmail))
		{
			// Only RootUser objects take the new address locally; IAM user objects keep their
			// previous email after success.
			if(subjectUser instanceof RootUser)
				subjectUser.setEmail(newEmail);
		}
		
		return true;
	}
	
	public static Boolean GetUser(IamUser callerUser, IamUser subjectUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "GetUser");
		// Appending an empty string sends a missing user id as the text "null" instead of a null
		// value.
		queryParams.add("Id", subjectUser.getUserId()+"");

		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
	
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap = new HashMap<String, String>();
			headerMap.put("X-Auth-Token", callerUser.getToken()); 
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "GetUser", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Get user response : " + res);
			return false;
		}
		 
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Get user response : " + res.getStatus());
			return false;
		}
		
		if(res.getStatus() == Response.Status.OK.getStatusCode())
		{
			String responseBody = res.getBody();
			JSONObject respObj = null;
			try {
				respObj = new JSONObject(responseBody);
				JSONObject respUser = respObj.getJSONObject("user");
				
				// Validate account id
				String accId = respUser.getString("account_id");
				// Compared with the subject's account, not the caller's; the log shows subject,
				// received and caller account ids to tell them apart.
				if(!accId.equals(subjectUser.getAccId()))
				{
					Log.e ("Account id does not match " + "subjectAccId:" + subjectUser.getAccId() + 
							" RxAccId:" + respUser.getString("account_id") + " RootAccId:" + callerUser.getAccId());
					return false;
				}
				
				// Validate user id
				String userId = respUser.getString("id");
				// The returned id must equal the subject's stored id, which confirms the server
				// resolved the requested user.
				if(!userId.equals(subjectUser.getUserId()))
				{
					Log.e("User id does not match");
					return false;
				}
			}
			catch(JSONException e)
			{
				Log.logStackTrace(e);
				return false;
			}
		}
			
		return true;
	}
	
	// Summary of the caller (Id = caller's user id): the user, the groups it belongs to and the policies attached to it
	public static Boolean GetUserSummary(IamUser consoleUser, RootUser rootUser, IamUser callerUser, 
			Response.Status expectedStatus, Boolean useAccessKey, Boolean useConsoleToken, int expectedGroups, int expectedPolicies, String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "GetUserSummary");
		// No subject user: the summary is requested for the caller's own id.
		queryParams.add("Id", callerUser.getUserId()+"");

		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap = new HashMap<String, String>();
			AddGeneralQueryParams(Constants.host, path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false,
					useConsoleToken ? consoleUser.getToken() : null);
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "GetUserSummary", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("Get user summary response : " + res);
			return false;
		}
		 
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Get user summary response : " + res.getStatus());
			return false;
		}
		
		if(res.getStatus() == Response.Status.OK.getStatusCode())
		{
			try {
				JSONObject respObj = new JSONObject(res.getBody());
				JSONObject respUser = respObj.getJSONObject("user");
				
				// The account is checked against the root user's account and the id against the
				// caller's, so callerUser must be an IAM user of rootUser or rootUser itself.
				if(!respUser.getString("account_id").equals(rootUser.getAccId()) || !respUser.getString("id").equals(callerUser.getUserId()))
				{
					Log.e("Account id or user id does not match");
					return false;
				}
				
				JSONArray groups = respObj.getJSONArray("groups");
				JSONArray policies = respObj.getJSONArray("policies");
				// Counts must match exactly: with expectedGroups 2 and expectedPolicies 0, a reply
				// holding 2 groups and 1 policy fails.
				if(groups.length() != expectedGroups || policies.length() != expectedPolicies)
				{
					Log.e("Groups RX:" + groups.length() + " Expected:" + expectedGroups + " Policies RX:" + policies.length() + " Expected:" + expectedPolicies);
					return false;
				}
			}
			catch(JSONException e)
			{
				Log.logStackTrace(e);
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * rootUser supplies only the size of its local list; callerUser authenticates the request.
	 */
	public static Boolean ListUser(RootUser rootUser, IamUser callerUser, 
			Response.Status expectedStatus, Boolean useAccessKey, String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "ListUsers");
		
		Map<String, String> headerMap = null;
		
		if(useAccessKey)
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
						
			String signatureVersion = "2";
			queryParams.add("SignatureVersion", signatureVersion);
			
			String signatureMethod = "HmacSHA256";
			queryParams.add("SignatureMethod", signatureMethod);
			
			String version = "2009-03-31";
			queryParams.add("Version", version);
			
			String timestamp = Utility.getDateString(new Date());
			queryParams.add("Timestamp", timestamp);
	
			String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, path, "GET", queryParams, 
					callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap = new HashMap<String, String>();
			headerMap.put("X-Auth-Token", callerUser.getToken()); 
		}
		
		com.vallelia.jcs.iam.keystone.test.http.Response res = null;
		
		try {
			res = HttpProvider.send(hostUrl + path, queryParams, headerMap, null, ReqType.GET, "ListUsers", meta);
		}
		catch(Exception e)
		{
			Log.logStackTrace(e);
			return false;
		}
		if(res == null)
		{
			Log.d("List user response : " + res);
			return false;
		}
		 
		if(res.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("List user response : " + res.getStatus());
			return false;
		}
		
		if(res.getStatus() == Response.Status.OK.getStatusCode())
		{
			// forceCount is false, so the local count is passed but not enforced; only account_id,
			// id and name are required in each entry.
			if(!validateUserListResponseBody(res.getBody(), rootUser.getIamUsers().size(), false, false, false))
			{
					return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Parses the body, requires a "users" array, and optionally enforces its length and the
	 * presence of description and email in each entry.
	 */
	public static boolean validateUserListResponseBody(String responseBody, int count, boolean forceCount, boolean lookForDesc, boolean lookForEmail)
	{
		try {
			JSONObject obj = new JSONObject(responseBody);
			
			JSONArray users = obj.getJSONArray("users");
			
			// With forceCount true and count 3, a reply listing 2 users logs "RX:2 Have:3" and
			// fails.
			if(forceCount && count != users.length())
			{
				Log.e("NoOfUsers : RX:" + users.length() + " Have:" + count);
				return false;
			}
			
			// Each field is read only to check that it is present
			for (int i = 0; i < users.length(); ++i) {
				
			  if(lookForDesc)
			  {
				  users.getJSONObject(i).get("description");
			  }
			  
			  // JSONObject.get throws JSONException on a missing key, which ends the loop and
			  // returns false. An empty users array passes, since the loop never runs.
			  users.getJSONObject(i).get("account_id");
			  
			  if(lookForEmail)
			  {
				  users.getJSONObject(i).get("email");
			  }
			  
			  users.getJSONObject(i).get("id");
			  users.getJSONObject(i).get("name");
			}
		} 
		catch (JSONException e) 
		{
			Log.logStackTrace(e);
			return false;
		}
		
		return true;
	}
	
}
