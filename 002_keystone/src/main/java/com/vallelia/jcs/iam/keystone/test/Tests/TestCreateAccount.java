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
	public static enum AccountType { ca, console, csa, isa};

	private static final String hostUrl = "http://" + Constants.host + Constants.port;
	private static final String create_acc_api_path = "/v3/";

	IamUser callerUser;
	String accountName;
	String password;
	AccountType accountType;


	@Override
	public String getName() {
		return TEST_NAME;
	}

	public TestCreateAccount(IamUser callerUser, String accountName, String password, AccountType accountType) {
		this.callerUser = callerUser;
		this.accountName = accountName;
		this.password = password;
		this.accountType = accountType;
	}

	@Override
	public boolean Execute() {
		if(!preTest()) {
			return false;
		}
		if(!RunTest01( callerUser, accountName, password, accountType)) {
			return false;
		}

		if(!postTest()) {
			return false;
		}
		return true;
	}



	boolean preTest() {
		if (!TestAccountToken.Issue(callerUser, TestAccountToken.getTokenRequestFromUser(callerUser), Response.Status.CREATED, "")) return false; 
		return true;
	}

	boolean postTest(){
		if (!TestAccountToken.Delete(callerUser, Response.Status.NO_CONTENT, "")) return false;
		return true;
	}



	private Boolean RunTest01(IamUser callerUser, String accountName, String password, AccountType accountType){

		if (CreateAccount( callerUser,  accountName,  password, accountType, false, Response.Status.OK, "") == null) return false;
		return true;

	}


	/*Creates an account 
	 * GET Method
	 * /v3/?Action=CreateAccount&AccountName=...&Password=...&AccountType=...
	 * Body - None
	 * Response: the new account's id, name and type
	 * Authenticates with a V2 signature when useAccessKey is set, otherwise with the caller's token
	 */
	public static RootUser CreateAccount (		
			IamUser callerUser, 
			String accountName, 
			String password, 
			AccountType accountType,
			boolean useAccessKey,
			Response.Status expectedStatus, 
			String meta) {

		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl(); 
		queryParams.add("Action", "CreateAccount");
		queryParams.add("AccountName", accountName);
		queryParams.add("Password",password);
		queryParams.add("AccountType", accountType.toString());

		Map<String, String> headerMap = new HashMap<String, String>();

		if (useAccessKey){

			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version",	"2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature = CalculateV2SignatureNonUrlEncoded (Constants.host, create_acc_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);
		}
		else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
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

		if(response.getStatus() != Response.Status.CREATED.getStatusCode() &&
				response.getStatus() != Response.Status.OK.getStatusCode()){
			return null;
		}

		JSONObject respObj, accountObj;
		try {
			respObj = new JSONObject(response.getBody());
			accountObj = respObj.getJSONObject("account");
			String id= accountObj.getString("id");
			String name = accountObj.getString("name");
			String type = accountObj.getString("type");			
			Log.f(String.format("New Account : Id:%-14s   Name:%-20s    Password:%-12s   Type:%-7s", id,name,password,type));
			RootUser rootUser = new RootUser(id, name, name, password, null, null, null);
			return rootUser;

		} catch (JSONException e) {
			Log.logStackTrace(e);
			return null;
		}


	}


}
