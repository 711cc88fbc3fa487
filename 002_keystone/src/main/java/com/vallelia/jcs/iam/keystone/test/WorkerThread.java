package com.vallelia.jcs.iam.keystone.test;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Tests.TestAccountToken;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * One client of the load test. The threads together run LoadTest.TotalNoOfRequests requests: each
 * request is taken from that shared count. The requests of a thread cycle through issuing a token for
 * the console account CredId (POST auth/tokens), validating it (GET auth/tokens) and revoking it
 * (DELETE auth/tokens); each is timed by HttpProvider into the KPI table.
 */
public class WorkerThread implements Runnable {

	private String name;
	private int credId;

	public WorkerThread(String name, int credId) {
		this.name = name;
		this.credId = credId;
	}

	// Takes one of the requests left to run; false when none is left
	private static boolean takeRequest() {
		synchronized (LoadTest.class) {
			if (LoadTest.TotalNoOfRequests <= 0)
				return false;
			LoadTest.TotalNoOfRequests--;
			return true;
		}
	}

	@Override
	public void run() {
		TestRootAccount.AccountCredentials acc = TestRootAccount.consoleAcc.get(credId);
		IamUser user = new IamUser(acc.getAccId(), acc.getAccName(), acc.getPassword(), acc.getUserId(), "", null);
		user.addCredential(acc.getAccessKey(), acc.getSecretKey(), null);

		int step = 0;
		int sent = 0;
		int failed = 0;
		while (takeRequest()) {
			boolean ok;
			if (user.getToken() == null)
				step = 0;
			switch (step) {
			case 0:
				ok = TestAccountToken.Issue(user, TestAccountToken.getTokenRequestFromUser(user, user.getCredentialList().get(0), true),
						Response.Status.CREATED, Constants.api_version_path, "");
				break;
			case 1:
				ok = Validate(user);
				break;
			default:
				ok = TestAccountToken.Delete(user, user, user.getToken(), Response.Status.NO_CONTENT, Constants.api_version_path, "");
				break;
			}
			sent++;
			if (!ok)
				failed++;
			step = (step + 1) % 3;
		}
		Log.i("Thread " + name + ": requests:" + sent + " failed:" + failed);
	}

	// GET auth/tokens with the user's token: 200 while it is live
	private static boolean Validate(IamUser user) {
		String url = Constants.protocol + Constants.host + Constants.portStr + Constants.api_version_path + "/auth/tokens";
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put(Constants.X_AUTH_TOKEN, user.getToken());
		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(url, null, headerMap, null, ReqType.GET, Constants.api_version_path + "/auth/tokens", "");
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
		return response != null && response.getStatus() == Response.Status.OK.getStatusCode();
	}
}
