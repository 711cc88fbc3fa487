/*
 * Builds a signed request for the sign-auth-ex endpoint from the first credential of `user`, posts
 * it, and reports whether the outcome matches the expected status. Query parameters pass through
 * `TestExternalBase.AddGeneralQueryParams`, are reduced to one value per key, sorted,
 * canonicalized and joined with method, host and path into a string that is HMAC-signed. The
 * signature, the URL-safe Base64 form of that string and the action/resource list travel together
 * as JSON. A 200 reply's identifiers are checked before the status comparison.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.Credentials;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.S3AuthRequest;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.vallelia.jcs.iam.keystone.test.http.Response;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.security.SignatureException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class S3AuthEx
{

	public static final String TEST_NAME  = "SignAuthEx";
	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;

	/**
	 * Reads credential index 0, so the user's credential list must not be empty.
	 */
	public static boolean SendReq(IamUser consoleUser, IamUser user, List<HashMap<String, String>> actionRscMapList, Status expectedStatus, String pathPrefix , String meta)
	{
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteGroup");
		queryParams.add("Param01", "Param 01 Value 01");
		queryParams.add("Param02", "Param 02 Value 01");

		HashMap<String, String> params = new HashMap<String, String>();
		// `queryParams` is handed to this helper before its keys are read below.
		TestExternalBase.AddGeneralQueryParams(Constants.host, "/", ReqType.GET.toString(), true, user.getCredentialList().get(0).getAccessKey(), user.getCredentialList().get(0).getSecretKey(), user.getToken(), queryParams, null, false, null);

		Set<String> queryParamKeySet = queryParams.keySet();
		Iterator<String> queryParamKeySetIt = queryParamKeySet.iterator();
		while(queryParamKeySetIt.hasNext())
		{
			String queryParam = queryParamKeySetIt.next();
			List<String> paramValList = queryParams.get(queryParam);
			// Only the first value of each key is kept for signing.
			params.put(queryParam, paramValList.get(0));
		}

		// `TreeMap` orders the keys in natural string order, giving a stable order for the
		// canonical query string.
		SortedMap<String, Object> sortedParamMap = new TreeMap<String,Object>(params);
		String canonicalQS = Utility.canonicalize(sortedParamMap);

		// The string to sign has four newline-separated parts: method, host, path "/" and the
		// canonical query.
		String canStr = ReqType.GET.toString() + "\n" + Constants.host + "\n" + "/" + "\n" + canonicalQS;
		// URL-safe Base64 lets the exact signed text travel in the JSON body.
		String urlEncCanStr = Base64.getUrlEncoder().encodeToString(canStr.getBytes());

		String signature = "";
		try
		{
			signature = TestExternalBase.calculateRFC2104HMAC(canStr, user.getCredentialList().get(0).getSecretKey());
		}
		catch (SignatureException e)
		{
			Log.logStackTrace(e);
			return false;
		}

		S3AuthRequest s3AuthReq = new S3AuthRequest(new Credentials(user.getCredentialList().get(0).getAccessKey(), signature, urlEncCanStr, actionRscMapList));
		Response response = HttpProvider.send(hostUrl + pathPrefix + "/sign-auth-ex", null , null, s3AuthReq.toJson(), ReqType.POST, pathPrefix + "/sign-auth-ex", meta);
		if(null == response)
		{
			return false;
		}
		if(response.getStatus() == Status.OK.getStatusCode())
		{
			try
			{
				JSONObject resp = new JSONObject(response.getBody());
				// `token_id` is only required to be present; `getString` throws if it is missing,
				// which the catch below turns into false.
				resp.getString("token_id");
				String userId = resp.getString("user_id");
				String accountId = resp.getString("account_id");

				if( !Utility.IsValidAccountIdForService(accountId) )
				{
					Log.e("Not a valid account id : " + accountId);
					return false;
				}

				if( !Utility.IsValidUserIdForService(userId) )
				{
					Log.e("Not a valid user id : " + userId);
					return false;
				}


			}
			catch (JSONException e)
			{
				Log.logStackTrace(e);
				return false;
			}
		}

		// A 200 reply whose body passes every check still yields false unless `expectedStatus` is
		// also 200.
		if(expectedStatus.getStatusCode() == response.getStatus())
		{
			return true;
		}
		return false;
	}
}
