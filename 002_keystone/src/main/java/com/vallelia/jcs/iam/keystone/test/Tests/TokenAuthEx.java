/*
 * Sends a token-auth-ex POST carrying a list of action/resource maps and checks the reply against
 * an expected HTTP status. SendReq is the only method. A null response fails, a 200 response must
 * also carry a valid account_id and user_id, and the result is otherwise whether the status equals
 * expectedStatus.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.TokenAuthRequest;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TokenAuthEx 
{
	public static final String TEST_NAME ="TokenAuthEx";

	
	private static final String hostUrl = "http://" + Constants.host + Constants.portStr;

	static boolean SendReq(IamUser consoleUser,IamUser user, List<HashMap<String,String>> actionRscList, boolean useConsoleToken, Response.Status expectedStatus, String pathPrefix, String meta)
	{
		TokenAuthRequest tokenAuthReq = new TokenAuthRequest(actionRscList);
		Map<String, String> header = new HashMap<String, String>();
		// With useConsoleToken, user token "abc" and console token "xyz" give the header
		// "abc_xyz"; otherwise only the user's token is sent.
		header.put("X-Auth-Token", user.getToken() + (useConsoleToken?"_"+consoleUser.getToken():""));
		
		com.vallelia.jcs.iam.keystone.test.http.Response response = HttpProvider.send(hostUrl + pathPrefix + "/token-auth-ex", null, header, tokenAuthReq.toJson(), ReqType.POST,pathPrefix + "/token-auth-ex", meta);
		if(response == null)
		{
			return false;
		}
		
		// Body checks run only on 200, so a 200 with a missing or invalid id, or a body that is
		// not JSON, returns false even when 200 was expected; other statuses go straight to the
		// comparison below.
		if(response.getStatus() == Response.Status.OK.getStatusCode()){
				// Body carries "user_id", "account_id" and "role_id"
		
				try
				{
					if(response.getStatus() == Response.Status.OK.getStatusCode())
					{
						JSONObject resp = new JSONObject(response.getBody());
						
						String userId = resp.getString("user_id");
						String accountId = resp.getString("account_id");
			
						if(Utility.IsValidAccountIdForService(accountId) == false)
						{
							Log.e("Not a valid account id : " + accountId);
							return false;
						}
						if(Utility.IsValidUserIdForService(userId) == false)
						{
							Log.e("Not a valid user id : " + userId);
							return false;
						}
					}
				}
				catch(JSONException e)
				{
					Log.logStackTrace(e);
					return false;
				}
		}
		
		if(expectedStatus.getStatusCode() == response.getStatus())
		{
			return true;
		}
		
		
		return false;
	
	}
	
}
