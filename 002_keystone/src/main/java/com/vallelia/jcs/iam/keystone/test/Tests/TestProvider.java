/*
 * Static entry points that a test runner calls to run IAM test suites against an API path prefix.
 * Each gate method checks the caller's list of test names. A suite runs when its own name or "all"
 * is listed and its minus-prefixed name is not. The gate then builds the matching test object,
 * calls Execute, logs STARTING and PASS or FAIL, and returns false on the first failure so the
 * caller can stop. Prepare and CleanUp bracket a run: Prepare builds the console root user, issues
 * its token and starts KPI collection, while CleanUp prints KPIs, deletes that token and ends the
 * process.
 */
package com.vallelia.jcs.iam.keystone.test.Tests;

import com.vallelia.jcs.iam.keystone.Log.KpiSet;
import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.CreateTokenRequest;
import com.vallelia.jcs.iam.keystone.test.Model.IamUser;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.TestRootAccount;
import com.vallelia.jcs.iam.keystone.test.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

public class TestProvider {

    /**
     * Creates a customer account with a random 12-character password. When OK is expected, it also
     * checks the account end to end: a second create with the same name must be rejected with
     * CONFLICT, a token is issued for the new account, a credential is created and the token is
     * deleted. Any failed check returns null. Otherwise it returns whatever the first
     * CreateAccount call produced.
     */
    public static RootUser
    TestCreateCustomerAccount(RootUser consoleUser, String prefix, String accName, boolean useRefreshedToken, String billingType,
            String apiPathPrefix, Response.Status expectedStatusCode) {
        String accPassword   = com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12);
        // The hyphen after the prefix is added only when the prefix is non-empty. For example,
        // prefix "p1" and accName "acme" end the name with "-p1-acme", while an empty prefix ends
        // it with "-acme". The same expression is rebuilt for the duplicate attempt so both calls
        // use an identical name.
        RootUser accUser = TestCreateAccount.CreateAccount(consoleUser, consoleUser, "jsmith-test-" + prefix + (prefix != null && !prefix.isEmpty() ? "-" : "") + accName, accPassword, TestCreateAccount.AccountType.ca, billingType, false,
                useRefreshedToken, expectedStatusCode, apiPathPrefix, "");

        // The follow-up checks run only when OK is expected. When a failure status is expected,
        // the result of the single create call is returned unchanged.
        if (expectedStatusCode == Response.Status.OK) {
            // Creating the same account name again must be rejected
            if (accUser != null && TestCreateAccount.CreateAccount(consoleUser, consoleUser, "jsmith-test-" + prefix + (prefix != null && !prefix.isEmpty() ? "-" : "") + accName, accPassword, TestCreateAccount.AccountType.ca, billingType, false,
                    useRefreshedToken, Response.Status.CONFLICT, apiPathPrefix, "") != null) {
                Log.e("Create duplicate account name successful");
                return null;
            }

            // Reached when the first create returned null. The duplicate check above is skipped in
            // that case because of its accUser != null guard.
            if (accUser == null) {
                Log.e("Create Account failed");
                return null;
            }

            // The token request is built for the new account user but with the console user's
            // first credential. Index 0 means the console user must hold at least one credential,
            // or get throws.
            if (!TestAccountToken.Issue(accUser, TestAccountToken.getTokenRequestFromUser(accUser, consoleUser.getCredentialList().get(0), true), Response.Status.CREATED, apiPathPrefix, "")) {
                Log.e("Token issue for new account failed");
                return null;
            }

            // Runs while the token issued above still exists. That token is deleted only in the
            // next step.
            if (!TestCredential.CreateCredential(consoleUser, accUser, accUser, false, Response.Status.OK, true, false, "")) {
                Log.e("Create Credential for new account failed");
                return null;
            }

            // Reads the token from accUser, so this step depends on the Issue call above having
            // stored it there. NO_CONTENT is the expected reply.
            if (!TestAccountToken.Delete(consoleUser, accUser, accUser.getToken(), Response.Status.NO_CONTENT, apiPathPrefix, "")) {
                Log.e("Token Delete for new account failed");
                return null;
            }

        }

