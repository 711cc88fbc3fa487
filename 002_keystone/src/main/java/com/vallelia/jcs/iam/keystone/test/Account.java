/*
 * Command-line test driver that creates accounts through a test provider using stored root
 * credentials. Create reads positional arguments, stores host, port and the secure flag in the
 * shared static Constants fields, and parses the remaining values before calling
 * CreateAccountForUsers. That method picks a stored credential set by account type and credential
 * id and wraps it as the acting RootUser. It then asks TestProvider to create either one account
 * or a numbered range, each with a fresh 12-character random password and OK as the expected
 * status.
 */
package com.vallelia.jcs.iam.keystone.test;

import com.vallelia.jcs.iam.keystone.Log.Log;
import com.vallelia.jcs.iam.keystone.test.Model.RootUser;
import com.vallelia.jcs.iam.keystone.test.Tests.TestCreateAccount;
import com.vallelia.jcs.iam.keystone.test.Tests.TestProvider;

import javax.ws.rs.core.Response;

public class Account
{
    public static void CreateAccountForUsers(
        String prefix,
        int startPoint,
        int count,
        int accIntType,
        int credId,
        boolean isUseIter,
        String apiVersionPath
        ) {

        Log.i("prefix:" + prefix + " startPoint:" + startPoint + " count:" + count
            + " accIntType:" + accIntType + " credId:" + credId + " isUseIter:" + isUseIter);

        // Checks the ordinal against values() before indexing it, so an out-of-range number is
        // logged and exits with status 1 rather than throwing an index exception.
        if (accIntType < 0 || accIntType >= TestCreateAccount.AccountType.values().length) {
            Log.e("Invalid AccountType : "+ accIntType);
            System.exit(1);
            return;
        }
        TestCreateAccount.AccountType accType = TestCreateAccount.AccountType.values()[accIntType];
        TestRootAccount.AccountCredentials accCred = null;

        // Only console and ca get past this branch: console takes its credentials from
        // isaSpecialAcc and ca from consoleAcc, both looked up by credId. Any other type exits
        // with status 1.
        if (accType == TestCreateAccount.AccountType.console)
            accCred = TestRootAccount.isaSpecialAcc.get(credId);
        else if (accType == TestCreateAccount.AccountType.ca)
            accCred = TestRootAccount.consoleAcc.get(credId);
        else {
            Log.e("Invalid AccountType : "+ accType);
            System.exit(1);
            return;
        }

        // The acting user copies the account id, user id, name, password and one access/secret key
        // pair from the chosen credential set.
        RootUser createAccUser = new RootUser();

        createAccUser.setAccId(accCred.getAccId());
        createAccUser.setUserId(accCred.getUserId());
        createAccUser.setName(accCred.getAccName());
        createAccUser.setPassword(accCred.getPassword());
        createAccUser.addCredential(accCred.getAccessKey(), accCred.getSecretKey(), null);

        if (isUseIter) {

            // Names are the prefix plus the index padded to four digits, e.g. prefix "acc", start
            // 5, count 3 gives acc0005, acc0006, acc0007. A count of zero or less creates nothing.
            for (int i = startPoint; i < startPoint + count; i++) {

                final String accountName = String.format ("%s%04d", prefix, i);
                final String password = Utility.generateRandomPassword(12);

                TestProvider.CreateOneAccount(accType, createAccUser, accountName,
                    password, "internal", Response.Status.OK, apiVersionPath);
            }

        } else {

            // Without iteration, the prefix itself is the account name and startPoint and count
            // are ignored.
            String accountName = prefix;
            String password = Utility.generateRandomPassword(12);

            TestProvider.CreateOneAccount(accType, createAccUser, accountName,
                password, "internal", Response.Status.OK, apiVersionPath);
        }
        Log.nf("");
    }

    public static void Create (String[] args) {
        // Eleven arguments are required. args[5] holds the command word and is not read here.
        if (args.length < 11) {
            String jarFileName = "JcsIamKeystoneTest.jar";
            Log.f("Usage:");
            Log.f("java -jar " + jarFileName + " <LogType> <hostname> <port> <secure: Y/N> <CredId> CreateCustomerAccounts prefix start count accountType <IsIter:Y/N>");
            Log.f("<LogType:C/CONSOLE/L/LINUX_CONSOLE/F/FILE/N/NONE>");
            Log.f("<AccountType ca(0), console(1), csa(2), isa(3)");
            Log.f("Example:");
            // Each example line quotes the default port from Constants.portInt.
            Log.f("java -jar " + jarFileName + " C localhost "+ "\"" + Constants.portInt + "\""+" N 1" +" CreateCustomerAccounts prefix 5 1 0 N");
            Log.f("java -jar " + jarFileName + " C iam.staging.example "  + "\"" + Constants.portInt + "\""+ " Y 2" + " CreateCustomerAccounts prefix 1 1 0 N");
            return;
        }

        if (Log.SetType(args[0]) == false) {
            Log.f("Invalid logging type: " + args[0]);
            System.exit(1);
        }

        try {
            Constants.host = args[1];
        } catch (Exception e) {
            Log.e("Invalid hostname");
            System.exit(1);
            return;
        }

        try {
            // The port is parsed as an integer and stored with a leading colon, e.g. "8080"
            // becomes ":8080", so a non-numeric value fails here.
            Constants.portStr = ":" + Integer.parseInt(args[2]);
        } catch (Exception e) {
            Log.e("Invalid port");
            System.exit(1);
            return;
        }

        try {
            String secure = args[3];
            // Only "Y" in any letter case turns on secure mode, and every other value turns it
            // off.
            if(secure.equalsIgnoreCase("Y"))
                Constants.useSecure = true;
            else
                Constants.useSecure = false;
        } catch (Exception e) {
            Log.e("Invalid port");
            System.exit(1);
            return;
        }

        int credId = 0;

        try {
            credId = Integer.parseInt(args[4]);
        } catch (Exception e) {
            Log.e("Invalid cred id: " + args[4]);
            System.exit(1);
            return;
        }

        String prefix = args[6];
        int startIndex, count, accType;

        try {
            startIndex = Integer.parseInt(args[7]);
        } catch (Exception e) {
            Log.e("Invalid start index: " + args[7]);
            System.exit(1);
            return;
        }

        try {
            count = Integer.parseInt(args[8]);
        } catch (Exception e) {
            Log.e("Invalid count : " + args[8]);
            System.exit(1);
            return;
        }

        try { accType = Integer.parseInt(args[9]); } catch (Exception e) {
            Log.e("Invalid account type : " + args[9]);
            System.exit(1);
            return;
        }

        Boolean isUseIter = false;
        // Iteration is on for any value except "N" in any letter case, so "Y" or "yes" both enable
        // it.
        try { isUseIter = !args[10].equalsIgnoreCase("N"); } catch (Exception e) {
            Log.e("Iterate over a range : " + args[10]);
            System.exit(1);
            return;
        }

        // The API version path is always "/" when accounts are created from the command line.
        CreateAccountForUsers(prefix, startIndex, count, accType, credId, isUseIter, "/");

        System.exit(0);
    }
}
