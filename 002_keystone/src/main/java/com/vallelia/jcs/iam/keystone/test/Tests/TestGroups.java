/*
 * Drives an end-to-end check of the group actions of an HTTP identity API. Every request is a GET
 * to one versioned path with an Action query parameter, authenticated either by a version-2
 * HMAC-SHA256 query signature or by an X-Auth-Token header. Execute runs a create/get/list/delete
 * pass, then a membership and update pass framed by setup and teardown that create IAM users and
 * two groups. Each static helper returns false on an exception, a null response or a status other
 * than the expected one. After a success status it checks the body and mirrors the change into the
 * RootUser's local group list, which later steps read by index or id to decide what to expect.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.Group;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Utility;
import com.vallelia.jcs.iam.keystone.test.http.HttpProvider;
import com.vallelia.jcs.iam.keystone.test.http.ReqType;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds the root user whose local group and IAM user lists serve as the expected state, the IAM
 * users prepared for the membership pass, and the token path prefix handed to the token and IAM
 * user helpers.
 */
public class TestGroups extends TestExternalBase {
	public static final String TEST_NAME = "TestGroups";

	private static final String protocol = "http://";
	/**
	 * Base URL built from the fixed plain-HTTP scheme plus the configured host and port string;
	 * every helper appends group_api_path to it.
	 */
	private static final String hostUrl = protocol + Constants.host + Constants.portStr;

	/**
	 * Path that every group action is sent to and that the access-key branch signs; the signing
	 * call and the send call both use this one value, so they stay in step.
	 */
	private static final String group_api_path = QueryPath(Constants.api_version_path);
	/**
	 * Shared with every helper: its group list and IAM user list are read by position in RunTest01
	 * and RunTest02 and are updated by the helpers after successful calls.
	 */
	RootUser rootUser;
	/**
	 * Passed to the IAM user setup and teardown in preTest02 and postTest02.
	 */
	ArrayList<IamUser> testIamUserList;
	/**
	 * Forwarded to the account-token and IAM user helpers.
	 */
	String tokenPathPrefix;

	@Override
	public String getName()
	{
		return TEST_NAME;
	}

	/**
	 * consoleUser is kept by the base class; its first credential is used to issue the account
	 * token in RunTest01, and it is the first argument when that token is deleted.
	 */
	public TestGroups(IamUser consoleUser, RootUser rootUser, ArrayList<IamUser> testIamUser, String tokenPathPrefix)
	{
		super(consoleUser);
		this.rootUser = rootUser;
		testIamUserList = testIamUser;
		this.tokenPathPrefix = tokenPathPrefix;
	}

	/**
	 * Runs the two passes in a fixed order and stops at the first false. RunTest01 is
	 * self-contained, while RunTest02 depends on preTest02 having created two groups and the IAM
	 * users, and postTest02 then deletes them. If RunTest02 fails, postTest02 is not reached, so
	 * the groups from preTest02 are not deleted and stay in groupIdList.
	 */
	@Override
	public boolean Execute()
	{
		// Create 2 Groups
		if(!RunTest01()) return false;

		// preparation for Test02, create test user
		if(! preTest02(this, consoleUser, rootUser, rootUser, testIamUserList, tokenPathPrefix)) return false;

		if(!RunTest02()) return false;

		// Clean up for Test02
		if(! postTest02(this, consoleUser, rootUser, testIamUserList, tokenPathPrefix)) return false;

		return true;
	}

	// when set, the ListUserInGroup checks in RunTest02 are skipped
	static  boolean TemporaryDisable = false;

