/*
 * Exercises the EC2-style signed authentication endpoint. It signs a fixed GET query with the
 * user's first access/secret key pair, wraps the parameters and the detached signature in a
 * SignAuthRequest, and POSTs it as JSON. A response whose status matches the expected one counts
 * as success. For a 200 response it also checks the returned account and user ids and stores the
 * token on the user.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.Ec2Credentials;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.SignAuthRequest;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Ec2AuthEx {

	public final static String TEST_NAME = "SignAuthEx";

	private static final String hostUrl = "http://" + Constants.host
			+ Constants.portStr;

	public static boolean SendReq(IamUser consoleUser, IamUser user,
			List<HashMap<String, String>> actionRscMapList,
			Response.Status expectedStatus, String pathVersion, String meta) {

		// Parameters example
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteGroup");
		queryParams.add("Param01", "Param 01 Value 01");
		queryParams.add("Param02", "Param 02 Value 01");

		HashMap<String, String> params = new HashMap<String, String>();
		String urlPath = "/";

		// Adds the signing parameters, including the Signature entry read below, into queryParams
		// for a GET on "/" signed with the first credential. A user with no credentials makes
		// get(0) throw here.
		TestExternalBase.AddGeneralQueryParams(Constants.host, urlPath,
				ReqType.GET.toString(), true, user.getCredentialList().get(0)
						.getAccessKey(), user.getCredentialList().get(0)
						.getSecretKey(), user.getToken(), queryParams, null,
				true, null);

		Set<String> queryParamKeySet = queryParams.keySet();
		Iterator<String> queryParamKeySetIt = queryParamKeySet.iterator();

		// Flattens the multivalued map and keeps only the first value of each key, because
		// Ec2Credentials takes a plain String-to-String map.
		while (queryParamKeySetIt.hasNext()) {
			String queryParam = queryParamKeySetIt.next();
			List<String> paramValList = queryParams.get(queryParam);
			params.put(queryParam, paramValList.get(0));
		}

		String signature = params.get("Signature");

		// The signature is passed separately, not as a parameter
		params.remove("Signature");

		Ec2Credentials ec2Cred = new Ec2Credentials(user.getCredentialList()
				.get(0).getAccessKey(), Constants.host, ReqType.GET.toString(),
				params, urlPath, actionRscMapList, null, "", signature);

		SignAuthRequest signAuthReq = new SignAuthRequest(ec2Cred);

		String reqBody = signAuthReq.toJson();

		com.vallelia.jcs.iam.keystone.test.http.Response response = HttpProvider
				.send(hostUrl + pathVersion + "/ec2-auth-ex", null, null,
						reqBody, ReqType.POST, pathVersion + "/ec2-auth-ex",
						meta);

		if (expectedStatus.getStatusCode() == response.getStatus()) {
			// Verify the output and extract the token from response
			try {

				// An expected non-200 status, such as a rejected request, counts as success
				// without reading the body.
				if (response.getStatus() != Response.Status.OK.getStatusCode())
					return true;

				JSONObject resp = new JSONObject(response.getBody());

				String token = resp.getString("token_id");
				String userId = resp.getString("user_id");
				String accountId = resp.getString("account_id");

				if (!Utility.IsValidAccountIdForService(accountId)) {
					Log.e("Not a valid account id : " + accountId);
					return false;
				}

				if (!Utility.IsValidUserIdForService(userId)) {
					Log.e("Not a valid user id : " + userId);
					return false;
				}

				// Replaces the user's token, so later calls made with this user carry the one just
				// issued.
				user.setToken(token);

				return true;

			} catch (JSONException e) {
				// A body that is not JSON, or that lacks token_id, user_id or account_id, falls
				// through to return false.
				Log.logStackTrace(e);
			}
		}

		return false;
	}
}
