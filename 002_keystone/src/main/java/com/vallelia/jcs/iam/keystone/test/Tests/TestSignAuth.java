/*
 * Tests the EC2-style signed-auth endpoint by signing a DeleteGroup request for the root user and
 * posting its parts as JSON. Execute calls Run, which builds one action/resource rule and passes
 * it to SendSignAuthReq. SendSignAuthReq signs the query, wraps the signature and parameters in an
 * Ec2Credentials body, and compares the reply status with the expected one. Each step returns
 * false at the first failure.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.Ec2Credentials;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Model.SignAuthRequest;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class TestSignAuth extends TestExternalBase{

	RootUser rootUser;
	ArrayList<IamUser> iamUserList;
	public static final String  TEST_NAME = "SignAuth";
	String path;
	String apiPathPrefix;

	public TestSignAuth(IamUser consoleUser, RootUser rootUser,
			String ec2PathPrefix, String apiPathPrefix) {
		super(consoleUser);
		this.rootUser = rootUser;
		// The path ends in ec2-auth under the EC2 prefix. hostUrl repeats it after host and port,
		// and HttpProvider.send is given both.
		this.path = QueryPath(ec2PathPrefix) + "ec2-auth";
		this.apiPathPrefix = apiPathPrefix;
		this.hostUrl = "http://" + Constants.host + Constants.portStr + path;
	}

	String hostUrl;

	@Override
	public String getName() {
		return TEST_NAME;
	}

	@Override
	public boolean Execute() {
		if(!Run()){
			return false;
		}
		return true;
	}

	private boolean Run(){
		List<HashMap<String, String>> actionRscMapList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> actionResourceItem = new HashMap<String, String>();
		actionResourceItem.put("action", "jrn:jcs:iam:DeleteGroup");
		actionResourceItem.put("resource", "jrn:jcs:iam::Group:*");
		// There is one rule: DeleteGroup on every group, with implicit allow as the string False.
		// The root user is expected to get 200 OK.
		actionResourceItem.put("implicit_allow", "False");			
		actionRscMapList.add(actionResourceItem);
		if(!SendSignAuthReq(rootUser, actionRscMapList, Response.Status.OK, ""))
			return false;
		return true;
	}

	// Sends a signed EC2 auth request and compares the response status with the expected one
	boolean SendSignAuthReq(IamUser user, List<HashMap<String, String>> actionRscMapList, Response.Status expectedStatus, String meta){
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteGroup");
		queryParams.add("Param01", "Param 01 Value 01");
		queryParams.add("Param02", "Param 02 Value 01");
		HashMap<String, String> params = new HashMap<>();
		// The user needs at least one credential and a token, and the first credential's keys are
		// used. This call adds more entries to queryParams, including the Signature entry read
		// below.
		AddGeneralQueryParams(Constants.host, "/", ReqType.GET.toString(), true, user.getCredentialList().get(0).getAccessKey(), user.getCredentialList().get(0).getSecretKey(), user.getToken(), queryParams, null, true, null);
		Set<String> queryParamKeySet = queryParams.keySet();
		Iterator<String> queryParamKeySetIt = queryParamKeySet.iterator();
		while (queryParamKeySetIt.hasNext()) {
			String queryParam =  queryParamKeySetIt.next();
			List<String> paramValList = queryParams.get(queryParam);
			// Only the first value of each key is kept, which flattens the multi-valued map into
			// the plain map that Ec2Credentials takes.
			params.put(queryParam, paramValList.get(0));
		}
		String signature = params.get("Signature");
		// The signature goes in its own Ec2Credentials argument, so it is removed from the
		// parameter map passed beside it.
		params.remove("Signature");
		Ec2Credentials ec2Cred = new Ec2Credentials(user.getCredentialList().get(0).getAccessKey(), Constants.host, ReqType.GET.toString(), params, "/", actionRscMapList, null, "", signature);
		SignAuthRequest signAuthReq = new SignAuthRequest(ec2Cred);
		String reqBody = signAuthReq.toJson();

		com.vallelia.jcs.iam.keystone.test.http.Response response = HttpProvider.send(hostUrl, null, null, reqBody, ReqType.POST, path, meta);
		// A null response, which HttpProvider gives on a transport error, counts as a failed
		// check.
		if(response == null)
			return false;
		if(expectedStatus.getStatusCode() == response.getStatus())
			return true;
		return false;
	}

}
