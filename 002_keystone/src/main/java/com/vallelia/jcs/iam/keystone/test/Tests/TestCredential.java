/*
 * Runs an end-to-end check of the credential query API. Execute runs preTest, the credential
 * sequence and postTest in that order and stops at the first false, so cleanup is skipped after a
 * failure. preTest issues a token for the root user, creates two IAM users and issues each one a
 * token. The sequence creates, reads and deletes credentials for the first user, and postTest then
 * removes the tokens and the users. The static calls share one pattern: build an Action query,
 * authenticate by token header or by a version-2 signature, send a GET and check the status.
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
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class TestCredential extends TestExternalBase {
    @Override
    public String getName() {
        return TEST_NAME;
    }

    /**
     * subjectUserList is taken from rootUser.getIamUsers() here. The sequence and postTest index
     * that list at 0 and 1, so they expect the users created in preTest to be found there.
     */
    public TestCredential(IamUser consoleUser, RootUser rootUser, String tokenPathPrefix) {
        super(consoleUser);
        this.rootUser = rootUser;
        subjectUserList = rootUser.getIamUsers();
        this.tokenPathPrefix = tokenPathPrefix;
    }

    RootUser rootUser;
    List<IamUser> subjectUserList;
    String tokenPathPrefix;

    public static final String TEST_NAME = "TestCredential";
    /**
     * Holds only the scheme, host and port; the credential path is appended per request.
     * Signatures are computed over Constants.host alone, without the port.
     */
    private static final String hostUrl = "http://" + Constants.host + Constants.portStr;
    /**
     * QueryPath ensures a trailing slash, e.g. a version path of "/v3" gives "/v3/". The same
     * value is both sent and signed.
     */
    private static final String credential_api_path = QueryPath(Constants.api_version_path);


    @Override
    public boolean Execute() {
        String url = hostUrl;

        if(!preTest()) {
            return false;
        }

        if(!TokenIssue_CreateCredential_TokenDelete(url)) {
            return false;
        }

        if(!postTest()) {
            return false;
        }
        return true;
    }

    /**
     * Each step must pass before the next: a user only gets a token after CreateUser returns OK.
     * Every token request is built from the console user's first credential and must return
     * CREATED.
     */
    boolean preTest() {
        //Issue token for root user
        if(!TestAccountToken.Issue(rootUser, TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true), Response.Status.CREATED, tokenPathPrefix, "")) {
            return  false;
        }

        /************************ Create User 0 with Token ************************/
        String subjectUserName0 = rootUser.getAccName() + "_" + "IAM" + "_" + Utility.getRandomNumber(5);
        // The name joins the root account name, "_IAM_" and Utility.getRandomNumber(5). The email
        // is derived from that same name.
        IamUser subjectUser0 =
                new IamUser(rootUser.getAccId(), subjectUserName0, Utility.generateRandomPassword(12), null, rootUser.getAccName(), subjectUserName0 + "@users.example", null);

        if(!TestIamUsers.CreateUser(rootUser, rootUser, subjectUser0, Response.Status.OK, true, "")) {
            return false;
        }
        if(!TestAccountToken.Issue(subjectUser0, TestAccountToken.getTokenRequestFromUser(subjectUser0, consoleUser.getCredentialList().get(0), true), Response.Status.CREATED, tokenPathPrefix, "")) {
            return  false;
        }

        /************************ Create User 1 with Access Key ************************/
        String subjectUserName1 = rootUser.getAccName() + "_" + "IAM" + "_" + Utility.getRandomNumber(5);
        IamUser subjectUser1 =
                new IamUser(rootUser.getAccId(), subjectUserName1, Utility.generateRandomPassword(12), null, rootUser.getAccName(), subjectUserName1 + "@users.example", null);
        if(!TestIamUsers.CreateUser(rootUser, rootUser, subjectUser1, Response.Status.OK, true, "")) {
            return false;
        }
        if(!TestAccountToken.Issue(subjectUser1, TestAccountToken.getTokenRequestFromUser(subjectUser1, consoleUser.getCredentialList().get(0), true), Response.Status.CREATED, tokenPathPrefix, "")) {
            return  false;
        }
        return true;
    }

    /**
     * Cleanup runs in reverse creation order, each user's token before the user itself. Token
     * deletions are made with the console user as caller, while user deletions run as the root
     * user.
     */
    boolean postTest() {

        Log.d("Caller:" + "root" + " Deleting iam user 1 token");
        if(!TestAccountToken.Delete(consoleUser, rootUser.getIamUsers().get(1), rootUser.getIamUsers().get(1).getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, "")) {
            return  false;
        }
        Log.d("Caller:" + "root" + " Deleting iam user 1");
        if(!TestIamUsers.DeleteUser(rootUser, rootUser, rootUser.getIamUsers().get(1), Response.Status.NO_CONTENT, true, "")) {
           return false;
        }
        Log.d("Caller:" + "root" + " Deleting iam user 0 token");
        if(!TestAccountToken.Delete(consoleUser, rootUser.getIamUsers().get(0), rootUser.getIamUsers().get(0).getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, "")) {
            return  false;
        }
        Log.d("Caller:" + "root" + " Deleting iam user 0");
        // The root user's token is deleted only after both user deletions, which are made as the
        // root user.
        if(!TestIamUsers.DeleteUser(rootUser, rootUser, rootUser.getIamUsers().get(0), Response.Status.NO_CONTENT, true, "")) {
            return false;
        }

        //Delete token of root user
        if(!TestAccountToken.Delete(consoleUser, rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, "")) {
            return  false;
        }

        return true;
    }

    /**
     * When true, the sequence skips the three reads inside the guarded block; left false, all four
     * reads run.
     */
    boolean TemporaryDisable = false;

    /**
     * Works only on subject user 0. The two creates (token, then signature) append two credentials
     * to that user's list, and the two deletes each remove the last listed one, so they unwind in
     * reverse. Signature calls made by the root user sign with its first credential, so the root
     * user must already hold one.
     */
    private Boolean TokenIssue_CreateCredential_TokenDelete(String url) {

        /**************************** Credential calls on subject user 0 **********************************
         * 1. Root user creates for subject user (token and AK/Signature)
         * 2. Root user gets for subject user
         * 3. Subject user gets own credential and is forbidden
         * 4. Root user deletes subject user's credentials (token and AK/Signature)
         ****************************************************************************************************/

        /** Create credential using token, for Root user */
        if(!CreateCredential(rootUser, subjectUserList.get(0), Response.Status.OK, false, "")) {
            Log.e("CreateCredential failed");
            return false;
        }

        /**************** Create credential using AK/S, signature for Root user **************************/
        if(!CreateCredential(rootUser, subjectUserList.get(0), Response.Status.OK, true, "")) {
            Log.e("CreateCredential failed");
            return false;
        }

        /******************* Get credential using token, for Root user ************************************/
        if(!GetUserCredential(rootUser, subjectUserList.get(0), Response.Status.OK, false, "")) {
            Log.e("GetCredential for subject user by root user failed token");
            return false;
        }

        // The subject reading its own credentials must be refused with FORBIDDEN under both token
        // and signature. The root user's signature read in between must return OK.
        if(!TemporaryDisable) {
            /******************* Get credential using token, for same user ********************************/
            if(!GetUserCredential(subjectUserList.get(0), subjectUserList.get(0), Response.Status.FORBIDDEN, false, "")) {
                Log.e("GetCredential for subject user by same iam user failed using token");
                return false;
            }
            /******************** Get credenital using Signature for root user ********************************/
            if(!GetUserCredential(rootUser, subjectUserList.get(0), Response.Status.OK, true, "")) {
                Log.e("GetCredential for subject user by root user failed using AK/Signature");
                return false;
            }
            /******************* Get credential using signature, for same user ********************************/
            if(!GetUserCredential(subjectUserList.get(0), subjectUserList.get(0), Response.Status.FORBIDDEN, true, "")) {
                Log.e("GetCredential for subject user by same iam user failed using AK/Signature");
                return false;
            }
        }

        /************* Delete credential using token, for Root user *****************************************/
        if(!DeleteCredential(rootUser, subjectUserList.get(0), Response.Status.NO_CONTENT, false, "")) {
            Log.e("DeleteCredential failed");
            return false;
        }

        /************* Delete credential using AK/S, for Root user *****************************************/
        if(!DeleteCredential(rootUser, subjectUserList.get(0), Response.Status.NO_CONTENT, true, "")) {
            Log.e("DeleteCredential failed");
            return false;
        }

        return true;
    }

    //Subject user is the user for whom credential is required

    //Caller user is the user calling the credential APIs


    public static Boolean CreateCredential(IamUser callerUser, IamUser subjectUser, Response.Status expectedStatus, boolean useAccessKey, String meta) {
        // Shorthand with no console token and the subject named by UserId, so the returned user_id
        // must equal the subject's existing id.
        return CreateCredential(null, callerUser, subjectUser, useAccessKey, expectedStatus, false, true, meta);
    }

    // useConsoleToken: token mode sends "<caller token>_<console token>"
    // useUserId: UserId names the subject; without it the credential is the caller's own (subject is the caller)
    // and the user id in the response becomes the subject's user id
    public static Boolean CreateCredential(IamUser consoleUser, IamUser callerUser, IamUser subjectUser, boolean useAccessKey, Response.Status expectedStatus,
            boolean useConsoleToken, boolean useUserId, String meta) {

        // Both authentication modes build on this one map; in signature mode it is also exactly
        // the set of parameters that get signed.
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "CreateCredential");
        if(useUserId) {
            queryParams.add("UserId", subjectUser.getUserId()  + "");
        }

        Map<String, String> headerMap = new HashMap<String, String>();
        if(useAccessKey) {
            // Every parameter, including Action, UserId and the timestamp, is added before signing
            // because the signature covers the map's contents at that moment. The Signature entry
            // is added afterwards and is not covered.
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            // Signs over GET, Constants.host and the credential path with the caller's first
            // secret key. The signer returns null if the MAC cannot be set up.
            String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, credential_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        }
        else {
            // Token mode passes a null query map, which AddGeneralQueryParams leaves untouched in
            // this mode. It only fills the X-Auth-Token header, joining the console token when
            // useConsoleToken is set.
            AddGeneralQueryParams(Constants.host, credential_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false,
                    useConsoleToken ? consoleUser.getToken() : null);
        }

        // Fully qualified because javax.ws.rs.core.Response is imported for the expected status
        // codes.
        com.vallelia.jcs.iam.keystone.test.http.Response response = null;
        try {
            response = HttpProvider.send(hostUrl + credential_api_path, queryParams, headerMap, null, ReqType.GET, "CreateCredential", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return  false;
        }
        if(response == null) {
            Log.d("Create credential response : " + response);
            return false;
        }
        // Only the exact expected status counts; any other code fails, even another success code.
        if(response.getStatus() != expectedStatus.getStatusCode()) {
            Log.d("Create credential response : " + response.getStatus());
            return false;
        }

        try {
            JSONObject respObj = new JSONObject(response.getBody());
            String userId = respObj.getString("user_id");
            // Without UserId the server picks the subject, so the returned id is stored on
            // subjectUser first. The equality check below then holds by construction on that path.
            if(!useUserId) {
                subjectUser.setUserId(userId);
            }
            if(!userId.equals(subjectUser.getUserId())) {
                Log.d("User Id does not match");
                return false;
            }
            String blob = respObj.getString("blob");
            // Every backslash is removed before the blob is parsed as JSON holding the access and
            // secret keys.
            blob = blob.replace("\\","");
            JSONObject respBlobObj = new JSONObject(blob);
            // The key pair and credential id are appended to the subject's list. DeleteCredential
            // later takes the last entry, and signature-mode calls made by this user take the
            // first.
            subjectUser.addCredential(respBlobObj.getString("access"), respBlobObj.getString("secret"), respObj.getString("id"));
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        return true;
    }

    /**
     * Succeeds when the status equals expectedStatus. Only a 200 response has its body checked,
     * which requires every entry in "credentials" to carry the subject's user_id and an access
     * key. An empty array passes.
     */
    public static Boolean GetUserCredential(IamUser callerUser, IamUser subjectUser, Response.Status expectedStatus, boolean useAccessKey, String meta) {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "GetUserCredential");
        queryParams.add("UserId", subjectUser.getUserId());

        Map<String, String> headerMap = new HashMap<String, String>();
        if(useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()  + "");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, credential_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        }
        else {
            headerMap.put("X-Auth-Token", callerUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;
        try {
            response = HttpProvider.send(hostUrl + credential_api_path, queryParams, headerMap, null, ReqType.GET, "GetCredential", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return  false;
        }
        if(response == null) {
            Log.d("Get credential response : " + response);
            return false;
        }
        if(response.getStatus() != expectedStatus.getStatusCode()) {
            Log.d("Get credential response : " + response.getStatus());
            return false;
        }

        // A matched non-OK status, such as the expected FORBIDDEN for a user reading its own
        // credentials, returns true without reading the body.
        if(response.getStatus() != Response.Status.OK.getStatusCode()) {
            return true;
        }

        try {
            JSONObject respObj = new JSONObject(response.getBody());
            JSONArray respArr = respObj.getJSONArray("credentials");

            // The first entry whose user_id differs fails the whole check.
            for(int i =0 ; i<respArr.length(); i++) {
                String userId = respArr.getJSONObject(i).getString("user_id");
                if (!userId.equals(subjectUser.getUserId())) {
                    Log.d("User Id does not match");
                    return false;
                }
                String blob = respArr.getJSONObject(i).getString("blob");
                JSONObject respBlobObj = new JSONObject(blob);
                // Fails if the blob has no access key
                respBlobObj.getString("access");
            }
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }
        return true;
    }

    /**
     * Deletes the subject's most recently added credential on the server, then in the local list.
     * The list must not be empty: the index lookup runs outside any try, so an empty list throws
     * instead of returning false.
     */
    public static Boolean DeleteCredential(IamUser callerUser, IamUser subjectUser, Response.Status expectedStatus, boolean useAccessKey, String meta) {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "DeleteCredential");

        String id = subjectUser.getCredentialList().get(subjectUser.getCredentialList().size() - 1).getId();

        queryParams.add("UserId", subjectUser.getUserId());
        queryParams.add("Id", id);

        Map<String, String> headerMap = new HashMap<String, String>();
        if(useAccessKey) {
            // Same signing steps as CreateCredential, with UserId and Id inside the signed
            // parameters.
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() + "");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = CalculateV2SignatureNonUrlEncoded(Constants.host, credential_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        }
        else {
            headerMap.put("X-Auth-Token", callerUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;
        try {
            response = HttpProvider.send(hostUrl + credential_api_path, queryParams, headerMap, null, ReqType.GET, "DeleteCredential", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return  false;
        }
        if(response == null) {
            Log.e("Delete credential response : " + response);
            return false;
        }
        if(response.getStatus() != expectedStatus.getStatusCode()) {
            Log.e("Delete credential response : " + response.getStatus());
            return false;
        }

        // Local removal happens only after the expected status was seen, so a mismatch leaves the
        // list unchanged. removeCredentialById returning false also fails the call.
        if(!subjectUser.removeCredentialById(id)) {
            Log.e("Could not remove credential from Subject's Credentials ");
            return false;
        }
        return true;
    }
}
