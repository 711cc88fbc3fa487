/*
 * Tests the token-auth endpoint by building a canonical request string, HMAC-signing it with the
 * root user's secret key, and posting the access key, signature, encoded string and action rules.
 * Execute keeps a fixed order: issue the root token (expect 201), run the check, then delete that
 * token through the console user (expect 204). Run depends on the token that the first step stores
 * on rootUser, because that token goes into both the signing parameters and the X-Auth-Token
 * header. Any failing step ends the sequence with false.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.Credentials;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Model.S3AuthRequest;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class TestTokenAuth extends TestExternalBase{

	RootUser rootUser;
	ArrayList<IamUser> iamUserList;
	public static final String  TEST_NAME = "TestTokenAuth";
	String path;
	String apiPathPrefix;

	public TestTokenAuth(IamUser consoleUser, RootUser rootUser,
			String apiPathPrefix) {
		super(consoleUser);
		this.rootUser = rootUser;
		this.path = QueryPath(apiPathPrefix) + "token-auth";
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
		// the root user's token, sent joined with the console user's token
		if(!TestAccountToken.Issue(rootUser, TestAccountToken.getTokenRequestFromUser(rootUser, getConsoleUser().getCredentialList().get(0), true),
				Response.Status.CREATED, apiPathPrefix, "")){
			return false;
		}
		if(!Run()){
			return false;
		}
		if(!TestAccountToken.Delete(getConsoleUser(), rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, apiPathPrefix, "")){
			return false;
		}
		return true;
	}

	/**
	 * Always returns true and does no setup. postPolicySetup below is the same.
	 */
	boolean prePolicySetup(){
		return true;
	}

	boolean postPolicySetup(){
		return true;
	}

	private boolean Run(){
		List<HashMap<String, String>> actionRscMapList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> actionResourceItem = new HashMap<String, String>();
		actionResourceItem.put("action", "jrn:jcs:iam:DeleteGroup");
		actionResourceItem.put("resource", "jrn:jcs:iam::Group:*");
		actionResourceItem.put("implicit_allow", "False");			
		actionRscMapList.add(actionResourceItem);
		// Expects 200 OK for the root user on DeleteGroup over all groups.
		if(!SendTokenAuthReq(rootUser, actionRscMapList, Response.Status.OK, ""))
			return false;
		return true;
	}

	// Signs the canonical request string and compares the token auth response status with the expected one
	boolean SendTokenAuthReq(IamUser user, List<HashMap<String, String>> actionRscMapList, Response.Status expectedStatus, String meta){
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteGroup");
		queryParams.add("Param01", "Param 01 Value 01");
		queryParams.add("Param02", "Param 02 Value 01");
		HashMap<String, String> params = new HashMap<>();
		// Fills queryParams with the general parameters. The first value of each key then goes
		// into the canonical string below, so every key this call adds is signed too.
		AddGeneralQueryParams(Constants.host, "/", ReqType.GET.toString(), true, user.getCredentialList().get(0).getAccessKey(), user.getCredentialList().get(0).getSecretKey(), user.getToken(), queryParams, null, false, null);
		Set<String> queryParamKeySet = queryParams.keySet();
		Iterator<String> queryParamKeySetIt = queryParamKeySet.iterator();
		while (queryParamKeySetIt.hasNext()) {
			String queryParam =  queryParamKeySetIt.next();
			List<String> paramValList = queryParams.get(queryParam);
			params.put(queryParam, paramValList.get(0));
		}
		// The TreeMap orders keys by case-sensitive natural String order, for example Action
		// before Param01 before Param02. This gives canonicalize a fixed key order.
		SortedMap<String, Object> sortedParamMap = new TreeMap<String, Object>(params);
		String canonicalQS = Utility.canonicalize(sortedParamMap);
		// The method, host, path and canonical query string are joined by newlines, in that order,
		// for example GET, then the host, then /, then the query.
		String canStr = ReqType.GET.toString() + "\n"
				+ Constants.host + "\n"
				+ "/" + "\n"
				+ canonicalQS;
		// The signed string itself is also sent, Base64 URL-encoded. getBytes uses the platform
		// default charset, so any non-ASCII character is encoded according to the JVM setting.
		String urlEncCanStr = Base64.getUrlEncoder().encodeToString(canStr.getBytes());
		String signature = null;
		try {
			// The HMAC is taken over the raw canonical string, not the encoded copy, and is keyed
			// with the first credential's secret key.
			signature = calculateRFC2104HMAC(canStr, user.getCredentialList().get(0).getSecretKey());
		} catch (SignatureException e) {
			Log.logStackTrace(e);
			return false;
		}
		S3AuthRequest s3AuthReq = new S3AuthRequest(new Credentials(user.getCredentialList().get(0).getAccessKey(), signature, urlEncCanStr, actionRscMapList));

		HashMap<String, String> headerMap = new HashMap<String, String>();
		// The header value is the root token, an underscore, then the console token, so tokens abc
		// and xyz give abc_xyz. Both tokens must already be issued.
		headerMap.put("X-Auth-Token", user.getToken() + "_" + getConsoleUser().getToken());
		com.vallelia.jcs.iam.keystone.test.http.Response response = HttpProvider.send(hostUrl, null, headerMap, s3AuthReq.toJson(), ReqType.POST, path, meta);
		if(response == null)
			return false;
		if(expectedStatus.getStatusCode() == response.getStatus())
			return true;
		return false;
	}

}