        return accUser;
    }

    /**
     * Runs the password-reset suite. It is gated by the same "accounttoken" names as
     * TestAccountToken, so listing or excluding that name turns both suites on or off together.
     */
    public static boolean
    TestCustomerAccountPasswordReset(ArrayList<String> tests, RootUser consoleUser,RootUser callerUser, String apiPathPrefix) {

        if (tests.contains("accounttoken") || tests.contains("all")) {
            // This branch is empty on purpose. A minus-prefixed name excludes the suite even when
            // "all" or the suite's own name is also listed.
            if (tests.contains("-accounttoken")) {
            } else {
                TestResetPassword test;
                Boolean result;

                test = new TestResetPassword(consoleUser, callerUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));
                if (!result)
                    return false;

                // Log.nf("") is reached only after a pass, because a failing suite returns before
                // it.
                Log.nf("");
            }
        }
        return true;
    }
    
    /**
     * Gated by "accounttoken". Unlike the password-reset gate, it logs FAIL at error level and
     * logs PASS only after a successful Execute.
     */
    public static boolean
    TestAccountToken(ArrayList<String> tests, IamUser consoleUser,IamUser callerUser, String apiPathPrefix) {

        if (tests.contains("accounttoken") || tests.contains("all")) {
            if (tests.contains("-accounttoken")) {
            } else {
                TestAccountToken test;
                Boolean result;

                test = new TestAccountToken(consoleUser, callerUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                if(!result) {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * Gated by "credential". The console user is passed as an IamUser and the caller as a
     * RootUser.
     */
    public static boolean
    TestCredential(ArrayList<String> tests, IamUser consoleUser, RootUser callerUser, String apiPathPrefix) {

        if (tests.contains("credential") || tests.contains("all")) {
            if (tests.contains("-credential")) {
            } else {
                TestCredential test;
                Boolean rTest;

                test = new TestCredential(consoleUser, callerUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                rTest = test.Execute();
                
                if(!rTest) 
                {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
            	Log.nf("");
            }
        }
        return true;
    }

    /**
     * Gated by "signauth". It is the only gate here besides TestUbp and TestRbp that also passes
     * the EC2 path prefix.
     */
    public static boolean
    TestSignAuth(ArrayList<String> tests, IamUser consoleUser, RootUser callerUser, String ec2PathPrefix, String apiPathPrefix) {

        if (tests.contains("signauth") || tests.contains("all")) {
            if (tests.contains("-signauth")) {
            } else {
                TestSignAuth test;
                Boolean result;

                test = new TestSignAuth(consoleUser, callerUser, ec2PathPrefix, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                if(!result) 
                {
                    Log.e(test.getName() + ":FAIL");
                    return false;	
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * Gated by "s3auth". The suite receives only the caller user and the API prefix, with no
     * console user.
     */
    public static boolean
    TestS3Auth(ArrayList<String> tests, RootUser callerUser, String apiPathPrefix) {

        if (tests.contains("s3auth") || tests.contains("all")) {
            if (tests.contains("-s3auth")) {
            } else {
                TestS3Auth test;
                Boolean result;

                test = new TestS3Auth(callerUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));

                if(!result) 
                {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * Gated by "tokenauth". It follows the same run, log and return-false-on-failure pattern as
     * the other gates.
     */
    public static boolean
    TestTokenAuth(ArrayList<String> tests, IamUser consoleUser, RootUser callerUser, String apiPathPrefix) {

        if (tests.contains("tokenauth") || tests.contains("all")) {
            if (tests.contains("-tokenauth")) {
            } else {
                TestTokenAuth test;
                Boolean result;

                test = new TestTokenAuth(consoleUser, callerUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));

                if(!result) 
                {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * The gate name "urlauth" runs the pre-signed URL suite, so the name in the test list does not
     * match the class name.
     */
    public static boolean
    TestUrlAuth(ArrayList<String> tests, IamUser consoleUser, RootUser rootUser, String apiPathPrefix) {

        if (tests.contains("urlauth") || tests.contains("all")) {
            if (tests.contains("-urlauth")) {
            } else {
                TestPreSignedUrl test;
                Boolean result;

                test = new TestPreSignedUrl(consoleUser, rootUser, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                if(!result) {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * The gate name "preauthtoken" runs the pre-auth URL suite. Three IAM users are prepared
     * before it starts.
     */
    public static boolean
    TestPreauthUrl(ArrayList<String> tests, IamUser consoleUser, RootUser rootUser, String apiPathPrefix) {

        if (tests.contains("preauthtoken") || tests.contains("all")) {
            if (tests.contains("-preauthtoken")) {
            } else {
                TestPreAuthUrl test;
                Boolean result;
                List<IamUser> iamUsers = new ArrayList<IamUser>();
                // One seed is shared by all three users, so their names differ only in the
                // trailing index 0 to 2.
                String seed = Utility.getNext();

                for (int i = 0; i < 3; i++) {
                    // The users are only built in memory here, with the root account id, a
                    // generated name, a random 12-character password and an email derived from the
                    // name. For example, root name "acme", seed "7" and i = 1 give the name
                    // "acme-iam7-1". The null fields are left for the suite to use or fill.
                    iamUsers.add(new IamUser(rootUser.getAccId(), rootUser.getName() + "-" + "iam" + seed + "-" + i,
                            com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null,
                            rootUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }

                test = new TestPreAuthUrl(consoleUser, rootUser, iamUsers, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                if(!result) {
                    Log.e(test.getName() + ":FAIL");
                    return false;
                }
                
                Log.i(test.getName() + ":PASS");
                Log.nf("");
            }
        }
		return true;
    }

    /**
     * Gated by "iamuser". It builds three users under the account user and hands them to the IAM
     * user suite.
     */
    public static boolean
    TestIamUser(ArrayList<String> tests, IamUser consoleUser, RootUser accUser, String apiPathPrefix) {

        if (tests.contains("iamuser") || tests.contains("all")) {
            if (tests.contains("-iamuser")) {
            } else {
                Boolean rTest;
                TestIamUsers test;
                List<IamUser> iamUsers = new ArrayList<IamUser>();
                String seed = Utility.getNext();

                for(int i = 0; i < 3; i++) {
                    iamUsers.add(new IamUser(accUser.getAccId(), accUser.getName() + "-" + "iam" + seed + "-" + i, com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null, accUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }
                test = new TestIamUsers(consoleUser, accUser, iamUsers, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                rTest = test.Execute();
                
                if(!rTest) {
                    // The failure message is fixed text, not built from getName.
                    Log.e("TestIamUser: FAIL");
                    return false;
                }
                
                Log.i(test.getName() + (rTest ? ":PASS\n" : ":FAIL\n"));
                if(!rTest)
                    return false;
                
                Log.nf("");
                }
            }
        return true;
    }
    
    /**
     * Gated by "direct". It runs the direct-API suite with three freshly named users under the
     * account user.
     */
    public static boolean
    TestDirect(ArrayList<String> tests, IamUser consoleUser, RootUser accUser, String apiPathPrefix) {

        if (tests.contains("direct") || tests.contains("all")) {
            if (tests.contains("-direct")) {
            } else {
                Boolean result = null;
                TestDirectApis test = null;
                List<IamUser> iamUsers = new ArrayList<IamUser>();
                String seed = Utility.getNext();

                for(int i = 0; i < 3; i++) {
                    iamUsers.add(new IamUser(accUser.getAccId(), accUser.getName() + "-" + "iam" + seed + "-" + i,
                            com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null,
                            accUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }

                test = new TestDirectApis(consoleUser, accUser, iamUsers, apiPathPrefix);
    
                Log.i("STARTING:" + test.getName());
                // result starts as null but is always assigned by Execute before it is tested.
                result = test.Execute();
                
                if(!result) {
                    Log.e("TestIamUser: FAIL");
                    return false;
                }
                
                Log.i(test.getName() + (result ? ":PASS\n" : ":FAIL\n"));
                
                Log.nf("");
                }
            }
        return true;
    }

    /**
     * Gated by "group". The three users are passed as an ArrayList to the group suite.
     */
    public static boolean
    TestGroup(ArrayList<String> tests, IamUser consoleUser, RootUser accUser, String apiPathPrefix) {
        if(tests.contains("group") || tests.contains("all")) {
			if(tests.contains("-group")) {
			} else {
                TestGroups test;
                Boolean result;
                ArrayList<IamUser> iamUsersList = new ArrayList<IamUser>();
                String seed = Utility.getNext();

                for(int i = 0; i < 3; i++) {
                    iamUsersList.add(new IamUser(accUser.getAccId(), accUser.getName() + "-" + "iam" + seed + "-" + i, com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null, accUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }
                
                test = new TestGroups(consoleUser, accUser, iamUsersList, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));
                if(!result)
                    return false;
                
                Log.nf("");
            }
        }
        return true;
    }
    
    /**
     * Gated by "ubp", which runs the policy suite. That suite receives both the EC2 and API path
     * prefixes along with three new users.
     */
    public static boolean
    TestUbp(ArrayList<String> tests, IamUser consoleUser, RootUser accUser, String ec2PathPrefix, String apiPathPrefix) {
		
		if(tests.contains("ubp") || tests.contains("all")) 
        {
			if(tests.contains("-ubp"))
            {
			} 
            else
            {
                TestPolicy test;
                Boolean result;
                ArrayList<IamUser> iamUsersList = new ArrayList<IamUser>();
                String seed = Utility.getNext();

                for(int i = 0; i < 3; i++) {
                    iamUsersList.add(new IamUser(accUser.getAccId(), accUser.getName() + "-" + "iam" + seed + "-" + i, com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null, accUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }
                
                test = new TestPolicy(consoleUser, accUser, iamUsersList, ec2PathPrefix, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));
                if(!result)
                    return false;
                
                Log.nf("");
            }
        }
        return true;
    }

    /**
     * Gated by "rbp". The resource-based policy suite needs two accounts, and each account gets
     * its own list of three users.
     */
    public static boolean
    TestRbp(ArrayList<String> tests, IamUser consoleUser, RootUser accUser, RootUser acc2User, String ec2PathPrefix, String apiPathPrefix) {
		
		if(tests.contains("rbp") || tests.contains("all")) {
			if(tests.contains("-rbp")) {
			} else {
                TestResourceBasedPolicy test;
                Boolean result;
                ArrayList<IamUser> iamUsersList1 = new ArrayList<IamUser>();
                String seed = Utility.getNext();

                for(int i = 0; i < 3; i++) 
                {
                    // The first list belongs to accUser and carries its account id.
                    iamUsersList1.add(new IamUser(accUser.getAccId(), accUser.getName() + "-" + "iam" + seed + "-" + i, com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null, accUser.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }

                ArrayList<IamUser> iamUsersList2 = new ArrayList<IamUser>();
                // A new seed is drawn for the second account's users. Their names also begin with
                // the other account's name, so the two lists do not share name stems.
                seed = Utility.getNext();

                for(int i = 0; i < 3; i++) 
                {
                    // The second list belongs to acc2User and carries its account id, which lets
                    // the suite test access across accounts.
                    iamUsersList2.add(new IamUser(acc2User.getAccId(), acc2User.getName() + "-" + "iam" + seed + "-" + i, com.vallelia.jcs.iam.keystone.test.Utility.generateRandomPassword(12), null, acc2User.getName() + "-" + "iam" + seed + "-" + i + "@corp.example", null));
                }
                
                test = new TestResourceBasedPolicy(consoleUser, accUser, acc2User, iamUsersList1, iamUsersList2, ec2PathPrefix, apiPathPrefix);
                Log.i("STARTING:" + test.getName());
                result = test.Execute();
                Log.i(test.getName() + (result ? ":PASS" : ":FAIL"));
                if(!result)
                    return false;
                
                Log.nf("");
            }
        }

        return true;
    }

    /**
     * Runs a single account-creation test and logs the inputs first. If the test fails, the whole
     * JVM exits with status 1, so nothing after this call runs.
     */
    public static void
    CreateOneAccount(TestCreateAccount.AccountType accTypeEnum, RootUser createAccUser, String accName, String accPassword, String billingType, Response.Status status, String apiPathPrefix) {
        Log.i("AccountName:" + accName + " Password:" + accPassword + " Type:" + accTypeEnum);
        TestCreateAccount test = new TestCreateAccount(createAccUser, accName, accPassword, accTypeEnum, billingType,
                apiPathPrefix, status);
        Boolean rTest = test.Execute();
        Log.i(test.getName() + (rTest ? ":PASS" : ":FAIL"));
        if(!rTest)
            System.exit(1);
    }

    /**
     * Builds the console root user from entry id of TestRootAccount.consoleAcc and issues its
     * token. KpiSet.startKpi runs only after a successful issue.
     */
    public static RootUser Prepare(String apiPathPrefix, int id) {
        TestRootAccount.AccountCredentials acc = TestRootAccount.consoleAcc.get(id);
        RootUser root = new RootUser();
	    root.setAccId(acc.getAccId());
	    root.setUserId(acc.getUserId());
	    root.setName(acc.getAccName());
	    root.setPassword(acc.getPassword());
	    // The access and secret key become credential index 0, which the token request below uses.
	    root.addCredential(acc.getAccessKey(), acc.getSecretKey(), null);
        
        CreateTokenRequest t = TestAccountToken.getTokenRequestFromUser(root, root.getCredentialList().get(0), true);
        // A failed issue exits the process with status 1. The return null that follows is never
        // reached.
        if(!TestAccountToken.Issue(root, t, Response.Status.CREATED, apiPathPrefix, "")) {
            Log.e("Create token request for console account failed");
            System.exit(1);
            return null;
        }

        KpiSet.startKpi();

        return root;
    }
    
    /**
     * Ends the run and never returns normally. It prints KPIs for the time since startTime,
     * deletes the console token that Prepare issued, then exits with exitCode. If the token delete
     * fails, KPIs are printed a second time and the exit status is 1 instead.
     */
    public static boolean
    CleanUp(RootUser root, Date startTime, String apiPathPrefix, int exitCode) {
        // KPIs are printed before the token delete, so the delete request itself is not part of
        // the elapsed time.
        PrintKpi(startTime);

        if(!TestAccountToken.Delete(root, root, root.getToken(), Response.Status.NO_CONTENT, apiPathPrefix, "")) {
            Log.e("Delete token request for console account failed");
            PrintKpi(startTime);
            System.exit(1);
            return false;
        }

        System.exit(exitCode);
        return true;
    }

    /**
     * This instance method logs the current call stack. It does so by creating an exception that
     * is never thrown.
     */
    void
    GenerateStackTrace() {
        Exception e = new Exception();
        Log.logStackTrace(e);
    }
    
    /**
     * Passes the milliseconds elapsed since startTime to KpiSet.PrintKpi. For example, a start of
     * 1000 ms and a stop of 3500 ms give 2500. The first argument is always 1 here.
     */
    private static void
    PrintKpi(Date startTime) {
        Date test_stop = new Date();
        KpiSet.PrintKpi(1, test_stop.getTime() - startTime.getTime());    
    }
}