	/**
	 * Issues an account token for rootUser, built from consoleUser's first credential, before any
	 * group call; the token-mode calls below send rootUser.getToken(). The token is deleted as the
	 * last step of this pass.
	 */
	public Boolean RunTest01(){

		// issue account token
		if(!TestAccountToken.Issue(rootUser, TestAccountToken.getTokenRequestFromUser(rootUser, consoleUser.getCredentialList().get(0), true), Response.Status.CREATED, tokenPathPrefix, "")) return false;

		// issue create group, one with access key other with token
		String seed = Utility.getNext();	
		// A 200 here appends the new group to rootUser's list. The repeated request with the same
		// name must get 409, and because only a 200 updates the list, the duplicate adds nothing
		// and index 0 still holds this group.
		if(!CreateGroup(rootUser, rootUser, "Group" + seed , "Group " + seed + " Description", Response.Status.OK, true, "")) return false;

		// same group again, expect conflict
		if(!CreateGroup(rootUser, rootUser, "Group" + seed , "Group " + seed + " Description", Response.Status.CONFLICT, true, "")) return false;

		// keep group id for later use
		String id1 = rootUser.getGroupList().get(0).getId();

		// A new seed is drawn for the second group; reusing the first seed would repeat the name
		// that just drew a 409.
		seed = Utility.getNext();	
		// Created with a token instead of an access key, so both auth modes cover CreateGroup;
		// this group lands at index 1 of the local list.
		if(!CreateGroup(rootUser, rootUser, "Group" + seed , "Group " + seed + " Description", Response.Status.OK, false, "")) return false;

		// this is our second group
		String id2 = rootUser.getGroupList().get(1).getId();

		// list all groups
		if(!ListGroups(rootUser, rootUser, Response.Status.OK, false, "")) return false;

		// Get group info
		if(!GetGroup(rootUser, rootUser, rootUser.getGroupList().get(1).getId(), Response.Status.OK, false, "")) return false;

		// Each group is read once: index 1 with a token, index 0 with a signed request.
		if(!GetGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), Response.Status.OK, true, "")) return false;

		// re-verify if we still have access to group APIs
		if(!ListGroups(rootUser, rootUser, Response.Status.OK, false, "")) return false;

		// Deletion uses the ids saved in id1 and id2 rather than list positions. DeleteGroup
		// removes the group from rootUser's list, so after the first delete index 0 would name the
		// second group.
		Log.d("Deleting Group Id " );
		// delete first group by access key
		if (!DeleteGroup(rootUser, rootUser, id1, Response.Status.NO_CONTENT, true, "")) return false;

		// delete second group with token
		if (!DeleteGroup(rootUser, rootUser, id2, Response.Status.NO_CONTENT, false, "")) return false;

		// get group info, it shuld fail now
		if(!GetGroup(rootUser, rootUser, id1, Response.Status.NOT_FOUND, true, "")) return false;

		// get group info, it shuld fail now
		if(!GetGroup(rootUser, rootUser, id2, Response.Status.NOT_FOUND, false, "")) return false;


		// list all groups
		if(!ListGroups(rootUser, rootUser, Response.Status.OK, false, "")) return false;

		// delete account token
		if( !TestAccountToken.Delete(consoleUser, rootUser, rootUser.getToken(), Response.Status.NO_CONTENT, tokenPathPrefix, "") ) return false;


		return true;
	}

	/**
	 * Ids of the two groups made by preTest02, in creation order; postTest02 deletes index 0 by
	 * access key and index 1 by token, then clears the list. Being static, it is shared across
	 * instances, so each preTest02 must be matched by a postTest02 before the next one, or indices
	 * 0 and 1 will still hold older ids.
	 */
	static List<String> groupIdList = new ArrayList<String>();

	// create test IAM user and init list
	static boolean preTest02(TestBase testBase, IamUser consoleUser, RootUser rootUser, IamUser callerUser, List<IamUser> testIamUserList, String tokenPathPrefix)
	{

		// Create some test IAM user if they are not created yet
		if(! TestIamUsers.preTest01(testBase, consoleUser, rootUser, rootUser, testIamUserList, tokenPathPrefix, true)) return false;

		// preparation for Test02, create group to be used for future reference
		String seed = Utility.getNext();	
		// Creates the two groups RunTest02 works on, one signed and one with a token; the IAM
		// users made just before by TestIamUsers.preTest01 are the members RunTest02 assigns to
		// them.
		if(!CreateGroup(rootUser, rootUser, "Group" + seed , "Group " + seed + " Description", Response.Status.OK, true, "")) return false;
		seed = Utility.getNext();	
		if(!CreateGroup(rootUser, rootUser, "Group" + seed , "Group " + seed + " Description", Response.Status.OK, false, "")) return false;

		// prepare list for cleanup
		groupIdList.add(rootUser.getGroupList().get(0).getId());
		// Ids are read from positions 0 and 1 of rootUser's list, which requires the list to hold
		// no groups before these two creates; RunTest01 leaves it that way by deleting both of its
		// groups.
		groupIdList.add(rootUser.getGroupList().get(1).getId());

		return true;
	}

	/**
	 * Tears down in reverse order of preTest02: groups first, then the IAM users. Each step
	 * returns false on failure, so a failed group delete leaves the users in place.
	 */
	static boolean postTest02(TestBase testBase, IamUser consoleUser, RootUser rootUser, List<IamUser> testIamUserList, String tokenPathPrefix)
	{
		// clean up groups
		if(!DeleteGroup(rootUser, rootUser, groupIdList.get(0), Response.Status.NO_CONTENT, true, "")) return false;
		if(!DeleteGroup(rootUser, rootUser, groupIdList.get(1), Response.Status.NO_CONTENT, false, "")) return false;
		// Clearing after both deletes lets a later preTest02 store its ids at indices 0 and 1
		// again; if a delete fails, the method returns before this line and the old ids remain.
		groupIdList.clear();

		// list group to verify everything is cleaned up
		if(!ListGroups(rootUser, rootUser, Response.Status.OK, false, "")) return false;

		// clean up previously created IAM user
		if(! TestIamUsers.postTest01(testBase, consoleUser, rootUser, rootUser, testIamUserList, tokenPathPrefix)) return false;

		return true;
	}


	// based on current setup we have 2 group and 2 users ready for testing
	public Boolean RunTest02(){

		// Pick a group and add a users one by one	
		if(!ListGroups(rootUser, rootUser, Response.Status.OK, false, "") ) return false;

		// Add first user with access key
		if(!AssignUserToGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, true,"") ) return false;

		// Add second user with token
		if(!AssignUserToGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), rootUser.getIamUsers().get(1).getUserId(), Response.Status.NO_CONTENT, false,"") ) return false;

		// List user in group first group has user
		if(!TemporaryDisable && !ListUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), Response.Status.OK, false, "") ) return false;

		// Get the list of group to which first user belongs
		if(!ListGroupsForUser(rootUser, rootUser, rootUser.getIamUsers().get(0).getUserId(), Response.Status.OK, false, 1,"") ) return false;

		// Update group name
		String seed = Utility.getNext();	
		// Both users were assigned to group 0 above, the first with an access key and the second
		// with a token. ListUserInGroup compared against the two locally tracked members, and
		// ListGroupsForUser required exactly 1 group for the first user, since only group 0 holds
		// them. The rename uses a new seed for the name.
		String newName = "Group" + seed ;
		// A signed rename; on 200 UpdateGroupName checks that the returned name equals newName and
		// stores it in the local Group.
		if(!UpdateGroupName(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), newName, Response.Status.OK, true, "") ) return false;

		// Update group Descrition
		seed = Utility.getNext();	
		String newDes = "Group " + seed + " Description" ;
		// The description update goes by token, so both update variants and both auth modes are
		// covered.
		if(!UpdateGroupDescription(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), newDes, Response.Status.OK, false, "") ) return false;

		// Check both users are in group
		if(!CheckUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(),rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, true, "") ) return false;
		// CheckUserInGroup only compares the status: 204 means the user is a member, and after the
		// removals below the same calls expect 404.
		if(!CheckUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(),rootUser.getIamUsers().get(1).getUserId(), Response.Status.NO_CONTENT, false, "") ) return false;

		// remove both users from group    
		if(!RemoveUserFromGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), rootUser.getIamUsers().get(0).getUserId(), Response.Status.NO_CONTENT, true, "") ) return false;
		// Each removal also drops the user id from group 0's local member list, so the later
		// ListUserInGroup expects an empty list.
		if(!RemoveUserFromGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), rootUser.getIamUsers().get(1).getUserId(), Response.Status.NO_CONTENT, false, "") ) return false;

		// Check both users are no longer in group
		if(!CheckUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(),rootUser.getIamUsers().get(0).getUserId(), Response.Status.NOT_FOUND, true, "") ) return false;
		// Expects 404 now; CheckUserInGroup reads no body, so the status is the whole membership
		// check for each user.
		if(!CheckUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(),rootUser.getIamUsers().get(1).getUserId(), Response.Status.NOT_FOUND, false, "") ) return false;

		// List user in group, first group has no users now
		if(!TemporaryDisable && !ListUserInGroup(rootUser, rootUser, rootUser.getGroupList().get(0).getId(), Response.Status.OK, false, "") ) return false;

		return true;
	}

	/**
	 * Creates a group and, on 200, checks that the returned name and description equal the ones
	 * sent, then records the returned id, account id, name and description as a Group in
	 * rootUser's list. For any other expected status, such as 409 for a duplicate, a matching
	 * status returns true and the list is left unchanged.
	 */
	public static Boolean CreateGroup(	RootUser rootUser,
			IamUser callerUser, 
			String name,
			String description,
			Response.Status expectedStatus,
			boolean useAccessKey, 
			String meta
			)
	{
		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Action, Description and Name go in before the auth fields because, in access-key mode,
		// everything added up to the signing call is what gets signed.
		queryParams.add("Action", "CreateGroup");
		queryParams.add("Description", description);
		queryParams.add("Name", name);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			// Access-key mode adds the first credential's key id plus the signature version,
			// method, API version and timestamp to the query. A signature is then computed over
			// host, path, method and these parameters with that credential's secret key.
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey());
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			// Signature is added last and is not part of the signed set; adding any parameter
			// after this line would make the sent query differ from the one that was signed.
			queryParams.add("Signature", signature);		

		} else {

			// Token mode sends no signature fields; the caller's current token goes in a header
			// instead.
			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			// Every action, including ones that create, change or delete, is sent as a GET with
			// all inputs in the query string and no body.
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "CreateGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		// A null response counts as failure, the same as an exception from send.
		if ( response == null ) {
			Log.d("Create group response : " + response);
			return false;
		}

		// The status must equal expectedStatus exactly; a 200 when 409 was expected fails just
		// like the reverse.
		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Create group response : " + response.getStatus());
			return false;
		}


		try {


			// Only a 200 carries a group to check; getString throws if any of the four fields is
			// missing, and the inner catch turns that into false.
			if(response.getStatus() == Response.Status.OK.getStatusCode() )
			{
				try {
					JSONObject respObj = new JSONObject(response.getBody()).getJSONObject("group");
					String id = respObj.getString("id");
					String account_id = respObj.getString("account_id");
					String rxname = respObj.getString("name");
					String description_received = respObj.getString("description");

					// check name with name
					if(!rxname.equals(name) )
					{
						Log.d("Group Name does not match");
						return false;
					}

					// check description with description
					if(!description_received.equals(description) )
					{
						Log.d("Group description does not match");
						return false;
					}

					// The Group is built from the server's values and added only after both
					// comparisons pass, so a mismatch leaves rootUser's list unchanged.
					Group grp = new Group(id, account_id, rxname, null, description_received);
					rootUser.addGroup(grp);

				} catch (Exception e) {
					Log.logStackTrace(e);
					return false;
				}

			}	

			return true;
		} catch (Exception e) {
			Log.logStackTrace(e);
			return false;
		}
	}


	/**
	 * Fetches one group by id. On 200 it only requires id, account_id, name and description to be
	 * present in the group object; the values are not compared with the local Group. With
	 * NOT_FOUND expected, as after a delete, the body is not read.
	 */
	public static Boolean GetGroup(	RootUser rootUser,
			IamUser callerUser, 
			String id,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{
		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "GetGroup");
		queryParams.add("Id", id);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "GetGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}
		if ( response == null ) {
			Log.d("Get group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.d("Get group response : " + response.getStatus());
			return false;
		}

		// we need to verify the data but we dont card if no record is found
		if( response.getStatus() == Response.Status.OK.getStatusCode() )
		{
			try {
				JSONObject respObj = new JSONObject(response.getBody()).getJSONObject("group");
				// Return values are discarded; each call fails with JSONException only when its
				// field is missing, and the catch below turns that into false.
				respObj.getString("id");
				respObj.getString("account_id");
				respObj.getString("name");
				respObj.getString("description");

			}catch (JSONException e){
				Log.logStackTrace(e);
				return false;
			}
		}	


		return true;
	}


	/**
	 * Lists the account's groups. On 200, validateGroup runs with the count check off, so extra or
	 * missing groups on the server pass as long as every entry has the four string fields; the -1
	 * is resolved to the local list size, but with the check off that size is not used.
	 */
	public static Boolean ListGroups(	RootUser rootUser,
			IamUser callerUser, 
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{
		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "ListGroups");

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "ListGroups", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}
		if ( response == null ) {
			Log.e("List group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("List group response : " + response.getStatus());
			return false;
		}


		// we need to verify the data but we dont card if no record is found
		if( response.getStatus() == Response.Status.OK.getStatusCode() )
		{
			if(!validateGroup(response, rootUser, false, -1)) return false;
		}	


		return true;
	}

	/**
	 * Parses the groups array from the body and requires each entry to have id, account_id, name
	 * and description as strings. When forceCountCheck is true, the array length must equal
	 * listsize, where -1 stands for the size of rootUser's group list. Example: ListGroupsForUser
	 * with expectedCount 1 passes true and 1, so a reply with 2 groups logs RX:2 Have:1 and
	 * returns false.
	 */
	private static boolean validateGroup(com.vallelia.jcs.iam.keystone.test.http.Response response, RootUser rootUser, boolean forceCountCheck, int listsize)
	{
		try {
			JSONArray groupsArray = new JSONObject(response.getBody()).getJSONArray("groups");

			// -1 means compare against the locally tracked groups
			if(listsize == -1)
			{
				listsize = rootUser.getGroupList().size();
			}
			// The count is only enforced when forceCountCheck is set; otherwise a mismatch is
			// ignored.
			if(groupsArray.length() != listsize && forceCountCheck)
			{
				Log.e("NoOfGroups : RX:" + groupsArray.length()+ " Have:" + listsize);
				return false;

			}
			// getString throws JSONException for a missing field, which the catch below turns into
			// false, so these calls act as presence checks.
			for(int i=0; i < groupsArray.length(); i++){

				groupsArray.getJSONObject(i).getString("id");
				groupsArray.getJSONObject(i).getString("account_id");
				groupsArray.getJSONObject(i).getString("name");
				groupsArray.getJSONObject(i).getString("description");

				// received ids are not compared with stored group ids

			}


		} catch (JSONException e) {
			Log.logStackTrace(e);
			return false;
		}

		return true;
		
		
	}

	/**
	 * Deletes a group by id and, for any status that matches expectedStatus, removes the id from
	 * rootUser's list. The helper returns false when removeGroupById returns false, so the id
	 * passed must be one the local list still holds.
	 */
	public static Boolean DeleteGroup(	RootUser rootUser,
			IamUser callerUser, 
			String id,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("Action", "DeleteGroup");
		queryParams.add("Id", id);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "DeleteGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Delete group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Delete group response : " + response.getStatus());
			return false;
		}

		// Runs even when the expected status is not 204, so the local list is updated whenever the
		// server answered as expected.
		if(! rootUser.removeGroupById(id) )
		{
			Log.e("Could not remove id from Group ");
			return false;
		}

		return true;
	}



	// URL : http://<host>:<port>/v3/?Action=ListUserInGroup&Id=<Id>
	public static Boolean ListUserInGroup(	RootUser rootUser,
			IamUser callerUser, 
			String id,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Lists the members of a group. On 200, the expected member count is the size of the local
		// Group's attached user ids, so the result depends on AssignUserToGroup and
		// RemoveUserFromGroup having kept that list in step: 2 after both assignments in
		// RunTest02, 0 after both removals.
		queryParams.add("Action", "ListUserInGroup");
		queryParams.add("Id", id);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "ListUserInGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("List User In Group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("List User In Group response : " + response.getStatus());
			return false;
		}

		// validate the user list against the locally tracked group members
		if( response.getStatus() == Response.Status.OK.getStatusCode() )
		{
			// The group must be found locally by id; its attached-user list supplies the count the
			// body is validated against.
			Group group  = rootUser.getGroupById(id);

			if( ! TestIamUsers.validateUserListResponseBody(response.getBody(), group.getUserIDsAttached().size(), true, false, true) ) return false;  
		}


		return true;
	}


	// verify user is belong to group
	// URL : http://<host>:<port>/v3/?Action=CheckUserInGroup&GroupId=<GroupId>&UserId=<UserId>
	public static Boolean CheckUserInGroup(	RootUser rootUser,
			IamUser callerUser, 
			String groupId,
			String userId,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Asks whether a user is in a group and judges the answer only by status; no body is
		// parsed and rootUser is not touched.
		queryParams.add("Action", "CheckUserInGroup");
		queryParams.add("GroupId", groupId);
		queryParams.add("UserId", userId);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {
			headerMap.put("X-Auth-Token", callerUser.getToken());
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "CheckUserInGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Check User In Group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Check User In Group response : " + response.getStatus());
			return false;
		}

		return true;
	}

	// URL : http://<host>:<port>/v3/?Action=AssignUserToGroup&GroupId=<GroupId>&UserId=<UserId>
	public static Boolean AssignUserToGroup(	RootUser rootUser,
			IamUser callerUser, 
			String groupId,
			String userId,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Adds a user to a group on the server and, on 204, appends the user id to the local
		// Group's attached list.
		queryParams.add("Action", "AssignUserToGroup");
		queryParams.add("GroupId", groupId);
		queryParams.add("UserId", userId);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "AssignUserToGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Attach User to group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Attach User to group response : " + response.getStatus());
			return false;
		}

		// if user add to group is successful then update global struct
		if( response.getStatus() == (Response.Status.NO_CONTENT.getStatusCode() ) )
		{
			// Returns false if the id is already in the local list, so assigning the same user
			// twice with 204 expected fails here even after the server accepted it.
			if(!rootUser.getGroupById(groupId).getUserIDsAttached().contains(userId))
			{
				rootUser.getGroupById(groupId).getUserIDsAttached().add(userId);
			} else {
				return false;
			}
		}


		return true;
	}

	// URL : http://<host>:<port>/v3/?Action=RemoveUserFromGroup&GroupId=<GroupId>&UserId=<UserId>
	public static Boolean RemoveUserFromGroup(	RootUser rootUser,
			IamUser callerUser, 
			String groupId,
			String userId,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{
		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Mirrors AssignUserToGroup: on 204, the user id is removed from the local Group's
		// attached list.
		queryParams.add("Action", "RemoveUserFromGroup");
		queryParams.add("GroupId", groupId);
		queryParams.add("UserId", userId);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "RemoveUserFromGroup", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Remove User From Group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Remove User From Group response : " + response.getStatus());
			return false;
		}


		// if user removal from group is successful then update global struct
		if( response.getStatus() == (Response.Status.NO_CONTENT.getStatusCode() ) )
		{
			// A 204 for a user the local list does not hold returns false, so local and server
			// membership must agree before each removal.
			if( rootUser.getGroupById(groupId).getUserIDsAttached().contains(userId))
			{
				rootUser.getGroupById(groupId).getUserIDsAttached().remove(userId);
			} else {
				return false;
			}
		}

		return true;
	}


	// URL : http://<host>:<port>/v3/?Action=ListGroupsForUser&Id=<UserId>
	public static Boolean ListGroupsForUser(	RootUser rootUser,
			IamUser callerUser, 
			String id,
			Response.Status expectedStatus,
			boolean useAccessKey,
			int expectedCount,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Lists the groups a user belongs to. Unlike ListGroups, it turns the count check on, so
		// exactly expectedCount groups must come back; RunTest02 passes 1 because the first user
		// was only added to group 0.
		queryParams.add("Action", "ListGroupsForUser");
		queryParams.add("Id", id);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "ListGroupsForUser", meta);
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("List Groups For User response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("List Groups For User response : " + response.getStatus());
			return false;
		}

		// we need to verify the data but we dont card if no record is found
		if( response.getStatus() == Response.Status.OK.getStatusCode() )
		{
			if(!validateGroup(response, rootUser, true, expectedCount)) return false;
		}	

		return true;
	}


	// URL : http://<host>:<port>/v3/?Action=UpdateGroup&Name=<GroupName>&Id=<GroupId>
	public static Boolean UpdateGroupName(	RootUser rootUser,
			IamUser callerUser, 
			String groupId,
			String groupName,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Renames a group through the UpdateGroup action, sending only Name and Id, so the
		// description is not part of the request.
		queryParams.add("Action", "UpdateGroup");
		queryParams.add("Name", groupName);
		queryParams.add("Id", groupId);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		

		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "UpdateGroup", "Name");
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Remove User From Group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Remove User From Group response : " + response.getStatus());
			return false;
		}

		// if the update is successful then verify the new name and update global struct
		if( response.getStatus() == (Response.Status.OK.getStatusCode() ) )
		{

			try {
				// On 200, the name in the returned group must equal the requested one; only then
				// is the local Group renamed, so a mismatch leaves the local name as it was.
				String rxname = new JSONObject(response.getBody()).getJSONObject("group").getString("name");

				if(rxname.equals(groupName))
				{
					Group grp = rootUser.getGroupById(groupId);
					grp.setName(groupName);
				} else {
					Log.e("Group name after update dint undate correctly : " + response);
					return false;
				}

			} catch (JSONException e) {
				Log.logStackTrace(e);
				return false;
			}

		}

		return true;
	}
	// URL : http://<host>:<port>/v3/?Action=UpdateGroup&Description=<GroupDescription>&Id=<GroupId>
	public static Boolean UpdateGroupDescription(	RootUser rootUser,
			IamUser callerUser, 
			String groupId,
			String groupDesc,
			Response.Status expectedStatus,
			boolean useAccessKey,
			String meta
			)
	{

		// create query param and url
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		// Same UpdateGroup action as UpdateGroupName, but with Description instead of Name; on 200
		// the returned description must match before setGroupDesciption updates the local Group.
		queryParams.add("Action", "UpdateGroup");
		queryParams.add("Description", groupDesc);
		queryParams.add("Id", groupId);

		// create header param
		Map<String, String> headerMap = new HashMap<String, String>();

		if( useAccessKey )
		{
			queryParams.add("JCSAccessKeyId", callerUser.getCredentialList().get(0).getAccessKey() +"");
			queryParams.add("SignatureVersion", "2");
			queryParams.add("SignatureMethod", "HmacSHA256");
			queryParams.add("Version", "2009-03-31");
			queryParams.add("Timestamp", Utility.getDateString(new Date()));
			String signature =  CalculateV2SignatureNonUrlEncoded(Constants.host, group_api_path, "GET", queryParams, callerUser.getCredentialList().get(0).getSecretKey());
			queryParams.add("Signature", signature);		
		} else {

			headerMap.put("X-Auth-Token", callerUser.getToken());    		
		}

		com.vallelia.jcs.iam.keystone.test.http.Response response = null;
		try {
			response = HttpProvider.send(hostUrl+group_api_path, queryParams, headerMap, null, ReqType.GET, "UpdateGroup", "Description");
		} catch (Exception e) {
			Log.logStackTrace(e);

			return false;
		}

		if ( response == null ) {
			Log.e("Remove User From Group response : " + response);
			return false;
		}

		if( response.getStatus() != expectedStatus.getStatusCode())
		{
			Log.e("Remove User From Group response : " + response.getStatus());
			return false;
		}

		// if the update is successful then verify the new description and update global struct
		if( response.getStatus() == (Response.Status.OK.getStatusCode() ) )
		{

			try {
				// getString throws if the group object or its description field is missing; the
				// catch turns that into false without touching the local Group.
				String rxDescription = new JSONObject(response.getBody()).getJSONObject("group").getString("description");

				if(rxDescription.equals(groupDesc))
				{
					Group grp = rootUser.getGroupById(groupId);
					grp.setGroupDesciption(groupDesc);
				} else {
					Log.e("Group Description after update dint undate correctly : " + response);
					return false;
				}

			} catch (JSONException e) {
				Log.logStackTrace(e);
				return false;
			}

		}


		return true;
	}
}
