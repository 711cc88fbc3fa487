/*
 * Drives a reset-password scenario against the service over HTTP and checks the status code of
 * each step. Execute runs preTest, RunTest01 and postTest in order and stops at the first false;
 * preTest and postTest always return true. RunTest01 builds a token request before any change and
 * then tries a password that the server must reject with 400. It next sets a random 12-character
 * password expecting 204, checks that the saved old request is refused with 401, that a fresh
 * request gets 201, and that the issued token can be deleted with 204. ResetPassword is the shared
 * static helper that builds and sends the GET request and, on 204, records the new password on the
 * subject user.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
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

public class TestResetPassword extends TestExternalBase {
	public static final String TEST_NAME ="TestResetPassword";
	
	/**
	 * Scheme, host and port joined into one base; ResetPassword appends reset_pwd_api_path to it
	 * for every request.
	 */
	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;
    private static final String reset_pwd_api_path  = Constants.api_version_path;

    IamUser consoleUser;
    RootUser rootUser;
    String tokenPathPrefix;

    
	@Override
	public String getName() {
		return TEST_NAME;
	}
	 
	/**
	 * consoleUser goes to the base class and is also kept here; tokenPathPrefix is the path prefix
	 * used by the token issue and delete calls in RunTest01.
	 */
	public TestResetPassword(IamUser consoleUser, RootUser rootUser, String tokenPathPrefix)
	{	
		super(consoleUser);
		
		this.consoleUser = consoleUser;
		this.rootUser = rootUser;
		this.tokenPathPrefix = tokenPathPrefix;
	}
	
	@Override
	public boolean Execute() {
		if(preTest(this.getConsoleUser()) == false) return false;
		if(RunTest01(this.getConsoleUser(), this.rootUser) == false) return false;
		if(postTest(this.getConsoleUser()) == false) return false;
		
		return true;
	}

	
    public static boolean preTest(IamUser consoleUser) {
    	return true;
    }
    	
    public static boolean postTest(IamUser consoleUser) {
        return true;
    }
    private Boolean RunTest01(IamUser consoleUser, IamUser callerUser){
    	
		// Built before any reset, so it holds the credentials in effect now; it is replayed after
		// the reset to show that the old password no longer works.
		CreateTokenRequest cTROldPassword = TestAccountToken.getTokenRequestFromUser(callerUser, consoleUser.getCredentialList().get(0),true); 
		
		String invalidPassword = "1111111111";
		Log.i("Invalid Passoword Set is \"" + invalidPassword+"\"");
		// useAccessKey is false, so the password is sent encrypted with the console user's secret
		// key, and the server must answer 400.
		if(ResetPassword(this.getConsoleUser(), callerUser, false, invalidPassword, Response.Status.BAD_REQUEST, ""))
    	{
        }
		else
		{
			Log.e("Reset password failed");
    		return false;
		}	

		String validPassword = Utility.generateRandomPassword(12);
		Log.i("Passoword Set");
		if(ResetPassword(this.getConsoleUser(), callerUser, false, validPassword, Response.Status.NO_CONTENT, ""))
    	{
        }
		else
		{
			Log.e("Reset password failed");
    		return false;
		}
		
		// Now Check old password is not working
		if(TestAccountToken.Issue(callerUser, cTROldPassword, Response.Status.UNAUTHORIZED, tokenPathPrefix, ""))
		{
			
		}
		else
		{
			Log.e("Token Issue failed after reset password");
    		return false;
		}
		
		// Now with new password issue token.
		CreateTokenRequest cTR = TestAccountToken.getTokenRequestFromUser(callerUser, consoleUser.getCredentialList().get(0),true); 
		if(TestAccountToken.Issue(callerUser, cTR, Response.Status.CREATED, tokenPathPrefix, ""))
		{
			
		}
		else
		{
			Log.e("Token Issue failed after reset password");
    		return false;
		}
		
		// Deletes the token now held by callerUser, with consoleUser also passed in, and expects
		// 204.
		if(TestAccountToken.Delete(consoleUser,callerUser, callerUser.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, ""))
		{
			
		}
		else
		{
			Log.e("Token Delete failed after reset password");
    		return false;
		}

		
        return true;
   }
    

	/**
	 * Returns true only when the response status equals expectedStatus, so an expected 400 still
	 * counts as success; a thrown exception or a null response gives false.
	 */
	public static boolean ResetPassword(IamUser consoleUser ,IamUser subjectUser, boolean useAccessKey, String password, Response.Status expectedStatus, String meta)
	{
		  MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
	      queryParams.add("Action", "ResetPassword");
	      queryParams.add("AccountId",subjectUser.getAccId());
       
	      Log.d("Account ID:" +  subjectUser.getAccId() + " New password to set");
	      Log.d("AccessKey :" +  consoleUser.getCredentialList().get(0).getAccessKey());
	      Map<String,  String> headerMap = new HashMap<String, String>();
	      // Access-key mode: every parameter, including the plain password and a timestamp, is
	      // added before the signature is calculated, and Signature is appended last so it is not
	      // part of the signed set.
	      if (useAccessKey)
	      {
		      queryParams.add("Password", password);
		      queryParams.add("AccessKey", consoleUser.getCredentialList().get(0).getAccessKey());
		      queryParams.add("JCSAccessKeyId", consoleUser.getCredentialList().get(0).getAccessKey());
		      queryParams.add("SignatureVersion", "2");
		      queryParams.add("SignatureMethod", "HmacSHA256");
		      queryParams.add("Version", "2009-03-31");
		      queryParams.add("Timestamp", Utility.getDateString(new Date()));
		      String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, reset_pwd_api_path,"GET",queryParams, consoleUser.getCredentialList().get(0).getSecretKey());
		      queryParams.add("Signature", signature);
	      }else
	      {
		      // Token mode: the password is encrypted with the console user's secret key, and the
		      // header map passed to AddGeneralQueryParams along with the console token is the one
		      // sent with the request.
		      queryParams.add("Password", IamUser.getEncryptedPassword(consoleUser.getCredentialList().get(0).getSecretKey(), password));
		      queryParams.add("AccessKey", consoleUser.getCredentialList().get(0).getAccessKey());
		      AddGeneralQueryParams( Constants.host, reset_pwd_api_path, ReqType.GET.toString(),false,null,null,consoleUser.getToken(),null, headerMap,false, consoleUser.getToken());
	      }
	      com.vallelia.jcs.iam.keystone.test.http.Response response = null;
			try 
			{
				response = HttpProvider.send(hostUrl + reset_pwd_api_path, queryParams, headerMap, null, ReqType.GET,"ResetPassword", meta);
			}
			catch (Exception e)
			{
				Log.logStackTrace(e);
				return false;
			}
	
			if(response == null)
			{
				Log.e("Reset password response : " + response);
				return false;
			}
			
			if (response.getStatus() != expectedStatus.getStatusCode())
			{
				Log.e("Reset password response : " + response.getStatus());
				return false;
			}
			
			// Only a 204 records the password on subjectUser, so later token requests for that
			// user use the new value.
			if(response.getStatus() == Response.Status.NO_CONTENT.getStatusCode() )
			{
				 subjectUser.setPassword(password);
			}
		 
			
			return true;
	}
	
	
}
