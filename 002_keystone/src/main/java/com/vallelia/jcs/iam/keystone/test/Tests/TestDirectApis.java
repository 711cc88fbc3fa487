/*
 * Runs the "Direct" test sequence against the service over plain HTTP. It issues a token for the
 * root user, checks that the no-ops endpoint answers OK, and sends a user request that carries no
 * action parameter, which must be rejected with BAD_REQUEST. It then deletes the root user's
 * token. Each step returns a boolean, and the first failure ends the run, so later steps are
 * skipped.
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
import com.vallelia.jcs.iam.keystone.test.http.Response;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;

/**
 * Holds the root user, the subject users and the token path prefix given at construction, and
 * passes them unchanged to the static steps.
 */
public class TestDirectApis extends TestExternalBase
{

  RootUser rootUser;
  List<IamUser> subjectUserList;
  String tokenPathPrefix;

  @Override
  public String getName()
  {
    return TestDirectApis.TEST_NAME;
  }

  public static final String TEST_NAME = "Direct";
  /**
   * Built once when the class loads, from the host and port string in Constants, so every request
   * here goes to the same base URL.
   */
  private static final String hostUrl = "http://" + Constants.host + Constants.portStr;
  private static final String api_path = Constants.api_version_path;

  public TestDirectApis(IamUser consoleUser, RootUser rootUser, List<IamUser> subjectUserList, String tokenPathPrefix)
  {
    super(consoleUser);
    this.rootUser = rootUser;
    this.subjectUserList = subjectUserList;
    this.tokenPathPrefix = tokenPathPrefix;
  }

  @Override
  public boolean Execute()
  {
    if(!TestDirectApi())
    {
      return false;
    }

    return true;
  }

  private Boolean TestDirectApi()
  {
    // The order is fixed: the token is issued first and deleted last, and the delete step reads
    // the root user's token. The subject list must hold at least one user, because the no-action
    // step reads element 0.
    if(!TestDirectApis.preTest01(this, getConsoleUser(), rootUser, rootUser, subjectUserList, tokenPathPrefix))
    {
      return false;
    }

    if(!TestDirectApis.NoOpsApi())
    {
      Log.e("NoOpsApi failed");
      return false;
    }

    // Uses the root user as the caller and the first subject user. With useAccessKey false, it
    // authenticates through the header built from tokens rather than through a signed query.
    if(!TestDirectApis.NoAction(consoleUser, rootUser, rootUser, subjectUserList.get(0), subjectUserList.get(0).getName(), true, Status.BAD_REQUEST, false, ""))
    {
      return false;
    }

    if(!TestDirectApis.postTest01(this, getConsoleUser(), rootUser, rootUser, subjectUserList, tokenPathPrefix))
    {
      return false;
    }

    return true;
  }

  public static Boolean NoOpsApi()
  {
    Response response = null;
    try
    {
      // Sends a GET with no query parameters, headers or body. Success means exactly status 200.
      response = HttpProvider.send(hostUrl + api_path + "/no-ops", null, null, null, ReqType.GET, "/no-ops", "");
    }
    catch (Exception e)
    {
      Log.logStackTrace(e);
      return false;
    }

    if(null == response)
    {
      Log.e("NoOpsApi response : " + response);
      return false;
    }

    if(response.getStatus() != Status.OK.getStatusCode())
    {
      Log.e("NoOpsApi response : " + response.getStatus());
      return false;
    }

    return true;
  }

  public static boolean preTest01(TestBase testBase, IamUser consoleUser, RootUser rootUser, IamUser callerUser, List<IamUser> subjectUserList,  String tokenPathPrefix)
  {
    Log.d(testBase.getName() + " : Create token for root user");

    // Builds the token request from the console user's first credential, so that credential list
    // must not be empty. CREATED is the only status that counts as success.
    CreateTokenRequest cTR = TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true);
    if(!TestAccountToken.Issue(rootUser, cTR, Status.CREATED,  tokenPathPrefix,  "" ))
    {
      return false;
    }

    return true;
  }

  public static boolean postTest01(TestBase testBase, IamUser consoleUser, RootUser rootUser, IamUser callerUser, List<IamUser> subjectUserList,  String tokenPathPrefix)
  {
    Log.d(testBase.getName() + " : Delete root user token");
    // Success requires NO_CONTENT.
    if(!TestAccountToken.Delete(consoleUser, rootUser,  rootUser.getToken(), Status.NO_CONTENT,  tokenPathPrefix,  "" ))
    {
      Log.e(testBase.getName() + " : Token delete failed");
      return false;
    }

    return true;
  }

  public static Boolean NoAction(IamUser consoleUser, RootUser rootUser, IamUser callerUser, IamUser subjectUser, String subjectUsername, Boolean setPassword,  Status expectedStatus,  Boolean useAccessKey, String meta)
  {
    // The query carries Name, and Email only if the validator accepts it. No action parameter is
    // added, which is why the caller expects a rejection.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();

    queryParams.add("Name", subjectUsername);
    if(Validators.IsValidEmail(subjectUser.getEmail()))
    {
      queryParams.add("Email", subjectUser.getEmail());
    }

    Map<String, String> headerMap = null;

    // There are two ways to authenticate. One signs the query with the caller's first access key
    // and secret key. The other puts tokens in headers and sends the console user's access key in
    // the query.
    if(useAccessKey)
    {
      if(setPassword)
      {
        queryParams.add("Password", subjectUser.getPassword());
      }

      String accessKey = callerUser.getCredentialList().get(0).getAccessKey();
      if((null == accessKey) || (accessKey.isEmpty()))
      {
        Log.e("Empty access key");
        return false;
      }

      String secretKey = callerUser.getCredentialList().get(0).getSecretKey();
      if((null == secretKey) || (secretKey.isEmpty()))
      {
        Log.e("Empty access key");
        return false;
      }
      queryParams.add("JCSAccessKeyId", accessKey);

      // The signature fields and the Timestamp are added before signing, so they are part of the
      // signed parameter set. Signature itself is appended only after it has been computed.
      queryParams.add("SignatureVersion", "2");
      queryParams.add("SignatureMethod", "HmacSHA256");

      queryParams.add("Version", "2009-03-31");
      queryParams.add("Timestamp", Utility.getDateString(new Date()));

      String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, api_path, "GET", queryParams, secretKey);

      queryParams.add("Signature", signature);
    }
    else
    {
      headerMap = new HashMap<String, String>();
      TestExternalBase.AddGeneralQueryParams(Constants.host, api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());

      if(setPassword)
      {
        // On this path the password is not sent as plain text. It is encrypted with the console
        // user's first secret key.
        queryParams.add("Password", IamUser.getEncryptedPassword(consoleUser.getCredentialList().get(0).getSecretKey(), subjectUser.getPassword()));
      }

      queryParams.add("AccessKey", consoleUser.getCredentialList().get(0).getAccessKey());
    }

    Response response = null;
    try
    {
      response = HttpProvider.send(hostUrl + api_path, queryParams, headerMap, null, ReqType.GET, "CreateUserNoAction", meta);
    }
    catch (Exception e)
    {
      Log.logStackTrace(e);
      return false;
    }

    if(null == response)
    {
      Log.e("No Action response : " + response);
      return false;
    }

    if(response.getStatus() != expectedStatus.getStatusCode())
    {
      Log.e("No Action response : " + response.getStatus());
      return false;
    }

    // A 200 response is reported as failure even when OK was passed as expectedStatus, so this
    // step can only pass on a non-OK status.
    if(response.getStatus() == Status.OK.getStatusCode())
    {
      return false;
    }

    return true;
  }

}
