/*
 * Drives the whole test run from command-line arguments. It validates them and writes the host,
 * port, security and API path settings into the shared Constants. It then seeds Utility and
 * repeats a fixed chain of TestProvider checks count times. Each iteration either creates fresh
 * customer accounts through the console user or builds root users from stored TestRootAccount
 * credentials. The first failing check, or any exception, triggers CleanUp with 1 and ends the
 * run; finishing all iterations calls CleanUp with 0.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Constants;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.TestRootAccount;
import com.vallelia.jcs.iam.keystone.test.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Consists the flow in which the test will be executed
 * Signifies what tests will be called in what order
 *
 */
public class FunctionalityTest 
{
	/**
	 * Arguments are positional: log type, host, port, count, credential id, secure flag,
	 * create-new flag, root-path flag, seed, then one or more test names. The names from index 9
	 * on are passed to each TestProvider check as testList.
	 */
	public static void run(List<String> args)
	{
		//Check that the count of the arguments is good
		if(args.size() < 10)
		{
			// Fewer than ten arguments means no test name was given, so usage is printed and the
			// process exits.
			String jarFileName = "JcsIamKeystoneTest.jar";
			Log.f("Usage:");
			Log.f("java -jar " + jarFileName + " <LogType> <hostname> <port> <count> <CredId> <secure: Y/N> <create new acc:Y/N> <UseRootPath:Y/N> <seed> all ");
			Log.f("<LogType:C/CONSOLE/L/LINUX_CONSOLE/F/FILE/N/NONE>");
			Log.f("Example:");
			Log.f("java -jar " + jarFileName + " C localhost \"" + Constants.portInt + "\" 10 Y 0  Y 7000 all");
			System.exit(1);
			return;
		}

		//Set the Logger Type
		if(Log.SetType(args.get(0)) == false)
		{
			// An unrecognised log type, outside the forms listed in the usage text, stops the run
			// before any other argument is read.
			Log.f("Invalid logging type");
			System.exit(1);
		}
		
		//Read and initialize the arguments into local variables
		int port = 0;

		try
		{
			// Host REST url
			Constants.host = args.get(1);
		}
		catch(Exception e)
		{
			Log.e("Invalid hostname");
			System.exit(1);
			return;
		}

		// Port for REST URL
		try
		{
			// A non-numeric port is not fatal: port stays 0, and the default below then picks 80
			// or 443.
			port = Integer.parseInt(args.get(2));
		}
		catch(Exception e)
		{
			Log.i("Port : \"\"");
		}
		
		int count = 0;
		
		// Number of times the testing should be done
		try
		{
			count = Integer.parseInt(args.get(3));
		}
		catch(Exception e)
		{
			Log.e("Invalid iteration count");
			System.exit(1);
			return;
		}

		int credId = 0;
		
		// The credentials of this account id will be used for authentication
		try
		{
			// credId selects an entry in TestRootAccount.consoleAcc when creating accounts, or in
			// listRootAccCred otherwise. Its range is checked inside the loop, against whichever
			// list applies.
			credId = Integer.parseInt(args.get(4));
		}
		catch(Exception e)
		{
			Log.e("Invalid credential ID count:" + args.get(4));
			System.exit(1);
			return;
		}

		try
		{
			String secure = args.get(5);
			// Any value other than Y or y, including N, turns secure mode off.
			if(secure.equalsIgnoreCase("Y"))
			{
				Constants.useSecure = true;
			}
			else
			{
				Constants.useSecure = false;
			}
		}
		catch(Exception e)
		{
			Log.e("Invalid secure option : " + args.get(5));
			System.exit(1);
			return;
		}
		
		
		// If port is not provided we take it to be 80 or 443 depending on whether the caller has specified http or https
		if(port != 0)
		{
			// Example: port "8080" gives portInt 8080 and portStr ":8080". Port "0" or "abc" with
			// secure Y gives 443 and an empty portStr, so URLs carry no explicit port.
			Constants.portInt = port;
			Constants.portStr = ":" + port;
		}
		else if(Constants.useSecure == true)
		{
			Constants.portInt = 443;
			Constants.portStr = "";
		}
		else
		{
			Constants.portInt = 80;
			Constants.portStr = "";
		}

		
		boolean createNew = false;
		
		// If the user wants to create a new account 
		String createNewStr = args.get(6);		
		
		if(createNewStr.equalsIgnoreCase("Y"))
		{
			createNew = true;
		}
		else
		{
			createNew = false;
		}
		
		String useRootPath = args.get(7);
		
		if(useRootPath.equalsIgnoreCase("Y"))
		{
			Constants.useRootPath = true;
			Log.i("Use root path : true");
		}
		else
		{
			Constants.useRootPath = false;
			Log.i("Use root path : false");
		}

		// With root path Y both prefixes are empty. With N, general calls go under /v3 and EC2
		// calls under /v2.0.
		Constants.api_version_path = (Constants.useRootPath ? "" : "/v3");
		Constants.ec2_api_version_path = (Constants.useRootPath ? "" : "/v2.0");
		
		String api_version_path = Constants.api_version_path;
		String ec2_api_version_path = Constants.ec2_api_version_path;
		
		try
		{
			// Seeds Utility, whose getNext later supplies the seed shared by the accounts created
			// in each iteration.
			int initVal = Integer.parseInt(args.get(8));
			Utility.setNext(initVal);
		}
		catch(Exception e)
		{
			Log.e("Invalid seed");
			System.exit(1);
			return;
		}

		//Get the list of tests to run
		ArrayList<String> testList = new ArrayList<String>();
		// Everything from index 9 onward, for example "all", becomes the test list handed to every
		// check.
		for (int i = 9; i < args.size(); i++)
		{
			testList.add(args.get(i));
		}
		
		Date startTime = new Date();
		// Declared outside the loop, so the final CleanUp after the loop receives the console user
		// prepared in the last iteration.
		RootUser consoleUser = null;
		for(int i=0; i<count; i++)
		{
			Log.nf("++++++++++++++++++++++++++ITERATING " + i + "+++++++++++++++++++++++++++++++");
			
			try
			{
				//Variables for the root users
				RootUser rootUser1 = null;
				RootUser rootUser2 = null;
				RootUser rootUser3 = null;

				// If you want to create a new account
				if(createNew == true)
				{
					// Checked against consoleAcc here, while the stored-credential branch checks
					// against listRootAccCred.
					if(credId >= TestRootAccount.consoleAcc.size())
					{
						Log.e("Invalid credential id");
						System.exit(1);
						return;
					}

					// Prepare the console user
					consoleUser = TestProvider.Prepare(api_version_path, credId);
					if(consoleUser == null)
					{
						Log.e("Prepare Failed");
						System.exit(1);
					}

					//Seed shared by the new accounts
					String seed = Utility.getNext();

					// Create the 1st account
					rootUser1 = TestProvider.TestCreateCustomerAccount(
							consoleUser, "1", seed, true, "internal", api_version_path, Response.Status.OK);
					if(rootUser1 == null)
					{
						Log.e("Create account 1 returned user as null");
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}
					
					// Create the 2nd account
					rootUser2 = TestProvider.TestCreateCustomerAccount(
							consoleUser, "2", seed, false, "external", api_version_path, Response.Status.OK);
					if(rootUser2 == null)
					{
						Log.e("Create account 2 returned user as null");
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}
					
					// Create the 3rd account
					rootUser3 = TestProvider.TestCreateCustomerAccount(
							consoleUser, "3", seed, false, "external", api_version_path, Response.Status.OK);
					if(rootUser3 == null)
					{
						Log.e("Create account 3 returned user as null");
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}

					
					// An account with an invalid type must be rejected
					RootUser rootUser4 = TestProvider.TestCreateCustomerAccount(consoleUser, 
							"4", seed, false, "xyz", api_version_path, Response.Status.BAD_REQUEST);
					if(rootUser4 != null)
					{
						Log.e("Create account 4 returned user non null");
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}

					if(!TestProvider.TestCustomerAccountPasswordReset(
							testList, consoleUser, rootUser1, api_version_path))
					{
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}
				}
				else
				{
					// Prepare the console user
					consoleUser = TestProvider.Prepare(api_version_path, 0);
					if(consoleUser == null)
					{
						Log.e("Prepare Failed");
						System.exit(1);
					}
					if(credId >= TestRootAccount.listRootAccCred.size())
					{
						Log.e("Invalid credential id");
						System.exit(1);
						return;
					}
					TestRootAccount.AccountCredentials rootUserCred1 = TestRootAccount.listRootAccCred.get(credId);
					rootUser1 = new RootUser();
					rootUser1.setAccId(rootUserCred1.getAccId());
					rootUser1.setUserId(rootUserCred1.getUserId());
					rootUser1.setName(rootUserCred1.getAccName());
					rootUser1.setPassword(rootUserCred1.getPassword());
					// An entry without an access key gets no credential added here.
					if(rootUserCred1.getAccessKey() != null)
					{
						rootUser1.addCredential(rootUserCred1.getAccessKey(),
								rootUserCred1.getSecretKey(), null);
					}
					
					
					// The second root user always comes from entry 0, so with credId 0 both users
					// describe the same account.
					TestRootAccount.AccountCredentials rootUserCred2 = TestRootAccount.listRootAccCred.get(0);
					rootUser2 = new RootUser();
					rootUser2.setAccId(rootUserCred2.getAccId());
					rootUser2.setUserId(rootUserCred2.getUserId());
					rootUser2.setName(rootUserCred2.getAccName());
					rootUser2.setPassword(rootUserCred2.getPassword());
					if(rootUserCred2.getAccessKey() != null)
					{
						rootUser2.addCredential(rootUserCred2.getAccessKey(),
								rootUserCred2.getSecretKey(), null);
					}

				}

				// The checks run in this fixed order and stop at the first one that returns false.
				// Each check uses rootUser1, and the resource-based-policy check below also uses
				// rootUser2.
				if(!TestProvider.TestAccountToken(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				// Create the credential for certain users
				if(!TestProvider.TestCredential(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				if(!TestProvider.TestSignAuth(testList, 
						consoleUser, rootUser1, ec2_api_version_path, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				if(!TestProvider.TestS3Auth(testList, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}


				if(!TestProvider.TestTokenAuth(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				if(!TestProvider.TestUrlAuth(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				if(!TestProvider.TestPreauthUrl(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				// Create IAM User
				if(!TestProvider.TestIamUser(
						testList, consoleUser, rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				// Create Group
				if(!TestProvider.TestGroup(
						testList, consoleUser, rootUser1, api_version_path)) 
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				// User based policy
				if(!TestProvider.TestUbp(testList, consoleUser, 
						rootUser1, ec2_api_version_path, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}

				// Resource based policy
				if(createNew == true)
				{
					if(!TestProvider.TestRbp(testList, consoleUser, 
							rootUser1, rootUser2, ec2_api_version_path, api_version_path))
					{
						TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
						return;
					}
				}
				
				if(!TestProvider.TestDirect(testList, consoleUser, 
						rootUser1, api_version_path))
				{
					TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
					return;
				}
			}
			catch(Exception e)
			{
				// Any exception within an iteration is logged, cleaned up with 1 and ends the run,
				// so later iterations are skipped.
				Log.logStackTrace(e);
				TestProvider.CleanUp(consoleUser, startTime, api_version_path, 1);
				return;
			}
		}
		// Reached only when every iteration passed. With count 0 the loop never runs, and
		// consoleUser is still null here.
		TestProvider.CleanUp(consoleUser, startTime, api_version_path, 0);
	}
}
