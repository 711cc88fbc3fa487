/*
 * Test helpers that drive the resource-based policy actions of an IAM service over HTTP GET and
 * check each reply against an expected status. Every method builds a query map whose Action
 * parameter selects the operation, then authenticates in one of two ways: a version-2 HMAC-SHA256
 * signature from the caller's first credential, or tokens added by
 * TestExternalBase.AddGeneralQueryParams. It sends the request through HttpProvider.send and
 * returns false on an exception, a null response or a status mismatch. On a 200 reply, create
 * records the returned policy in the RootUser, get checks that it is recorded, list compares
 * counts and re-adds entries, and summary checks the attachment count. Delete removes the policy
 * from that record when NO_CONTENT was expected, so the RootUser's policy list is shared state
 * that must follow the order of calls made against the server.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Incoming;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Policy;
import com.vallelia.jcs.iam.keystone.test.Model.ResourceBasedPolicy.Resource;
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

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RbpImpl {

    /**
     * Plain HTTP scheme, joined with host and port once at class load to form the base of every
     * request URL.
     */
    private static final String protocol = "http://";
    private static final String hostUrl = protocol + Constants.host + Constants.portStr;
    /**
     * The same path is used both in the request URL and in every signature calculation, so the two
     * always agree on the path being signed.
     */
    private static final String policy_api_path = Constants.api_version_path;

    public static final String TEST_NAME = "TestResourceBasedPolicy";


    /**
     * Creates a policy from the given model and, on a 200 reply, records the server's copy in
     * rootUser so that later get, list and delete checks can compare against it. It returns true
     * when the status equals expectedStatus and any needed recording succeeded.
     */
    public static Boolean CreatePolicy (IamUser consoleUser,
                                        RootUser rootUser,
                                        IamUser callerUser,
                                        Policy policy,
                                        Response.Status expectedStatus,
                                        boolean useAccessKey,
                                        String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "CreateResourceBasedPolicy");
        // The policy model is serialized with its own toJson and sent as a single query value
        // rather than as a request body.
        queryParams.add("PolicyDocument", policy.toJson());

        Map<String, String> headerMap = new HashMap<String, String>();

        // In the access-key branch, queryParams is handed to the signature call only after Action,
        // the document, key id, version fields and Timestamp are in it, so anything added
        // afterwards is not part of what the signer receives; Signature itself is appended last.
        // In the other branch, caller and console tokens go through AddGeneralQueryParams, which
        // is given headerMap rather than the query.
        if (useAccessKey) {
            // The first credential in the caller's list supplies both the key id here and the
            // secret used for signing; an empty list throws outside any try block, so the
            // exception reaches the test caller instead of becoming false.
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            // The timestamp is taken from the current clock at build time, so each call signs a
            // different parameter set.
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            // "GET" here must match ReqType.GET used by send, since the signed method and the sent
            // method describe the same request.
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        // This is the project's own response type, kept distinct from the javax Response whose
        // Status enum supplies the expected codes.
        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            // Any exception from the transport, such as a connection failure, is logged and
            // reported as false rather than thrown.
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "CreateResourceBasedPolicy", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        // A null response counts as failure; the log line then prints "null".
        if (null == response) {
            Log.d("Create policy response : " + response);
            return false;
        }
        // A matching non-200 status ends the method with true and no body parsing, which is how
        // negative tests pass: expecting 400 and receiving 400 returns true and records nothing.
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.d("Create policy response : " + response.getStatus());
            return false;
        }

        // Only a 200 reply carries a body that is read; the "policy" object must hold id, name and
        // attachment_count, and a missing key throws a JSONException that the catch turns into
        // false.
        if(response.getStatus() == Response.Status.OK.getStatusCode()){
            try {
                JSONObject respObj = new JSONObject(response.getBody()).getJSONObject("policy");
                Incoming incPolicy = new Incoming(respObj.getString("id"), respObj.getString("name"), respObj.getInt("attachment_count"));
                // If the RootUser refuses the new entry, the test fails even though the server
                // accepted the create.
                if (!rootUser.addResourceBasedPolicy(incPolicy)) {
                    Log.d("Add resource based policy failed");
                    return false;
                }
            } catch (Exception e) {
                Log.logStackTrace(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Fetches one policy by id and, on a 200 reply, checks that the returned id is already present
     * in rootUser's record; it only verifies and never changes that record.
     */
    public static Boolean GetPolicy (IamUser consoleUser,
                                    RootUser rootUser,
                                    IamUser callerUser,
                                    String id,
                                     Response.Status expectedStatus,
                                     boolean useAccessKey,
                                     String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "GetResourceBasedPolicy");
        queryParams.add("Id", id);


        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            // Appending the empty string turns the key into a String; a null key would be sent as
            // the text "null".
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "GetResourceBasedPolicy", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.d("Get policy response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.d("Get policy response : " + response.getStatus());
            return false;
        }

        // Name and attachment_count are parsed into the Incoming object but only its id is
        // compared, so a matching id with other fields changed still passes.
        if(response.getStatus() == Response.Status.OK.getStatusCode()){
            try {
                JSONObject respObj = new JSONObject(response.getBody()).getJSONObject("policy");
                Incoming incPolicy = new Incoming(respObj.getString("id"), respObj.getString("name"), respObj.getInt("attachment_count"));
                // A policy the server returns but this run never recorded, for instance one made
                // outside these helpers, fails the check.
                if (!rootUser.hasResourceBasedPolicyById(incPolicy.getId())) {
                    Log.e("Policy with user id does not exist for this account" + incPolicy.getId());
                    return false;
                }
            } catch (Exception e) {
                Log.logStackTrace(e);
                return false;
            }
        }


        return true;
    }

    /**
     * Lists all policies of the account and, on a 200 reply, requires the server's count to equal
     * the number in rootUser's record before adding each returned entry to that record.
     */
    public static Boolean ListPolicies (IamUser consoleUser,
                                  RootUser rootUser,
                                  IamUser callerUser,
                                        Response.Status expectedStatus,
                                        boolean useAccessKey,
                                        boolean doPopulate,
                                  String meta) {

        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "ListResourceBasedPolicies");

        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "ListResourceBasedPolicies", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        // Null and status failures here are logged at error level, while create and get log the
        // same cases at debug level.
        if (null == response) {
            Log.e("List group response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.e("List group response : " + response.getStatus());
            return false;
        }

        // Only JSONException is caught in this branch; other runtime exceptions from the parsing
        // or from rootUser propagate to the caller.
        if(response.getStatus() == Response.Status.OK.getStatusCode()){
            try {
                JSONArray arr = new JSONObject(response.getBody()).getJSONArray("policies");
                // The count is compared before anything is added. With three policies recorded, a
                // reply of three entries passes and a reply of two fails without touching the
                // record.
                if (rootUser.getRscPolicyList().size() != arr.length()) {
                    Log.e("ResourceBasedPolicyCountIHave :" + rootUser.getRscPolicyList().size() + " Rxed :" + arr.length());
                    return false;
                }
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.getJSONObject(i).getString("id");
                    String name = arr.getJSONObject(i).getString("name");
                    int attachment_count = arr.getJSONObject(i).getInt("attachment_count");
                    // The boolean result of the add is ignored here, so how an entry already in
                    // the record is treated is left to addResourceBasedPolicy.
                    rootUser.addResourceBasedPolicy(new Incoming(id, name, attachment_count));
                }
            } catch (JSONException e) {
                Log.logStackTrace(e);
                return false;
            }
        }

        return true;
    }


    /**
     * Deletes a policy by id and, when success was expected, removes it from rootUser's record so
     * later list counts still match the server.
     */
    public static Boolean DeletePolicy (IamUser consoleUser,
                                  RootUser rootUser,
                                  IamUser callerUser,
                                  String id,
                                  Response.Status expectedStatus,
                                        boolean useAccessKey,
                                  String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "DeleteResourceBasedPolicy");
        queryParams.add("Id", id);


        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "DeleteResourceBasedPolicy", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.e("Delete policy response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.e("Delete policy response : " + response.getStatus());
            return false;
        }

        // The choice depends on expectedStatus, but the earlier status check has already made the
        // actual status equal to it, so removal happens only after a real 204 reply.
        if(Response.Status.NO_CONTENT == expectedStatus){
            // An id the record does not hold makes the test fail even when the server reported a
            // successful delete.
            if (!rootUser.removeResourceBasedPolicyById(id)) {
                Log.e("Could not remove policy from Resource based policy list ");
                return false;
            }
        }

        return true;
    }


    /**
     * Sends a new policy document for an existing id and checks only the status; neither the body
     * nor rootUser's record is read or changed.
     */
    public static Boolean UpdatePolicy (IamUser consoleUser,
                                        RootUser rootUser,
                                        IamUser callerUser,
                                        String policyId,
                                        String policyDocument,
                                        Response.Status expectedStatus,
                                        boolean useAccessKey,
                                        String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "UpdateResourceBasedPolicy");
        // Unlike create, the document is passed as an already-serialized string, so callers can
        // send malformed or hand-written documents.
        queryParams.add("PolicyDocument", policyDocument);
        queryParams.add("Id", policyId);

        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            // The last argument passed to send here is the fixed text "Document".
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "UpdateResourceBasedPolicy", "Document");
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.e("Update policy document response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.e("Update policy document response : " + response.getStatus());
            return false;
        }

        return true;
    }


    /**
     * Attaches a policy to a resource, naming the policy either by name or by id, and checks only
     * the returned status.
     */
    public static Boolean AttachPolicyToResource (IamUser consoleUser,
                                             RootUser rootUser,
                                             IamUser callerUser,
                                             String policyIdentifier,
                                             Resource resource,
                                             Response.Status expectedStatus,
                                             boolean useName,
                                             boolean useAccessKey,
                                             String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "AttachPolicyToResource");

        // useName decides which single identifier parameter is sent; the same policyIdentifier
        // string fills either PolicyName or PolicyId, never both.
        if(useName){ queryParams.add("PolicyName", policyIdentifier); }
        else{ queryParams.add("PolicyId", policyIdentifier); }

        // The resource model is serialized with its own toJson and sent as one query value.
        queryParams.add("Resource", resource.toJson());

        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "AttachPolicyToResource", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.e("AttachPolicyToUser response : " + response);
            return false;
        }
        // Attachment is not mirrored in rootUser, so attachment counts held there are not updated
        // by this call.
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.e("AttachPolicyToUser response : " + response.getStatus());
            return false;
        }

        return true;
    }

    /**
     * Detaches a policy, always identified by id, from a resource and checks only the returned
     * status; no local record changes.
     */
    public static Boolean DetachPolicyFromResource (IamUser consoleUser,
                                                    RootUser rootUser,
                                                    IamUser callerUser,
                                                    String policyId,
                                                    Resource resource,
                                                    Response.Status expectedStatus,
                                                    boolean useAccessKey,
                                                    String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "DetachPolicyFromResource");
        queryParams.add("PolicyId", policyId);
        queryParams.add("Resource", resource.toJson());


        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "DetachPolicyFromResource", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.e("DetachPolicyFromUser response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            // This log line prints both the received and expected codes, which eases reading
            // negative-test failures.
            Log.e("DetachPolicyFromUser response : " + response.getStatus() +" expectedStatus:"+ expectedStatus.getStatusCode());
            return false;
        }

        return true;
    }

    /**
     * Fetches a policy summary and, on a 200 reply, checks that the number of attached entities
     * equals expectedCount, which the caller must track from its own attach and detach calls.
     */
    public static Boolean GetPolicySummary (IamUser consoleUser,
                                     RootUser rootUser,
                                     IamUser callerUser,
                                     String policyId,
                                            int expectedCount,
                                     Response.Status expectedStatus,
                                     boolean useAccessKey,
                                     String meta) {


        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("Action", "GetResourceBasedPolicySummary");
        queryParams.add("Id", policyId);


        Map<String, String> headerMap = new HashMap<String, String>();

        if (useAccessKey) {
            queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey()+"");
            queryParams.add("SignatureVersion", "2");
            queryParams.add("SignatureMethod", "HmacSHA256");
            queryParams.add("Version", "2009-03-31");
            queryParams.add("Timestamp", Utility.getDateString(new Date()));
            String signature = TestExternalBase.CalculateV2SignatureNonUrlEncoded(Constants.host, policy_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
            queryParams.add("Signature", signature);
        } else {
            //If it is not AK then header
            TestExternalBase.AddGeneralQueryParams(Constants.host, policy_api_path, ReqType.GET.toString(), false, null, null, callerUser.getToken(), null, headerMap, false, consoleUser.getToken());
        }

        com.vallelia.jcs.iam.keystone.test.http.Response response = null;

        try{
            response = HttpProvider.send(hostUrl + policy_api_path, queryParams, headerMap, null, ReqType.GET, "GetResourceBasedPolicySummary", meta);
        } catch (Exception e) {
            Log.logStackTrace(e);
            return false;
        }

        if (null == response) {
            Log.d("Get policy response : " + response);
            return false;
        }
        if (response.getStatus() != expectedStatus.getStatusCode()) {
            Log.d("Get policy response : " + response.getStatus());
            return false;
        }

        if(response.getStatus() == Response.Status.OK.getStatusCode()){
            try {
                // Unlike GetPolicy, the summary fields are read from the top-level object, not
                // from a nested "policy" object.
                JSONObject obj = new JSONObject(response.getBody());
                // The three values read here are not stored or compared; getString throws when a
                // key is absent, so these reads act as presence checks that the catch turns into
                // false.
                String creationTime = obj.getString("creation_time");
                String jrn = obj.getString("policy_jrn");
                String document = obj.getString("policy_document");
                JSONArray entityArr = obj.getJSONArray("attached_entities");
                // With expectedCount 2, a reply listing three attached entities logs both numbers
                // and returns false.
                if(entityArr.length()!= expectedCount){
                    Log.e("Expected policy Length : "+ expectedCount + " Rxed:" + entityArr.length());
                   return false;
                }
                // Each entity must carry resource_id and resource_type; a missing key throws and
                // fails the test, while the values themselves are only read, not compared.
                for(int i= 0 ; i < entityArr.length(); i++){
                    String resource_id = entityArr.getJSONObject(i).getString("resource_id");
                    String resource_type = entityArr.getJSONObject(i).getString("resource_type");
                }
            } catch (Exception e) {
                Log.logStackTrace(e);
                return false;
            }
        }


        return true;
    }


}
