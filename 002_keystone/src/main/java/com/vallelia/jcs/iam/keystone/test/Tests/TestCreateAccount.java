/*
 * Creates an account through the query-style CreateAccount action and checks the reply status.
 * Execute runs three steps in order: issue a token for the caller, create the account with that
 * token, then revoke the token. TestAccountToken.Issue stores the token on the IamUser, and both
 * CreateAccount and the revoke step read it from there. The static CreateAccount can instead sign
 * the request with the caller's access key. It returns a RootUser built from the reply, or null on
 * any failure.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TestCreateAccount extends TestExternalBase {

	public static final String TEST_NAME = "TestCredential";
	/**
	 * Each constant is sent as the AccountType query value through toString, so the constant's
	 * name is the value sent.
	 */
	public static enum AccountType { ca, console, csa, isa};

	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;

	IamUser callerUser;
	String accountName;
	String password;
	AccountType accountType;
	String billingType;
	String apiPathPrefix;
	/**
	 * The status CreateAccount must receive; it is compared exactly.
	 */
	Response.Status expectedStatus;


	@Override
	public String getName() {
		return TEST_NAME;
	}

	public TestCreateAccount(IamUser callerUser, String accountName, String password, AccountType accountType, String billingType,
			String apiPathPrefix, Response.Status expectedStatus) {
		this.callerUser = callerUser;
		this.accountName = accountName;
		this.password = password;
		this.accountType = accountType;
		this.billingType = billingType;
		this.apiPathPrefix = apiPathPrefix;
		this.expectedStatus = expectedStatus;
	}

	@Override
	public boolean Execute() {
		if(!preTest()) {
			return false;
		}
		// Execute stops at the first failure, so if account creation fails it returns before
		// postTest and the issued token is not revoked.
		if(!RunTest01( callerUser, accountName, password, accountType)) {
			return false;
		}

		if(!postTest()) {
			return false;
		}
		return true;
	}



	boolean preTest() {
		// The caller acts as its own console user here, so its password is encrypted with its own
		// first credential and it must hold at least one.
		if (!TestAccountToken.Issue(callerUser, TestAccountToken.getTokenRequestFromUser(callerUser, callerUser.getCredentialList().get(0), true), Response.Status.CREATED, apiPathPrefix, "")) return false; 
		return true;
	}

	boolean postTest(){
		// Passing the caller as the console user as well makes the revoke header
		// "<token>_<token>", its own token joined to itself.
		if (!TestAccountToken.Delete(callerUser, callerUser, callerUser.getToken(), Response.Status.NO_CONTENT, apiPathPrefix, "")) return false;
		return true;
	}



	private Boolean RunTest01(IamUser callerUser, String accountName, String password, AccountType accountType){

		// The caller doubles as the console user, with token authentication and no refresh. Only a
		// non-null RootUser counts as success.
		if (CreateAccount(callerUser, callerUser, accountName, password, accountType, billingType, false, false, expectedStatus, apiPathPrefix, "") == null) return false;
		return true;

	}


	/*Creates an account 
	 * GET Method
	 * {prefix}/?Action=CreateAccount&AccountName=...&Password=...&AccountType=...&BillingType=...
	 * Body - None
	 * Response: the new account's id, name and type
	 * Authenticates with a V2 signature when useAccessKey is set, otherwise with the caller's token joined with the console
	 * user's token (password then encrypted with the console secret key, console access key sent as AccessKey)
	 * useRefreshedToken: the caller's token is re-issued first
	 */
	public static RootUser CreateAccount (		
			IamUser consoleUser,
			IamUser callerUser, 
			String accountName, 
			String password, 
			AccountType accountType,
			String billingType,
			boolean useAccessKey,
			boolean useRefreshedToken,
			Response.Status expectedStatus, 
			String apiPathPrefix,
			String meta) {

		// The same path is used for the request URL and, in the signed branch, as input to the
		// signature.
		String create_acc_api_path = QueryPath(apiPathPrefix);
		// The optional reissue runs first so the token used below is the fresh one that Refresh
		// stored. The refresh must return 201.
		if (useRefreshedToken && !TestAccountToken.Refresh(callerUser, Response.Status.CREATED, meta, apiPathPrefix)) return null;

		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl(); 
		queryParams.add("Action", "CreateAccount");
		queryParams.add("AccountName", accountName);
		queryParams.add("AccountType", accountType.toString());
		queryParams.add("BillingType", billingType);

		Map<String, String> headerMap = new HashMap<String, String>();

		if (useAccessKey){

			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version",	"2009-03-31");
			queryParams.add("Password",password);
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			// The signature is computed over the parameters present at this point, including
			// Password and Timestamp. So Signature must be added last, and nothing may be added to
			// queryParams after it.
			String signature = CalculateV2SignatureNonUrlEncoded (Constants.host, create_acc_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			AddGeneralQueryParams(Constants.host, create_acc_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
			// In this branch only the console user's first credential is used; the caller's own
			// credential plays no part.
			queryParams.add("Password", IamUser.getEncryptedPassword(consoleUser.getCredentialList().get(0).getSecretKey(), password));
			queryParams.add("AccessKey", consoleUser.getCredentialList().get(0).getAccessKey());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl + create_acc_api_path, queryParams, headerMap, null, ReqType.GET, "CreateAccount", meta);

		} catch (Exception e) {
			Log.logStackTrace(e);
			return null;
		}

		if(response == null){
			Log.e("Create Account response : " + response);
			return null;
		}

		if(response.getStatus() != expectedStatus.getStatusCode()){
			Log.e ("Create Account  response : " + response.getStatus());
			return null;
		}

		// A matched status other than 200 or 201 also yields null, because no account body is
		// expected with it.
		if(response.getStatus() != Response.Status.CREATED.getStatusCode() &&
				response.getStatus() != Response.Status.OK.getStatusCode()){
			return null;
		}

		JSONObject respObj, accountObj;
		try {
			respObj = new JSONObject(response.getBody());
			// The reply must hold an "account" object with id, name and type. Any missing field
			// throws JSONException, which yields null.
			accountObj = respObj.getJSONObject("account");
			String id= accountObj.getString("id");
			String name = accountObj.getString("name");
			String type = accountObj.getString("type");			
			Log.f(String.format("New Account : Id:%-14s   Name:%-20s    Password:%-12s   Type:%-7s", id,name,password,type));
			// The returned user pairs the server's id and name with the plain password the caller
			// passed in, not the encrypted form sent in the token branch. The name fills two
			// arguments, and the last three are null.
			return new RootUser(id, name, name, password, null, null, null);

		} catch (JSONException e) {
			Log.logStackTrace(e);
			return null;
		}


	}


}
